// Stand-in for BiliShare (com.bilibili.socialize.share): a plain replacement answering as when no target client is installed, only the members this app calls.
package com.bilibili.socialize.share.core;

/** The share callbacks. */
public class SocializeListeners {
    public interface ShareListener {
        void onStart(SocializeMedia type);

        void onProgress(SocializeMedia type, String progressDesc);

        void onSuccess(SocializeMedia type, int code);

        void onError(SocializeMedia type, int code, Throwable error);

        void onCancel(SocializeMedia type);
    }
}
