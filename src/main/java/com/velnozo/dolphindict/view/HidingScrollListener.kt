/*
 * Keeps one visibility flag, so each callback fires only when the scroll direction flips, and
 * further scrolling the same way calls neither.
 */
package com.velnozo.dolphindict.view

import android.support.v7.widget.RecyclerView

/**
 * Calls onHide when the list starts scrolling down and onShow when it starts scrolling up.
 */
abstract class HidingScrollListener : RecyclerView.OnScrollListener() {
    private var visible = true

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Horizontal movement and a dy of zero leave the flag unchanged.
        if (dy > 0 && visible) {
            visible = false
            onHide()
        } else if (dy < 0 && !visible) {
            visible = true
            onShow()
        }
    }

    abstract fun onHide()

    abstract fun onShow()
}
