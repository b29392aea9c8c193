// Stand-in for the QQ SDK (com.tencent.tauth): a plain replacement answering as when no QQ client is installed, only the members this app calls.
package com.tencent.tauth;

/** Why a sign-in failed. */
public class UiError {
    public String errorMessage;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        // Only the message is kept, where the SDK's UiError also fills public errorCode and
        // errorDetail fields.
        this.errorMessage = errorMessage;
    }
}
