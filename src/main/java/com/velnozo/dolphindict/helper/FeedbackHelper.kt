/*
 * startFeedback shows a dialog holding an EditText built in code. The send button passes the text
 * to CommonModule.feedback and turns its Boolean result into a success or failure toast, while a
 * thrown error gets its own toast.
 */
package com.velnozo.dolphindict.helper

import android.annotation.SuppressLint
import android.app.Activity
import android.support.v7.app.AlertDialog
import android.widget.EditText
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.business.module.CommonModule
import com.velnozo.dolphindict.utils.T

/**
 * Asks for the user's feedback in a dialog and sends it through CommonModule.
 */
object FeedbackHelper {

    @SuppressLint("CheckResult")
    fun startFeedback(activity: Activity) {
        // The dialog's only content, read when send is tapped.
        val input = EditText(activity)
        input.setHint(R.string.feedback_hint)
        AlertDialog.Builder(activity)
                .setTitle(R.string.feedback_title)
                .setView(input)
                .setPositiveButton(R.string.feedback_send) { _, _ ->
                    val text = input.text.toString()
                    // The dialog closes on any tap of the send button, so blank text only shows a
                    // toast and sends nothing.
                    if (text.isBlank()) {
                        T.showPlainToast(activity.getString(R.string.feedback_empty))
                        return@setPositiveButton
                    }
                    CommonModule.feedback(activity, null, text).subscribe({
                        if (it) {
                            T.showStyledToast(activity.getString(R.string.feedback_success))
                        } else {
                            T.showErrorToast(activity.getString(R.string.feedback_failed))
                        }
                    }, { T.showThrowableToast(it) })
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }
}
