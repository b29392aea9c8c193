/*
 * Dialog button listener that dismisses the dialog, writes true under the given key in
 * MainFragment's book, then calls SettingsActivity.share when the fragment has an activity.
 */
package com.velnozo.dolphindict.controller

import android.content.DialogInterface

class NotifyShareConfirmListener constructor(private val fragment: MainFragment, private val word: String) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        fragment.book.write(word, true)
        if (fragment.activity != null) {
            SettingsActivity.share(fragment.activity!!)
        }
    }
}
