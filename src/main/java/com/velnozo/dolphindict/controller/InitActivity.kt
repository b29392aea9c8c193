package com.velnozo.dolphindict.controller

import android.content.Intent
import android.os.Bundle
import com.velnozo.dolphindict.service.SyncService

/**
 * Runs right after a login: starts pulling the user's collection and search history in the
 * background, then opens the home screen.
 */
class InitActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SyncService.start(this)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
