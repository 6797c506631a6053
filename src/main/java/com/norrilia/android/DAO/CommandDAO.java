/*
 * Stores queued commands in a SQLite table and hands them out oldest first. insert stamps each
 * command with a random cid and writes it, getNextCommand rebuilds the earliest pending row
 * through CommandFactory, and the delete methods clear one row, processed rows or all rows. Every
 * instance method borrows the database from DatabaseManager through open and gives it back through
 * close in a finally block. Failures are printed and reported as null or false rather than thrown.
 */
package com.norrilia.android.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.CommandFactory;
import com.norrilia.android.api.parsers.MapJsonConverter;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.log.ChecklistLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandDAO {
	public static String TABLE_NAME = "command";
	public static final String ID = "id";
	public static final String COMMAND = "command";
	public static final String OBJECT_ID = "objectId";
	public static final String CREATED = "created";
	public static final String PROCESSED = "processed";
	public static final String EXT = "ext";
	public static final String CID = "cid";

	/**
	 * created and processed hold epoch milliseconds from Date.getTime; a processed of 0 (the
	 * default) or NULL marks a command as pending, which is the test getNextCommand and
	 * deleteProcessed use.
	 */
	public final static String CREATE_STATEMENT = "CREATE TABLE "
			+ CommandDAO.TABLE_NAME + "(" + ID + " INTEGER PRIMARY KEY  NOT NULL ,"
			+ COMMAND + " VARCHAR," + OBJECT_ID + " VARCHAR," + CREATED
			+ " INTEGER DEFAULT (0) ," + PROCESSED + " INTEGER DEFAULT (0) ,"
			+ EXT + " VARCHAR ," + CID + " VARCHAR)";

	public static void createDB(SQLiteDatabase db) {
		Log.d("CommandDAO.createDB", CREATE_STATEMENT);
		db.execSQL(CREATE_STATEMENT);
		// These indexes back the pending filter and the oldest-first ordering in getNextCommand.
		db.execSQL("Create Index " + CommandDAO.TABLE_NAME + "_created_ID"
				+ " ON " + CommandDAO.TABLE_NAME + "(" + CREATED + ")");
		db.execSQL("Create Index " + CommandDAO.TABLE_NAME + "_processed_ID"
				+ " ON " + CommandDAO.TABLE_NAME + "(" + PROCESSED + ")");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		Log.d("CommandDAO.onUpgrade", oldVersion + ":" + newVersion + ":" + db);
		// Databases created at version 15 or later already get cid from CREATE_STATEMENT, so only
		// older ones run the ALTER; a failure is logged and the upgrade continues.
		if (oldVersion < 15) {
			// In verison 15 we added cid
			try {
				db.execSQL("ALTER TABLE " + TABLE_NAME
						+ " ADD COLUMN cid VARCHAR ");
			} catch (Exception e) {
				ChecklistLogger.log(Log.ERROR, "CommandDAO.onUpgrade.CID",
						"oldVersion:" + oldVersion + ":newVersion:"
								+ newVersion + ":" + e.getMessage());
			}
		}
	}

	/**
	 * Each open must be matched by exactly one close, which every caller does in its finally
	 * block.
	 */
	private SQLiteDatabase open() {
		return DatabaseManager.getInstance().openDatabase();
	}

	private void close() {
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Returns the same command with its new row id set, or null if a step throws;
	 * SQLiteDatabase.insert returns -1 instead of throwing when the row is not written, so the id
	 * can be -1.
	 */
	public Command insert(Command command) {
		SQLiteDatabase mDb = null;
		try {
			// Every inserted command gets a fresh client id
			try {
				command.setCid(UUID.randomUUID().toString());
			} catch (Exception e1) {
				ChecklistLogger.exception("Could not create a cid UUID:", e1);
			}

			mDb = open();
			mDb.beginTransaction();

			if (AppConfig.isDebug())
				Log.d("CommandDAO.insert", command.toString());

			ContentValues contentValues = new ContentValues();
			contentValues.put(OBJECT_ID, command.getObjectId());
			contentValues.put(COMMAND, command.getCommand());

			// Null dates are left out so the column default of 0 applies; a command with no
			// processed time is therefore stored as pending.
			if (command.getCreated() != null) {
				contentValues.put(CREATED, command.getCreated().getTime());
			}

			if (command.getProcessed() != null) {
				contentValues.put(PROCESSED, command.getProcessed().getTime());
			}

			if (command.getExt() != null) {
				JSONObject jo;
				String sExt = null;
				try {
					// ext is parsed and written back as JSON text; if parsing fails, sExt stays
					// null and the column is stored as NULL.
					jo = new JSONObject(command.getExt());
					sExt = jo.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				contentValues.put(EXT, sExt);
			}

			if (command.getCid() != null) {
				contentValues.put(CID, command.getCid());
			}

			long commandId = mDb.insert(TABLE_NAME, null, contentValues);
			mDb.setTransactionSuccessful();
			command.setId(commandId);
		} catch (Exception e) {
			e.printStackTrace();
			command = null;
		} finally {
			// Ending the transaction without setTransactionSuccessful rolls the insert back; the
			// inTransaction check skips this when open or beginTransaction threw.
			if (mDb != null && mDb.isOpen() && mDb.inTransaction()) {
				mDb.endTransaction();
			}
			close();
		}
		return command;
	}

	public boolean deleteAll() {
		SQLiteDatabase mDb = null;
		try {
			mDb = open();
			mDb.beginTransaction();
			String query = "delete from " + TABLE_NAME;
			mDb.execSQL(query);
			mDb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (mDb != null && mDb.isOpen()) {
				mDb.endTransaction();
			}
			close();
		}
		return true;
	}

	/**
	 * Returns true even when no row has this id, since execSQL reports no row count.
	 */
	public boolean delete(long id) {
		SQLiteDatabase mDb = null;
		try {
			mDb = open();
			mDb.beginTransaction();

			if (AppConfig.isDebug())
				Log.d("CommandDAO.delete", id + "");

			String query = "delete from " + TABLE_NAME + " where " + ID + "="
					+ id;
			mDb.execSQL(query);
			mDb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (mDb != null && mDb.isOpen()) {
				mDb.endTransaction();
			}
			close();
		}
		return true;
	}

	public boolean deleteProcessed() {
		SQLiteDatabase mDb = null;
		try {
			mDb = open();
			mDb.beginTransaction();
			// Matches only rows whose processed time was set above 0, the opposite of the pending
			// filter in getNextCommand.
			String query = "delete from " + TABLE_NAME
					+ " where processed IS NOT NULL AND processed>0";
			mDb.execSQL(query);
			mDb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (mDb != null && mDb.isOpen()) {
				mDb.endTransaction();
			}
			close();
		}
		return true;
	}

	/**
	 * Returns the oldest unprocessed command, or null if there is none.
	 */
	public Command getNextCommand() {
		SQLiteDatabase mDb;
		Command cmd = null;
		Cursor cursor = null;
		try {
			mDb = open();
			long id;
			String command;
			long objectId;
			Long iCreated;
			String cid;
			Date created;
			Date processed;
			String sExt;
			try {
				StringBuilder query = new StringBuilder();
				query.append("select * from ").append(TABLE_NAME);
				// With ascending created order and Limit 1, only the earliest pending row is read:
				// pending rows created at 100 and 50 yield the one at 50.
				query.append(" where processed IS NULL OR processed=0");
				query.append(" order by created asc Limit 1");
				if (AppConfig.isDebug())
					Log.d("CommandDAO", "getNextCommand:"
							+ query.toString());
				cursor = mDb.rawQuery(query.toString(), null);
				if (cursor.moveToFirst()) {
					id = cursor.getInt(cursor.getColumnIndex(ID));
					command = cursor.getString(cursor.getColumnIndex(COMMAND));
					objectId = cursor.getInt(cursor.getColumnIndex(OBJECT_ID));
					iCreated = cursor.getLong(cursor.getColumnIndex(CREATED));
					cid = cursor.getString(cursor.getColumnIndex(CID));
					created = null;
					if (iCreated != null)
						created = new Date(iCreated);
					// processed is passed as null because only pending rows are selected.
					processed = null;
					sExt = cursor.getString(cursor.getColumnIndex(EXT));
					Map<String, String> ext = new HashMap<String, String>();
					// A NULL ext or invalid JSON leaves ext as the empty map created above.
					if (sExt != null) {
						try {
							JSONObject jo = new JSONObject(sExt);
							ext = MapJsonConverter.toMap(jo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Create a command
					try {
						// When the build fails, delete takes its own open and close pair inside
						// this one, and the recursive call does the same; this level's finally
						// still closes its own cursor and database.
						cmd = CommandFactory.create(command, id, objectId,
								created, processed, ext);
					} catch (Exception e) {
						e.printStackTrace();
						// A row the factory cannot build never will be: it is dropped, so the
						// rows behind it are not held up, and the next one is returned.
						if (delete(id))
							return getNextCommand();
					}
					// If the row could not be dropped, cmd is null here; the resulting
					// exception is caught below and null is returned.
					cmd.setCid(cid);
					if (AppConfig.isDebug())
						Log.d("CommandDAO",
								"getNextCommand:got:" + command);
				}
			} catch (Exception e) {
				e.printStackTrace();
				cmd = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The cursor is closed before close() so no query result is still open when the
			// database goes back to the manager.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			close();
		}
		return cmd;
	}
}
