/*
 * Gives every screen the same toolbar handling and overlay states. Subclasses call setContentView
 * first and then initToolbar and the state methods. The state methods hand off to one Loading made
 * on first use, and hideLoading, stopLoading and hideProgress all clear whatever state is shown.
 */
package com.velnozo.dolphindict.controller

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import com.velnozo.dolphindict.R
import com.velnozo.dolphindict.utils.Loading

/**
 * Base of the app's activities: the layout's toolbar as action bar with the up arrow, and the
 * loading, empty, error and waiting states drawn over the content by Loading.
 */
open class BaseActivity : AppCompatActivity() {
    // Created on first use, after setContentView has built the content view.
    private val loadingHelper by lazy { Loading(this) }

    fun initToolbar() {
        // A subclass that already set its own action bar keeps it. A layout without R.id.toolbar
        // gets no bar, and the up arrow is then skipped.
        if (supportActionBar == null) {
            findViewById<Toolbar>(R.id.toolbar)?.let { setSupportActionBar(it) }
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    open fun findCachedView(id: Int): View? = findViewById(id)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow acts like the back key.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun showLoading() {
        loadingHelper.showLoading()
    }

    fun hideLoading() {
        loadingHelper.reset()
    }

    fun stopLoading() = hideLoading()

    fun showError() {
        loadingHelper.showNoInternet()
    }

    fun showEmpty(title: String, tip: String) {
        loadingHelper.showNoData(title, tip)
    }

    fun showProgress() {
        loadingHelper.showWaiting()
    }

    fun hideProgress() = hideLoading()
}
