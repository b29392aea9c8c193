/*
 * Small screen helpers: pixel to dp conversion, the status bar height and showing the soft
 * keyboard.
 */
package com.velnozo.dolphindict.utils

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.inputmethod.InputMethodManager

object ScreenUtils {

    /**
     * Uses the system display density: 300 px at density 3.0 gives 100 dp.
     */
    fun px2dp(px: Int): Float = px / Resources.getSystem().displayMetrics.density

    /**
     * The system's status bar height in pixels, 0 when the platform does not define it.
     */
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun showKeyboard(view: View) {
        // Focus comes first because the input method shows for the focused view.
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
