// Stand-in for LiteOrm's ColumnsValue (com.litesuits.orm): a small working replacement, only the members this app calls.
package com.litesuits.orm.db.model;

import java.util.Map;

/** The columns an update sets, and their values in the same order. */
public class ColumnsValue {
    public final String[] columns;
    public final Object[] values;

    public ColumnsValue(Map<String, Object> map) {
        columns = map.keySet().toArray(new String[0]);
        values = map.values().toArray();
    }
}
