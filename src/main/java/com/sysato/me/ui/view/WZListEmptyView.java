/*
 * Placeholder shown for an empty list, with an icon, a title and a second title. A part is hidden
 * by giving it zero-size layout params rather than by changing its visibility, and shown again
 * with wrap-content params. The resource-ID setters always show their part, while the String
 * setters hide it when the text is null or empty.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

public class WZListEmptyView extends RelativeLayout {

    private ImageView iconView;
    private TextView titleView;
    private TextView secondTitleView;

    /**
     * A single instance of each is shared by every child that uses it.
     */
    private LinearLayout.LayoutParams hiddenLayoutParams;
    private LinearLayout.LayoutParams visibleLayoutParams;

    public WZListEmptyView(Context context) {
        this(context, null);
    }

    public WZListEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WZListEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {

        // Zero width and height collapse a child so it takes no space, while its visibility stays
        // unchanged.
        hiddenLayoutParams = new LinearLayout.LayoutParams(0, 0);
        visibleLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        LayoutInflater.from(getContext()).inflate(R.layout.layout_list_empty_view, this);
        iconView = (ImageView) findViewById(R.id.list_empty_view_image);
        titleView = (TextView) findViewById(R.id.list_empty_view_title_text);
        secondTitleView = (TextView) findViewById(R.id.list_empty_view_second_title_text);
    }

    public void setIconResource(int res) {

        iconView.setLayoutParams(visibleLayoutParams);
        iconView.setImageResource(res);
    }

    public void setTitleText(int textRes) {

        titleView.setLayoutParams(visibleLayoutParams);
        titleView.setText(textRes);
    }

    public void setTitleText(String text) {

        // Null or empty text collapses the title to 0 by 0 and leaves its previous text in place.
        if (TextUtils.isEmpty(text)) {

            titleView.setLayoutParams(hiddenLayoutParams);

        } else {

            titleView.setLayoutParams(visibleLayoutParams);
            titleView.setText(text);
        }
    }

    public void setSecondTitleText(int textRes) {

        secondTitleView.setLayoutParams(visibleLayoutParams);
        secondTitleView.setText(textRes);
    }

    public void setSecondTitleText(String text) {

        // Same rule as the title: null or empty text collapses the second title without clearing
        // it.
        if (TextUtils.isEmpty(text)) {

            secondTitleView.setLayoutParams(hiddenLayoutParams);

        } else {

            secondTitleView.setLayoutParams(visibleLayoutParams);
            secondTitleView.setText(text);
        }
    }
}
