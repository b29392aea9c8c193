/*
 * Shows one web page in a screen backed by AgentWeb: launch puts the address in the "url" extra,
 * onCreate reads it into url, and getUrl hands it to the base class. Back presses and key events
 * go to AgentWeb first, so they step back through the page history. The activity finishes only
 * when there is no earlier page to return to.
 */
package com.velnozo.dolphindict.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import com.velnozo.dolphindict.R
import com.just.agentweb.BaseAgentWebActivity
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseAgentWebActivity() {

    private var url: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        url = intent.getStringExtra("url")
        setContentView(R.layout.activity_web)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        // The close icon finishes the screen at once, while image_back steps back one page.
        toolbar.setNavigationOnClickListener {
            finish()
        }
        image_back.setOnClickListener {
            onBackPressed()
        }
        // The title stays blank until setTitle receives the loaded page's title.
        toolbar.title = ""
    }

    override fun getAgentWebParent(): ViewGroup {
        return container
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // If mAgentWeb is null or does not consume the key, the default key handling applies.
        return if (mAgentWeb != null && mAgentWeb.handleKeyEvent(keyCode, event)) {
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun setTitle(view: WebView?, title: String?) {
        toolbar.setTitle(title)
    }

    override fun getIndicatorColor(): Int {
        return resources.getColor(R.color.colorPrimaryDark)
    }

    override fun getUrl(): String? {
        return url
    }

    override fun onBackPressed() {
        // back() returns false when there is no page to return to, and only then does the screen
        // close.
        if (!mAgentWeb.back()) {
            finish()
        }
    }

    override fun getIndicatorHeight(): Int {
        return 3
    }

    companion object {
        fun launch(context: Context, url: String) {
            context.startActivity(Intent(context, WebActivity::class.java)
                    .putExtra("url", url))
        }
    }
}
