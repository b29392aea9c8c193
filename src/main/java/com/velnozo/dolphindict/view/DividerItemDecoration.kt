/*
 * Reserves height pixels below every row through its item offsets, then on each draw pass paints
 * the drawable into that gap, across the list's width minus its horizontal padding.
 */
package com.velnozo.dolphindict.view

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Draws the drawable, height pixels tall, under each row.
 */
class DividerItemDecoration(private val drawable: Drawable, private val height: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, height)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The strip starts past the child's bottom margin, where the reserved gap lies: a
            // child ending at 100 with margin 4 and height 2 gets bounds from 104 to 106.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            drawable.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + height)
            drawable.draw(c)
        }
    }
}
