/*
 * Turns objects into JSON with one Gson instance shared by every caller.
 */
package com.velnozo.dolphindict.utils

import com.google.gson.Gson

/**
 * A shared Gson.
 */
object G {
    private val gson = Gson()

    fun toJson(obj: Any?): String = gson.toJson(obj)
}
