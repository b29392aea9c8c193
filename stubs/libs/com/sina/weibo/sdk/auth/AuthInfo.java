// Stand-in for the Weibo SDK (com.sina.weibo.sdk): a plain replacement answering as when no Weibo client is installed, only the members this app calls.
package com.sina.weibo.sdk.auth;

import android.content.Context;

/** The app key, redirect URL and scope the app would sign in with; no client reads them here. */
public class AuthInfo {
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
