// Stand-in for the QQ SDK (com.tencent.tauth): a plain replacement answering as when no QQ client is installed, only the members this app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Signs in through the QQ client; with none installed there is never a session and every login fails at once. */
public class Tencent {
    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        // A new instance on every call, with appId unused, where the QQ SDK keeps and returns one
        // instance for the same app id.
        return new Tencent();
    }

    public boolean isSessionValid() {
        return false;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        listener.onError(new UiError(-1, "client not installed", null));
        return -1;
    }

    /** No login is ever started, so there is no result to hand over. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }
}
