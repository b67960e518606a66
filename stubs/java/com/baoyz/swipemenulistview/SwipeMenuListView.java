// Stands in for baoyz SwipeMenuListView (not served): a long press on a row opens the row's menu
// (built by the menu creator for the row's view type) at the row's right edge, instead of a swipe.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Returning false closes the menu. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                return openMenu(row, position);
            }
        });
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    private boolean openMenu(View row, final int position) {
        if (menuCreator == null || getAdapter() == null) {
            return false;
        }
        final SwipeMenu menu = new SwipeMenu(getAdapter().getItemViewType(position));
        menuCreator.create(menu);
        if (menu.items().isEmpty()) {
            return false;
        }
        LinearLayout bar = new LinearLayout(getContext());
        final PopupWindow popup = new PopupWindow(bar, LayoutParams.WRAP_CONTENT, row.getHeight(), true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        int total = 0;
        for (int i = 0; i < menu.items().size(); i++) {
            SwipeMenuItem item = menu.items().get(i);
            ImageView button = new ImageView(getContext());
            button.setBackgroundDrawable(item.background);
            button.setScaleType(ImageView.ScaleType.CENTER);
            if (item.icon != 0) {
                button.setImageResource(item.icon);
            }
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuItemClickListener == null || !menuItemClickListener.onMenuItemClick(position, menu, index)) {
                        popup.dismiss();
                    }
                }
            });
            bar.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
            total += item.width;
        }
        popup.showAsDropDown(row, row.getWidth() - total, -row.getHeight());
        return true;
    }
}
