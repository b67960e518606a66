// Stand-in for the unserved baoyz SwipeMenuListView library: a ListView whose rows show their menu when swiped left.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Each row is the adapter's view with its menu beside it, hidden. A left swipe on a row shows its
 * menu; a touch elsewhere hides it. A click on a menu button goes to the OnMenuItemClickListener,
 * and the menu closes unless the listener returns true.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private final int touchSlop;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private Row openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            downPosition = pointToPosition((int) downX, (int) downY);
            View touched = getChildAt(downPosition - getFirstVisiblePosition());
            if (openRow != null && touched != openRow) {
                openRow.showMenu(false);
                openRow = null;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && swipedLeft(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The whole menu opens once the drag passes twice the touch slop, whereas the library
        // opens it only after a drag past half the menu width or a fling, and springs back
        // otherwise.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && swipedLeft(ev)) {
            View child = getChildAt(downPosition - getFirstVisiblePosition());
            if (child instanceof Row && ((Row) child).hasMenu()) {
                openRow = (Row) child;
                openRow.showMenu(true);
                downPosition = INVALID_POSITION;
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    private boolean swipedLeft(MotionEvent ev) {
        float dx = downX - ev.getX();
        return downPosition != INVALID_POSITION && dx > touchSlop * 2 && dx > Math.abs(ev.getY() - downY);
    }

    private class Row extends LinearLayout {

        final int viewType;
        View content;
        final LinearLayout menuLayout;
        SwipeMenu menu;
        int position;

        Row(Context context, int viewType) {
            super(context);
            this.viewType = viewType;
            setOrientation(HORIZONTAL);
            menuLayout = new LinearLayout(context);
            menuLayout.setVisibility(GONE);

            menu = new SwipeMenu(viewType);
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            for (int i = 0; i < menu.items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = menu.items.get(i);
                ImageView button = new ImageView(context);
                button.setBackgroundDrawable(item.background);
                if (item.icon != 0) {
                    button.setImageResource(item.icon);
                }
                button.setScaleType(ImageView.ScaleType.CENTER);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean keepOpen = menuItemClickListener != null
                                && menuItemClickListener.onMenuItemClick(position, menu, index);
                        if (!keepOpen) {
                            showMenu(false);
                        }
                    }
                });
                menuLayout.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
            }
        }

        boolean hasMenu() {
            return !menu.items.isEmpty();
        }

        void setContent(View view) {
            if (content != view) {
                removeAllViews();
                content = view;
                addView(content, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                addView(menuLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
        }

        /**
         * Only toggles visibility, so the menu appears at once and the content narrows to make
         * room; the library instead slides the row's content left with the finger and animates it
         * open and shut.
         */
        void showMenu(boolean show) {
            menuLayout.setVisibility(show ? VISIBLE : GONE);
        }
    }

    private class RowAdapter extends BaseAdapter {

        private final ListAdapter adapter;

        RowAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = adapter.getItemViewType(position);
            Row row = convertView instanceof Row && ((Row) convertView).viewType == viewType
                    ? (Row) convertView : new Row(getContext(), viewType);
            row.position = position;
            row.showMenu(row == openRow);
            row.setContent(adapter.getView(position, row.content, row));
            return row;
        }
    }
}
