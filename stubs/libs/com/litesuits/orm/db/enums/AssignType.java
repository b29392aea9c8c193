// Stand-in for LiteOrm's AssignType (com.litesuits.orm): a small working replacement, only the members this app calls.
package com.litesuits.orm.db.enums;

/** How a primary key gets its value. */
public enum AssignType {
    /**
     * Only AUTO_INCREMENT exists here; LiteOrm's AssignType also has BY_MYSELF, for keys the
     * caller sets.
     */
    AUTO_INCREMENT
}
