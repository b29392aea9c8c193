/*
 * Dialog button listener that passes the upgrade data from a version-check result to
 * UpgradeHelper.downloadApk, whichever button index is reported.
 */
package com.velnozo.dolphindict.helper

import android.content.DialogInterface
import com.velnozo.dolphindict.business.objs.Result
import com.velnozo.dolphindict.business.objs.common.AppUpgrade

internal class UpgradeHelperClickListener(private val helper:UpgradeHelper, private val result:Result<AppUpgrade>) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        helper.downloadApk(result.data)
    }
}
