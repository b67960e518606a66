/*
 * A GridView that, after its children draw, strokes gray lines over the visible cells. Every cell
 * gets a left and top edge. Cells in the last column get a right edge one pixel inside, and so
 * does the final cell of an incomplete row. Bottom edges go on cells in the row numbered
 * childCount / columns, and on cells above the empty slots of that partial row. The column count
 * is inferred from the first child's width.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class LineGridView extends GridView {

    public LineGridView(Context context) {
        super(context);
    }

    public LineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (getChildCount() <= 0) {
            return;
        }

        View child = getChildAt(0);

        // For example, a grid 300 px wide with 100 px children gives 3 columns.
        int singleRowCount = getWidth() / child.getWidth();

        int childCount = getChildCount();

        // restSize counts the cells in a partial last row and maxRow is that row's index; 7
        // children in 3 columns give restSize 1 and maxRow 2.
        int restSize = childCount % singleRowCount;

        int maxRow = childCount / singleRowCount;

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);

        for (int i = 0; i < childCount; i++) {
            int col = i % singleRowCount;
            int row = i / singleRowCount;
            child = getChildAt(i);

            canvas.drawLine(child.getLeft(),child.getTop(),child.getLeft(),child.getBottom(), paint);
            canvas.drawLine(child.getLeft(), child.getTop(), child.getRight(), child.getTop(), paint);

            if (col == singleRowCount - 1) {
                // The line is inset by one pixel so it falls inside the cell's right edge.
                canvas.drawLine(child.getRight() - 1, child.getTop(), child.getRight() - 1, child.getBottom(), paint);
            }
            else if (i == childCount - 1 && restSize != 0) {
                canvas.drawLine(child.getRight(), child.getTop(), child.getRight(), child.getBottom(), paint);
            }

            // With 7 children in 3 columns, index 6 gets a bottom line because it sits in row 2.
            // Indices 4 and 5 also get one, since their columns (1 and 2) lie beyond the last
            // cell's column 0.
            if (row == maxRow || (restSize != 0 && row == maxRow - 1 && (i % singleRowCount) > ((childCount - 1) % singleRowCount))) {
                canvas.drawLine(child.getLeft(), child.getBottom() - 1, child.getRight(), child.getBottom() - 1, paint);
            }
        }
    }
}
