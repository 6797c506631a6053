/*
 * Stores and reads contacts in the local SQLite "contact" table, each contact identified by a
 * local numeric id and by external contact and account ids. The static methods build the schema
 * when the database is created and handle version upgrades. The instance methods get the shared
 * database from DatabaseManager through open() and release it through close() in a finally block.
 * Writes run inside a transaction, and reads turn each row into a Contact through
 * createContactFromCursor. Most errors are caught and printed, and the caller gets null or false
 * instead of an exception.
 */
package com.norrilia.android.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.norrilia.android.config.AppConfig;
import com.norrilia.android.models.Contact;
import com.norrilia.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances keep no state between calls. Any number of ContactDAO objects share the one database
 * that DatabaseManager hands out.
 */
public class ContactDAO {

	/**
	 * These column names are used in three places: CREATE_STATEMENT, the ContentValues keys and
	 * the cursor lookups. A new value must therefore also match the columns already stored on the
	 * device.
	 */
	public static final String ID = "id";
	public static final String EXT_CONTACT_ID = "extContactId";
	public static final String EXT_ACCOUNT_ID = "extAccountID";
	public static final String NAME = "name";
	public static final String EMAIL = "email";
	public static final String STATUS = "status";
    public static final String AVATAR = "avatar";
    public static final String INVITER = "inviter";

    /**
     * CREATE_STATEMENT takes this value once, when the class is initialised; the queries read it
     * on each call.
     */
    public static String TABLE_NAME = "contact";
	
	/**
	 * An "INTEGER PRIMARY KEY" id is SQLite's rowid, so an insert that leaves id out gets the next
	 * rowid. status and inviter default to 0 when a row omits them.
	 */
	public static final String CREATE_STATEMENT = "CREATE TABLE " + TABLE_NAME + "(" 
			+ ID + " INTEGER PRIMARY KEY  NOT NULL ," 
			+ EXT_CONTACT_ID + " VARCHAR,"
			+ EXT_ACCOUNT_ID + " VARCHAR,"
			+ NAME + " VARCHAR," 
			+ EMAIL + " VARCHAR,"
			+ STATUS + " INTEGER DEFAULT (0) ,"
			+ AVATAR +" VARCHAR, "
            + INVITER + " INTEGER DEFAULT (0))";
	
	/**
	 * The table must exist before its three indexes can be built, so the order of these statements
	 * matters. The indexed columns are the ones the extContactId, status and email lookups filter
	 * on; extAccountId has no index.
	 */
	public static void createDB(SQLiteDatabase db){
		if(AppConfig.isDebug()) {
            Log.d("BaseDAO.onCreate", "ContactDAO:" + CREATE_STATEMENT);
        }
		db.execSQL(CREATE_STATEMENT);
    	// Each index name is the table name plus a suffix, such as "contact_extContactId_ID". The
    	// statement has no IF NOT EXISTS, so it fails if the index already exists.
    	db.execSQL("Create Index " +TABLE_NAME+"_extContactId_ID" +" ON " +TABLE_NAME+"("+EXT_CONTACT_ID+")");
        db.execSQL("Create Index " +TABLE_NAME+"_status_ID" +" ON " +TABLE_NAME+"("+STATUS+")");
        db.execSQL("Create Index " +TABLE_NAME+"_email_ID" +" ON " +TABLE_NAME+"("+EMAIL+")");
	}
	
	/**
	 * Only logs the two versions, so the schema stays as it is whatever the old and new version
	 * numbers are.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(AppConfig.isDebug()) {
            Log.d("ContactDAO.onUpgrade", oldVersion + ":" + newVersion + ":" + db);
        }
    }

	/**
	 * Every public instance method pairs this with close() in its finally block, even when open()
	 * itself throws.
	 */
	private SQLiteDatabase open() {
		return DatabaseManager.getInstance().openDatabase();
	}
	
	private void close() {
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Writes every field except id, then stores the id that SQLite assigned back into the same
	 * Contact object and returns that object. SQLiteDatabase.insert signals an error by returning
	 * -1 rather than throwing, and in that case -1 becomes the id.
	 */
	public Contact insert(Contact contact) {
		SQLiteDatabase mDb = null;
    	try {
    		mDb = open();
			// setTransactionSuccessful marks the transaction for commit. If an exception is thrown
			// before that call, endTransaction in finally rolls the insert back.
			mDb.beginTransaction();
			ContentValues contentValues = new ContentValues();
			contentValues.put(EXT_CONTACT_ID, contact.getExtContactId());
			contentValues.put(EXT_ACCOUNT_ID, contact.getExtAccountId());
			contentValues.put(NAME, contact.getName());
			contentValues.put(EMAIL, contact.getEmail());
			contentValues.put(STATUS, contact.getStatus());
			contentValues.put(AVATAR,contact.getAvatar());
            // The boolean is stored as 1 or 0, and createContactFromCursor reads the flag as true
            // only for 1.
            contentValues.put(INVITER,contact.isInviter()? 1 :0);
			long newId = mDb.insert(TABLE_NAME, null, contentValues);
			contact.setId(newId);
			mDb.setTransactionSuccessful();
			if (AppConfig.isDebug()) {
                Log.d("ContactDAO.insert", contact.toString());
            }
		} catch(Exception e){
			// The finally block still runs after this return, so the transaction is ended and the
			// database released before null reaches the caller.
			e.printStackTrace(); return null;
		} finally {
			// mDb is null when open() threw, and endTransaction is only valid on an open database.
			if(mDb!=null && mDb.isOpen()) {
                mDb.endTransaction();
            }
			close();
		}
		return contact;
    }
	
	/**
	 * Overwrites every column of the row whose id equals contact.getId(). The row count that
	 * update returns is ignored, so the method returns true even when no row matched.
	 */
	public boolean update(Contact contact) {
		SQLiteDatabase mDb = null;
    	try {
    		mDb = open();
			mDb.beginTransaction();
			ContentValues contentValues = new ContentValues();
			contentValues.put(EXT_CONTACT_ID, contact.getExtContactId());
			contentValues.put(EXT_ACCOUNT_ID, contact.getExtAccountId());
			contentValues.put(NAME, contact.getName());
			contentValues.put(EMAIL, contact.getEmail());
			contentValues.put(STATUS, contact.getStatus());
			contentValues.put(AVATAR, contact.getAvatar());
            contentValues.put(INVITER,contact.isInviter()? 1 :0);
			// The id is a number joined into the WHERE clause, so no selection arguments are
			// needed.
			mDb.update(TABLE_NAME, contentValues, ID+"="+contact.getId(), null);
			mDb.setTransactionSuccessful();
			if (AppConfig.isDebug()) {
                Log.d("ContactDAO.update", contact.toString());
            }
		} catch(Exception e){
			e.printStackTrace(); return false;
		} finally {
			if(mDb!=null && mDb.isOpen()) {
                mDb.endTransaction();
            }
			close();
		}
		return true;
    }
	
	/**
	 * Builds the statement as plain text. For example, contactId 7 and status 2 give "update
	 * contact set status=2 where id=7". Only SQLiteException is caught; any other exception goes
	 * to the caller after finally runs.
	 */
	public boolean updateStatus(long contactId, int status) {
		SQLiteDatabase mDb = null;
		try {
			mDb = open();
			mDb.beginTransaction();
			StringBuilder query = new StringBuilder();
			query.append("update ").append(TABLE_NAME);
			query.append(" set ").append(STATUS).append("=").append(status);
			query.append(" where ").append(ID).append("=").append(contactId);
			if (AppConfig.isDebug()) {
                Log.d("ContactDAO.updateStatus", query.toString());
            }
			mDb.execSQL(query.toString());
			mDb.setTransactionSuccessful();
		} catch(SQLiteException e){
			e.printStackTrace(); return false;
		} finally {
			if(mDb!=null && mDb.isOpen()) {
                mDb.endTransaction();
            }
			close();
		}
		return true;
	}
	
	/**
	 * Removes every row but keeps the table and its indexes.
	 */
	public boolean deleteAll() {
		SQLiteDatabase mDb = null;
		try {
	    	mDb = open();
	    	mDb.beginTransaction();
	    	String query = "delete from " + TABLE_NAME;
	    	if (AppConfig.isDebug()) {
                Log.d("ContactDAO.deleteAll", query);
            }
			mDb.execSQL(query);
			mDb.setTransactionSuccessful();
		} catch(SQLiteException e){
			e.printStackTrace(); return false;
		} finally {
			if(mDb!=null && mDb.isOpen()) {
                mDb.endTransaction();
            }
			close();
		}
		return true;
	}
	
	/**
	 * For example, id 5 gives "delete from contact where id=5". The result is true whether or not
	 * a row existed.
	 */
	public boolean delete(long id) {
		SQLiteDatabase mDb = null;
		try {
	    	mDb = open();
	    	mDb.beginTransaction();
	    	String query = "delete from " + TABLE_NAME+" where "+ID+"="+id;
	    	if (AppConfig.isDebug()) {
                Log.d("ContactDAO.delete", query);
            }
			mDb.execSQL(query);
			mDb.setTransactionSuccessful();
		} catch(SQLiteException e){
			e.printStackTrace(); return false;
		} finally {
			if(mDb!=null && mDb.isOpen()) {
                mDb.endTransaction();
            }
			close();
		}
		return true;
	}
    
    /**
     * Returns null in three cases: no row has the id, the query throws, or createContactFromCursor
     * fails on the row.
     */
    public Contact load(long id) {
    	Contact contact = null;
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase mDb = open();
        	StringBuilder query = new StringBuilder();
        	query.append("select * from "+TABLE_NAME);
        	query.append(" where "+ID+"="+id);
        	if (AppConfig.isDebug()) {
                Log.d("ContactDAO.load", query.toString());
            }
        	cursor = mDb.rawQuery(query.toString(), null);
            if (cursor.moveToFirst()) {
            	contact = createContactFromCursor(cursor);
            }
		} catch (Exception e){
			e.printStackTrace(); 
		} finally {
        	if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
			close();
		}
    	return contact;
    }
    
    /**
     * String.valueOf turns a null extId into the text "null". A null argument therefore matches
     * only rows whose extContactId is that text, never rows where the column is NULL.
     */
    public Contact loadByExt(String extId) {
    	Contact contact = null;
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase mDb = open();
        	StringBuilder query = new StringBuilder();
        	query.append("select * from ").append(TABLE_NAME);
            query.append(" where ").append(EXT_CONTACT_ID).append("=?");
            if (AppConfig.isDebug()) {
                Log.d("ContactDAO.loadByExt", query.toString());
            }
        	cursor = mDb.rawQuery(query.toString(), new String[]{String.valueOf(extId)});
            // The schema does not make extContactId unique, so only the first matching row is
            // used. With no ORDER BY, which duplicate comes first is up to SQLite.
            if (cursor.moveToFirst()) {
            	contact = createContactFromCursor(cursor);
            }
		} catch (Exception e){
			e.printStackTrace(); 
		} finally {
        	if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
			close();
		}
    	return contact;
    }

	/**
	 * Reads the current row by column name, so callers pass cursors from "select *" queries. Any
	 * exception while reading gives null instead of a partly filled Contact.
	 */
	private Contact createContactFromCursor(Cursor cursor) {
		Contact contact = null;
		try {
			long id = cursor.getLong(cursor.getColumnIndex(ID));
			String extContactId = cursor.getString(cursor.getColumnIndex(EXT_CONTACT_ID));
			String extAccountId = cursor.getString(cursor.getColumnIndex(EXT_ACCOUNT_ID));
			String name = cursor.getString(cursor.getColumnIndex(NAME));
			String email = cursor.getString(cursor.getColumnIndex(EMAIL));
			int status = cursor.getInt(cursor.getColumnIndex(STATUS));
			String avatar =  cursor.getString(cursor.getColumnIndex(AVATAR));
            // Only a stored 1 counts as true; 0 and any other value read as false.
            boolean inviter = cursor.getInt(cursor.getColumnIndex(INVITER))==1;
			contact = new Contact();
			contact.setId(id);
			contact.setExtContactId(extContactId);
			contact.setExtAccountId(extAccountId);
			contact.setName(name);
			contact.setEmail(email);
			contact.setStatus(status);
			contact.setAvatar(avatar);
            contact.setInviter(inviter);
            // Every Contact loaded from this table is marked as a checklist contact.
            contact.setChecklistContact(true);
		} catch (Exception e){
			e.printStackTrace(); 
			contact = null;
		} 
		return contact;
	}

	/**
	 * Maps a local id to its external contact id. The overload below does the reverse lookup.
	 * Returns null when no row matches or the query throws.
	 */
	public String getContactId(long id) {
		String extContactId = null;
		Cursor cursor = null;
    	try {
    		SQLiteDatabase mDb = open();
        	StringBuilder query = new StringBuilder();
        	query.append("select ").append(EXT_CONTACT_ID).append(" from ").append(TABLE_NAME);
        	query.append(" where ").append(ID).append("=").append(id);
        	if (AppConfig.isDebug()) {
                Log.d("ContactDAO.getContactId", query.toString());
            }
        	cursor = mDb.rawQuery(query.toString(), null);
            if (cursor.moveToFirst()) {
            	extContactId = cursor.getString(cursor.getColumnIndex(EXT_CONTACT_ID));
            }
		} catch (Exception e){
			e.printStackTrace(); 
		} finally {
        	if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
			close();
		}
    	return extContactId;
	}
    /**
     * Makes the same lookup as getIdByContactId but reads the id with getInt, so the two results
     * agree only while ids fit in an int. Returns null when nothing matches.
     */
    public Integer getContactId(String extId) {
        Integer id = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase mDb = open();
            StringBuilder query = new StringBuilder();
            query.append("select ").append(ID).append(" from ").append(TABLE_NAME);
            query.append(" where ").append(EXT_CONTACT_ID).append("=?");
            if (AppConfig.isDebug()) {
                Log.d("ContactDAO.getContactId", query.toString());
            }
            cursor = mDb.rawQuery(query.toString(), new String[]{String.valueOf(extId)});
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex(ID));
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
            close();
        }
        return id;
    }

	/**
	 * Returns the external account id of the row with this local id, or null when no row matches
	 * or the query throws.
	 */
	public String getAccountId(long id) {
		String extAccountId = null;
		Cursor cursor = null;
    	try {
    		SQLiteDatabase mDb = open();
        	StringBuilder query = new StringBuilder();
        	query.append("select ").append(EXT_ACCOUNT_ID).append(" from ").append(TABLE_NAME);
        	query.append(" where ").append(ID).append("=").append(id);
        	if (AppConfig.isDebug()) {
                Log.d("ContactDAO.getAccountId", query.toString());
            }
        	cursor = mDb.rawQuery(query.toString(), null);
            if (cursor.moveToFirst()) {
            	extAccountId = cursor.getString(cursor.getColumnIndex(EXT_ACCOUNT_ID));
            }
		} catch (Exception e){
			e.printStackTrace(); 
		} finally {
        	if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
			close();
		}
    	return extAccountId;
	}

	/**
	 * Changes only the extContactId column. A null argument stores SQL NULL there.
	 */
	public boolean updateExtContactId(long id, String extContactId) {
		SQLiteDatabase mDb = null;
		try {
			mDb = open();
			mDb.beginTransaction();
			if (AppConfig.isDebug()) {
                Log.d("ContactDAO.updtExCntId", id + ":" + extContactId);
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(EXT_CONTACT_ID, extContactId);
			mDb.update(TABLE_NAME, contentValues, ID+"="+id, null);
			mDb.setTransactionSuccessful();
		} catch(Exception e){
			e.printStackTrace(); return false;
		} finally {
			if(mDb!=null && mDb.isOpen()) {
                mDb.endTransaction();
            }
			close();
		}
		return true;
	}

	/**
	 * Resolves an external contact id to the local id, using the index on extContactId. Null input
	 * is bound as the text "null", as in loadByExt.
	 */
	public Long getIdByContactId(String extContactId) {
		Long id = null;
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase mDb = open();
        	StringBuilder query = new StringBuilder();
        	query.append("select ").append(ID).append(" from ").append(TABLE_NAME);
			query.append(" where ").append(EXT_CONTACT_ID).append("=?");
			if (AppConfig.isDebug()) {
                Log.d("ContactDAO.getIdByCntId", query.toString());
            }
        	cursor = mDb.rawQuery(query.toString(), new String[]{String.valueOf(extContactId)});
            if (cursor.moveToFirst()) {
            	id = cursor.getLong(cursor.getColumnIndex(ID));
            }
		} catch (Exception e){
			e.printStackTrace();
		} finally {
        	if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
			close();
		}
    	return id;
	}

	/**
	 * extAccountId has no index, so this lookup reads through the whole table.
	 */
	public Long getIdByAccountId(String extAccountId) {
		Long id = null;
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase mDb = open();
        	StringBuilder query = new StringBuilder();
        	query.append("select ").append(ID).append(" from ").append(TABLE_NAME);
			query.append(" where ").append(EXT_ACCOUNT_ID).append("=?");
            if (AppConfig.isDebug()) {
                Log.d("ContactDAO", "getIdByAccountId:" + query.toString());
            }
        	cursor = mDb.rawQuery(query.toString(), new String[]{String.valueOf(extAccountId)});
            if (cursor.moveToFirst()) {
            	id = cursor.getLong(cursor.getColumnIndex(ID));
            }
		} catch (Exception e){
			e.printStackTrace(); 
		} finally {
        	if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
			close();
		}
    	return id;
	}

	/**
	 * Returns every active or pending contact sorted by name. The list is empty when none match,
	 * and the result is null only on SQLiteException.
	 */
	public List<Contact> loadActiveOrPending(String search) {
    	List<Contact> result = new ArrayList<Contact>();
    	Cursor cursor = null;
		try {
    		SQLiteDatabase mDb = open();
        	StringBuilder query = new StringBuilder();
        	query.append("select * from ").append(TABLE_NAME);
        	query.append(" where ").append(STATUS).append("=").append(Contact.STATUS_ACTIVE);
        	query.append(" OR ").append(STATUS).append("=").append(Contact.STATUS_PENDING);
        	// With SQLite's default BINARY collation the sort is case-sensitive, so names starting
        	// with capitals come before lowercase ones.
        	query.append(" order by name ASC");
        	if (AppConfig.isDebug()) {
                Log.d("ContactDAO","loadActiveOrPending:"+ query.toString());
            }
        	cursor = mDb.rawQuery(query.toString(), null);
            if (cursor.moveToFirst()) {
            	do {
            		Contact contact = createContactFromCursor(cursor);
            		result.add(contact);
            	} while(cursor.moveToNext());
            }
		} catch (SQLiteException e){
			e.printStackTrace(); return null;
		} finally {
        	if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
			close();
		}
    	return result;
	}
	
	/**
	 * contactIds must be a comma-separated list of numeric ids that is placed inside IN(...); for
	 * example, "3,8,12" gives "where id  in (3,8,12)". Rows come back in table order, not in list
	 * order, and an id repeated in the list still returns its row once.
	 */
	public List<Contact> loadActiveOrPendingFromContactIds(String contactIds, boolean ignorePending) {
    	List<Contact> result = new ArrayList<Contact>();
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase mDb = open();
        	StringBuilder query = new StringBuilder();
        	query.append("select * from ").append(TABLE_NAME);
        	query.append(" where ").append(ID).append("  in ("+contactIds+")");
        	if (AppConfig.isDebug()) {
                Log.d("ContactDAO","loadActiveOrPendingFromContactsIds:"+query.toString());
            }
        	cursor = mDb.rawQuery(query.toString(), null);
            if (cursor.moveToFirst()) {
            	do {
            		Contact contact = createContactFromCursor(cursor);
            		// Keeps every contact unless it is pending and ignorePending is true; no other
            		// status is filtered out. If a row fails to map, contact is null, the
            		// NullPointerException is caught below, and the whole call returns null.
            		if(!contact.isPending() || !ignorePending) {
                        result.add(contact);
                    }
            	} while(cursor.moveToNext());
            }
		} catch (Exception e){
			e.printStackTrace(); return null;
		} finally {
        	if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
			close();
		}
    	return result;
	}

	/**
	 * True when at least one row has exactly this email. The default comparison is case-sensitive,
	 * so addresses that differ only in letter case do not match.
	 */
	public boolean exists(String email) {
    	boolean exists = false;
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase mDb = open();
        	StringBuilder query = new StringBuilder();
        	query.append("select ").append(ID).append(" from ").append(TABLE_NAME);
			query.append(" where ").append(EMAIL).append("=?");
			if (AppConfig.isDebug()) {
                Log.d("ContactDAO.exists", query.toString());
            }
        	cursor = mDb.rawQuery(query.toString(), new String[]{String.valueOf(email)});
            exists = cursor.moveToFirst();
		} catch (SQLiteException e){
			e.printStackTrace();
		} finally {
        	if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
			close();
		}
    	return exists;
	}
	/**
	 * Returns the first row with exactly this email, or null when there is none. Only
	 * SQLiteException is caught here.
	 */
	public Contact loadByEmail(String email) {
    	Contact contact = null;
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase mDb = open();
        	StringBuilder query = new StringBuilder();
        	query.append("select * from ").append(TABLE_NAME);
			query.append(" where ").append(EMAIL).append("=?");
			if (AppConfig.isDebug()) {
                Log.d("ContactDAO.loadByEmail", query.toString());
            }
        	cursor = mDb.rawQuery(query.toString(), new String[]{String.valueOf(email)});
            if (cursor.moveToFirst()) {
            	contact = createContactFromCursor(cursor);
            }
		} catch (SQLiteException e){
			e.printStackTrace();
		} finally {
        	if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
			close();
		}
    	return contact;
	}
	/**
	 * Looks up by external account id without an index. The first matching row wins, or null is
	 * returned when none matches.
	 */
	public Contact loadByAccountId(String accountId) {
    	Contact contact = null;
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase mDb = open();
        	StringBuilder query = new StringBuilder();
        	query.append("select * from ").append(TABLE_NAME);
			query.append(" where ").append(EXT_ACCOUNT_ID).append("=?");
			if (AppConfig.isDebug()) {
                Log.d("ContactDAO", "loadByAccountId" + query.toString());
            }
			cursor = mDb.rawQuery(query.toString(), new String[]{String.valueOf(accountId)});
            if (cursor.moveToFirst()) {
            	contact = createContactFromCursor(cursor);
            }
		} catch (SQLiteException e){
			e.printStackTrace();
		} finally {
        	if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
			close();
		}
    	return contact;
	}

	/**
	 * Reads column 0 by position, which works because the query selects only the avatar column.
	 */
	public String getAvatar(int contactId) {
    	String avatar = null;
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase mDb = open();
        	StringBuilder query = new StringBuilder();
        	query.append("select ").append(AVATAR).append(" from ").append(TABLE_NAME);
        	query.append(" where ").append(ID).append("="+contactId);
        	if (AppConfig.isDebug()) {
                Log.d("ContactDAO.getAvatar", query.toString());
            }
        	cursor = mDb.rawQuery(query.toString(), null);
            if (cursor.moveToFirst()) {
            	avatar = cursor.getString(0);
            }
		} catch (SQLiteException e){
			e.printStackTrace();
		} finally {
        	if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
			close();
		}
    	return avatar;
	}
	
	/**
	 * Gives the same result as getContactId(long). The id is compared as quoted text such as '7',
	 * but SQLite applies the column's INTEGER affinity to that text, so it still matches the
	 * numeric id.
	 */
	public String getContactExtId(long contactId) {
		String extContactId = null;
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase mDb = open();
        	StringBuilder query = new StringBuilder();
        	query.append("select " +EXT_CONTACT_ID).append(" from ").append(TABLE_NAME);
			query.append(" where " + ID).append("='" + contactId + "'");
            if (AppConfig.isDebug()) {
                Log.d("ContactDAO", "getContactExtId:" + query.toString());
            }
			cursor = mDb.rawQuery(query.toString(), null);
            if (cursor.moveToFirst()) {
            	extContactId = cursor.getString(cursor.getColumnIndex(EXT_CONTACT_ID));
            }
		} catch (Exception e){
			e.printStackTrace(); 
		} finally {
        	if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
			close();
		}
    	return extContactId;
	}

	/**
	 * Returns a display label for the contact: the name, or the email when StringUtils.isEmpty
	 * reports the name as empty. Returns null when no row matches or reading fails.
	 */
	public String getNameById(long contactId) {
		String value = null;
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase mDb = open();
        	StringBuilder query = new StringBuilder();
        	query.append("select name,email from " +TABLE_NAME);
			query.append(" where " + ID).append("='" + contactId + "'");
			if (AppConfig.isDebug()) {
                Log.d("ContactDAO", "getContactExtId:" + query.toString());
            }
			cursor = mDb.rawQuery(query.toString(), null);
            if (!cursor.moveToFirst()) {
                // A return inside try still runs finally, so the cursor is closed and the database
                // released on this path too.
                return value;
            }
            // prefer the name, fall back to the e-mail when the name is empty
            value = cursor.getString(cursor.getColumnIndex(NAME));
            if(!StringUtils.isEmpty(value)){
                return value;
            }
            value = cursor.getString(cursor.getColumnIndex(EMAIL));
        } catch (Exception e){
			e.printStackTrace();
			return null;
		} finally {
        	if (cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
			close();
		}
    	return value;
	}
}
