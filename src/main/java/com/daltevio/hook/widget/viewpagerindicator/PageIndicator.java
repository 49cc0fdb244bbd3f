/*
 * Contract for a view that follows a ViewPager. It is itself a page-change listener, attaches to a
 * pager, optionally at a start position, and refreshes when the pages change.
 */
package com.daltevio.hook.widget.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    public abstract void setViewPager(ViewPager view);

    public abstract void setViewPager(ViewPager view, int initialPosition);

    public abstract void setCurrentItem(int item);

    public abstract void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    public abstract void notifyDataSetChanged();
}
