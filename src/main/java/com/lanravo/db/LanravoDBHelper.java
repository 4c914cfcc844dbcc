/*
 * Keeps one process-wide helper over the lanravo.db file, created lazily from the application
 * context. Adds methods to wipe the database only when its file exists and to delete a single
 * match or player row by id. Each delete runs in its own transaction, finds the table name in the
 * Soong table map for the model class, and rolls back if anything throws.
 */
package com.lanravo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.util.Timber;

import io.vokal.soong.Soong;

import java.io.File;

/**
 * Process-wide single database helper over the "lanravo.db" file.
 */
public class LanravoDBHelper extends Soong {
    public static final int DB_VERSION = 6;
    private static LanravoDBHelper sInstance;
    private Context mContext;

    static {
        sInstance = null;
    }

    private LanravoDBHelper(final Context aContext) {
        super(aContext, "lanravo.db", 6);
        this.mContext = aContext;
    }

    /**
     * Creates the instance on the first call only; later calls return it and ignore their
     * argument. The application context is stored so the singleton does not keep an Activity
     * alive.
     */
    public static LanravoDBHelper getInstance(final Context aContext) {
        if (LanravoDBHelper.sInstance == null) {
            LanravoDBHelper.sInstance = new LanravoDBHelper(aContext.getApplicationContext());
        }
        return LanravoDBHelper.sInstance;
    }

    /**
     * clearDB runs only when checkDBExist finds the file on disk.
     */
    public void clearDBOnExists() {
        if (this.checkDBExist()) {
            this.clearDB();
        }
    }

    public void deleteMatch(final String matchID) {
        final SQLiteDatabase db = this.getWritableDatabase();
        // If the class has no entry in TABLE_MAP, nothing is deleted but the transaction still
        // commits. On an exception it is never marked successful, so the endTransaction in finally
        // rolls it back before the method returns.
        db.beginTransaction();
        try {
            if (Soong.TABLE_MAP.containsKey(Match.class)) {
                final String tableName = Soong.TABLE_MAP.get(Match.class);
                db.delete(tableName, "id=?", new String[]{matchID});
                Timber.d(String.format("delete from %s where id=%s;", tableName, matchID));
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Same pattern as deleteMatch, against the table mapped to Player.
     */
    public void deletePlayer(final String playerID) {
        final SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            if (Soong.TABLE_MAP.containsKey(Player.class)) {
                final String tableName = Soong.TABLE_MAP.get(Player.class);
                db.delete(tableName, "id=?", new String[]{playerID});
                Timber.d(String.format("delete from %s where id=%s", tableName, playerID));
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Resolves the platform database path for the same name the constructor passes to super and
     * reports only whether that file exists.
     */
    public boolean checkDBExist() {
        final File dbFile = this.mContext.getApplicationContext().getDatabasePath("lanravo.db");
        return dbFile.exists();
    }
}
