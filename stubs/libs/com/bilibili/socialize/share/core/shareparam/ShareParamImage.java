// Stand-in for BiliShare (com.bilibili.socialize.share): a plain replacement answering as when no target client is installed, only the members this app calls.
package com.bilibili.socialize.share.core.shareparam;

/** An image share. */
public class ShareParamImage extends BaseShareParam {
    private ShareImage image;

    public ShareParamImage(String title, String content) {
        super(title, content);
    }

    public void setImage(ShareImage image) {
        this.image = image;
    }
}
