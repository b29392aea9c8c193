// Stand-in for LiteOrm's WhereBuilder (com.litesuits.orm): a small working replacement, only the members this app calls.
package com.litesuits.orm.db.assit;

/** A WHERE clause with "?" placeholders and the values bound to them, for the class's table. */
public class WhereBuilder {
    public final Class<?> tableClass;
    public final String where;
    public final Object[] whereArgs;

    public WhereBuilder(Class<?> tableClass, String where, Object[] whereArgs) {
        this.tableClass = tableClass;
        this.where = where;
        this.whereArgs = whereArgs;
    }
}
