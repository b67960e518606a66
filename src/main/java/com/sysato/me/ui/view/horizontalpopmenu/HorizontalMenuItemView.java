/*
 * Compound view for one entry of the horizontal pop menu. It inflates an icon-and-title layout
 * into itself and fills both from a HorizontalMenuItem passed in later.
 */
package com.sysato.me.ui.view.horizontalpopmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

public class HorizontalMenuItemView extends LinearLayout {
	private ImageView iconView;
	private TextView titleView;

	private Context context;

	public HorizontalMenuItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Inflation and view lookup happen inside the constructor, so setHorMenuItem works as soon as
	 * the view exists.
	 */
	public HorizontalMenuItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		this.initView();
	}

	private void initView() {
		LayoutInflater.from(context).inflate(R.layout.horizontal_pop_menu_item_view, this);

		iconView = (ImageView) findViewById(R.id.hor_pop_menu_item_icon);
		titleView = (TextView) findViewById(R.id.hor_pop_menu_item_title);
	}

	public void setHorMenuItem(HorizontalMenuItem item) {
		// Takes a drawable resource id from the item, not a bitmap.
		iconView.setImageResource(item.getIconRes());
		titleView.setText(item.getTitle());
	}

}
