/*
 * Draws one outlined circle per adapter page and a filled circle that slides between them as the
 * pager scrolls. setViewPager must be called first: it makes this view the pager's listener, so
 * page events update currentPage and pageOffset and trigger a redraw. Each event is then forwarded
 * to the listener given to setOnPageChangeListener. Callers register their own listener here,
 * because setViewPager replaces whatever listener the pager had.
 */
package com.daltevio.hook.widget.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of the pager's adapter, the current page filled. It listens to the pager
 * and hands every page event on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private static final int RADIUS_DP = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private float pageOffset;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 4 dp to pixels; at a density of 2.0 the radius is 8 px.
        radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void setViewPager(ViewPager view) {
        setViewPager(view, view.getCurrentItem());
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        viewPager = view;
        viewPager.setOnPageChangeListener(this);
        setCurrentItem(initialPosition);
    }

    /**
     * viewPager must already be set, so this works only after setViewPager.
     */
    @Override
    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
        currentPage = item;
        pageOffset = 0;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        // positionOffset is the fraction of the way, from 0 up to 1, toward page position + 1.
        // onDraw places the filled circle that far along the gap.
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        pageOffset = 0;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is the diameter plus vertical padding, plus 1 to cover the truncating cast. A
        // radius of 8 gives 17 px plus padding.
        int height = (int) (radius * 2) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When a pager is set, its adapter must be set too, because getAdapter() is used
        // unchecked.
        int count = viewPager == null ? 0 : viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        float gap = radius * 3;
        // Centres the row. With width 300, radius 8 (gap 24) and 5 pages, the row spans 96 px, so
        // left is 102 and the circles sit at 102 through 198.
        float left = (getWidth() - gap * (count - 1)) / 2;
        float y = getPaddingTop() + radius;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * gap, y, radius, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // On page 1 with offset 0.5, the filled circle is drawn at 102 + 1.5 × 24 = 138.
        canvas.drawCircle(left + (currentPage + pageOffset) * gap, y, radius, paint);
    }
}
