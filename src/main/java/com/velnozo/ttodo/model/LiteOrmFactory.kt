/*
 * Lazily builds one shared cascade LiteOrm for dict.db, version 1, with debugging off. The first
 * context passed configures it. getLiteOrm throws unless getOrCreateLiteOrm has run first.
 */
package com.velnozo.ttodo.model

import android.content.Context

import com.litesuits.orm.LiteOrm
import com.litesuits.orm.db.DataBaseConfig

object LiteOrmFactory {

    private var dbName = "dict.db"
    private var dbVersion = 1

    private var liteOrm: LiteOrm? = null

    fun getOrCreateLiteOrm(context: Context): LiteOrm {
        if (liteOrm == null) {
            val dataBaseConfig = DataBaseConfig(context)
            dataBaseConfig.dbName = dbName
            dataBaseConfig.dbVersion = dbVersion
            dataBaseConfig.debugged = false
            liteOrm = LiteOrm.newCascadeInstance(dataBaseConfig)
        }
        return liteOrm!!
    }

    fun getLiteOrm(): LiteOrm {
        return liteOrm!!
    }
}
