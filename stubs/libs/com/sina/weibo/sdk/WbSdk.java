// Stand-in for the Weibo SDK (com.sina.weibo.sdk): a plain replacement answering as when no Weibo client is installed, only the members this app calls.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

/** Sets the SDK up; without a Weibo client there is nothing to set up. */
public class WbSdk {
    public static void install(Context context, AuthInfo info) {
    }
}
