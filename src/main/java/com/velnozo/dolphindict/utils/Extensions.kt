/*
 * Lets any string show itself as a toast through T.showToast, as in message.toast().
 */
package com.velnozo.dolphindict.utils

fun String.toast() = T.showToast(this)
