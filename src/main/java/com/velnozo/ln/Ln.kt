/*
 * Each call passes its message unchanged to the matching Log level, so filtering logcat by the
 * single tag shows all of them.
 */
package com.velnozo.ln

import android.util.Log

/**
 * A small logger over android.util.Log under one tag; v logs at verbose level.
 */
object Ln {
    private const val TAG = "Ln"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    fun v(msg: String) {
        Log.v(TAG, msg)
    }
}
