// Stand-in for BiliShare (com.bilibili.socialize.share): a plain replacement answering as when no target client is installed, only the members this app calls.
package com.bilibili.socialize.share.core.shareparam;

import android.graphics.Bitmap;

/** An image to share. */
public class ShareImage {
    private final Bitmap bitmap;

    public ShareImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
