/*
 * Draws a page indicator for a ViewPager whose adapter is an AutoScrollPagerAdapter. It has a
 * rounded square split by a diagonal, with the current page number at the top left and the page
 * count at the bottom right, and below it a row of small squares with the current one in the
 * indicator color and a triangle pointing down from the big square to it. onMeasure takes the
 * measured width as the square's side, and the dots and triangle are drawn below that height.
 * setViewPager binds the pager, reads the page count and registers this view as the pager's
 * listener, and each page event is passed on to any listener set here before currentPage is
 * updated and the view redrawn.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import cn.intracircle.cnt.R;

import com.viewpagerindicator.PageIndicator;
import com.sysato.me.ui.view.autoscrollviewpager.adapter.AutoScrollPagerAdapter;

public class HomeHotActivityPageIndicator extends View implements PageIndicator {
    
    private Paint paint = new Paint();
    private Path trianglePath = new Path();
    
    private float cornerRadius;
    private int indicatorColor;
    private RectF bounds;
    
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    
    private int currentPage = 0;
    /**
     * Starts at 5 until a pager with an adapter is bound; updatePageCount never sets it below 1,
     * which keeps the divisions in onDraw off zero.
     */
    private int pageCount = 5;
    
    private float measuredWidth;
    private float lineWidth;
    private float dotMargin;
    private int dotSize;
    private int triangleHeight;
    private int triangleWidth;
    private float linePadding;
    private float textSize;
    
    public HomeHotActivityPageIndicator(Context context) {
        this(context, null);
    }

    public HomeHotActivityPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public HomeHotActivityPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        Resources res = context.getResources();
        this.indicatorColor = res.getColor(R.color.nav_bar_bg);
        this.linePadding = res.getDimensionPixelSize(R.dimen.indicator_margin_size);
        // Fixed 4 px radius, which onDraw also uses as the gap between page dots.
        this.cornerRadius = 4.0f;
        this.textSize = res.getDimensionPixelSize(R.dimen.indicator_text_size);
        
        this.lineWidth = res.getDimensionPixelSize(R.dimen.indicator_line_size);
        
        this.dotMargin = res.getDimensionPixelSize(R.dimen.indicator_dot_margin_size);
        this.dotSize = res.getDimensionPixelSize(R.dimen.indicator_dot_size);
        
        this.triangleHeight = res.getDimensionPixelSize(R.dimen.indicator_triangle_height);
        this.triangleWidth = res.getDimensionPixelSize(R.dimen.indicator_triangle_width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        // Square bounds using the width for both sides; the measured height is not used for the
        // square.
        bounds = new RectF(0, 0, measuredWidth, measuredWidth);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Square background with a diagonal line separating index and count
        paint.setColor(this.indicatorColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        paint.reset();
        
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(lineWidth);
        // The diagonal runs from the bottom-left to the top-right corner, each end inset by
        // linePadding.
        canvas.drawLine(linePadding, measuredWidth - linePadding, measuredWidth - linePadding, linePadding, paint);
        paint.reset();
        
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        // The index sits near the top-left with its baseline about one text height below the
        // inset, and the count's left edge sits linePadding + textSize in from the right with its
        // baseline at the bottom inset.
        canvas.drawText(getIndex(), linePadding, linePadding + textSize - 3, paint);
        canvas.drawText(getCount(), measuredWidth - (linePadding + textSize), measuredWidth - linePadding, paint);
        paint.reset();
        
        // Row of page dots below the square, the current one highlighted
        float itemWidth = (measuredWidth - (linePadding * 2) - (pageCount > 1 ? ((pageCount - 1) * cornerRadius) : 0))/ pageCount;
        if ( itemWidth > dotSize ) {
            itemWidth = dotSize;
        }
        
        // The leftover width is cut into 2 * pageCount equal parts, one on each side of every dot.
        // In the example, (200 - 20 - 60) / 10 = 12, so dots start at 22, 58, 94 and so on, and
        // the last one ends 12 px before the right inset.
        float leftOffset = (measuredWidth - (linePadding * 2) - (itemWidth * pageCount)) / (pageCount * 2);  
        float indicatorOffsetX = 0;
        for ( int i = 0; i < pageCount ; ++i ) {
            float left, top;
            if ( i > 0 ) {
                // At i = 0 this general form gives the same linePadding + leftOffset as the else
                // branch.
                left = linePadding + (i * itemWidth) + ((i *  2 + 1) * leftOffset);
            } else {
                left = linePadding + leftOffset;
            }
            top = measuredWidth + dotMargin;
            if ( currentPage == i ) {
                paint.setColor(indicatorColor);
                // The triangle is centred on the current dot; if currentPage matches no dot,
                // indicatorOffsetX stays 0 and the triangle is drawn at the left edge.
                indicatorOffsetX = left + itemWidth / 2;
            } else {
                paint.setColor(Color.WHITE);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            canvas.drawRect(left, top, left + itemWidth, top + itemWidth, paint);
            paint.reset();
        }

        // Triangle pointing from the square to the current dot
        paint.setColor(indicatorColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // The apex is triangleHeight below the square and the base lies on the square's bottom
        // edge, 2 * triangleWidth wide.
        trianglePath.moveTo(indicatorOffsetX, measuredWidth + triangleHeight);
        trianglePath.lineTo(indicatorOffsetX - triangleWidth, measuredWidth);
        trianglePath.lineTo(indicatorOffsetX + triangleWidth, measuredWidth);
        trianglePath.close();
        canvas.drawPath(trianglePath, paint);
        paint.reset();
        // The path is reset so the next onDraw does not add a second triangle onto this one.
        trianglePath.reset();
    }

    public void onPageScrollStateChanged(int state) {
        if ( pageChangeListener != null ) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    public void onPageScrolled(int position, float offset, int offsetPixels) {
        if ( pageChangeListener != null ) {
            pageChangeListener.onPageScrolled(position, offset, offsetPixels);
        }
    }

    public void onPageSelected(int position) {
        if ( pageChangeListener != null ) {
            pageChangeListener.onPageSelected(position);
        }
        
        AutoScrollPagerAdapter adapter = (AutoScrollPagerAdapter) viewPager.getAdapter();
        // The pager position goes through the adapter's getRealPosition before it becomes the
        // highlighted page.
        currentPage = adapter.getRealPosition(position);
        postInvalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        this.viewPager = view;
        updatePageCount(this.viewPager);
        // Registering this view takes the pager's listener slot, so other listeners must be added
        // through setOnPageChangeListener here to still get events.
        this.viewPager.setOnPageChangeListener(this);
    }
    
    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }
    
    public void setCurrentItem(int item) {
        if ( viewPager == null ) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        
        AutoScrollPagerAdapter adapter = (AutoScrollPagerAdapter) viewPager.getAdapter();
        // Positions at or above the adapter's item count are ignored without any error.
        if ( item < adapter.getItemCount() ) {
            viewPager.setCurrentItem(item);
            currentPage = item;
            postInvalidate();
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if ( viewPager == null ) {
            throw new NullPointerException("can not find Viewpager , setViewPager first");
        }
        this.pageChangeListener = listener;
        // Registers this view with the pager again so that the stored listener receives forwarded
        // events.
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void notifyDataSetChanged() {
        // Only valid after setViewPager, because updatePageCount reads the bound pager's adapter.
        updatePageCount(this.viewPager);
    }
    
    private void updatePageCount(ViewPager view) {
        // With no adapter, pageCount keeps its previous value.
        AutoScrollPagerAdapter adapter = (AutoScrollPagerAdapter) view.getAdapter();
        if ( adapter != null ) {
            this.pageCount = adapter.getItemCount();
            if ( this.pageCount <= 0 ) {
                this.pageCount = 1;
            }
        }
    }
    
    private String getIndex() {
        // Pads to two digits: page position 2 shows as "03", and 10 or more shows unchanged.
        int index = currentPage + 1;
        if ( index < 10 ) {
            return "0" + index;
        } else {
            return String.valueOf(index);
        }
    }
    
    private String getCount() {
        if ( pageCount < 10 ) {
            return "0" + pageCount;
        } else {
            return String.valueOf(pageCount);
        }
    }
}
