// Stand-in for the QQ SDK (com.tencent.tauth): a plain replacement answering as when no QQ client is installed, only the members this app calls.
package com.tencent.tauth;

/** The sign-in's outcome. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
