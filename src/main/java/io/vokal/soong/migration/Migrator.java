package io.vokal.soong.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.vokal.soong.Soong;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for table migrations. Every registered instance runs against each table passed to migrate.
 */
public abstract class Migrator {

    /**
     * Migrations run in insertion order. Entries are added by code in this package, and the list
     * is never cleared here.
     */
    static final List<Migrator> MIGRATION_FACTORY = new ArrayList<>();

    /**
     * Static call method for migrations via initialization.
     *
     * @param database   the SQLiteDatabase
     * @param tableName  the table name
     * @param soongClass the {@link io.vokal.soong.Soong} entity class
     */
    public static void migrate(SQLiteDatabase database, String tableName, Class soongClass) {
        // An IllegalAccessException from one migrator is swallowed, so the remaining migrators
        // still run against the same table.
        for (Migrator m : MIGRATION_FACTORY) {
            try {
                m.apply(database, soongClass, tableName);
            } catch (IllegalAccessException e) {
                //no-op
            }
        }
    }

    /**
     * Pull {@link io.vokal.soong.Soong.Column}s for table by executing PRAGMA table_info(tableName)
     *
     * @param database  the {@link android.database.sqlite.SQLiteDatabase}
     * @param tableName the table name
     * @return the {@link java.util.List} of {@link io.vokal.soong.Soong.Column}s found
     */
    protected static List<Soong.Column> getTableColumns(SQLiteDatabase database, String tableName) {
        // An empty list is returned when the database is null or the table has no columns.
        List<Soong.Column> columns = new ArrayList();
        if (database != null) {
            Cursor c = database.rawQuery(String.format("PRAGMA table_info(%s)", tableName), null);
            if (c.moveToFirst()) {
                do {
                    Soong.Column col = new Soong.Column();
                    // Index 1 is the column name and index 2 its declared type. Only these two
                    // fields are filled in.
                    col.name = c.getString(1);
                    col.type = c.getString(2);
                    columns.add(col);
                } while (c.moveToNext());
            }
            c.close();
        }

        return columns;
    }

    /**
     * The method executed for migrating
     *
     * @param database   {@link android.database.sqlite.SQLiteDatabase}
     * @param soongClass the apps {@link Class<io.vokal.soong.Soong>}
     * @param tableName  table name of migrating {@link io.vokal.soong.Soong}
     * @throws IllegalAccessException
     */
    abstract void apply(SQLiteDatabase database, Class soongClass, String tableName) throws IllegalAccessException;
}
