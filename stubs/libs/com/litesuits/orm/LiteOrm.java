// Stand-in for LiteOrm (com.litesuits.orm): a small working replacement over android.database.sqlite, only the members this app calls.
package com.litesuits.orm;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.model.ColumnsValue;
import com.litesuits.orm.db.model.ConflictAlgorithm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maps a class to a table by reflection: its non-static fields are the columns, long fields
 * INTEGER and the rest TEXT. A table is created the first time its class is used.
 */
public class LiteOrm {
    private final SQLiteOpenHelper helper;
    private final Set<Class<?>> tables = new HashSet<>();

    private LiteOrm(DataBaseConfig config) {
        helper = new SQLiteOpenHelper(config.context, config.dbName, null, config.dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Returns a plain instance with no cascade handling of related objects, which the library's
     * cascade instance saves and queries along with the entity.
     */
    public static LiteOrm newCascadeInstance(DataBaseConfig config) {
        return new LiteOrm(config);
    }

    public <T> ArrayList<T> query(QueryBuilder<T> qb) {
        String sql = "SELECT * FROM " + table(qb.queryClass) + where(qb.where.toString())
                + (qb.orderBy == null ? "" : " ORDER BY " + qb.orderBy) + (qb.limit == null ? "" : " LIMIT " + qb.limit);
        String[] args = new String[qb.whereArgs.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(qb.whereArgs.get(i));
        }
        ArrayList<T> list = new ArrayList<>();
        try (Cursor cursor = db(qb.queryClass).rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                T row = qb.queryClass.newInstance();
                for (Field f : fields(qb.queryClass)) {
                    int i = cursor.getColumnIndexOrThrow(column(f));
                    // Only long and String fields load; any other field type throws here, whereas
                    // the library converts the common types.
                    f.set(row, f.getType() == long.class ? (Object) cursor.getLong(i) : cursor.getString(i));
                }
                list.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** Inserts the entity; its auto-increment key is left to SQLite and set on the entity after. */
    public long save(Object entity) {
        // Always inserts a new row, even when the key field already holds an id; the library's
        // save updates the existing row instead.
        Class<?> c = entity.getClass();
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Field key = null;
        try {
            for (Field f : fields(c)) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    key = f;
                } else {
                    names.add(column(f));
                    values.add(f.get(entity));
                }
            }
            String sql = "INSERT INTO " + table(c) + " (" + TextUtils.join(",", names) + ") VALUES ("
                    + TextUtils.join(",", Collections.nCopies(names.size(), "?")) + ")";
            long id;
            try (SQLiteStatement st = statement(c, sql, values.toArray())) {
                id = st.executeInsert();
            }
            if (key != null) {
                key.setLong(entity, id);
            }
            return id;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public int update(WhereBuilder where, ColumnsValue cvs, ConflictAlgorithm algorithm) {
        List<Object> args = new ArrayList<>(Arrays.asList(cvs.values));
        args.addAll(Arrays.asList(where.whereArgs));
        String sql = "UPDATE" + algorithm.getAlgorithm() + table(where.tableClass) + " SET "
                + TextUtils.join("=?,", cvs.columns) + "=?" + where(where.where);
        try (SQLiteStatement st = statement(where.tableClass, sql, args.toArray())) {
            return st.executeUpdateDelete();
        }
    }

    public int deleteAll(Class<?> c) {
        return db(c).delete(table(c), null, null);
    }

    private SQLiteStatement statement(Class<?> c, String sql, Object[] args) {
        SQLiteStatement st = db(c).compileStatement(sql);
        for (int i = 0; i < args.length; i++) {
            DatabaseUtils.bindObjectToProgram(st, i + 1, args[i]);
        }
        return st;
    }

    private synchronized SQLiteDatabase db(Class<?> c) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (tables.add(c)) {
            List<String> columns = new ArrayList<>();
            for (Field f : fields(c)) {
                // Only long maps to INTEGER here; the library gives other numeric types their own
                // column types too.
                columns.add(column(f) + (f.getType() == long.class ? " INTEGER" : " TEXT")
                        + (f.isAnnotationPresent(PrimaryKey.class) ? " PRIMARY KEY AUTOINCREMENT" : ""));
            }
            // With CREATE TABLE IF NOT EXISTS, a field added to the class later gets no column,
            // whereas the library alters the table to add it.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table(c) + " (" + TextUtils.join(",", columns) + ")");
        }
        return db;
    }

    private static String where(String where) {
        return where.isEmpty() ? "" : " WHERE " + where;
    }

    private static String table(Class<?> c) {
        Table table = c.getAnnotation(Table.class);
        return table == null ? c.getSimpleName() : table.value();
    }

    private static String column(Field f) {
        Column column = f.getAnnotation(Column.class);
        return column == null ? f.getName() : column.value();
    }

    private static List<Field> fields(Class<?> c) {
        List<Field> fields = new ArrayList<>();
        for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                fields.add(f);
            }
        }
        return fields;
    }
}
