// Stand-in for the Weibo SDK (com.sina.weibo.sdk): a plain replacement answering as when no Weibo client is installed, only the members this app calls.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

/** Signs in through the Weibo client; with no client installed every attempt fails at once. */
public class SsoHandler {
    public SsoHandler(Activity activity) {
    }

    public void authorize(WbAuthListener listener) {
        // Fails before authorize returns, where the SDK's authorize falls back to sign-in on a web
        // page when no client is installed.
        listener.onFailure(new WbConnectErrorMessage("-1", "client not installed"));
    }

    /** No sign-in is ever started, so no result is waited for. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
