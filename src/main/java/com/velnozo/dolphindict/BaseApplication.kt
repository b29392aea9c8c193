/*
 * Stores the running Application in a static field once onCreate runs; reading instance earlier
 * throws, as it is lateinit.
 */
package com.velnozo.dolphindict

import android.app.Application

/**
 * Keeps the running application reachable as a plain Context.
 */
open class BaseApplication : Application() {

    companion object {
        lateinit var instance: BaseApplication
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
