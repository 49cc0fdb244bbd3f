/*
 * Lets a pager adapter supply an icon resource for each page index along with the number of pages.
 */
package com.daltevio.hook.widget.viewpagerindicator;

public interface IconPagerAdapter {

    public int getIconResId(int index);

    public int getCount();
}
