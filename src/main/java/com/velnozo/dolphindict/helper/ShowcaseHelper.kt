/*
 * Highlights a view with a TapTargetView hint at most once per singleUseId, tracking this with a
 * Boolean flag in the default Paper book.
 */
package com.velnozo.dolphindict.helper

import android.app.Activity
import android.view.View

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.utils.PaperBookNameProvider

import io.paperdb.Paper

class ShowcaseHelper {
    companion object {
        fun showOnce(activity: Activity?, target: View, textRes: Int, singleUseId: String, onTap: (() -> Unit)? = null) {
            // Returns before the flag is touched, so the hint can still appear on a later call.
            if (activity == null) return
            val book = Paper.book(PaperBookNameProvider.getDefaultBookKey())
            // A missing key reads as false, so the first call for an id shows the hint.
            if (!book.read<Boolean>(singleUseId, false)) {
                // The flag is written before the hint appears, so a dismissed hint still counts as
                // shown.
                book.write(singleUseId, true)
                doShow(activity, target, textRes, onTap)
            }
        }

        private fun doShow(activity: Activity, view: View, textRes: Int, onTap: (() -> Unit)?) {
            TapTargetView.showFor(activity, TapTarget.forView(view, activity.resources.getString(textRes)).drawShadow(true).outerCircleColor(R.color.color_showcase).transparentTarget(true), object : TapTargetView.Listener() {
                override fun onTargetClick(view: TapTargetView) {
                    super.onTargetClick(view)
                    // onTap runs only when the target itself is clicked, after the library's
                    // default handling.
                    onTap?.invoke()
                }
            })
        }
    }
}
