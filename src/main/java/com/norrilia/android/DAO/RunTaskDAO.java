/*
 * Stores and queries per-run task records in a SQLite table, one row per task within a run,
 * holding a status, a result code, a contact id, notes and a timestamp. The static methods build
 * the table and its five indexes, either at creation or when upgrading from a schema version below
 * 14. Each instance method opens the database through DatabaseManager, does writes inside a
 * transaction, and closes the database in a finally block, so every call pairs one open with one
 * close. Deleting a run is a soft delete that sets status to -1; the id lookup, the per-run list
 * and both counts skip such rows. Instance methods catch failures and report them as null, false,
 * an empty list or zero instead of throwing.
 */
package com.norrilia.android.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.RunTask;
import com.norrilia.android.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RunTaskDAO {
	/**
	 * Used in the DDL, in every query and in index names, which take the form table_column_ID, for
	 * example runTask_contactId_ID.
	 */
	public static String TABLE_NAME="runTask";
	
	public static final String ID="id";
	public static final String RUN_ID="runId";
	public static final String TASK_ID="taskId";
	public static final String STATUS="status";
	public static final String TIMESTAMP="timestamp";
	public static final String RESULT="result";
	public static final String CONTACT_ID="contactId";
	public static final String NOTES="notes";
	
	
	/**
	 * When an insert leaves out status, contactId or timestamp, the column defaults fill them as
	 * 0, 0 and SQLite's CURRENT_TIMESTAMP. CURRENT_TIMESTAMP has the same "YYYY-MM-DD HH:MM:SS"
	 * layout that load parses.
	 */
	public static final String CREATE_STATEMENT="CREATE TABLE "+TABLE_NAME
			+"("+ID+" INTEGER PRIMARY KEY  NOT NULL ,"
			+RUN_ID+" INTEGER ,"
			+TASK_ID+" INTEGER, "
			+STATUS+" INTEGER DEFAULT(0),"
			+TIMESTAMP+" Timestamp DATETIME DEFAULT CURRENT_TIMESTAMP NOT NULL , "
			+RESULT+" INTEGER, "
			+CONTACT_ID+" INTEGER DEFAULT (0),"
			+NOTES+" VARCHAR )";




	
	 /**
	  * The statements have no IF NOT EXISTS, so calling this on a database that already has the
	  * table throws; onUpgrade catches that.
	  */
	 public static void createDB(SQLiteDatabase db){
		 	
			db.execSQL(CREATE_STATEMENT);
			db.execSQL("Create Index "+TABLE_NAME+"_"+CONTACT_ID+"_ID ON "+TABLE_NAME+"("+CONTACT_ID+")");
			db.execSQL("Create Index "+TABLE_NAME+"_"+TASK_ID+"_ID ON "+TABLE_NAME+"("+TASK_ID+")");
			db.execSQL("Create Index "+TABLE_NAME+"_"+RUN_ID+"_ID ON "+TABLE_NAME+"("+RUN_ID+")");
			db.execSQL("Create Index "+TABLE_NAME+"_"+RESULT+"_ID ON "+TABLE_NAME+"("+RESULT+")");
			db.execSQL("Create Index "+TABLE_NAME+"_"+STATUS+"_ID ON "+TABLE_NAME+"("+STATUS+")");
		}

		public static void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
			// Only databases older than version 14 get the table. Upgrading 12 to 15 creates it,
			// while upgrading 14 to 15 does nothing.
			if (oldVersion < 14){
				try{
					createDB(db);
				}catch(Exception ex){
					ChecklistLogger.log(Log.ERROR, "RunTaskDAO.onUpgrade:create", "oldVersion:"+oldVersion+":newVersion:"+newVersion+":"+ex.getMessage());
				}
			}		
			
		}
	
		
		private SQLiteDatabase open(){
			return DatabaseManager.getInstance().openDatabase();
		}
		
		private void close(){
			DatabaseManager.getInstance().closeDatabase();
		}
		
		
		/**
		 * Status is forced to 0 and notes are left unset, so the row counts as active and has no
		 * notes.
		 */
		public RunTask insert(long runId,long taskId,Date timestamp, long contactId,int result){
			RunTask item = new RunTask();
			item.setRunId(runId);
			item.setContactId(contactId);
			item.setTaskId(taskId);
			item.setStatus(0);
			item.setResult(result);
			item.setTimestamp(timestamp);
			
			return insert(item);
		}
		
		/**
		 * Result is not set here, so it keeps the value a new RunTask holds.
		 */
		public RunTask insert(long runId,long taskId,Date timestamp, long contactId,String notes){
			RunTask item = new RunTask();
			item.setRunId(runId);
			item.setContactId(contactId);
			item.setTaskId(taskId);
			item.setStatus(0);
			item.setNotes(notes);
			item.setTimestamp(timestamp);
			
			return insert(item);
		}
		
		/**
		 * On success the same object is returned with the row id from SQLiteDatabase.insert, which
		 * is -1 when the insert fails without throwing. If an exception is thrown, null is
		 * returned.
		 */
		public RunTask insert(RunTask runTask){
			SQLiteDatabase mDb = null;
			try {
				
				mDb = open();
				mDb.beginTransaction();
				ContentValues contentValues = new ContentValues();
				contentValues.put(CONTACT_ID, runTask.getContactId());
				contentValues.put(RUN_ID, runTask.getRunId());
				contentValues.put(TASK_ID, runTask.getTaskId());
				contentValues.put(STATUS, runTask.getStatus());
				contentValues.put(RESULT, runTask.getResult());
				contentValues.put(NOTES, runTask.getNotes());
				
				// A null timestamp leaves the column out, so the table default of
				// CURRENT_TIMESTAMP applies. Otherwise the Date is formatted in local time with
				// the same pattern that load uses to parse it.
				if (runTask.getTimestamp() != null){
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
					contentValues.put(TIMESTAMP,dateFormat.format(runTask.getTimestamp())  );
				}
				
				long id = mDb.insert(TABLE_NAME, null, contentValues);
	     		runTask.setId(id);
				mDb.setTransactionSuccessful();
				
			}catch(Exception e){
				e.printStackTrace();
				runTask = null;
			}finally{
				// endTransaction commits only if setTransactionSuccessful ran; after an exception
				// it rolls back. close() runs in every case to balance the open() above.
				if (mDb!=null && mDb.isOpen()){
					mDb.endTransaction();
				}
				close();
			}
			
			return runTask;
		}
		
		/**
		 * Overwrites every column of the row matched by id. A null timestamp keeps the stored
		 * value, while null notes are written as NULL. Returns true only when at least one row
		 * matched, so an unknown id gives false.
		 */
		public boolean update(RunTask runTask){
			SQLiteDatabase mDb = null;
			boolean result = false;
			
			try{
			mDb = DatabaseManager.getInstance().openDatabase();
			mDb.beginTransaction();
			
			ContentValues contentValues = new ContentValues();
			
			contentValues.put(CONTACT_ID, runTask.getContactId());
			contentValues.put(RUN_ID, runTask.getRunId());
			contentValues.put(TASK_ID, runTask.getTaskId());
			contentValues.put(STATUS, runTask.getStatus());
			contentValues.put(RESULT, runTask.getResult());
			contentValues.put(NOTES, runTask.getNotes());
			
			if (runTask.getTimestamp() != null){
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
				contentValues.put(TIMESTAMP,dateFormat.format(runTask.getTimestamp())  );
			}
			int rows = mDb.update(TABLE_NAME, contentValues, "id="+runTask.getId(), null);
			
			mDb.setTransactionSuccessful();
			if (rows>0){
				result = true;
			}else{
				result = false;
			}
		}catch(Exception e){
			e.printStackTrace();
			result = false;
		}finally{
			if (mDb!=null && mDb.isOpen()){
				mDb.endTransaction();
			}
			close();
		}
			
			return result;
		}
		
		
		
		/**
		 * A soft-deleted row (status -1) gives null, the same as a missing id.
		 */
		public RunTask load(long id){
			RunTask item = null;
			Cursor cursor = null;
			SQLiteDatabase mDb = null;  
			
			try{
				mDb = open();
				cursor = mDb.rawQuery("select * from "+TABLE_NAME+" where id="+id+" and status !=-1", null);
								
				if (cursor.moveToFirst()){
					item = new RunTask();
					load(item,cursor);
				}
				
			}catch(Exception e){
				e.printStackTrace();
				item = null;
			}finally{
				
				if (cursor!=null && !cursor.isClosed()){
					cursor.close();
				}
				
				close();
				
			}
			
			return item;
		}
		
		
		/**
		 * This query has no status filter, so it can return a soft-deleted row. If several rows
		 * share the run and task, only the first one returned is used.
		 */
		public RunTask load(long runId,long taskId){
			RunTask item = null;
			Cursor cursor = null;
			SQLiteDatabase mDb = null;  
			
			try{
				mDb = open();
				cursor = mDb.rawQuery("select * from "+TABLE_NAME+" where runId="+runId+" and taskId="+taskId, null);
								
				if (cursor.moveToFirst()){
					item = new RunTask();
					load(item,cursor);
				}
				
			}catch(Exception e){
				e.printStackTrace();
				item = null;
			}finally{
				
				if (cursor!=null && !cursor.isClosed()){
					cursor.close();
				}
				
				close();
				
			}
			
			return item;
		}
		
		/**
		 * Returns an empty list when nothing matches or the query fails. If a row fails partway
		 * through, the rows already added stay in the list.
		 */
		public List<RunTask> loadPerRun(long id){
			List<RunTask> listData = new ArrayList<RunTask>();
			Cursor cursor = null;
			SQLiteDatabase mDb = null;  
			
			try{
				mDb = open();
				cursor = mDb.rawQuery("select * from "+TABLE_NAME+" where runId="+id+" and status !=-1", null);
								
				if (cursor.moveToFirst()){
					do{
					RunTask item = new RunTask();
					load(item,cursor);
					listData.add(item);
					}while (cursor.moveToNext());
				}
				
				
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				
				if (cursor!=null && !cursor.isClosed()){
					cursor.close();
				}
				
				close();
				
			}
			
			return listData;
		}
		
		
		
		/**
		 * Reads columns by name, so column order in the table does not matter. taskId and
		 * contactId are read as int and then widened.
		 */
		private void load(RunTask item,Cursor cursor){
			item.setId(cursor.getLong(cursor.getColumnIndex(ID)));
			item.setRunId(cursor.getLong(cursor.getColumnIndex(RUN_ID)));
			item.setTaskId(cursor.getInt(cursor.getColumnIndex(TASK_ID)));
			item.setResult(cursor.getInt(cursor.getColumnIndex(RESULT)));
			item.setContactId(cursor.getInt(cursor.getColumnIndex(CONTACT_ID)));
			item.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
			item.setNotes(cursor.getString(cursor.getColumnIndex(NOTES)));
			
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			String timestamp = cursor.getString(cursor.getColumnIndex(TIMESTAMP));

			// An empty or unparsable timestamp leaves the item's timestamp unset; parse errors are
			// ignored.
			if(!StringUtils.isEmpty(timestamp)){
				try {
					item.setTimestamp(dateFormat.parse(timestamp));
					item.setNotes(cursor.getString(cursor.getColumnIndex(NOTES)));
				} catch (ParseException e) {
				}
			}
		}
		
		
		/**
		 * The updated row count is ignored, so this returns true even when no row has the id. It
		 * returns false only on an exception.
		 */
		public boolean updateResult(long id,int result){
			SQLiteDatabase mDb = null;
			boolean value= true;
			try{
				mDb = open();				
				mDb.beginTransaction();	
				
				ContentValues contentValues = new ContentValues();

				contentValues.put(RESULT, result);

				mDb.update(TABLE_NAME, contentValues, ID+"="+id, null);

				mDb.setTransactionSuccessful();
			}
			catch(Exception e){
				e.printStackTrace();
				value= false;
			}
			finally{
				if (mDb!=null && mDb.isOpen()){
					// Ends the transaction only if one is open. If open() or beginTransaction()
					// failed, there is nothing to end.
					if (mDb.inTransaction())
						mDb.endTransaction();
				}
				close();
			}
			return value;		
		}
		
		
		public boolean updateNotes(long id,String notes){
			SQLiteDatabase mDb = null;
			boolean value= true;
			try{
				mDb = open();				
				mDb.beginTransaction();	
				
				ContentValues contentValues = new ContentValues();

				contentValues.put(NOTES, notes);

				mDb.update(RunTaskDAO.TABLE_NAME, contentValues, RunTaskDAO.ID+"="+id, null);

				mDb.setTransactionSuccessful();
			}
			catch(Exception e){
				e.printStackTrace();
				value= false;
			}
			finally{
				if (mDb!=null && mDb.isOpen()){
					if (mDb.inTransaction())
						mDb.endTransaction();
				}
				close();
			}
			return value;		
		}
		
		/**
		 * Soft delete: every row of the run gets status -1 and stays in the table. The status
		 * filters in the other queries then hide these rows.
		 */
		public boolean deleteRun(long runId){
			SQLiteDatabase mDb = null;
			boolean value= true;
			try{
				mDb = open();				
				mDb.beginTransaction();	
				
				ContentValues contentValues = new ContentValues();

				contentValues.put(STATUS, -1);

				mDb.update(TABLE_NAME, contentValues, "runId="+runId, null);

				mDb.setTransactionSuccessful();
			}
			catch(Exception e){
				e.printStackTrace();
				value= false;
			}
			finally{
				if (mDb!=null && mDb.isOpen()){
					if (mDb.inTransaction())
						mDb.endTransaction();
				}
				close();
			}
			return value;			
			
			
			
			
		}
		
		/**
		 * Hard delete of every row, including soft-deleted ones. When the catch returns false, the
		 * finally block still rolls back and closes.
		 */
		public boolean deleteAll(){
			SQLiteDatabase mDb = null;
			try{
			    String sql = "delete from "+RunTaskDAO.TABLE_NAME;
			    mDb = DatabaseManager.getInstance().openDatabase();
			    mDb.beginTransaction();
			    mDb.execSQL(sql);
			    mDb.setTransactionSuccessful();
			}
			catch(Exception e){
				  e.printStackTrace();
				  return false;
			}
			finally{
				if (mDb!=null && mDb.isOpen()){
					mDb.endTransaction();
				}
				DatabaseManager.getInstance().closeDatabase();
			}		
			return true;
		}
		
		/**
		 * Counts active rows of the run whose notes are neither NULL nor the empty string. Returns
		 * 0 when nothing matches or the query fails.
		 */
		public int countNotes(long runId){
			int count = 0;
			Cursor cursor = null;
			SQLiteDatabase mDb = null;  
			
			try{
				mDb = open();
				cursor = mDb.rawQuery("select count("+ID+") from "+TABLE_NAME+" where runId="+runId+" and "+STATUS+"!=-1 and "
									  +NOTES+" IS NOT NULL "+"AND "+NOTES+" != \"\"", null);
								
				if (cursor.moveToFirst()){
					count = cursor.getInt(0);
				}
				
			}catch(Exception e){
				Log.e("RunDAO", "countNotes:Exception:"+e.getStackTrace());
			}finally{
				
				if (cursor!=null && !cursor.isClosed()){
					cursor.close();
				}
				
				close();
				
			}
			
			return count;
			
		}
		
		
		/**
		 * For example, countResult(5, 2) counts rows of run 5 with result 2, leaving out
		 * soft-deleted rows. An exception is logged and gives 0.
		 */
		public int countResult(long runId, int result){
			int count = 0;
			Cursor cursor = null;
			SQLiteDatabase mDb = null;  
			
			try{
				mDb = open();
				cursor = mDb.rawQuery("select count("+ID+") from "+TABLE_NAME+" where runId="+runId+" AND "+RESULT+"="+result+" and "+STATUS+"!=-1", null);
								
				if (cursor.moveToFirst()){
					count = cursor.getInt(0);
				}
				
			}catch(Exception e){
				Log.e("RunDAO", "countResult:Exception:"+e.getStackTrace());
			}finally{
				
				if (cursor!=null && !cursor.isClosed()){
					cursor.close();
				}
				
				close();
				
			}
			
			return count;
			
		}
		
}
