/*
 * Horizontal bar with one icon per emoticon package, plus left and right button containers that
 * callers can fill. Setting the package list rebuilds the icons and selects the first one.
 * setPackageSelect marks one icon selected and scrolls it into view. A tap on an icon that is not
 * already selected reports its index to the item click listener. The tap does not highlight the
 * icon itself; selection changes only through setPackageSelect.
 */
package com.sysato.me.ui.view.emoticon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.intracircle.cnt.R;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class EmoticonListBarView extends LinearLayout {

    private LinearLayout leftBtnContainer;
    private LinearLayout rightBtnContainer;

    private HorizontalScrollView scrollView;
    private LinearLayout packageContainer;

    private List<? extends EmoticonPackage> packages;
    /**
     * Kept in the same order as the packages, so a list index equals a package index.
     */
    private List<ImageView> itemIcons = new ArrayList<ImageView>();
    private OnPackageItemClickListener itemClickListener;

    public EmoticonListBarView(Context context) {
        this(context, null);
    }

    public EmoticonListBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmoticonListBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.layout_emoticon_list_bar, this);

        initViews();
    }

    public LinearLayout getLeftBtnContainer() {
        return leftBtnContainer;
    }

    public LinearLayout getRightBtnContainer() {
        return rightBtnContainer;
    }

    public void setItemClickListener(OnPackageItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setEmoticonPackageInfo(List<? extends EmoticonPackage> packages) {
        this.packages = packages;
        populatePackages();
    }

    public void setPackageSelect(int packageIdx) {
        scrollToPackage(packageIdx);

        // Every icon is updated, so an index outside 0..size-1 leaves no icon selected.
        int idx = 0;
        for (ImageView icon : itemIcons) {
            icon.setSelected(packageIdx == idx);
            idx++;
        }
    }

    private void initViews() {
        scrollView = (HorizontalScrollView) findViewById(R.id.emoticon_list_bar_hsv);
        packageContainer = (LinearLayout) findViewById(R.id.emoticon_list_bar_package_containter);
        leftBtnContainer = (LinearLayout) findViewById(R.id.emoticon_list_bar_left_btn_containter);
        rightBtnContainer = (LinearLayout) findViewById(R.id.emoticon_list_bar_right_btn_containter);
    }

    private void populatePackages() {
        // Old rows and icon references are cleared first, so repeated calls do not stack duplicate
        // rows.
        packageContainer.removeAllViews();
        itemIcons.clear();

        if (packages == null || packages.isEmpty()) {
            return;
        }

        int index = 0;
        for (EmoticonPackage emoticonPackage : packages) {
            // Inflated with a null parent and added to packageContainer below, so layout
            // attributes on the item's root are not applied.
            final View convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_emoticon_package_list_item, null);
            final ImageView icon = (ImageView) convertView.findViewById(R.id.emoticon_package_list_item_icon);
            EmoticonImageLoader.getInstance().displayImage(emoticonPackage.getIconUri(), icon);

            // Copied into a final local, so each row's click listener captures its own index.
            final int position = index;
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the package that is already selected does nothing.
                    if (!icon.isSelected() && itemClickListener != null) {
                        itemClickListener.onItemClick(EmoticonListBarView.this, position);
                    }
                }
            });

            packageContainer.addView(convertView);
            itemIcons.add(icon);
            index++;
        }

        // Reached only with a non-empty list, so index 0 exists.
        setPackageSelect(0);
    }

    private void scrollToPackage(final int packageIdx) {
        // Out-of-range indexes are ignored, which covers an empty bar.
        if (packageIdx < 0 || packageIdx >= packageContainer.getChildCount()) {
            return;
        }

        // Posted so the positions are read after layout has run. Right after populatePackages, the
        // new children may still have zero position and width.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                final int scrollX = scrollView.getScrollX();
                // ViewHelper.getX returns the child's left edge plus any translation, measured
                // inside packageContainer.
                final int itemLeft = (int) ViewHelper.getX(packageContainer.getChildAt(packageIdx));

                // If the item starts left of the visible area, its left edge is scrolled to the
                // left edge of the view. Example: at scrollX 300, an item at 120 scrolls to 120.
                if (itemLeft < scrollX) {
                    scrollView.scrollTo(itemLeft, 0);
                } else {
                    final int itemWidth = packageContainer.getChildAt(packageIdx).getWidth();
                    final int scrollViewWidth = scrollView.getWidth();

                    // Example: with scrollX 0, a viewport 300 wide and an item at 400 that is 80
                    // wide, 480 > 300, so the view scrolls to 180. An item that is already fully
                    // visible causes no scroll.
                    if (itemLeft + itemWidth > scrollX + scrollViewWidth) {
                        // align the item's right edge with the visible right edge
                        scrollView.scrollTo(itemLeft + itemWidth - scrollViewWidth, 0);
                    }
                }
            }
        });
    }

    public interface OnPackageItemClickListener {
        void onItemClick(EmoticonListBarView view, int position);
    }
}
