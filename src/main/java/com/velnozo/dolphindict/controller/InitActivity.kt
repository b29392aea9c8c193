/*
 * Hands off from login to the home screen, starting the background sync and the profile fetch on
 * the way.
 */
package com.velnozo.dolphindict.controller

import android.content.Intent
import android.os.Bundle
import com.velnozo.dolphindict.business.module.UserModule
import com.velnozo.dolphindict.service.SyncService
import io.reactivex.schedulers.Schedulers

/**
 * Runs right after a login: starts pulling the user's profile, collection and search history in
 * the background, then opens the home screen.
 */
class InitActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SyncService.start(this)
        // Runs on the io scheduler and no subscription is kept, so the fetch goes on after finish;
        // a failure is only printed.
        UserModule.fetchUser().subscribeOn(Schedulers.io()).subscribe({ }, { it.printStackTrace() })
        startActivity(Intent(this, MainActivity::class.java))
        // Removes this screen, so going back from the home screen does not return here.
        finish()
    }
}
