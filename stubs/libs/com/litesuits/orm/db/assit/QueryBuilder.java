// Stand-in for LiteOrm's QueryBuilder (com.litesuits.orm): a small working replacement, only the members this app calls.
package com.litesuits.orm.db.assit;

import java.util.ArrayList;

/** Collects a WHERE clause with its bound values, an ORDER BY column and a LIMIT for LiteOrm.query. */
public class QueryBuilder<T> {
    public final Class<T> queryClass;
    public final StringBuilder where = new StringBuilder();
    public final ArrayList<Object> whereArgs = new ArrayList<>();
    public String orderBy;
    public String limit;

    public QueryBuilder(Class<T> queryClass) {
        this.queryClass = queryClass;
    }

    public QueryBuilder<T> whereEquals(String column, Object value) {
        return where(column + "=?", value);
    }

    public QueryBuilder<T> whereNoEquals(String column, Object value) {
        return where(column + "!=?", value);
    }

    public QueryBuilder<T> whereAppendAnd() {
        where.append(" AND ");
        return this;
    }

    public QueryBuilder<T> orderBy(String column) {
        orderBy = column;
        return this;
    }

    public QueryBuilder<T> limit(int start, int length) {
        limit = start + "," + length;
        return this;
    }

    private QueryBuilder<T> where(String clause, Object value) {
        where.append(clause);
        whereArgs.add(value);
        return this;
    }
}
