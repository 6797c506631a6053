/*
 * Stores media records in a SQLite table and reads them back as Media objects. The static methods
 * build the table and its extId index, either at creation or on upgrade from an old schema, and
 * the instance methods insert, update, delete and look up rows. Each instance method opens the
 * shared database through DatabaseManager, does its work, and calls close in a finally block.
 * Writes run inside a transaction that commits only if every step succeeds. Caught exceptions are
 * printed and reported as a null or false result, and load and loadExt both map rows through
 * createMediaFromCursor.
 */
package com.norrilia.android.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.norrilia.android.config.AppConfig;
import com.norrilia.android.models.Media;

public class MediaDAO {	
	public static String TABLE_NAME = "media";
	public static final String ID = "id";
	public static final String EXT_ID = "extId";
	public static final String CREATED = "created";	
	public static final String FILENAME = "filename";	
	public static final String SIZE = "size";
	public static final String LOCAL_PATH = "local_path";
	/**
	 * insert and update in this class never write CREATED or PUBLIC, so new rows get PUBLIC 1 from
	 * the column default and a null CREATED.
	 */
	public static final String PUBLIC = "public";
	
	/**
	 * id is an INTEGER PRIMARY KEY, so SQLite assigns it whenever an insert leaves it out; insert
	 * relies on this and reads the new id back.
	 */
	public static final String CREATE_STATEMENT = 
		"CREATE " +
		"TABLE " + TABLE_NAME + 
		"(" + ID + " INTEGER " + 	"PRIMARY KEY  NOT NULL ," + 
				EXT_ID + " VARCHAR,"  + 
				FILENAME + " VARCHAR,"  + 
				CREATED + " VARCHAR,"  + 
				PUBLIC + " INTEGER DEFAULT(1),"  + 				
				SIZE + " INTEGER DEFAULT (0)," +
				LOCAL_PATH + " VARCHAR )"; 	
	
    /**
     * Creates the media table and its index on the external id.
     * 
     */
	public static void createDB(SQLiteDatabase db) {
		if(AppConfig.isDebug()) 
			Log.d("BaseDAO.onCreate", "MediaDAO:" + CREATE_STATEMENT);
    	db.execSQL(CREATE_STATEMENT);
    	
    	StringBuilder createIndexSql = new StringBuilder();
    	// Builds "Create Index media_extId_ID ON media(extId)", which backs the extId lookups in
    	// loadExt and getId; the index does not make extId unique.
    	createIndexSql.append("Create Index ").append(TABLE_NAME + "_" + EXT_ID + "_ID").append(" ON ").append(TABLE_NAME).append("(").append(EXT_ID).append(")");
    	db.execSQL(createIndexSql.toString());
	}    	   
	
    /**
     * Creates the media table when upgrading from a version before 11.
     * 
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(AppConfig.isDebug()) 
			Log.d("MediaDAO.onUpgrade", oldVersion + ":" + newVersion + ":" + db);
    	// Creates the table only for databases older than version 11: an upgrade from 10 to 12
    	// creates it, and one from 11 to 12 does nothing.
    	if(oldVersion < 11) {
    		createDB(db);
    	}		
	}    

    /**
     * Each open is matched by a close in the caller's finally block, so the DatabaseManager can
     * balance its open and close calls.
     */
    private SQLiteDatabase open() {
    	return DatabaseManager.getInstance().openDatabase();
    }
    
    private void close() {
    	DatabaseManager.getInstance().closeDatabase();
    }
    
    /**
     * Writes extId, filename, size and localPath, then stores the generated id on the same object
     * it was given and returns it. If an exception is thrown it returns null.
     * SQLiteDatabase.insert returns -1 instead of throwing on a failed insert, so a returned Media
     * can carry id -1.
     */
    public Media insert(Media mediaParameter) {    
    	Media media = null;
		SQLiteDatabase mDb = null;
    	try {
	    	mDb = this.open();
	    	mDb.beginTransaction();
	    	
	    	media = mediaParameter;
	    	
	    	ContentValues initialValues = new ContentValues();
			initialValues.put(EXT_ID, media.getExtId());		
			initialValues.put(FILENAME, media.getFilename());		
			initialValues.put(SIZE, media.getSize());		
			initialValues.put(LOCAL_PATH, media.getLocalPath());
			
			long id = mDb.insert(TABLE_NAME, null, initialValues);
			media.setId(id);
			
	    	// The transaction commits only if this is reached; when an exception skips it,
	    	// endTransaction in finally rolls the insert back.
	    	mDb.setTransactionSuccessful();
	    	
	    	if(AppConfig.isDebug()) Log.d("MediaDAO.insert", media.toString());
		} catch(Exception e) {
			e.printStackTrace();
			media = null;
		} finally {
			if(mDb != null) {
				// endTransaction is called only when the database is still open.
				if(mDb.isOpen()) mDb.endTransaction();
			}
			this.close();
		}
		
		return media;    	
    }        
	    
    /**
     * Overwrites extId, filename, size and localPath of the row with the Media's id. It returns
     * true even when no row has that id, because the row count from update is ignored. It returns
     * false only if an exception is thrown.
     */
    public boolean update(Media mediaParameter) {
    
    	Media media = null;
		SQLiteDatabase mDb = null;
    	try {
	    	mDb = this.open();
	    	mDb.beginTransaction();
	    	
	    	media = mediaParameter;
	    	
	    	ContentValues updateValues = new ContentValues();
			updateValues.put(EXT_ID, media.getExtId());		
			updateValues.put(FILENAME, media.getFilename());		
			updateValues.put(SIZE, media.getSize());		
			updateValues.put(LOCAL_PATH, media.getLocalPath());
			
	    	// The numeric id is concatenated into the WHERE clause; for id 5 this is "id=5".
	    	mDb.update(TABLE_NAME, updateValues, ID + "=" + media.getId(), null);
	    	mDb.setTransactionSuccessful();
	    	
	    	if(AppConfig.isDebug()) Log.d("MediaDAO.update", media.toString());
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
     * Removes every media row in one statement. Only SQLiteException is caught and turned into
     * false; any other exception propagates after finally runs.
     */
    public boolean deleteAll() {
		SQLiteDatabase mDb = null;
		try {
			mDb = this.open();
			mDb.beginTransaction();
			
	    	StringBuilder deleteString = new StringBuilder();
	    	deleteString.append("delete");    	
			deleteString.append(" from ").append(TABLE_NAME);

			if(AppConfig.isDebug()) Log.d("MediaDAO.deleteAll", deleteString.toString());
			mDb.execSQL(deleteString.toString());
			mDb.setTransactionSuccessful();
		} catch(SQLiteException e) {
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
    
    public boolean delete(long id) {
		SQLiteDatabase mDb = null;
		try {
			mDb = this.open();
			mDb.beginTransaction();
			
	    	StringBuilder deleteString = new StringBuilder();
	    	deleteString.append("delete");    	
			deleteString.append(" from ").append(TABLE_NAME);
			// For id 7 the statement becomes "delete from media where id=7". It succeeds and
			// returns true even when no row matches.
			deleteString.append(" where ").append(ID+"="+id);

			if(AppConfig.isDebug()) Log.d("MediaDAO.delete", deleteString.toString());
			mDb.execSQL(deleteString.toString());
			mDb.setTransactionSuccessful();
		} catch(SQLiteException e) {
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
     * Reads without a transaction. It returns null both when no row has the id and when an
     * exception is caught.
     */
    public Media load(long id) {
    	Media media = null;
    	Cursor cursor = null;
        try {
	        SQLiteDatabase mDb = this.open();
	    	StringBuilder selectString = new StringBuilder();
	    	selectString.append("select *");    	
			selectString.append(" from ").append(TABLE_NAME);
			selectString.append(" where ").append(ID+"="+id);
			
			if(AppConfig.isDebug()) Log.d("MediaDAO.load", selectString.toString());
			cursor = mDb.rawQuery(selectString.toString(), null);
			// moveToFirst is false for an empty result; otherwise only the first row is mapped.
			if(cursor.moveToFirst()) {
				media = createMediaFromCursor(cursor);				
			}
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                if(!cursor.isClosed()) cursor.close();
            }
            this.close();
    	}
		
		return media;    	
    }         
    
    /**
     * The extId is bound as a ? argument. String.valueOf turns a null extId into the text "null",
     * so a null argument matches only rows holding that text, never SQL NULL values.
     */
    public Media loadExt(String extId) {
    	Media media = null;
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase mDb = this.open();
            StringBuilder selectString = new StringBuilder();
            selectString.append("select *");
            selectString.append(" from ").append(TABLE_NAME);
            selectString.append(" where ").append(EXT_ID+"=?");
            		
        	if(AppConfig.isDebug()) Log.d("MediaDAO", "loadExt:" + selectString.toString());
        	cursor = mDb.rawQuery(selectString.toString(), new String[] { String.valueOf(extId) });
        	// Several rows may share an extId, since the index is not unique; only the first row
        	// the query returns is mapped.
        	if(cursor.moveToFirst()) {
	        	media = createMediaFromCursor(cursor);
        	}        		
    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
			if(cursor != null) {
				if(!cursor.isClosed()) cursor.close();
			}    		
			this.close();
    	}
		
		return media;   
    }

    /**
     * Returns the local id of the first row with the given extId, or null when none matches or a
     * query error is caught.
     */
    public Long getId(String extId) {
        Long id = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase mDb = this.open();
            StringBuilder selectString = new StringBuilder();
            selectString.append("select ").append(ID);
            selectString.append(" from ").append(TABLE_NAME);
            selectString.append(" where ").append(EXT_ID+"=?");

            if(AppConfig.isDebug()) Log.d("MediaDAO", "getId:" + selectString.toString());
            cursor = mDb.rawQuery(selectString.toString(), new String[] { String.valueOf(extId) });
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
    
    /**
     * The cursor must already sit on a row. Columns are looked up by name. If a column is missing,
     * getColumnIndex gives -1, the getter throws, and the method returns null.
     */
    private Media createMediaFromCursor(Cursor cursor) {
    	Media media = null;
		try {
			long mediaId = cursor.getLong(cursor.getColumnIndex(ID));
			String mediaExtId = cursor.getString(cursor.getColumnIndex(EXT_ID));
			String mediaCreated = cursor.getString(cursor.getColumnIndex(CREATED));
			String mediaFilename = cursor.getString(cursor.getColumnIndex(FILENAME));
			int mediaSize = cursor.getInt(cursor.getColumnIndex(SIZE));
			String mediaLocalPath = cursor.getString(cursor.getColumnIndex(LOCAL_PATH));
			
			media = new Media();
			media.setId(mediaId);
			media.setExtId(mediaExtId);
			media.setFilename(mediaFilename);
			media.setSize(mediaSize);
			media.setLocalPath(mediaLocalPath);
    	} catch(Exception e) {
    		e.printStackTrace();
    		media = null;
    	}
		return media;
    }    
}
