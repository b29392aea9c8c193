// Stand-in for AgentWeb (com.just.agentweb): a small working replacement, only the members this app calls.
package com.just.agentweb;

import android.view.KeyEvent;
import android.webkit.WebView;

/** Wraps the page's WebView: back steps through its history. */
public class AgentWeb {
    private final WebView webView;

    AgentWeb(WebView webView) {
        this.webView = webView;
    }

    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && back();
    }

    /** Goes back one page; false when there is no history left. */
    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
