/*
 * Adds nothing to ViewPager beyond its two constructors; the one taking an AttributeSet is what
 * layout inflation calls, and the other serves creation in code.
 */
package com.mivorio.dev22397.app273762;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the item screens, whose pages are WebViews: a page that scrolls sideways itself
 * takes the drag before the pager does (ViewPager.canScroll).
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
