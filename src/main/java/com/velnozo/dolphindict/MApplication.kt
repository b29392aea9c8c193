/*
 * Sets up the app's storage at start-up, then serves the stored night mode and the number of days
 * since the first launch. onCreate must initialise Paper before any book is read, which is why the
 * device book and the theme are read only after Paper.init.
 */
package com.velnozo.dolphindict

import android.content.Context
import android.support.v7.app.AppCompatDelegate
import com.velnozo.dolphindict.utils.PaperBookNameProvider
import com.velnozo.ttodo.model.LiteOrmFactory
import io.paperdb.Paper

/**
 * Sets up Paper and the word database, records the first use and applies the stored night mode.
 */
class MApplication : BaseApplication() {

    companion object {
        lateinit var applicationContext: Context
        lateinit var instance: MApplication

        private const val firstUseKey = "first_use_time"
    }

    override fun onCreate() {
        super.onCreate()
        MApplication.applicationContext = this
        MApplication.instance = this
        Paper.init(this)
        LiteOrmFactory.getOrCreateLiteOrm(this)
        // The device book survives logout, so the first-use time is written only once per install.
        val deviceBook = Paper.book(PaperBookNameProvider.getDeviceKey())
        if (!deviceBook.contains(firstUseKey)) {
            deviceBook.write(firstUseKey, System.currentTimeMillis())
        }
        applyNightMode()
    }

    fun applyNightMode() {
        // Reads "night-mode" from the "theme" book and falls back to MODE_NIGHT_NO when nothing is
        // stored; call it again after writing a new value to apply it.
        AppCompatDelegate.setDefaultNightMode(Paper.book("theme").read("night-mode", AppCompatDelegate.MODE_NIGHT_NO))
    }

    /**
     * Whole days since the first use.
     */
    fun getUseAge(): Int {
        val firstUse = Paper.book(PaperBookNameProvider.getDeviceKey()).read(firstUseKey, System.currentTimeMillis())
        // Integer division rounds down, so 36 hours since the first use gives 1. With no stored
        // time the default is now, which gives 0.
        return ((System.currentTimeMillis() - firstUse) / (24 * 60 * 60 * 1000L)).toInt()
    }
}
