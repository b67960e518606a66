/*
 * A title bar inflated into itself, with a back button, a width-capped title, a right-button
 * container and an alert icon. The constructor inflates and looks up the views first, then applies
 * NavBar styled attributes that write into them. The right button is built from those attributes,
 * as an image button from a drawable or a text button from a string. Both back and right clicks
 * are forwarded to listeners read at click time, so listeners can be set after construction.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.ui.base.DisplayUtils;

public class NavBarView extends LinearLayout {

    private TextView titleView;
    private TextView backButton;
    private View rightBtn;
    private LinearLayout rightBtnContainer;
    private ImageView rightAlertView;

    private View.OnClickListener backClickListener;
    private View.OnClickListener rightClickListener;

    /* constructor */
    public NavBarView(Context ctx) {

        this(ctx, null);
    }


    public NavBarView(Context ctx, AttributeSet attrs) {

        this(ctx, attrs, 0);
    }


    public NavBarView(Context ctx, AttributeSet attrs, int defStyle) {

        super(ctx, attrs, defStyle);

        // Must run before applyAttributes, which writes to backButton, titleView and the
        // right-button container.
        initViews();

        // Attributes are later read by index within R.styleable.NavBar.
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.NavBar, defStyle, 0);
        applyAttributes(a);
    }


    /* set title */
    public void setTitle(String title) {

        titleView.setText(title);
    }


    public void setTitle(int res) {

        titleView.setText(res);
    }


    public void requestTitleFocus() {

        // Clearing focus first makes the request move focus back onto the title.
        titleView.clearFocus();
        titleView.requestFocus();
    }


    public void setBackBtnClickListener(View.OnClickListener clickListener) {

        backClickListener = clickListener;
    }


    public void setRightBtnClickListener(View.OnClickListener clickListener) {

        rightClickListener = clickListener;
    }


    public void setRightBtnText(String text) {

        // Only the text-style right button takes text; the image button and a missing button are
        // left unchanged.
        if (rightBtn != null && rightBtn instanceof TextView) {
            ((TextView)rightBtn).setText(text);
        }
    }

    public void setRightBtnVisibility(int visibility) {
        if (rightBtn != null) {
            rightBtn.setVisibility(visibility);
        }
    }

    public void setRightAlertVisibility(int visibility) {
        this.rightAlertView.setVisibility(visibility);
    }


    /* initviews */
    private void initViews() {

        LayoutInflater.from(getContext()).inflate(R.layout.layout_nav_bar, this);

        titleView = (TextView) findViewById(R.id.tv_nav_bar_title);

        int width = DisplayUtils.getScreenWidth(getContext());

        if(width > 0){
            // Caps the title at five sevenths of the screen width, so a 1080 px screen gives 771
            // px. The cap is skipped when the width is not positive.
            int maxTextWidth = width * 5 / 7;
            titleView.setMaxWidth(maxTextWidth);
        }

        backButton = (TextView) findViewById(R.id.tv_nav_bar_back_btn);

        backButton.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {

                if (backClickListener != null) {

                    // The back button itself is passed as the clicked view.
                    backClickListener.onClick(backButton);
                }
            }
        });

        rightBtnContainer = (LinearLayout) findViewById(R.id.ll_nav_bar_right_btn_container);
        rightAlertView = (ImageView) findViewById(R.id.iv_nav_bar_right_alert);
    }


    /* apply custom attributes */
    private void applyAttributes(TypedArray a) {

        Drawable backgroundDrawable = a.getDrawable(0);
        if (backgroundDrawable != null) {
            // The background is applied to the root of the inflated layout, not to this
            // LinearLayout.
            getChildAt(0).setBackgroundDrawable(backgroundDrawable);
        }

        String backText = a.getString(2);
        if (backText != null) {
            backButton.setText(backText);
        }

        Drawable backDrawable = a.getDrawable(1);
        if (backDrawable != null) {
            backButton.setCompoundDrawablesWithIntrinsicBounds(backDrawable, null, null, null);
        }
        
        String title = a.getString(3);
        // Set unconditionally, so a missing title attribute leaves the title empty.
        titleView.setText(title);

        /* right button */
        Drawable rightBtnDrawable = a.getDrawable(4);

        if (rightBtnDrawable != null) {

            ImageView view = new ImageView(getContext());
            // 10 dp of padding is converted to pixels for the current density.
            int padding = DisplayUtils.dpToPx(getContext(), 10);
            view.setPadding(padding, padding, padding, padding);
            view.setImageDrawable(rightBtnDrawable);
            view.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {

                    if (rightClickListener != null) {

                        rightClickListener.onClick(view);
                    }
                }
            });
            rightBtn = view;

            rightBtnContainer.addView(view);
        }

        // If both a drawable and text are given, both buttons are added, but rightBtn ends up as
        // the text button, so the text and visibility setters affect only it.
        String text = a.getString(5);

        if (text != null) {

            LayoutInflater inflater = LayoutInflater.from(getContext());

            TextView view = (TextView) inflater.inflate(R.layout.nav_text_btn, null);
            view.setText(text);

            view.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {

                    if (rightClickListener != null) {

                        rightClickListener.onClick(view);
                    }
                }
            });
            rightBtn = view;

            rightBtnContainer.addView(view);
        }
    }
}
