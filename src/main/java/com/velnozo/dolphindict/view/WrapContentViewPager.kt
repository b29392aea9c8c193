/*
 * Lets a pager size itself to its content: a normal measure creates the pages, each page is
 * measured again, and the pager is remeasured with an exact height equal to the tallest page.
 */
package com.velnozo.dolphindict.view

import android.content.Context
import android.support.v4.view.ViewPager

/**
 * A ViewPager as tall as its tallest page.
 */
class WrapContentViewPager(context: Context) : ViewPager(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The first pass lets the pager create its pages.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // An unspecified height lets each page report its natural size, so pages of 120 and
            // 300 pixels give the pager 300.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            height = Math.max(height, child.measuredHeight)
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
