/*
 * Runs one sync on the IntentService worker thread each time start is called. Queued intents are
 * handled one after another, and any exception is printed so it never escapes onHandleIntent.
 */
package com.velnozo.dolphindict.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.velnozo.dolphindict.business.module.SyncModule

class SyncService : IntentService("SYNC") {
    private val timeoutMillis = 5000

    override fun onHandleIntent(intent: Intent?) {
        try {
            SyncModule.getInstance().sync()
        } catch (ex:Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        fun start(context:Context) {
            val intent = Intent(context, SyncService::class.java)
            context.startService(intent)
        }
    }
}
