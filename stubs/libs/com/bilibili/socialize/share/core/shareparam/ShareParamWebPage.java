// Stand-in for BiliShare (com.bilibili.socialize.share): a plain replacement answering as when no target client is installed, only the members this app calls.
package com.bilibili.socialize.share.core.shareparam;

/** A web page share with its thumbnail. */
public class ShareParamWebPage extends BaseShareParam {
    private ShareImage thumb;

    public ShareParamWebPage(String title, String content) {
        super(title, content);
    }

    public void setThumb(ShareImage thumb) {
        this.thumb = thumb;
    }
}
