/*
 * Returns the same random UUID string on every call once one has been stored.
 */
package com.velnozo.dolphindict.utils

import android.content.Context
import io.paperdb.Paper
import java.util.UUID

/**
 * A random id made once per install and kept in the device book.
 */
class UniqueIDUtils(context: Context) {

    fun getUniqueId(): String {
        val book = Paper.book(PaperBookNameProvider.getDeviceKey())
        // Generated and written only when the read finds nothing.
        return book.read<String>("uniqueId") ?: UUID.randomUUID().toString().also { book.write("uniqueId", it) }
    }
}
