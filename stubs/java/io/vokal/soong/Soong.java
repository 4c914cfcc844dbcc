// Stands in for the Soong ORM (io.vokal.soong), which no registry serves.
package io.vokal.soong;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import io.vokal.soong.annotation.Unique;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQLite helper keeping one table per registered model class, named like the class, with one
 * column per field, named like the field. Whole numbers are INTEGER, float and double REAL,
 * strings TEXT, booleans the TEXT 'true' or 'false', and anything else (lists, arrays, nested
 * objects) TEXT holding its JSON.
 */
public class Soong extends SQLiteOpenHelper {
    /** Registered model class to its table name. */
    public static final Map<Class, String> TABLE_MAP = new LinkedHashMap<>();

    static final Gson GSON = new Gson();

    /**
     * A column as PRAGMA table_info reports it.
     */
    public static class Column {
        public String name;
        public String type;
    }

    public Soong(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * Must run before the database is first created, so the tables are made with it.
     */
    public static void register(Class... classes) {
        for (Class clazz : classes) {
            TABLE_MAP.put(clazz, clazz.getSimpleName());
        }
    }

    /** The stored fields of the class and its superclasses: all but static and transient ones. */
    static List<Field> fields(Class clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.isSynthetic() && (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    public static List<String> columns(Class clazz) {
        List<String> columns = new ArrayList<>();
        for (Field f : fields(clazz)) {
            columns.add(f.getName());
        }
        return columns;
    }

    private static String type(Class t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class) {
            return "INTEGER";
        } else if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        return "TEXT";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Map.Entry<Class, String> entry : TABLE_MAP.entrySet()) {
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(entry.getValue()).append(" (");
            for (Field f : fields(entry.getKey())) {
                sql.append(f.getName()).append(' ').append(type(f.getType())).append(", ");
            }
            sql.setLength(sql.length() - 2);
            db.execSQL(sql.append(")").toString());
        }
    }

    /**
     * The tables only cache server data, so an upgrade drops and recreates them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLE_MAP.values()) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    public QueryBuilder query(Class clazz) {
        return new QueryBuilder(this, clazz);
    }

    /**
     * Updates the row whose @Unique columns (on the class and on fields) hold the model's values,
     * or inserts a new row if there is none or the class has no @Unique column. Null fields are
     * not written.
     */
    public void save(Model model) {
        Class clazz = model.getClass();
        ContentValues values = new ContentValues();
        Set<String> unique = new LinkedHashSet<>();
        Unique classUnique = (Unique) clazz.getAnnotation(Unique.class);
        if (classUnique != null) {
            unique.addAll(Arrays.asList(classUnique.columns()));
        }
        try {
            for (Field f : fields(clazz)) {
                Object value = f.get(model);
                String name = f.getName();
                String type = type(f.getType());
                if (value == null) {
                    // A null leaves the stored value, so a column kept only on the device (a
                    // match's seen flag) survives a refresh from the server.
                } else if ("INTEGER".equals(type)) {
                    values.put(name, ((Number) value).longValue());
                } else if ("REAL".equals(type)) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof String || value instanceof Boolean) {
                    values.put(name, value.toString());
                } else {
                    values.put(name, GSON.toJson(value));
                }
                if (f.isAnnotationPresent(Unique.class)) {
                    unique.add(name);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }

        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        for (String column : unique) {
            where.append(where.length() > 0 ? " AND " : "").append(column).append(" = ?");
            args.add(values.getAsString(column));
        }
        SQLiteDatabase db = getWritableDatabase();
        String table = TABLE_MAP.get(clazz);
        if (unique.isEmpty() || db.update(table, values, where.toString(), args.toArray(new String[0])) == 0) {
            db.insert(table, null, values);
        }
    }

    /** Deletes every row of the registered tables; the tables stay. */
    public void clearDB() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : TABLE_MAP.values()) {
            db.delete(table, null, null);
        }
    }
}
