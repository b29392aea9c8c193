/*
 * Dialog button listener that dismisses the dialog and writes true under the given key in
 * MainFragment's book.
 */
package com.velnozo.dolphindict.controller

import android.content.DialogInterface

class NotifyShareCloseListener constructor(private val fragment: MainFragment, private val word: String) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        fragment.book.write(word, true)
    }
}
