package com.norrilia.android.DAO;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares one writable database among all DAOs. Opens nest: every openDatabase() is balanced by one
 * closeDatabase(), and the database is closed only when the last user has closed it.
 */
public class DatabaseManager {

    private static DatabaseManager instance;

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;
    private int openCounter = 0;

    private DatabaseManager(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * A new helper replaces the previous one; the same helper keeps the current instance.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null || instance.helper != helper) {
            instance = new DatabaseManager(helper);
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DatabaseManager is not initialized, call initializeInstance first");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Counted before opening: the DAOs call closeDatabase() in finally even when this throws.
        openCounter++;
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        if (openCounter > 0) {
            openCounter--;
        }
        if (openCounter == 0 && database != null) {
            database.close();
            database = null;
        }
    }
}
