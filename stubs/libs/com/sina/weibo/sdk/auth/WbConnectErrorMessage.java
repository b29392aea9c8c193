// Stand-in for the Weibo SDK (com.sina.weibo.sdk): a plain replacement answering as when no Weibo client is installed, only the members this app calls.
package com.sina.weibo.sdk.auth;

/** Why a sign-in failed. */
public class WbConnectErrorMessage {
    private final String errorMessage;

    /**
     * The error code is discarded, where the SDK's class keeps it too and returns it from
     * getErrorCode.
     */
    public WbConnectErrorMessage(String errorCode, String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
