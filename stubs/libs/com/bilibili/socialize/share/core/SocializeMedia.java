// Stand-in for BiliShare (com.bilibili.socialize.share): a plain replacement answering as when no target client is installed, only the members this app calls.
package com.bilibili.socialize.share.core;

/** The share targets. */
public enum SocializeMedia {
    WEIXIN, WEIXIN_MONMENT, SINA, QQ, QZONE
}
