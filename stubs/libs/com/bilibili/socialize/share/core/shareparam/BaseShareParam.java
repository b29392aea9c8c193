// Stand-in for BiliShare (com.bilibili.socialize.share): a plain replacement answering as when no target client is installed, only the members this app calls.
package com.bilibili.socialize.share.core.shareparam;

/** What every share carries: title, content and the link it points to. */
public abstract class BaseShareParam {
    protected String title;
    protected String content;
    protected String targetUrl;

    public BaseShareParam(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
