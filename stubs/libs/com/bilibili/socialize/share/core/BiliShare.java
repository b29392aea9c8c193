// Stand-in for BiliShare (com.bilibili.socialize.share): a plain replacement answering as when no target client is installed, only the members this app calls.
package com.bilibili.socialize.share.core;

import android.app.Activity;

import com.bilibili.socialize.share.core.shareparam.BaseShareParam;

/** Shares through the target's client; with none installed every share starts and then fails. */
public class BiliShare {
    private static final BiliShare GLOBAL = new BiliShare();

    public static BiliShare global() {
        return GLOBAL;
    }

    /**
     * Always calls onStart and then onError with -1 here and never shares anything, unlike the
     * real library, which passes the share to the target platform.
     */
    public void share(Activity activity, SocializeMedia type, BaseShareParam params, SocializeListeners.ShareListener listener) {
        listener.onStart(type);
        listener.onError(type, -1, new Exception(type + " client not installed"));
    }
}
