/*
 * Shows short Toasty toasts through the application context, picking info, success, error or
 * normal styling, and does nothing when given a null message. Error toasts first pass their text
 * through keyword matching that turns known login, network and account phrases into fixed
 * messages.
 */
package com.velnozo.dolphindict.utils

import android.graphics.drawable.Drawable
import android.widget.Toast

import com.velnozo.dolphindict.MApplication

import es.dmoral.toasty.Toasty

class T {
    companion object {
        fun showToast(msg: CharSequence?) {
            msg?.let {
                Toasty.info(MApplication.applicationContext, msg, Toast.LENGTH_SHORT).show()
            }
        }

        fun showStyledToast(msg: CharSequence?) {
            msg?.let {
                Toasty.success(MApplication.applicationContext, msg, Toast.LENGTH_SHORT).show()
            }
        }

        fun showErrorToast(msg: CharSequence?) {
            msg?.let {
                Toasty.error(MApplication.applicationContext, translateMessage(msg), Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Nothing is shown unless the throwable has a non-null message, but the text comes from
         * localizedMessage, so any message with no known keyword turns into the generic
         * unknown-error text.
         */
        fun showThrowableToast(e: Throwable?) {
            if (e?.message != null) {
                Toasty.error(MApplication.applicationContext, translateThrowable(e), Toast.LENGTH_SHORT).show()
            }
        }

        fun showPlainToast(msg: CharSequence?) {
            msg?.let {
                Toasty.normal(MApplication.applicationContext, msg, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Uses the normal style with a custom icon, so the icon replaces Toasty's default styling
         * for this toast.
         */
        fun showIconToast(msg: CharSequence?, icon: Drawable) {
            msg?.let {
                Toasty.normal(MApplication.applicationContext, msg, Toast.LENGTH_SHORT, icon).show()
            }
        }

        /**
         * Checks run in order and the first match wins: a message containing both "Token is" and
         * "timeout" gives the login-timeout text. Matching is case-sensitive, so only the listed
         * "Failed"/"failed" variants are caught.
         */
        private fun translateThrowable(e: Throwable): String = with(e.localizedMessage) {
            when {
                contains("Token is") -> "登录超时，尝试自动登录"
                contains("Failed to connect") ||
                        contains("failed to connect") ||
                        contains("The item is null") ||
                        contains("502") -> "网络错误，请检测网络"
                contains("timeout") -> "网络连接超时，请检测网络"
                contains("Username or password error") -> "用户名或密码错误"
                contains("Duplicate nickname") -> "已存在该昵称"
                contains("Password error") -> "密码错误"
                else -> "未知错误"
            }
        }

        /**
         * This differs from translateThrowable in two ways: any "Token" counts, and unmatched text
         * is shown as it stands unless it is over 140 characters. A 141-character server message
         * becomes the generic text.
         */
        private fun translateMessage(e: CharSequence): String = with(e) {
            when {
                contains("Token") -> "登录超时，请重新登录"
                contains("Failed to connect") ||
                        contains("failed to connect") ||
                        contains("The item is null") ||
                        contains("502") -> "网络错误，请检测网络"
                contains("timeout") -> "网络连接超时，请检测网络"
                else -> if (length > 140) "未知错误" else e.toString()
            }
        }
    }
}
