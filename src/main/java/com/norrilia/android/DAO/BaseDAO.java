/*
 * Opens the app's SQLite database through the platform helper and passes schema creation and
 * upgrades to the per-table DAO classes. Each table class is called through static methods that
 * take the same database handle, in a fixed order from the task table to the run-task table.
 */
package com.norrilia.android.DAO;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.norrilia.android.app.ChecklistApp;

public class BaseDAO extends SQLiteOpenHelper {
	/**
	 * Raising this number makes the helper call onUpgrade with the stored old version the next
	 * time the database is opened.
	 */
	protected static final int DATABASE_VERSION = 16;
	public static final String DATABASE_NAME = "checklist_db.sqlite";

	public BaseDAO() {
		super(ChecklistApp.getAppContext(), DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("BaseDAO.onCreate", "");
		TaskDAO.createDB(db);
		ContactDAO.createDB(db);
		CommandDAO.createDB(db);
		MediaDAO.createDB(db);
		RunDAO.createDB(db);
		RunTaskDAO.createDB(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("BaseDAO.onUpgrade", "");
		TaskDAO.onUpgrade(db, oldVersion, newVersion);
		ContactDAO.onUpgrade(db, oldVersion, newVersion);
		CommandDAO.onUpgrade(db, oldVersion, newVersion);
		MediaDAO.onUpgrade(db, oldVersion, newVersion);
		RunDAO.onUpgrade(db, oldVersion, newVersion);
		RunTaskDAO.onUpgrade(db, oldVersion, newVersion);
	}

}
