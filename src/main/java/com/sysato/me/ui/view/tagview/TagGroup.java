/*
 * Creates one TextView per TagItem, plus an optional trailing add tag, and lays them out left to
 * right, starting a new row when the next tag would pass the right padding edge. refresh rebuilds
 * all children from the current list. The listener callbacks report clicks, long-press removals
 * and add clicks but never change the list themselves. onMeasure and onLayout walk the children
 * with the same wrapping rule, and spacing is used both as the gap between tags and as the gap
 * between rows.
 */
package com.sysato.me.ui.view.tagview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组标签，自动换行排列。点击标签切换选中，长按可删除的标签即删除，末尾的“+”用来添加。
 */
public class TagGroup extends ViewGroup {

    public interface Listener {
        void onTagClick(TagGroup tagGroup, TagItem item);

        void onTagRemove(TagGroup tagGroup, TagItem item);

        void onAddClick(TagGroup tagGroup);
    }

    /**
     * Starts empty so that refresh works before setTags is called; setTags replaces it with the
     * caller's list.
     */
    private List<? extends TagItem> tags = new ArrayList<TagItem>();
    private Listener listener;
    private boolean addEnable;
    /**
     * This is 8dp in pixels, so 16 pixels at density 2, and the tag padding is derived from it as
     * well.
     */
    private final int spacing;

    public TagGroup(Context context) {
        this(context, null);
    }

    public TagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setAddEnable(boolean addEnable) {
        this.addEnable = addEnable;
        refresh();
    }

    /* 列表对象被保留，改动列表后调用 refresh */
    public void setTags(List<? extends TagItem> tags) {
        this.tags = tags;
        refresh();
    }

    public void refresh() {
        removeAllViews();
        for (final TagItem item : tags) {
            // Deletable tags get a trailing × mark and a long-press handler; other tags ignore
            // long presses.
            TextView tag = createTag(item.deleteEnable() ? item.getName() + " ×" : item.getName());
            tag.setSelected(item.isSelected());
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTagClick(TagGroup.this, item);
                    }
                }
            });
            if (item.deleteEnable()) {
                tag.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            listener.onTagRemove(TagGroup.this, item);
                        }
                        // Returning true consumes the long press, so it is not also taken as a
                        // click.
                        return true;
                    }
                });
            }
            addView(tag);
        }
        // The add tag is appended last, so it always sits after the final tag on the last row.
        if (addEnable) {
            TextView add = createTag("+");
            add.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddClick(TagGroup.this);
                    }
                }
            });
            addView(add);
        }
    }

    private TextView createTag(String text) {
        TextView tag = new TextView(getContext());
        tag.setText(text);
        tag.setGravity(Gravity.CENTER);
        tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tag.setBackgroundResource(R.drawable.tag_item_background);
        tag.setTextColor(getResources().getColorStateList(R.color.tag_item_text));
        // Horizontal padding is one and a half spacings and vertical padding is half a spacing,
        // which is 12dp by 4dp.
        tag.setPadding(spacing * 3 / 2, spacing / 2, spacing * 3 / 2, spacing / 2);
        return tag;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children are measured at their natural size. A tag wider than the row is not shrunk
            // and overflows its own row.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // x > 0 keeps at least one tag on every row. With 300 pixels of room, spacing 8 and
            // three tags 120 wide, the second tag ends at 248 and fits, but the third would end at
            // 376, so it wraps to x 0 and y moves down by the row height plus 8.
            if (!unbounded && x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + spacing;
            // widest leaves out the trailing gap, since x already includes the spacing added after
            // the tag.
            widest = Math.max(widest, x - spacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // With an unspecified width nothing wraps, and the group is as wide as its single row;
        // otherwise it takes the whole offered width.
        int width = unbounded ? widest + getPaddingLeft() + getPaddingRight() : MeasureSpec.getSize(widthMeasureSpec);
        // Height is the top of the last row plus that row's height and the padding, fitted to the
        // parent's constraint by resolveSize.
        setMeasuredDimension(width, resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Repeats onMeasure's wrap test against the width actually assigned, without the unbounded
        // case, so the rows match the measured ones whenever that width is the measured width.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
