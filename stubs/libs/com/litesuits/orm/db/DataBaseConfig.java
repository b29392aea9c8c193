// Stand-in for LiteOrm's DataBaseConfig (com.litesuits.orm): a small working replacement, only the members this app calls.
package com.litesuits.orm.db;

import android.content.Context;

/** The database file name and version; debugged is kept for the caller and has no effect here. */
public class DataBaseConfig {
    public Context context;
    public boolean debugged;
    public String dbName = "liteorm.db";
    public int dbVersion = 1;

    public DataBaseConfig(Context context) {
        this.context = context.getApplicationContext();
    }
}
