/*
 * Reads the installed app's version name from the package manager, returning an empty string when
 * the package lookup fails.
 */
package com.velnozo.dolphindict.utils

import android.content.Context
import android.content.pm.PackageManager

class CommonUtils {
    companion object {
        fun getVersionName(ctx:Context) : String {
            var versionName = ""
            try {
                versionName = ctx.applicationContext.packageManager.getPackageInfo(ctx.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return versionName
        }
    }
}
