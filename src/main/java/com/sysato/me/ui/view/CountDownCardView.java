/*
 * A card that inflates a fixed layout and shows a single count string in two text views. setCount
 * writes the same value to both.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

public class CountDownCardView extends RelativeLayout
{
    private TextView countDownText;
    private TextView countDownTextSpace;

    public CountDownCardView(Context context)
    {
        this(context, null, 0);
    }

    public CountDownCardView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CountDownCardView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        LayoutInflater inflate = LayoutInflater.from(context);
        // The layout is attached to this view, so the findViewById calls that follow find its
        // children.
        inflate.inflate(R.layout.layout_count_down_crad_view, this, true);
        countDownText = (TextView) findViewById(R.id.count_down_card_text);
        countDownTextSpace = (TextView)findViewById(R.id.count_down_card_text_space);
    }

    /**
     * Both text views always receive the same string.
     */
    public void setCount(String count)
    {
        countDownText.setText(count);
        countDownTextSpace.setText(count);
    }
}
