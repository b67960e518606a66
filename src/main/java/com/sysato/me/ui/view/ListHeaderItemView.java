/*
 * A compound header row that inflates a layout containing an icon, a title and an alert dot into
 * itself. The child views are looked up once in the constructor, so the setters work straight
 * after construction.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

public class ListHeaderItemView extends LinearLayout {

    private ImageView iconView;
    private TextView titleView;
    private View alertPointView;

    public ListHeaderItemView(Context context) {
        this(context, null);
    }

    public ListHeaderItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListHeaderItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_list_header_item_view, this);

        this.iconView = (ImageView) findViewById(R.id.list_header_item_icon);
        this.titleView = (TextView) findViewById(R.id.list_header_item_title);
        this.alertPointView = findViewById(R.id.list_header_item_alert_icon);
    }

    public void setIconRes(int res) {
        this.iconView.setImageResource(res);
    }

    /**
     * Takes a string resource id, not literal text.
     */
    public void setTitleRes(int title) {
        this.titleView.setText(title);
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE and applies it to the alert dot.
     */
    public void setAlertPointVisibility(int visibility) {
        this.alertPointView.setVisibility(visibility);
    }
}
