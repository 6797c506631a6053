/*
 * Stores checklist runs in a SQLite table and maps rows to Run objects. createDB and onUpgrade
 * build the table with five indexes. The instance methods insert runs, load one run or all runs of
 * a checklist, change single columns, and soft-delete a run by setting its status to
 * Run.STATUS_DELETED. Start and end dates are kept as "yyyy-MM-dd HH:mm:ss" text: insert formats
 * them and the private load(Run, Cursor) parses them back. Each instance method opens the shared
 * database through DatabaseManager and closes it in finally, and caught exceptions become null or
 * false results.
 */
package com.norrilia.android.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norrilia.android.config.AppConfig;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Run;
import com.norrilia.android.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RunDAO {

	public static String TABLE_NAME = "run";
	
	public static final String ID = "id";
	public static final String EXT_ID = "extId";
	public static final String START = "start";
	public static final String END = "end";
	public static final String CHECKLIST_ID = "checklistId";
	public static final String CONTACT_ID = "contactId";
	public static final String STATUS = "status";
	public static final String OK = "ok";
	public static final String NOK = "nok";
	public static final String NOTES = "notes";
	public static final String TOTAL_TASKS = "totalTasks";
	public static final String OPEN_TASKS = "openTasks";
	
	/**
	 * START and END are text in a fixed, year-first layout. OPEN_TASKS holds a boolean as 1 or 0.
	 * CHECKLIST_ID and TOTAL_TASKS have no default, so they stay NULL if an insert leaves them
	 * out.
	 */
	public static final String CREATE_STATEMENT = 
			"CREATE " + "TABLE " + TABLE_NAME + 
			"(" + ID + " INTEGER " + "PRIMARY KEY" + "  NOT NULL ," + 						
					EXT_ID + " VARCHAR ," + 					
					START + " TEXT ,"  + 
					END + " TEXT ,"  + 
					CHECKLIST_ID + " INTEGER ," +
					CONTACT_ID + " INTEGER DEFAULT (0)," +
					STATUS + " INTEGER DEFAULT(0)," +
					OK + " INTEGER DEFAULT (0), " +
					NOK + " INTEGER DEFAULT (0) ," +
					NOTES + " INTEGER DEFAULT (0) ," +
					TOTAL_TASKS + " INTEGER," + 
					OPEN_TASKS + " INTEGER DEFAULT (0) )";

    /**
     * Creates the run table and its indexes.
     * 
     */	
	public static void createDB(SQLiteDatabase db) {	
		if(AppConfig.isDebug()) Log.d("RunDAO.createDB", "RunDAO:" + CREATE_STATEMENT);
		db.execSQL(CREATE_STATEMENT);
		
    	StringBuilder createIndexSql = new StringBuilder();
    	// Creates indexes named run_extId_ID, run_contactId_ID, run_start_ID, run_end_ID and
    	// run_status_ID, one per column, built by the same append pattern.
    	createIndexSql.append("Create Index ").append(TABLE_NAME + "_" + EXT_ID + "_ID").append(" ON ").append(TABLE_NAME).append("(").append(EXT_ID).append(")");
    	db.execSQL(createIndexSql.toString());
    	
    	createIndexSql = new StringBuilder();
    	createIndexSql.append("Create Index ").append(TABLE_NAME + "_" + CONTACT_ID + "_ID").append(" ON ").append(TABLE_NAME).append("(").append(CONTACT_ID).append(")");
    	db.execSQL(createIndexSql.toString());
    	
    	createIndexSql = new StringBuilder();
    	createIndexSql.append("Create Index ").append(TABLE_NAME + "_" + START + "_ID").append(" ON ").append(TABLE_NAME).append("(").append(START).append(")");
    	db.execSQL(createIndexSql.toString());

    	createIndexSql = new StringBuilder();
    	createIndexSql.append("Create Index ").append(TABLE_NAME + "_" + END + "_ID").append(" ON ").append(TABLE_NAME).append("(").append(END).append(")");
    	db.execSQL(createIndexSql.toString());

    	createIndexSql = new StringBuilder();
    	createIndexSql.append("Create Index ").append(TABLE_NAME + "_" + STATUS + "_ID").append(" ON ").append(TABLE_NAME).append("(").append(STATUS).append(")");
    	db.execSQL(createIndexSql.toString());
	}
	
    /**
     * Creates the run table when upgrading from a version before 13.
     * 
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(AppConfig.isDebug()) {
			Log.d("RunDAO.onUpgrade", oldVersion + ":" + newVersion + ":" + db);
		}		
		
		// Runs only for databases older than version 13. CREATE TABLE fails if the table already
		// exists, and any such exception is logged through ChecklistLogger so the upgrade can
		// continue.
		if(oldVersion < 13) {
			try {
				createDB(db);
			} catch(Exception e) {
				ChecklistLogger.log(Log.ERROR, "RunDAO.onUpgrade.Shared_Accounts", "oldVersion:" + oldVersion + ":newVersion:" + newVersion + ":" + e.getMessage());
			}
		}
	}		    

    private SQLiteDatabase open() {
    	return DatabaseManager.getInstance().openDatabase();    	
    }
        
    private void close() {
    	DatabaseManager.getInstance().closeDatabase();    	    	
    }
        
    /**
     * Builds a new open run for the given checklist and contact, with its status set to
     * Run.STATUS_OPEN. extId, end and the counters keep the Run's own defaults, and insert(Run)
     * stores the run and sets its id.
     */
    public Run insert(long checklistId, long contactId, boolean openTasks, Date start) {
    
    	Run run = new Run();
    	
    	run.setChecklistId(checklistId);
    	run.setContactId(contactId);
    	run.setOpenTasks(openTasks);
    	run.setStart(start);
    	run.setStatus(Run.STATUS_OPEN);
    	
    	return this.insert(run);    	
    }
    
    /**
     * Returns the same Run it was given with its generated id set, or null if an exception is
     * caught. SQLiteDatabase.insert reports a failed insert as -1 rather than throwing, so the id
     * can be -1.
     */
    public Run insert(Run runParameter) {
    
    	Run run = null;
		SQLiteDatabase mDb = null;
    	try {
	    	mDb = this.open();
	    	mDb.beginTransaction();
	    	
	    	run = runParameter;
	    	
	    	ContentValues initialValues = new ContentValues();
	    	initialValues.put(EXT_ID, run.getExtId());
	    	initialValues.put(CONTACT_ID, run.getContactId());
	    	initialValues.put(CHECKLIST_ID, run.getChecklistId());    	
	    	// The boolean is stored as 1 or 0; load reads any value above 0 back as true.
	    	initialValues.put(OPEN_TASKS, run.isOpenTasks());
	    	initialValues.put(STATUS, run.getStatus());
	    	initialValues.put(OK, run.getOk());	    	
	    	initialValues.put(NOK, run.getNok());	    	
	    	initialValues.put(NOTES, run.getNotes());	    	
	    	initialValues.put(TOTAL_TASKS, run.getTotalTasks());	    	
	    	
			// A new formatter is made on each call and uses the device's default time zone. A null
			// start or end leaves that column NULL.
			SimpleDateFormat dateFormatDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	if(run.getStart() != null) {
	    		initialValues.put(START, dateFormatDB.format(run.getStart()));	    		
	    	}
	    	if(run.getEnd() != null) {
	    		initialValues.put(END, dateFormatDB.format(run.getEnd()));
	    	}
	    	
			long id = mDb.insert(TABLE_NAME, null, initialValues);
			run.setId(id);
			
	    	mDb.setTransactionSuccessful();
	    	
		} catch(Exception e) {
    		e.printStackTrace();
    		run = null;
    	} finally {
			if(mDb != null) {
				if(mDb.isOpen()) mDb.endTransaction();
			}
			this.close();
    	}
    	
    	return run;
    }    
        
    /**
     * Returns null both when no row has the id and when an exception is caught; the id is
     * concatenated into the SQL as a number.
     */
    public Run load(long id) {
    	Cursor cursor = null;
		Run run = null;
    	try {
	    	SQLiteDatabase mDb = this.open();    
	    	String sql = "select * from " + TABLE_NAME;
	    	sql += " where id=" + id;
	    	cursor = mDb.rawQuery(sql, null);
	    	if(cursor.moveToFirst()) {
	    		run = new Run();
	    		// The private load fills in the Run it is passed and returns that same object.
	    		run = this.load(run, cursor);
	    	}
    	} catch(Exception t) {
    		t.printStackTrace();
    		run = null;
		} finally {
	        if(cursor != null) {
	        	if(!cursor.isClosed()) cursor.close();
	        }
			this.close();	        
		}			
		return run;
    }        
    
    /**
     * Returns an empty list when the checklist has no runs, and null if an exception is caught.
     * Rows with status -1 are left out. Because START is fixed-width year-first text, "order by
     * start DESC" is newest first, and SQLite sorts NULL starts last in descending order.
     */
    public List<Run> loadPerChecklist(long checklistId) {
    	List<Run> runs = new ArrayList<Run>();
    	Cursor cursor = null;
		try {
			SQLiteDatabase mDb = this.open();        
			String sql = "select * from " + TABLE_NAME;
			sql += " where checklistId=" + checklistId;
			sql += " and status !=-1 order by start DESC";
			cursor = mDb.rawQuery(sql, null);
			if(cursor.moveToFirst()) {
				do {
					Run run = new Run();
					run = this.load(run, cursor);
					runs.add(run);
				} while (cursor.moveToNext());
			}
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if(cursor != null) {
				if(!cursor.isClosed()) cursor.close();
			}
			this.close();	        
		}	    	
    	return runs;    	
    }  
        
	/**
	 * Copies each column of the current cursor row into the given Run. contactId and the counters
	 * are read with getInt. A start or end that is empty by StringUtils.isEmpty, or that does not
	 * parse, is skipped and leaves that field unset instead of failing the row.
	 */
	private Run load(Run run, Cursor cursor) {
		run.setId(cursor.getLong(cursor.getColumnIndex(ID)));
		run.setExtId(cursor.getString(cursor.getColumnIndex(EXT_ID)));
		run.setChecklistId(cursor.getLong(cursor.getColumnIndex(CHECKLIST_ID)));
		run.setOpenTasks(cursor.getInt(cursor.getColumnIndex(OPEN_TASKS))>0?true:false);
		run.setContactId(cursor.getInt(cursor.getColumnIndex(CONTACT_ID)));
		run.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
	
		SimpleDateFormat dateFormatDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String start = cursor.getString(cursor.getColumnIndex(START));
		if(!StringUtils.isEmpty(start)) {
			try{ run.setStart(dateFormatDB.parse(start)); } catch(ParseException e) {};
		}

		String end = cursor.getString(cursor.getColumnIndex(END));
		if(!StringUtils.isEmpty(end)) {
			try{ run.setEnd(dateFormatDB.parse(end)); } catch(ParseException e) {};
		}
		
		run.setOk(cursor.getInt(cursor.getColumnIndex(OK)));
		run.setNok(cursor.getInt(cursor.getColumnIndex(NOK)));
		run.setNotes(cursor.getInt(cursor.getColumnIndex(NOTES)));
		run.setTotalTasks(cursor.getInt(cursor.getColumnIndex(TOTAL_TASKS)));
		
		return run;    	
	}    
    
	/**
	 * Soft-deletes the run with this id by setting its status to Run.STATUS_DELETED. It returns
	 * true even when no row matches.
	 */
	public boolean updateStatus(long runId) {

		SQLiteDatabase mDb = null;
    	try {
    		
	    	mDb = this.open();
	    	mDb.beginTransaction();
	    	
	    	ContentValues updateValues = new ContentValues();
			updateValues.put(STATUS, Run.STATUS_DELETED);		
			
	    	mDb.update(TABLE_NAME, updateValues, ID + "=" + runId, null);
	    	mDb.setTransactionSuccessful();
	    	
    	} catch(Exception e) {
    		e.printStackTrace();
    		return false;
    	} finally {
			if(mDb != null) {
				// The inTransaction check keeps endTransaction from being called when
				// beginTransaction itself threw.
				if(mDb.isOpen() && mDb.inTransaction()) mDb.endTransaction();
			}    			
			this.close();
    	}    	
    	return true;
	}
	
	/**
	 * Soft-deletes by extId. Unlike the id variant, it returns whether any row changed: an unknown
	 * extId updates 0 rows and gives false. A caught exception also gives false, since result
	 * starts false and the exception skips the assignments.
	 */
	public boolean updateStatus(String extId) {

		SQLiteDatabase mDb = null;
		boolean result = false;
    	try {
    		
	    	mDb = this.open();
	    	mDb.beginTransaction();
	    	
	    	ContentValues updateValues = new ContentValues();
			updateValues.put(STATUS, Run.STATUS_DELETED);		
			
	    	int rows = mDb.update(TABLE_NAME, updateValues, EXT_ID + "=?", new String[] { String.valueOf(extId) });
	    	mDb.setTransactionSuccessful();
	    	
	    	if(rows > 0) {
	    		result = true;
	    	} else {
	    		result = false;
	    	}
	    	
    	} catch(Exception e) {
    		e.printStackTrace();
    		// Returning from catch still runs finally, so the transaction is ended and the
    		// database is closed.
    		return result;
    	} finally {
			if(mDb != null) {
				if(mDb.isOpen() && mDb.inTransaction()) mDb.endTransaction();
			}    			
			this.close();
    	}    	
    	return result;
	}

	/**
	 * Overwrites totalTasks for one run. It returns true even when no row has that id.
	 */
	public boolean updateTotalTasks(long runId, int total) {
		
		SQLiteDatabase mDb = null;
    	try {
    		
	    	mDb = this.open();
	    	mDb.beginTransaction();
	    	
	    	ContentValues updateValues = new ContentValues();
			updateValues.put(TOTAL_TASKS, total);		
			
	    	mDb.update(TABLE_NAME, updateValues, ID + "=" + runId, null);
	    	mDb.setTransactionSuccessful();
	    	
    	} catch(Exception e) {
    		e.printStackTrace();
    		return false;
    	} finally {
			if(mDb != null) {
				if(mDb.isOpen() && mDb.inTransaction()) mDb.endTransaction();
			}   		
			this.close();
    	}    	
    	
    	return true;
	}
	
	/**
	 * Overwrites the notes counter with the given value rather than adding to it.
	 */
	public boolean updateNotesCounter(long runId, int counter) {
		
		SQLiteDatabase mDb = null;
    	try {
    		
	    	mDb = this.open();
	    	mDb.beginTransaction();
	    	
	    	ContentValues updateValues = new ContentValues();
			updateValues.put(NOTES, counter);		
			
	    	mDb.update(TABLE_NAME, updateValues, ID + "=" + runId, null);
	    	mDb.setTransactionSuccessful();
	    	
    	} catch(Exception e) {
    		e.printStackTrace();
    		return false;
    	} finally {
			if(mDb != null) {
				if(mDb.isOpen() && mDb.inTransaction()) mDb.endTransaction();
			}    			
			this.close();
    	}
    	
    	return true;
	}	
	
	/**
	 * Writes the same TOTAL_TASKS column as updateTotalTasks, in the same way.
	 */
	public boolean updateTasksCounter(long runId, int counter) {
		
		SQLiteDatabase mDb = null;
    	try {
    		
	    	mDb = this.open();
	    	mDb.beginTransaction();
	    	
	    	ContentValues updateValues = new ContentValues();
			updateValues.put(TOTAL_TASKS, counter);		
			
	    	mDb.update(TABLE_NAME, updateValues, ID + "=" + runId, null);
	    	mDb.setTransactionSuccessful();
	    	
    	} catch(Exception e) {
    		e.printStackTrace();
    		return false;
    	} finally {
			if(mDb != null) {
				if(mDb.isOpen() && mDb.inTransaction()) mDb.endTransaction();
			}    			
			this.close();
    	}
    	
    	return true;
	}	
	
	/**
	 * Both counters change in one update statement inside one transaction, so either both are
	 * written or neither is.
	 */
	public boolean updateResultCounters(long runId, int ok, int nok) {
		
		SQLiteDatabase mDb = null;
    	try {
    		
	    	mDb = this.open();
	    	mDb.beginTransaction();
	    	
	    	ContentValues updateValues = new ContentValues();
			updateValues.put(OK, ok);		
			updateValues.put(NOK, nok);		
			
	    	mDb.update(TABLE_NAME, updateValues, ID + "=" + runId, null);
	    	mDb.setTransactionSuccessful();
	    	
    	} catch(Exception e) {
    		e.printStackTrace();
    		return false;
    	} finally {
			if(mDb != null) {
				if(mDb.isOpen() && mDb.inTransaction()) mDb.endTransaction();
			}    			
			this.close();
    	}
    	
    	return true;
	}	
	
    /**
     * Physically removes every run, unlike the status-based deletes above.
     */
    public boolean deleteAll() {
		SQLiteDatabase mDb = null;
		try {
			mDb = this.open();
			mDb.beginTransaction();
			
	    	StringBuilder deleteString = new StringBuilder();
	    	deleteString.append("delete");    	
			deleteString.append(" from ").append(TABLE_NAME);
			mDb.execSQL(deleteString.toString());
			mDb.setTransactionSuccessful();
			
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if(mDb != null) {
				if(mDb.isOpen()) mDb.endTransaction();
			}
			this.close();
		}
		return true;
    }        
    
    /**
     * Sets the extId of the run with this local id. It returns true even when no row matches.
     */
    public boolean updateExtId(long id, String extId) {
    
    	SQLiteDatabase mDb = null;
    	try {
	    	mDb = this.open();
	    	mDb.beginTransaction();
	    	
	    	ContentValues updateValues = new ContentValues();
			updateValues.put(EXT_ID, extId);
			
	    	mDb.update(TABLE_NAME, updateValues, ID + "=" + id, null);
	    	mDb.setTransactionSuccessful();
	    	
    	} catch(Exception t) {
    		t.printStackTrace();
    		return false;
    	} finally {
			if(mDb != null) {
				if(mDb.isOpen()) mDb.endTransaction();
			}    			
			this.close();			
    	}
    	
    	return true;
    } 
    
    /**
     * Returns the local id of the first run with this extId, or null when none matches or an error
     * is caught. The extId is bound as an argument, and a null argument becomes the text "null".
     */
    public Long getIdFromExt(String extId) {
        Long id = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase mDb = this.open();
            String sql = "select " + ID + " from " + TABLE_NAME;
            sql += " where " + EXT_ID+"=?";
            cursor = mDb.rawQuery(sql, new String[] { String.valueOf(extId) });
            if(cursor.moveToFirst()) {
				id = cursor.getLong(cursor.getColumnIndex(ID));
			}            
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                if(!cursor.isClosed()) cursor.close();
            }
            this.close();
        }
        return id;        
    }      

}
