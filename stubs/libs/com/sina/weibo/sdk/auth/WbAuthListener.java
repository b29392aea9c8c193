// Stand-in for the Weibo SDK (com.sina.weibo.sdk): a plain replacement answering as when no Weibo client is installed, only the members this app calls.
package com.sina.weibo.sdk.auth;

/** The sign-in's outcome. */
public interface WbAuthListener {
    void onSuccess(Oauth2AccessToken token);

    void cancel();

    void onFailure(WbConnectErrorMessage errorMessage);
}
