/*
 * A vertical letter-index strip. onDraw splits the height into equal slots for "#" and A–Z,
 * centers each letter in its slot and highlights the selected one. dispatchTouchEvent maps the
 * touch y to a slot. When the slot changes and a listener is set, it notifies the listener and
 * records the selection; on release it clears the selection. The touching flag shades the
 * background while the strip is pressed.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.intracircle.cnt.R;

public class ListSideBar extends View {

    /**
     * Public and static, so changing it affects every instance; array order defines the slot
     * order, with "#" at slot 0.
     */
    public static String[] LETTERS = {
        "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
        "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
        "W", "X", "Y", "Z"
    };

    private OnLetterChangedListener listener;

    /**
     * -1 means no letter is selected.
     */
    private int selectedIndex = -1;
    private boolean touching = false;
    private Paint paint = new Paint();

    float textSize;
    int hoverBackgroundColor;
    int normalTextColor;
    int selectedTextColor;

    public interface OnLetterChangedListener {
        void onLetterChanged(String str);
    }

    public ListSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.readAttributes(attrs);
    }

    public ListSideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSideBar(Context context) {
        this(context,null, 0);
    }

    private void readAttributes(AttributeSet attrs) {

        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ListSideBar);
        // Attributes are read by their index in R.styleable.ListSideBar, with fallbacks when an
        // attribute is absent. For example, the text size falls back to 20 px.
        textSize = array.getDimension(1, 20);
        hoverBackgroundColor = array.getColor(0, 0x40000000);
        normalTextColor = array.getColor(2, 0x40000000);
        selectedTextColor = array.getColor(3, 0xFF4E83A8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.touching) {
            canvas.drawColor(hoverBackgroundColor);
        }

        int height = this.getHeight();
        int width = this.getWidth();
        // Integer division, so a 540 px strip gives 27 slots of 20 px.
        int singleHeight = height / LETTERS.length;

        for (int i = 0; i < LETTERS.length; i++) {
            this.paint.setColor(normalTextColor);
            this.paint.setTypeface(Typeface.DEFAULT);
            this.paint.setAntiAlias(true);
            this.paint.setTextSize(textSize);

            if (i == selectedIndex) {
                this.paint.setColor(selectedTextColor);
                this.paint.setFakeBoldText(true);
            }

            float xPos = width / 2 - this.paint.measureText(LETTERS[i]) / 2;
            // The baseline sits at the bottom of each slot: with 20 px slots, letter 1 ("A") is
            // drawn at y 40.
            float yPos = singleHeight * i + singleHeight;

            canvas.drawText(LETTERS[i], xPos, yPos, this.paint);
            // Resetting clears the bold flag and color of a selected letter; every attribute is
            // set again at the top of the loop.
            this.paint.reset();
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float y = event.getY();
        int oldIndex = this.selectedIndex;
        OnLetterChangedListener listener = this.listener;
        // The slot is the touch's fraction of the height times 27: y 100 on a 540 px strip gives
        // 5, which is "E".
        int index = (int) (y / getHeight() * LETTERS.length);

        switch (action) {
            case MotionEvent.ACTION_DOWN:

                this.touching = true;
                // Selection only changes when a listener exists, the slot differs from the current
                // one and the index is 1 to 26, so slot 0 ("#") never notifies.
                if (oldIndex != index && listener != null && index > 0 && index < LETTERS.length) {
                    listener.onLetterChanged(LETTERS[index]);
                    this.selectedIndex = index;
                    this.invalidate();
                }

                break;
            case MotionEvent.ACTION_UP:

                this.selectedIndex = -1;
                this.touching = false;
                this.invalidate();

                break;
            case MotionEvent.ACTION_MOVE:

                if (oldIndex != index && listener != null && index > 0 && index < LETTERS.length) {
                    listener.onLetterChanged(LETTERS[index]);
                    this.selectedIndex = index;
                    this.invalidate();
                }

                break;
            default:
                break;
        }

        // Every event is consumed without calling super, so onTouchEvent and any attached touch
        // listener are not invoked through this path.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setOnTouchingLetterChangedListener(OnLetterChangedListener listener) {
        this.listener = listener;
    }
}
