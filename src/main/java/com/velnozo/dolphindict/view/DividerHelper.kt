/*
 * Gives a RecyclerView the app's divider by adding a DividerItemDecoration built from the divider
 * drawable and the divider height resource.
 */
package com.velnozo.dolphindict.view

import android.support.v7.widget.RecyclerView
import com.velnozo.dolphindict.R

object DividerHelper {

    /**
     * Adds the app's divider under each row.
     */
    fun addDivider(recyclerView: RecyclerView) {
        val resources = recyclerView.resources
        recyclerView.addItemDecoration(DividerItemDecoration(resources.getDrawable(R.drawable.divider),
                resources.getDimensionPixelSize(R.dimen.divider_height)))
    }
}
