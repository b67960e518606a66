/*
 * Shows a join code as a row of equal-width digit cells, one inflated item per character. Codes
 * shorter than eight digits are left-padded with 0 cells. Call setJoinCode first and then setView
 * with the available width. calculateItemWidth picks the cell count from the stored code and
 * records it in codeLength, and buildCodeViews then clears the row and inflates that many cells.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

public class ActivityCodeView extends LinearLayout {
    
    /**
     * The number of cells. It stays 0 until calculateItemWidth runs, and while it is 0
     * buildCodeViews adds nothing.
     */
    private int codeLength;
    /**
     * The minimum cell count; codes up to this length are padded to it.
     */
    private static int maxCodeLength = 8;
    private String joinCode;
    
    public ActivityCodeView(Context context) {
        super(context);
        codeLength = 0;
    }

    public ActivityCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        codeLength = 0;
    }

    public ActivityCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        codeLength = 0;
    }
    

    public void setView(int width) {
        buildCodeViews(width);
    }
    
    private void buildCodeViews(int width) {
        // This call must come first because it also sets codeLength, which the loop below reads.
        float itemWidth = calculateItemWidth(width);
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        this.removeAllViews();
        
        if (codeLength > 0) {
            for (int i = 0 ; i < codeLength; i++) {
                View v = new View(getContext());
                v = mInflater.inflate(R.layout.activity_ticket_code_item_layout, null);
                v.setMinimumWidth((int)itemWidth);
                String item = null;
                // Digits are right-aligned: cell i shows the character at joinCode.length() -
                // (codeLength - i), and earlier cells show 0. Example: code 1234 with 8 cells
                // gives 0 in cells 0 to 3 and 1, 2, 3, 4 in cells 4 to 7.
                if ( !TextUtils.isEmpty(joinCode) && codeLength - i <= joinCode.length()) {
                    item = joinCode.substring(joinCode.length() - (codeLength - i), (joinCode.length() - (codeLength - i)) + 1);
                } else {
                    item = String.valueOf(0);
                }
                setItemText(v, item);
                this.addView(v);
            }
        } 

    }
    
    private void setItemText(View view, String text) {
        if (view != null) {
            TextView tvValue = (TextView) view.findViewById(R.id.ticket_code_item_tv);
            tvValue.setText(text);
        }
    }
    
    /**
     * This only stores the code as its decimal string; the cells change on the next setView.
     */
    public void setJoinCode(long code) {
        this.joinCode = String.valueOf(code);
    }
    
    /**
     * Subtracts the padding on both sides and two margins for each gap between cells, then splits
     * the rest evenly. The arithmetic is integer, so any remainder is dropped. Example: width
     * 1000, padding 20, margin 5 and 8 cells give (960 - 70) / 8 = 111.
     */
    public float calculateItemWidth(int width) {
        
        int itemMargin = getContext().getResources().getDimensionPixelSize(R.dimen.activity_ticket_code_item_margin_left_right);
        
        int paddingSize = getContext().getResources().getDimensionPixelSize(R.dimen.activity_ticket_padding_size);
        
        int viewWidth = width - (paddingSize * 2);
                
        if (!TextUtils.isEmpty(joinCode) && joinCode.length() > maxCodeLength) {
            codeLength = joinCode.length();
        } else {
            codeLength = maxCodeLength;
        }
     
        return (viewWidth - (itemMargin * (codeLength - 1) * 2)) / codeLength;
    }
}
