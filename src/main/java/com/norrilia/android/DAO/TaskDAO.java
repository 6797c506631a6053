/*
 * Stores checklist tasks in one SQLite table where each row points to its parent through parentId
 * and to its root checklist through topId; rows with parentId 0 are the checklists themselves.
 * Each instance method gets a connection from DatabaseManager, runs its SQL, usually inside its
 * own transaction, and calls close() in finally. The two methods that return a cursor are the
 * exception and leave the connection open. Deleting marks a row with status -1 and a shared
 * timestamp instead of removing it, most reads filter status -1 out, and undoDelete restores rows
 * by that timestamp. Sibling order lives in position and is shifted in bulk before inserts and
 * moves, and each parent caches its child count in subtasks_count.
 */
package com.norrilia.android.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norrilia.android.config.AppConfig;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Data access object for Tasks
public class TaskDAO
{
	// Table Name
	public static String TABLE_NAME = "task";
	
	// Table columns
	public static final String ID = "id";
	/**
	 * External id; loadExt, getIdFromExt and the Ext play loader match it as a bound argument, and
	 * getExtId returns it only for rows with sync 1.
	 */
	public static final String EXT_ID = "extId";
	public static final String OWNER_ID = "ownerId";
	public static final String PARENT_ID = "parentId";
	/**
	 * Id of the root checklist row. addTask sets a root row's topId to its own id, and
	 * getPlayCursor selects a whole checklist through this column.
	 */
	public static final String TOP_ID = "topId";
	/**
	 * Text written by addTask in the form yyyy-MM-dd HH:mm:ss.SSS. Its fixed-width fields make
	 * text order match time order, which sort type 4 in loadTaskSubs relies on.
	 */
	public static final String CREATED = "created";
	/**
	 * deleteTask writes the deletion time here in milliseconds. A task and the subtasks deleted
	 * with it share one value, so undoDelete can find the rows that went together.
	 */
	public static final String TIMESTAMP = "timestamp";
	/**
	 * Values used in the SQL here: -1 marks a soft-deleted row, the queries for uncompleted tasks
	 * filter on 0, and countCompletedChildren counts 1. Writes go through the Task constants.
	 */
	public static final String STATUS = "status";
	public static final String IMPORTANCE = "importance";
	/**
	 * Text that the date queries read by character offset: characters 1-4, 6-7 and 9-10 are joined
	 * into a yyyyMMdd string, so the year, month and day must sit at those offsets.
	 */
	public static final String DUE_DATE = "dueDate";
	public static final String DUE_TIME = "dueTime";
	public static final String REMINDER_TYPE = "reminderType";
	public static final String REMINDER_VALUE = "reminderValue";
	/**
	 * Added in schema version 9. The upgrade moves the old reminderValue contents into this column
	 * and clears reminderValue.
	 */
	public static final String REMINDER_WHEN = "reminderWhen";
	public static final String REMINDER_TERM = "reminderTerm";
	/**
	 * Order among rows that share a parentId. The increase, moveUp, moveDown and decreasePosition
	 * methods shift it in bulk, and updatePosition sets a single row.
	 */
	public static final String POSITION = "position";
	public static final String NOTES = "notes";
	public static final String EXCERPT = "excerpt";
	public static final String TIPS = "tips";
	public static final String MEDIAS = "medias";
	public static final String PICTURE = "picture";
	public static final String NAME = "name";
	public static final String IS_PUBLIC = "isPublic";
	public static final String EXPERT_NAME = "expertName";
	public static final String EXPERT_URL = "expertURL";
	public static final String URL = "url";
	public static final String SHARE_CODE = "shareCode";
	public static final String TAGS = "tags";
	public static final String LANGUAGE = "language";
	public static final String ASSIGNED_TO = "assignedTo";
	public static final String ASSIGNED_TO_AVATAR = "assignedToAvatar";
	public static final String SHARED_CONTACTS = "sharedContacts";
	public static final String SHARED_ACCOUNTS = "sharedAccounts";
	public static final String ORIGINAL_ID = "originalId";
	/**
	 * Stored as 1 or 0. New rows default to 1, loadTask and getSync treat only 1 as true, and
	 * getExtId answers only when it is 1.
	 */
	public static final String SYNC = "sync";
	/**
	 * Not a column but a select expression that aliases count(*) as count. countChildren and
	 * countCompletedChildren use it and read the value from column index 0.
	 */
	public static final String COUNT = "count(*) count";
	public static final String TEAM_ID = "teamId";
	/**
	 * Sort key for getPlayCursor, which walks a whole checklist as one flat sequence.
	 */
	public static final String LIST_ORDER = "listOrder";
	/**
	 * Null on ordinary checklists, which loadChecklists filters on. getQType treats the value
	 * "choice" as a choice question.
	 */
	public static final String Q_TYPE = "qType";
	public static final String Q_META = "qMeta";
	public static final String A_VALUE = "aValue";
	public static final String A_NOTES = "aNotes";
	public static final String RESPONDER = "responder";
	public static final String ANSWERED = "answered";
	public static final String LEVEL = "level";
	/**
	 * Cached number of children. Reads never recount it: addTask adds one, the updateSubtasksCount
	 * overloads add a signed amount, and updateSubtasksCountAndPosRecursively recounts from the
	 * rows.
	 */
	public static final String SUBTASKS_COUNT = "subtasks_count";
	
	// DB Create statement
	public static final String CREATE_STATEMENT = "CREATE TABLE "
			+ TABLE_NAME
			+ "(" + ID + " INTEGER PRIMARY KEY  NOT NULL ,"
			+ OWNER_ID + " INTEGER DEFAULT (0) ,"
			+ PARENT_ID + " INTEGER DEFAULT (0) ,"
			+ TOP_ID + " INTEGER DEFAULT (0) ,"
			+ NAME + " VARCHAR,"
			+ CREATED + " VARCHAR,"
			+ TIMESTAMP + " INTEGER,"
			+ STATUS + " INTEGER DEFAULT (0) ,"
			+ IMPORTANCE + " INTEGER DEFAULT (0) ,"
			+ DUE_DATE + " VARCHAR,"
			+ DUE_TIME + " VARCHAR,"
			+ REMINDER_TYPE + " VARCHAR,"
			+ REMINDER_VALUE + " VARCHAR,"
			+ REMINDER_WHEN + " VARCHAR,"
			+ REMINDER_TERM + " VARCHAR,"
			+ POSITION + " INTEGER DEFAULT (0) ,"
			+ NOTES + " VARCHAR,"
			+ EXCERPT + " VARCHAR,"
			+ TIPS + " VARCHAR,"
			+ MEDIAS + " VARCHAR,"
			+ PICTURE + " VARCHAR,"
			+ IS_PUBLIC + " INTEGER,"
			+ EXPERT_NAME + " VARCHAR,"
			+ EXPERT_URL + " VARCHAR,"
			+ URL + " VARCHAR,"
			+ SHARE_CODE + " VARCHAR,"
			+ TAGS + " VARCHAR,"
			+ LANGUAGE + " VARCHAR,"
			+ ASSIGNED_TO + " INTEGER DEFAULT(0),"
			+ ASSIGNED_TO_AVATAR + " VARCHAR,"
			+ SHARED_CONTACTS + " VARCHAR,"
			+ SHARED_ACCOUNTS + " VARCHAR,"
			+ ORIGINAL_ID + " VARCHAR, "
			+ EXT_ID + " VARCHAR,"
			+ TEAM_ID + " VARCHAR,"
			+ LIST_ORDER + " INTEGER DEFAULT(0),"	
			+ Q_TYPE + " VARCHAR,"	
			+ Q_META + " VARCHAR,"	
			+ A_VALUE + " VARCHAR,"	
			+ A_NOTES + " VARCHAR,"	
			+ RESPONDER + " INTEGER DEFAULT (0) ,"
			+ ANSWERED + " INTEGER,"		
			+ LEVEL + " INTEGER,"	
			+ SYNC + " INTEGER DEFAULT(1),"
			+ SUBTASKS_COUNT + " INTEGER DEFAULT (0)"
			+ ")";
			

	// On create implementation
	public static void createDB(SQLiteDatabase pDatabase)
	{
		// The create statement already holds every column that onUpgrade adds, plus
		// subtasks_count, so a fresh database needs no upgrade steps.
		if(AppConfig.isDebug())
		{
			Log.d("TaskDAO.createDB", "TaskDAO:" + CREATE_STATEMENT);
		}
		// The table must exist before the index statements below, which name it.
		pDatabase.execSQL(CREATE_STATEMENT);
		
		// The indexes cover the columns used in where and order by clauses: parentId for child
		// lookups, position and listOrder for ordering, status for the deleted filter, plus the
		// due date, name, sync and timestamp lookups.
		pDatabase.execSQL("Create Index " + TABLE_NAME + "_" + PARENT_ID + "_ID ON " + TABLE_NAME
				+ "(" + PARENT_ID + ")");
		pDatabase.execSQL("Create Index " + TABLE_NAME + "_" + POSITION + "_ID ON " + TABLE_NAME
				+ "(" + POSITION + ")");
		pDatabase.execSQL("Create Index " + TABLE_NAME + "_" + STATUS + "_ID ON " + TABLE_NAME
				+ "(" + STATUS + ")");
		pDatabase.execSQL("Create Index " + TABLE_NAME + "_" + IMPORTANCE + "_ID ON " + TABLE_NAME
				+ "(" + IMPORTANCE + ")");
		pDatabase.execSQL("Create Index " + TABLE_NAME + "_" + DUE_DATE + "_ID ON " + TABLE_NAME
				+ "(" + DUE_DATE + ")");
		pDatabase.execSQL("Create Index " + TABLE_NAME + "_" + NAME + "_ID ON " + TABLE_NAME
				+ "(" + NAME + ")");
		pDatabase.execSQL("Create Index " + TABLE_NAME + "_" + SYNC + "_ID ON " + TABLE_NAME
				+ "(" + SYNC + ")");
		pDatabase.execSQL("Create Index " + TABLE_NAME + "_" + TIMESTAMP + "_ID ON " + TABLE_NAME
				+ "(" + TIMESTAMP + ")");
		pDatabase.execSQL("Create Index " + TABLE_NAME + "_" + LIST_ORDER + "_ID ON " + TABLE_NAME
				+ "(" + LIST_ORDER + ")");
	}
	
	// on upgrade implementation
	public static void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion)
	{
		if(AppConfig.isDebug())
		{
			Log.d("TaskDAO.onUpgrade", pOldVersion + ":" + pNewVersion + ":" + pDatabase);
		}
		// The steps add up: each one runs when the old version is below its threshold, so an
		// upgrade from version 1 runs all four in order. Each step has its own try, so a failure
		// such as an existing column is logged and the later steps still run.
		if(pOldVersion < 2)
		{
			try
			{
				// Existing rows take the default of 1 for sync.
				pDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + SYNC + " INTEGER DEFAULT (1)");
				pDatabase.execSQL("Create Index " + TABLE_NAME + "_" + SYNC + "_ID ON " + TABLE_NAME
						+ "(" + SYNC + ")");
			}
			catch (Exception e)
			{
				ChecklistLogger.log(Log.ERROR, "TaskDAO.onUpgrade.Sync", "oldVersion:" + pOldVersion + ":newVersion:" + pNewVersion + ":" + e.getMessage());
			}
		}
		
		if(pOldVersion < 9)
		{
			try
			{
				pDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + REMINDER_WHEN + " VARCHAR ");
				pDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + REMINDER_TERM + " VARCHAR ");
				// Copies every row's reminderValue into the new reminderWhen column and then nulls
				// reminderValue. This has to follow the two ALTER statements because it names
				// reminderWhen.
				String sql = "UPDATE " + TABLE_NAME + " SET " + REMINDER_WHEN + "=" + REMINDER_VALUE + ", " + REMINDER_VALUE + "=null";
				pDatabase.execSQL(sql);
			}
			catch (Exception e)
			{
				ChecklistLogger.log(Log.ERROR, "TaskDAO.onUpgrade.RepeatReminders", "oldVersion:" + pOldVersion + ":newVersion:" + pNewVersion + ":" + e.getMessage());
			}
		}
		
		if(pOldVersion < 10)
		{
			try
			{
				// This column is already in CREATE_STATEMENT, so only databases older than version
				// 10 need it added.
				pDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + SHARED_ACCOUNTS + " VARCHAR ");
			}
			catch (Exception e)
			{
				ChecklistLogger.log(Log.ERROR, "TaskDAO.onUpgrade.Shared_Accounts", "oldVersion:" + pOldVersion + ":newVersion:" + pNewVersion + ":" + e.getMessage());
			}
		}
		
		if(pOldVersion < 16)
		{
			try
			{
				// These statements share one try, so if one ALTER fails, the ALTERs after it and
				// the index creation in this block are skipped.
				pDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + TEAM_ID + " VARCHAR ");
				pDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LIST_ORDER + " INTEGER DEFAULT(0) ");
				pDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Q_TYPE + " VARCHAR ");
				pDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Q_META + " VARCHAR ");
				pDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + A_VALUE + " VARCHAR ");
				pDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + A_NOTES + " VARCHAR ");
				pDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + RESPONDER + " INTEGER DEFAULT (0) ");
				pDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ANSWERED + " INTEGER ");		
				pDatabase.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LEVEL + " INTEGER ");	
				// Same index name that createDB uses, so fresh and upgraded databases end up with
				// the same index.
				pDatabase.execSQL("Create Index " + TABLE_NAME + "_" + LIST_ORDER + "_ID ON " + TABLE_NAME
						+ "(" + LIST_ORDER + ")");
			}
			catch (Exception e)
			{
				ChecklistLogger.log(Log.ERROR, "TaskDAO.onUpgrade.Shared_Accounts", "oldVersion:" + pOldVersion + ":newVersion:" + pNewVersion + ":" + e.getMessage());
			}
		}
	}
	
	/**
	 * Each instance method gets its connection here and pairs it with close() in its finally
	 * block.
	 */
	private SQLiteDatabase open()
	{
		return DatabaseManager.getInstance().openDatabase();
	}

	/**
	 * Releases the connection through the same DatabaseManager singleton. searchTasksCursor and
	 * getPlayCursor do not call it themselves.
	 */
	public void close()
	{
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * Builds a minimal Task and inserts it through addTask with sibling shifting on. Siblings at
	 * pPosition or later under pParentId have their position raised by one, and a non-root
	 * parent's subtasks_count grows by one. Returns null when the shift or the insert fails.
	 */
	public Task insert(long pParentId, String pName, int pPosition, boolean pSync)
	{
		Task task = new Task();
		task.setParentId(pParentId);
		task.setName(pName);
		task.setPosition(pPosition);
		task.setSync(pSync);
		return addTask(task, false);
	}
	
	/**
	 * Same as the three-field overload, but also stores pExtId on the new row so it can later be
	 * found by loadExt or getIdFromExt.
	 */
	public Task insert(String pExtId, long pParentId, String pName, int pPosition, boolean pSync)
	{
		Task task = new Task();
		task.setExtId(pExtId);
		task.setParentId(pParentId);
		task.setName(pName);
		task.setPosition(pPosition);
		task.setSync(pSync);
		return addTask(task, false);
	}
	
	/**
	 * Inserts a Task the caller built, with the same shifting and parent count update as the other
	 * overloads.
	 */
	public Task insert(Task pTask)
	{
		return addTask(pTask, false);
	}
	
	/**
	 * Add Task to DB
	 */
	public Task addTask(Task pTask, boolean pSkipPosCount)
	{
		// Unless pSkipPosCount is true, room is made first: siblings at the new position or later
		// shift up by one in their own transaction. If that fails, nothing is inserted and null is
		// returned. Example: siblings at 0, 1 and 2 and a new task at 1 leave the siblings at 0, 2
		// and 3, and the new row takes 1.
		if(!pSkipPosCount)
		{
			if(!increasePositionSiblingsAfter(pTask.getParentId(), pTask.getPosition()))
			{
				pTask = null;
				return pTask;
			}
			// Root rows have parentId 0 and no parent row to count. The "+1" string is spliced
			// into the SQL as it is, so the parent's cached count rises by one.
			if(pTask.getParentId() != 0)
			{
				// increase the parents subTasks count
				updateSubtasksCount(pTask.getParentId(), "+1");
			}
		}
		
		SQLiteDatabase db = null;
		try
		{
			// The insert and the topId fix-up share one transaction, so a root row is never
			// committed without its topId.
			db = open();
			db.beginTransaction();
			ContentValues cv = new ContentValues();				
			
			cv.put(EXT_ID, pTask.getExtId());
			
			cv.put(OWNER_ID, pTask.getOwnerId());
			
			// set parent ID as given!
			cv.put(PARENT_ID, pTask.getParentId());
			cv.put(TOP_ID, pTask.getTopId());
			
			cv.put(STATUS, pTask.getStatus());
			cv.put(IMPORTANCE, pTask.getImportance());
			cv.put(POSITION, pTask.getPosition());
			
			cv.put(SUBTASKS_COUNT, pTask.getSubtasksCount());
			
			cv.put(DUE_DATE, pTask.getDueDate());
			// The column is named dueTime, while the Task accessor is getDueDateTime; loadTask
			// maps it back through setDueDateTime.
			cv.put(DUE_TIME, pTask.getDueDateTime());
			
			cv.put(NAME, pTask.getName());
			cv.put(NOTES, pTask.getNotes());
			// Media ids are stored as one comma-separated string. loadTask hands the raw string
			// back to setMediaIds.
			cv.put(MEDIAS, pTask.getCommaSeparatedMediaIds());
			// The creation time is taken from the clock, not from the task. Locale.US keeps the
			// digits ASCII, so text ordering by created stays chronological.
			cv.put(CREATED, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
			
			cv.put(ASSIGNED_TO, pTask.getAssignedTo());
			cv.put(ASSIGNED_TO_AVATAR, pTask.getAssignedToAvatar());
			cv.put(SHARED_CONTACTS, pTask.getCommaSeparatedShareContactIds());
			cv.put(SHARED_ACCOUNTS, pTask.getCommaSeparatedShareAccountIds());
			// originalId is written here but loadTask does not read it back.
			cv.put(ORIGINAL_ID, pTask.getOriginalId());
			
			cv.put(REMINDER_TYPE, pTask.getReminderType());
			cv.put(REMINDER_WHEN, pTask.getReminderWhen());
			
			cv.put(TEAM_ID, pTask.getTeamId());
			cv.put(LIST_ORDER, pTask.getListOrder());
			cv.put(Q_TYPE, pTask.getQType());
			cv.put(Q_META, pTask.getQMeta());
			cv.put(A_VALUE, pTask.getAValue());
			cv.put(A_NOTES, pTask.getANotes());
			cv.put(RESPONDER, pTask.getResponder());
			cv.put(ANSWERED, pTask.getAnswered());
			cv.put(LEVEL, pTask.getLevel());
			
			if(pTask.getTopId() != 0)
			{
				cv.put(TOP_ID, pTask.getTopId());
			}
			
			// Sync is stored as 1 or 0, and loadTask maps only 1 back to true.
			cv.put(SYNC, (pTask.isSync())?1:0);
			
			// insert task data in db and get the ID
			long id = db.insert(TABLE_NAME, null, cv);
			// SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be added,
			// so the id set on the task can be -1.
			pTask.setId(id);
			
			// a task without top id is its own top
			if(pTask.getTopId() == 0)
			{
				// A root task gets its own id as topId. That needs the generated id, so it takes a
				// second statement after the insert, inside the same transaction.
				pTask.setTopId(id);
				String sql = "update " + TABLE_NAME;
				String setTopId = " set " + TOP_ID + "=" + id;
				String whereId = " where " + ID + "=" + id;
				db.execSQL(sql + setTopId + whereId);
			}
			
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception returns null. Because setTransactionSuccessful was not reached,
			// endTransaction rolls back the insert and the topId update.
			pTask = null;
		}
		finally
		{
			// endTransaction runs only when there is an open database, and close() runs either way
			// to balance open().
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return pTask;
	}

	/**
	 * All Tasks from same level with greater or same position will increase position by one
	 */
	public boolean increasePositionSiblingsAfter(long pParentId, int pPosition)
	{
		// Raises by one the position of every row under pParentId whose position is pPosition or
		// greater. Deleted rows are included because status is not filtered. Example: parent 5 and
		// position 2 turn rows at 2 and 3 into 3 and 4, and a row at 1 stays. Returns false only
		// when the statement throws.
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			
			// update task positions
			StringBuilder sql = new StringBuilder();
			
			sql.append("update " + TABLE_NAME);
			sql.append(" set " + POSITION + "=" + POSITION +"+1");
			// The ids are long and int values concatenated into the SQL, so only numbers ever
			// reach the statement text.
			sql.append(" where " + PARENT_ID +"="+ pParentId);
			sql.append(" and " + POSITION + ">=" + pPosition);
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "increasePositionSiblingsAfter:" + sql.toString());
			}
			db.execSQL(sql.toString());

			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * increase positions of all Tasks from same level with greater or same position except taskIdToExclude
	 */
	public boolean increasePositionSiblingsAfterAndExclude(long pParentId, int pPosition, long taskIdToExclude)
	{
		// Same shift, but the row with taskIdToExclude keeps its position. Example: A and B both
		// at 2 with A excluded leaves A at 2 and moves B to 3, which splits a tie after A was
		// placed at pPosition.
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			
			// update task positions
			StringBuilder sql = new StringBuilder();
			
			sql.append("update " + TABLE_NAME);
			sql.append(" set " + POSITION + "=" + POSITION +"+1");
			sql.append(" where " + PARENT_ID +"="+ pParentId);
			sql.append(" and " + POSITION + ">=" + pPosition);
			sql.append(" and " + ID + "<>" + taskIdToExclude);
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "increasePositionSiblingsAfterAndExclude:" + sql.toString());
			}
			db.execSQL(sql.toString());

			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Move up the positions of the siblings
	 */
	public boolean moveUp(long pParentId, int pFromPosition)
	{
		// Adds one to every sibling at pFromPosition or later. The SQL is the same as in
		// increasePositionSiblingsAfter.
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			StringBuilder sql = new StringBuilder();
			
			sql.append("update " + TABLE_NAME);
			sql.append(" set " + POSITION + "=" + POSITION +"+1");
			sql.append(" where " + PARENT_ID +"="+ pParentId);
			sql.append(" and " + POSITION + ">=" + pFromPosition);
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.updatePositions", sql.toString());
			}
			db.execSQL(sql.toString());
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Move up the positions of the siblings within a range
	 */
	public boolean moveUp(long pParentId, int pFromPosition, int pToPosition)
	{
		// Adds one only within the inclusive range pFromPosition..pToPosition. Example: siblings
		// at 1 to 5 with range 2..4 become 1, 3, 4, 5, 5, because the row at 5 is outside the
		// range and keeps its value.
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			StringBuilder sql = new StringBuilder();
			
			sql.append("update " + TABLE_NAME);
			sql.append(" set " + POSITION + "=" + POSITION +"+1");
			sql.append(" where " + PARENT_ID +"="+ pParentId);
			sql.append(" and " + POSITION + "<=" + pToPosition);
			sql.append(" and " + POSITION + ">=" + pFromPosition);
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.updatePositions", sql.toString());
			}
			db.execSQL(sql.toString());
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Move down the positions of the siblings
	 */
	public boolean moveDown(long pParentId, int pFromPosition)
	{
		// Subtracts one from every sibling at pFromPosition or later. Example: after the row at 3
		// leaves, a from-position of 4 turns rows 4 and 5 into 3 and 4 and closes the gap.
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			StringBuilder sql = new StringBuilder();
			
			sql.append("update " + TABLE_NAME);
			sql.append(" set " + POSITION + "=" + POSITION +"-1");
			sql.append(" where " + PARENT_ID +"="+ pParentId);
			sql.append(" and " + POSITION + ">=" + pFromPosition);
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.moveDown", sql.toString());
			}
			db.execSQL(sql.toString());
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Move down the positions of the siblings within a range
	 */
	public boolean moveDown(long pParentId, int pFromPosition, int pToPosition)
	{
		// Subtracts one only within the inclusive range. Example: siblings at 1 to 5 with range
		// 3..5 become 1, 2, 2, 3, 4, so the slot at 5 is freed for the row being moved there.
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			StringBuilder sql = new StringBuilder();
			
			sql.append("update " + TABLE_NAME);
			sql.append(" set " + POSITION + "=" + POSITION +"-1");
			sql.append(" where " + PARENT_ID +"="+ pParentId);
			sql.append(" and " + POSITION + ">=" + pFromPosition);
			sql.append(" and " + POSITION + "<=" + pToPosition);
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.moveDown", sql.toString());
			}
			db.execSQL(sql.toString());
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			// This finally also checks inTransaction, so endTransaction is called only while a
			// transaction is active.
			if(db != null && db.isOpen() && db.inTransaction())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}

	/**
	 * Update the position of a task
	 */
	public boolean updatePosition(long pTaskId, int pPosition)
	{
		// Id 0 is refused with false before any SQL runs. Only this row's position is set:
		// siblings are not shifted, so any room must already have been made by one of the shift
		// methods.
		if(pTaskId == 0)
		{
			return false;
		}
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			// update task position
			StringBuilder sql = new StringBuilder();
			
			sql.append("update " + TABLE_NAME);
			sql.append(" set " + POSITION + "=" + pPosition);
			sql.append(" where " + ID +"="+ pTaskId);
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.updatePosition", sql.toString());
			}
			db.execSQL(sql.toString());
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Update the parent of a task (keeps position)
	 */
	public boolean updateParent(long pTaskId, long pParentId)
	{
		// Changes only parentId. Position, topId and both parents' subtasks_count stay as they
		// are, and updateTopId and updateSubtasksCount change them separately. Id 0 returns false
		// without SQL.
		if(pTaskId == 0)
		{
			return false;
		}
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			// update task parent
			StringBuilder sql = new StringBuilder();
			
			sql.append("update " + TABLE_NAME);
			sql.append(" set " + PARENT_ID + "=" + pParentId);
			sql.append(" where " + ID +"="+ pTaskId);
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.updateParent", sql.toString());
			}
			db.execSQL(sql.toString());
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	public boolean updateSubtasksCount(long pTaskId, String pOperationAndCount)
	{
		// Id 0 returns true with no SQL, matching addTask's call for root rows. pOperationAndCount
		// is appended raw after the column name, so it is an operator and number such as "+1" or
		// "-1": "+1" on a count of 4 gives 5. Rows with status -1 are left unchanged.
		if(pTaskId == 0)
		{
			return true;
		}
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			// update subtasks count
			StringBuilder sql = new StringBuilder();
			
			sql.append("update " + TABLE_NAME);
			sql.append(" set " + SUBTASKS_COUNT + "=" + SUBTASKS_COUNT + pOperationAndCount);
			sql.append(" where " + ID +"="+ pTaskId);
			sql.append(" and " + STATUS + " != -1");
			
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "updateSubtasksCount:" + sql.toString());
			}
			db.execSQL(sql.toString());
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Update the topId of a task
	 */
	public boolean updateTopId(long pTaskId, long pTopId)
	{
		// There is no guard for id 0 here. execSQL reports no row count, so an id that matches no
		// row still returns true.
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			// update top id
			StringBuilder sql = new StringBuilder();
			
			sql.append("update " + TABLE_NAME);
			sql.append(" set " + TOP_ID + "=" + pTopId);
			sql.append(" where " + ID +"="+ pTaskId);
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.updateTopId", sql.toString());
			}
			db.execSQL(sql.toString());
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * ContentValues binds the name as a value instead of splicing it into the SQL. The result is
	 * true even when no row has pTaskId, since the update count is not checked.
	 */
	public boolean updateTaskName(long pTaskId, String pTaskName)
	{
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(NAME, pTaskName);
			
			db.update(TABLE_NAME, cv, ID + "=" + pTaskId, null);

			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Sets the assignee id and avatar together in one update. Like updateTaskName, it reports true
	 * whether or not a row matched.
	 */
	public boolean updateAssignedTo(long pTaskId, long pAssignedTo, String pAvatar)
	{
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(ASSIGNED_TO, pAssignedTo);
			cv.put(ASSIGNED_TO_AVATAR, pAvatar);
			
			db.update(TABLE_NAME, cv, ID + "=" + pTaskId, null);

			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Rewrites, in one update, the fields a task takes from the tree it moved into: topId, owner,
	 * assignee and both share lists. parentId itself is set by updateParent. Returns true only
	 * when the update matched a row.
	 */
	public boolean updateNewParent(long pTaskId, long pNewTopId, long pNewAssignedTo
								, String pNewAvatar, long pNewOwnerId, String pShareAccountIds, String pShareContactIds)
	{
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			
			cv.put(TOP_ID, pNewTopId);
			cv.put(ASSIGNED_TO, pNewAssignedTo);
			cv.put(ASSIGNED_TO_AVATAR, pNewAvatar);
			cv.put(OWNER_ID, pNewOwnerId);
			cv.put(SHARED_ACCOUNTS, pShareAccountIds);
			cv.put(SHARED_CONTACTS, pShareContactIds);
			
			int updated = db.update(TABLE_NAME, cv, ID + "=" + pTaskId, null);

			// success
			db.setTransactionSuccessful();
			if(updated>0)
			{
				success = true;
			}
			else
			{
				success = false;
			}
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
				close();
			}
		}
		
		return success;
	}
	
	/**
	 * Replaces both share lists with the given comma-separated strings. Returns false when no row
	 * has pTaskId.
	 */
	public boolean updateShare(long pTaskId, String pShareAccountIds, String pShareContactIds)
	{
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			
			cv.put(SHARED_CONTACTS, pShareContactIds);
			cv.put(SHARED_ACCOUNTS, pShareAccountIds);
			
			int updated = db.update(TABLE_NAME, cv, ID + "=" + pTaskId, null);

			// success
			db.setTransactionSuccessful();
			if(updated>0)
			{
				success = true;
			}
			else
			{
				success = false;
			}
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
				close();
			}
		}
		
		return success;
	}
	
	/**
	 * Overwrites the notes column only, with the same success rules as updateTaskName.
	 */
	public boolean updateTaskNotes(long pTaskId, String pNotes)
	{
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(NOTES, pNotes);
			
			db.update(TABLE_NAME, cv, ID + "=" + pTaskId, null);

			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Overwrites the answer notes only. loadTask does not read this column, but getPlay does.
	 */
	public boolean updateTaskANotes(long pTaskId, String pANotes)
	{
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(A_NOTES, pANotes);
			
			db.update(TABLE_NAME, cv, ID + "=" + pTaskId, null);

			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Sets the answer value without touching status; updateTaskAValueAndStatus also sets status.
	 */
	public boolean updateTaskAValue(long pTaskId, String pAValue)
	{
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(A_VALUE, pAValue);
			
			db.update(TABLE_NAME, cv, ID + "=" + pTaskId, null);

			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Deleted rows are skipped by the status filter in the where clause. An empty answer, as
	 * judged by StringUtils.isEmpty, sets Task.STATUS_OPEN, and any other value sets
	 * Task.STATUS_COMPLETED, so clearing an answer reopens the task.
	 */
	public boolean updateTaskAValueAndStatus(long pTaskId, String pAValue)
	{
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			// an answered task is complete
			ContentValues cv = new ContentValues();
			cv.put(A_VALUE, pAValue);
			cv.put(STATUS, ((StringUtils.isEmpty(pAValue))?Task.STATUS_OPEN:Task.STATUS_COMPLETED));
			
			db.update(TABLE_NAME, cv, ID + "=" + pTaskId +" and " + STATUS + "!=-1", null);

			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	

	/**
	 * Returns null when the id is missing or soft-deleted and also when the query fails. Only the
	 * columns that loadTask copies are filled in.
	 */
	public Task load(long pTaskId)
	{
		Task task = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where " + ID + "=" + pTaskId);
			sql.append(" and " + STATUS + "!=-1");
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.load", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				task = new Task();
				loadTask(task, cursor);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			task = null;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return task;
	}
	
	/**
	 * Matches the external id as a bound argument and, unlike load, also returns deleted rows.
	 * When several rows share the id, only the first row of the cursor is used. A null pTaskExtId
	 * becomes the text "null" through String.valueOf.
	 */
	public Task loadExt(String pTaskExtId)
	{
		Task task = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where " + EXT_ID + "=?");
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.load", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(pTaskExtId)});
			
			if (cursor.moveToFirst())
			{
				task = new Task();
				loadTask(task, cursor);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			task = null;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return task;
	}
	
	/**
	 * @param pTaskId The task ID
	 * @param pMaxLevels Max sub-sub levels
	 */
	public Task loadChecklist(long pTaskId, int pMaxLevels)
	{
		// Loads the root row and then its whole tree in position order, sort type 0. The ordered
		// list receives every descendant depth first, while each node's own subtask list holds
		// only its direct children. pMaxLevels limits depth: 1 loads only the children, 0 loads
		// none, and a negative value never reaches 0, so it loads every level.
		Task task = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where " + ID + "=" + pTaskId);
			sql.append(" and " + STATUS + "!=-1");
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.loadChecklist", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				task = new Task();
				loadTask(task, cursor);
				
				// load all subs
				task.setOrderedSubTasks(new ArrayList<Task>());
				// Runs while this method's cursor on the root row is still open. Each recursive
				// level opens and closes its own connection and cursor.
				loadTaskSubs(0, pMaxLevels, task, task.getOrderedSubTasks(), 0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			task = null;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return task;
	}
	
	/**
	 * Same as the two-argument loadChecklist, but pSortType is passed down, so every level is
	 * sorted the same way.
	 */
	public Task loadChecklist(long pTaskId, int pMaxLevels, int pSortType)
	{
		Task task = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where " + ID + "=" + pTaskId);
			sql.append(" and " + STATUS + "!=-1");
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.loadChecklist", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				task = new Task();
				loadTask(task, cursor);
				
				// load all subs
				task.setOrderedSubTasks(new ArrayList<Task>());
				loadTaskSubs(0, pMaxLevels, task, task.getOrderedSubTasks(), pSortType);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			task = null;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return task;
	}
	
	/**
	 * Load only the boards for boards list view
	 */
	public List<Task> loadChecklists(int pCount)
	{
		// Returns non-deleted root rows with no qType, in position order, up to pCount of them.
		// The result is an empty list when none match and null when the query fails. SQLite treats
		// a negative LIMIT as no limit.
		List<Task> tasks = new ArrayList<Task>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try
		{
			db = open();

			StringBuilder sql = new StringBuilder();
			
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where " + PARENT_ID + "=0");
			sql.append(" and " + STATUS + "!=-1");
			sql.append(" and " + Q_TYPE + " is null ");
			sql.append(" order by " + POSITION + " ASC ");
			sql.append(" limit " + pCount);
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.loadChecklist", sql.toString());
			}

			cursor = db.rawQuery(sql.toString(), null);
			
			// include in tasks list
			if (cursor.moveToFirst())
			{
				do
				{
					Task task = new Task();
					loadTask(task, cursor);
					tasks.add(task);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			tasks = null;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return tasks;
	}
	
	/**
	 * Recursively load all subtasks
	 * @param pShiftCount level of the loaded subtasks
	 * @param pSubTasks flat list collecting all loaded subtasks in order
	 */
	private Task loadTaskSubs(int pShiftCount, int pMaxLevels, Task pParent, List<Task> pSubTasks, int pSortType)
	{
		// Depth first: each child is added to its parent's subtask list and to the flat list, and
		// its own children are loaded before the next sibling, so the flat list reads like an
		// outline. Example with root R, children A and B, and A1 under A: the flat list is A, A1,
		// B with levels 0, 1, 0.
		if(pMaxLevels == 0)
		{
			return null;
		}
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{

			db = open();

			StringBuilder sql = new StringBuilder();
			
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where " + PARENT_ID + "=" + pParent.getId());
			sql.append(" and " + STATUS + "!=-1");
			
			// Sort type
			switch(pSortType)
			{
				case 0:
					sql.append(" order by " + POSITION + " ASC");
				break;
				case 1:
					// Name order ignores letter case.
					sql.append(" order by " + NAME + " COLLATE NOCASE ASC");
				break;
				
				case 2:
					// Highest importance first; rows with equal importance come in no set order.
					sql.append(" order by " + IMPORTANCE + " DESC");
				break;
				
				case 3:
					// The CASE gives a real date 3, NULL 2 and an empty string 1, and sorts
					// descending, so dated rows come first, then null, then empty. Dated rows are
					// then ordered by dueDate and dueTime as text.
					sql.append(" ORDER BY CASE WHEN dueDate = '' THEN 1 WHEN dueDate IS NULL THEN 2 ELSE 3 END DESC," +
							   " dueDate ASC, dueTime ASC");
				break;
				
				case 4: // creation date desc
					// Newest first. The fixed-width created text sorts as time.
					sql.append(" order by " + CREATED + " DESC");
				break;
				
				default:
					// Any sort type other than 0 to 4 falls back to position order.
					sql.append(" order by " + POSITION + " ASC");
				break;
			}

			cursor = db.rawQuery(sql.toString(), null);
			
			// include in subtasks list
			if (cursor.moveToFirst())
			{
				do
				{
					Task task = new Task();
					loadTask(task, cursor);

					// Levels count from 0 for the direct children of the loaded root, one more per
					// step down.
					task.setLevel(pShiftCount);
					task.setParent(pParent);
					pParent.getSubTasks().add(task);
					pSubTasks.add(task);

					// Goes one level deeper with one less level left. A budget of 0 stops at the
					// check at the top without running a query.
					loadTaskSubs(pShiftCount + 1, pMaxLevels - 1 ,task, pSubTasks, pSortType);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			// A failing level is only logged. Children already added stay in both lists, and the
			// caller still gets pParent.
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			// Same release as close(), called directly on the singleton.
			DatabaseManager.getInstance().closeDatabase();
		}
		
		return pParent;
	}
	
	/**
	 * Create Task Object from cursor data
	 */
	private void loadTask(Task pTask, Cursor cursor)
	{
		// Copies only some columns: qMeta, aValue, aNotes, listOrder, level, excerpt, tips, url,
		// tags, originalId and a few more are not read, so tasks from load and the list queries
		// leave those fields unset by this method. getPlay and getTaskForPlay read some of them.
		pTask.setId(cursor.getLong(cursor.getColumnIndex(ID)));
		pTask.setExtId(cursor.getString(cursor.getColumnIndex(EXT_ID)));
		pTask.setOwnerId(cursor.getLong(cursor.getColumnIndex(OWNER_ID)));
		pTask.setParentId(cursor.getLong(cursor.getColumnIndex(PARENT_ID)));
		pTask.setTopId(cursor.getInt(cursor.getColumnIndex(TOP_ID)));
		// Status
		pTask.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
		pTask.setImportance(cursor.getInt(cursor.getColumnIndex(IMPORTANCE)));
		pTask.setPosition(cursor.getInt(cursor.getColumnIndex(POSITION)));
		pTask.setPublic(cursor.getInt(cursor.getColumnIndex(IS_PUBLIC)));
		
		pTask.setSubtasksCount(cursor.getInt(cursor.getColumnIndex(SUBTASKS_COUNT)));
		
		pTask.setTimestamp(cursor.getLong(cursor.getColumnIndex(TIMESTAMP)));
		pTask.setDueDate(cursor.getString(cursor.getColumnIndex(DUE_DATE)));
		pTask.setDueDateTime(cursor.getString(cursor.getColumnIndex(DUE_TIME)));
		pTask.setName(cursor.getString(cursor.getColumnIndex(NAME)));
		pTask.setMediaIds(cursor.getString(cursor.getColumnIndex(MEDIAS)));
		pTask.setNotes(cursor.getString(cursor.getColumnIndex(NOTES)));

	
		pTask.setAssignedTo(cursor.getLong(cursor.getColumnIndex(ASSIGNED_TO)));
		pTask.setAssignedToAvatar(cursor.getString(cursor.getColumnIndex(ASSIGNED_TO_AVATAR)));
		pTask.setShareAccountIds(cursor.getString(cursor.getColumnIndex(SHARED_ACCOUNTS)));
		pTask.setShareContactIds(cursor.getString(cursor.getColumnIndex(SHARED_CONTACTS)));
		
		pTask.setReminderType(cursor.getString(cursor.getColumnIndex(REMINDER_TYPE)));
		pTask.setReminderWhen(cursor.getString(cursor.getColumnIndex(REMINDER_WHEN)));
		
		pTask.setQType(cursor.getString(cursor.getColumnIndex(Q_TYPE)));
		// Only a stored 1 maps to true; 0 or any other value gives false.
		pTask.setSync((cursor.getInt(cursor.getColumnIndex(SYNC))==1)?true:false );
	}
	
	/**
	 * Load items only with parent/top level
	 */
	public Task loadList(Task pTask)
	{
		// One query fetches the parent row and its direct, non-deleted children in position order.
		// When the parent's row comes up, a fresh Task replaces the current one but takes over the
		// children list built so far, so children before and after it in the order end up in one
		// list. If the parent row is missing or deleted, pTask is returned holding only the
		// children.
		Task task = pTask;
		task.setSubtasks(new ArrayList<Task>());
		
		Cursor cursor = null;

		SQLiteDatabase db = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where (" + PARENT_ID + "=" + pTask.getId());
			sql.append(" or " + ID + "=" + pTask.getId()+") ");
			sql.append(" and " + STATUS + "!=-1");
			sql.append(" order by " + POSITION + " asc");
			
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.loadList", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				do
				{
					Task temp = new Task();
					loadTask(temp, cursor);
					if(temp.getId() == pTask.getId())
					{
						temp.setSubtasks(task.getSubTasks());
						task = temp;
					}
					else
					{
						task.getSubTasks().add(temp);
					}
				}while (cursor.moveToNext());
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			task = null;
		}finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return task;
	}
	
	/**
	 * Get Checklists names
	 */
	public List<String> getChecklistNames()
	{
		// Names of non-deleted root rows in position order. The result is empty when none exist
		// and null on failure.
		List<String> names = new ArrayList<String>();
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("SELECT " + NAME + " from " + TABLE_NAME);
			sql.append(" WHERE " + PARENT_ID + "=0");
			sql.append(" AND " + STATUS + "!=-1");
			sql.append(" ORDER BY " + POSITION + " ASC");
			
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "getChecklistNames:" + sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				do
				{
					names.add(cursor.getString(cursor.getColumnIndex(NAME)));					
				}
				while (cursor.moveToNext());
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			names = null;
		}finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return names;
	}
	
	/**
	 * Load ids of the non deleted subtasks of given task
	 */
	public List<Long> getSubsListIgnoreDeleted(long pParentId)
	{
		// Ids of the direct, non-deleted children in no set order. On failure the method returns
		// whatever was collected so far, never null.
		List<Long> subTasks = new ArrayList<Long>();
		
		Cursor cursor = null;

		SQLiteDatabase db = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select " + ID + " from " + TABLE_NAME);
			sql.append(" where " + PARENT_ID + "=" + pParentId);
			// Load only non deleted
			sql.append(" AND " + STATUS + "!=-1");
			
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.getSubsList", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				do
				{
					subTasks.add(cursor.getLong(cursor.getColumnIndex(ID)));
					
				}while (cursor.moveToNext());
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return subTasks;
	}
	
	/**
	 * Load ids of the subtasks of given task with the given timestamp
	 */
	public List<Long> getSubsList(long pParentId, Long pTimestamp)
	{
		// Direct children whose timestamp equals pTimestamp, deleted or not. deleteTask stamps a
		// whole subtree with one value, so this finds the rows deleted in the same operation. A
		// null pTimestamp is spliced in as the text null, and timestamp=null matches no row in
		// SQL.
		List<Long> subTasks = new ArrayList<Long>();
		
		Cursor cursor = null;

		SQLiteDatabase db = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select " + ID + " from " + TABLE_NAME);
			sql.append(" where " + PARENT_ID + "=" + pParentId);
			sql.append(" and " + TIMESTAMP + "=" + pTimestamp);
			
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.getSubsList", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				do
				{
					subTasks.add(cursor.getLong(cursor.getColumnIndex(ID)));
					
				}while (cursor.moveToNext());
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return subTasks;
	}
	
	/**
	 * Load items only with parent/top level
	 */
	public Task loadList(long pParentId)
	{
		// Same merge as loadList(Task), but it starts from an empty Task, so a missing or deleted
		// parent yields a blank Task holding the children. Returns null on failure.
		Task result = new Task();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where ( " + PARENT_ID + "=" + pParentId);
			sql.append(" or " + ID + "=" + pParentId +" )");
			sql.append(" and " + STATUS + "!=-1");
			sql.append(" order by " + POSITION + " asc");
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "loadListForWidget:" + sql.toString());
			}

			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				do
				{
					Task temp = new Task();
					loadTask(temp, cursor);
					if(temp.getId() == pParentId)
					{
						temp.setSubtasks(result.getSubTasks());
						result = temp;
					}
					else
					{
						result.getSubTasks().add(temp);
					}
				}while (cursor.moveToNext());
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			result = null;
		}finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return result;
	}
	
	/**
	 * Load the uncompleted top level items with their parent
	 */
	public Task loadListForWidget(long pParentId)
	{
		// Same merge, but status=0 keeps only open rows, the parent included. A parent that is not
		// open yields a blank Task with its open children.
		Task result = new Task();

		Cursor cursor = null;

		SQLiteDatabase db = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where ( " + PARENT_ID + "=" + pParentId);
			sql.append(" or " + ID + "=" + pParentId +" )");
			sql.append(" and " + STATUS + "=0");
			sql.append(" order by " + POSITION + " asc");
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "loadListForWidget:" + sql.toString());
			}

			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				do
				{
					Task temp = new Task();
					loadTask(temp, cursor);
					if(temp.getId() == pParentId)
					{
						temp.setSubtasks(result.getSubTasks());
						result = temp;
					}
					else
					{
						result.getSubTasks().add(temp);
					}
				}while (cursor.moveToNext());
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			result = null;
		}finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return result;
	}
	
	/**
	 * Sets pStatus on this row and then recursively on each non-deleted child, so the whole
	 * subtree below gets the same status. The count is one per task whose update ran without
	 * throwing. Example: a task with two children, one of which has a child, returns 4.
	 */
	public int updateStatus(long pTaskId, int pStatus)
	{
		int affectedRows = 0;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			db.beginTransaction();
			
			// update database
			ContentValues cv = new ContentValues();
			
			cv.put(STATUS, pStatus);
			db.update(TABLE_NAME,
					cv,
					ID + "=" + pTaskId,
					null);
			
			affectedRows++;
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen() && db.inTransaction())
			{
				db.endTransaction();
			}
			close();
		}
		
		// Update subs
		List<Long> subs = getSubsListIgnoreDeleted(pTaskId);
		// getSubsListIgnoreDeleted never returns null, so this check always passes.
		if(subs!=null)
		{
			for(Long subId:subs)
			{
				affectedRows +=updateStatus(subId, pStatus);
			}
		}
		
		return affectedRows;
	}
	

	/**
	 * Changes only this row. Returns 1 when the update ran without throwing and 0 otherwise,
	 * whether or not a row matched.
	 */
	public int updateStatusNotRecursively(long pTaskId, int pStatus)
	{
		int affectedRows = 0;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			db.beginTransaction();
			
			// update database status
			ContentValues cv = new ContentValues();
			
			cv.put(STATUS, pStatus);
			db.update(TABLE_NAME,
					cv, ID + "=" + pTaskId,
					null);
			
			affectedRows++;
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen() && db.inTransaction())
			{
				db.endTransaction();
			}
			close();
		}
		
		return affectedRows;
	}
	
	
	/**
	 * Soft delete: status becomes Task.STATUS_DELETED and timestamp becomes the deletion time,
	 * then every non-deleted child is deleted with the same timestamp. A null pTimestamp is filled
	 * with the current time on the outer call only, and that value is returned so it can later be
	 * passed to undoDelete. Returns -1 when this row's update throws.
	 */
	public long deleteTask(long pTaskId, Long pTimestamp)
	{
		SQLiteDatabase db = null;
		try
		{
			db = open();
			db.beginTransaction();

			// Do not delete the row, only mark its status as deleted
			ContentValues cv = new ContentValues();
			
			cv.put(STATUS, Task.STATUS_DELETED);
			// Mark the deletion time so an undo restores the subtasks deleted together
			if(pTimestamp == null)
			{
				pTimestamp = (new Date()).getTime();
			}
			cv.put(TIMESTAMP, pTimestamp);
			// The status filter leaves rows that are already deleted with their earlier timestamp,
			// so an undo of this deletion does not bring back rows deleted before it.
			db.update(TABLE_NAME, cv, ID + "=" + pTaskId + " AND " +STATUS+ " != -1", null);
			
			// success
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1L;
		}
		finally
		{
			if(db != null && db.isOpen() && db.inTransaction())
			{
				db.endTransaction();
			}
			close();
		}
		
		// recursively delete subtasks
		List<Long> subs = getSubsListIgnoreDeleted(pTaskId);
		if(subs == null)
		{
			return pTimestamp;
		}
		
		for(Long subId:subs)
		{
			// The children get the same timestamp, and their return values are not needed because
			// it is already known.
			deleteTask(subId, pTimestamp);
		}
		
		return pTimestamp;
	}
	
	/**
	 * Update subtask count on remaining children
	 */
	public void updateSubtasksCountAndPosRecursively(Task pTask)
	{
		// Recounts rather than increments: loadList gathers the task's non-deleted direct
		// children, their number is written into subtasks_count, and the same is done for each
		// child, rebuilding the cached counts of a whole subtree. Positions are not written here.
		// When loadList fails it returns null, and that subtree is left unchanged.
		Task task = loadList(pTask);
		if(task == null)
		{
			return;
		}
		
		SQLiteDatabase db = null;
		List<Task> subs = null;
		try
		{
			db = open();
			db.beginTransaction();
			
			subs = task.getSubTasks();
			
			// Update the counter
			ContentValues cv = new ContentValues();
			
			// loadList built the children list from non-deleted rows only, so this size excludes
			// deleted children.
			cv.put(TaskDAO.SUBTASKS_COUNT, task.getSubTasksSize());
			db.update(TABLE_NAME, cv, ID + "=" + task.getId(), null);

			// success
			db.setTransactionSuccessful();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen() && db.inTransaction())
			{
				db.endTransaction();
			}
			close();
		}
		
		if(subs!=null)
		{
			for(Task sub:subs)
			{
				updateSubtasksCountAndPosRecursively(sub);
			}
		}
	}
	
	
	/**
	 * Reopens the row with Task.STATUS_OPEN, whatever status it had before it was deleted. It then
	 * recurses into children whose timestamp equals pTimestamp, which are the ones deleteTask
	 * stamped in the same call. The row given by pTaskId is reopened whatever its timestamp, and
	 * the count is one per row whose update ran without throwing.
	 */
	public int undoDelete(long pTaskId, Long pTimestamp)
	{
		int affectedRows = 0;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			db.beginTransaction();

			ContentValues cv = new ContentValues();
			
			cv.put(STATUS, Task.STATUS_OPEN);
			
			cv.remove(TIMESTAMP);
			
			db.update(TABLE_NAME, cv, ID + "=" + pTaskId, null);
			
			affectedRows++;

			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen() && db.inTransaction())
			{
				db.endTransaction();
			}
			close();
		}
		
		// recursively undelete subtasks
		List<Long> subs = getSubsList(pTaskId, pTimestamp);
		if(subs!=null)
		{
			for(Long subId:subs)
			{
				affectedRows += undoDelete(subId, pTimestamp);
			}
		}
		
		return affectedRows;
	}
	
	/**
	 * Unlike updateStatus, this uses the row count SQLite reports. A deleted or missing row
	 * returns 0, and its subtree is not visited. Example: an open task with one open child returns
	 * 2.
	 */
	public int updateStatusIgnoreDeleted(long pTaskId, int pStatus, boolean pInit)
	{
		int affectedRows = 0;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			db.beginTransaction();
			
			// update database status
			ContentValues cv = new ContentValues();
			
			cv.put(STATUS, pStatus);
			affectedRows = db.update(TABLE_NAME,
					cv, ID + "=" + pTaskId + " AND " +STATUS+ " !=-1",
					null);
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen() && db.inTransaction())
			{
				db.endTransaction();
			}
			close();
		}
		
		
		if(affectedRows > 0)
		{
			// keep updating the subs
			List<Long> subs = getSubsListIgnoreDeleted(pTaskId);
			
			if(subs!=null)
			{
				for(Long subId:subs)
				{
					affectedRows +=updateStatusIgnoreDeleted(subId, pStatus, false);
				}
			}
		}
		
		return affectedRows;
	}
	

	/**
	 * pMediaIds is stored as given, and loadTask passes the same string back to setMediaIds.
	 */
	public boolean updateMedias(long pTaskId, String pMediaIds)
	{
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			
			ContentValues cv = new ContentValues();
			
			cv.put(MEDIAS, pMediaIds);
			
			db.update(TABLE_NAME, cv, ID + "=" + pTaskId, null);
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Sets importance only. getImportantCount and getImportantTasks match the Task.Importance_HIGH
	 * value against this column.
	 */
	public boolean updateImportance(long pTaskId, int pImportance)
	{
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			
			ContentValues cv = new ContentValues();
			
			cv.put(IMPORTANCE, pImportance);
			
			
			db.update(TABLE_NAME, cv, ID + "=" + pTaskId, null);
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}

	/**
	 * Date and time are separate text columns. The date queries cut dueDate by character offsets,
	 * so its layout decides whether a task shows up in the today and week lists.
	 */
	public boolean updateDueDate(long pTaskId, String pDate, String pTime)
	{
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			
			ContentValues cv = new ContentValues();
			
			cv.put(DUE_DATE, pDate);
			cv.put(DUE_TIME, pTime);
			
			db.update(TABLE_NAME, cv, ID + "=" + pTaskId, null);
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Writes reminderType and reminderWhen; reminderValue and reminderTerm are not touched.
	 */
	public boolean updateReminderRepeat(long pTaskId, String pReminderType, String pReminderWhen)
	{
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			
			ContentValues cv = new ContentValues();
			
			cv.put(REMINDER_TYPE, pReminderType);
			cv.put(REMINDER_WHEN, pReminderWhen);
			
			db.update(TABLE_NAME, cv, ID + "=" + pTaskId, null);
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * True only for an existing row that is not deleted; a query failure also reads as false.
	 */
	public boolean exists(long pId)
	{
		boolean success = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select " + ID + " from " + TABLE_NAME);
			sql.append(" where " + ID + "=" + pId);
			sql.append(" and " + STATUS + "!=-1");
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.exists", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				success = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Hard delete of every row, deleted or not, in one transaction. Returns false when the
	 * statement throws and the transaction is rolled back.
	 */
	public boolean deleteAll()
	{
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			
			String sql = "delete from " + TABLE_NAME;
			
			db.execSQL(sql);
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Returns null when the row has sync 0, does not exist or the query fails. Deleted rows still
	 * answer.
	 */
	public String getExtId(long pId)
	{
		String extId = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select " + EXT_ID + " from " + TABLE_NAME);
			sql.append(" where " + ID + "=" + pId);
			sql.append(" AND " + SYNC +"=1");
			
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.getExtId", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				// get ext id
				extId = cursor.getString(cursor.getColumnIndex(EXT_ID));
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return extId;
	}
	
	/**
	 * Null when no row carries pExtId. Deleted rows are included, and if several rows share the
	 * id, the first one wins.
	 */
	public Long getIdFromExt(String pExtId)
	{
		Long localId = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select " + ID + " from " + TABLE_NAME);
			sql.append(" where " + EXT_ID + "=?");
			
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.getIdFromExt", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(pExtId)});
			
			if (cursor.moveToFirst())
			{
				// get local id
				localId = cursor.getLong(cursor.getColumnIndex(ID));
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return localId;
	}
	
	/**
	 * Update the ext id
	 */
	public boolean updateExtId(long pId, String pExtId)
	{
		// Sets the external id by local id. A later getIdFromExt with the same value finds this
		// row.
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			
			// update ext id
			ContentValues cv = new ContentValues();
			
			cv.put(EXT_ID, pExtId);
			db.update(TABLE_NAME, cv, ID + "=" + pId, null);
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Get checklists count
	 */
	public int getChecklistsCount()
	{
		// Counts non-deleted root rows, the same set getChecklistNames lists. Returns 0 on
		// failure.
		Cursor cursor = null;
		SQLiteDatabase db = null;
		int count = 0;
		try
		{
			db = open();

			StringBuilder sql = new StringBuilder();
			sql.append("select count(" + ID + ") from " + TABLE_NAME);
			sql.append(" where " + PARENT_ID + "=" + 0);
			sql.append(" and " + STATUS + "!=-1");

			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "getChecklistsCount:" + sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				count = cursor.getInt(0);
			}
		}
		catch (Exception e)
		{
			Log.e("TaskDAO", "getChecklistsCount:Exception:" + e.getStackTrace());
			return count;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return count;
	}
	
	/**
	 * Get uncompleted Important tasks count
	 */
	public int getImportantCount()
	{
		// Counts open tasks at Task.Importance_HIGH across all checklists and levels.
		Cursor cursor = null;
		SQLiteDatabase db = null;
		int count = 0;
		try
		{
			db = open();

			StringBuilder sql = new StringBuilder();
			sql.append("select count(" + ID + ") from " + TABLE_NAME);
			sql.append(" where " + IMPORTANCE + "=" + Task.Importance_HIGH);
			sql.append(" and " + STATUS + "=0");

			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "getImportantCount:" + sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				count = cursor.getInt(0);
			}
		}
		catch (Exception e)
		{
			Log.e("TaskDAO", "getImportantCount:Exception:" + e.getStackTrace());
			return count;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return count;
	}
	
	/**
	 * Load Important Tasks as subtasks
	 */
	public Task getImportantTasks()
	{
		// Matches are collected as the children of a blank Task in position order, although
		// positions from different parents mix in that order. On failure the partly filled Task is
		// returned.
		Task result = new Task();
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();

			StringBuilder sql = new StringBuilder();
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where " + IMPORTANCE + "=" + Task.Importance_HIGH);
			sql.append(" and " + STATUS + "=0");
			sql.append(" order by " + POSITION + " asc");
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", ".getImportantTasks" + sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			// include in tasks list
			if (cursor.moveToFirst())
			{
				do
				{
					Task task = new Task();
					loadTask(task, cursor);
					result.getSubTasks().add(task);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			Log.e("TaskDAO", "getImportantTasks:Exception:" + e.getStackTrace());
			return result;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return result;
	}
	
	/**
	 * Get count of uncompleted tasks due today or earlier
	 */
	public int getTodayCount()
	{
		// Today as yyyyMMdd is compared as text with dueDate rebuilt to the same form from
		// characters 1-4, 6-7 and 9-10. Both are fixed-width digit strings, so text order equals
		// date order, and overdue open tasks are counted along with those due today.
		SimpleDateFormat dateFormatter =  new SimpleDateFormat(
                "yyyyMMdd", Locale.US);
		
		// today
		Calendar cal = Calendar.getInstance();
		String date = dateFormatter.format(cal.getTime());
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		int count = 0;
		try
		{
			db = open();

			StringBuilder sql = new StringBuilder();
			sql.append("select count(" + ID + ") from " + TABLE_NAME);
			// Empty dueDate rows are excluded here. A null dueDate makes every comparison unknown,
			// so it is excluded as well.
			sql.append(" where " + DUE_DATE + "!=''");
			sql.append(" and substr(" +DUE_DATE + " ,1,4)||substr(" + DUE_DATE + " ,6,2)||substr(" + DUE_DATE + " ,9,2)"
						+ " <= '" + date+ "'");
			sql.append(" and " + STATUS + "=0");

			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.getTodayCount", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				count = cursor.getInt(0);
			}
		}
		catch (Exception e)
		{
			Log.e("TaskDAO.getTodayCount", "Exception:" + e.getStackTrace());
			return count;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return count;
	}

	/**
	 * Return uncompleted tasks due today or earlier, ordered by due date
	 */
	public Task getTodayTasks()
	{
		// Same filter as getTodayCount, returned as the children of a blank Task and ordered by
		// dueDate and then dueTime as text.
		Task result = new Task();
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			
			// today
			SimpleDateFormat dateFormatter =  new SimpleDateFormat(
	                "yyyyMMdd", Locale.US);
			
			Calendar cal = Calendar.getInstance();
			String date = dateFormatter.format(cal.getTime());
			
			StringBuilder sql = new StringBuilder();
			sql.append("select * from " + TABLE_NAME);
			
			sql.append(" where " + DUE_DATE + "!=''");
			sql.append(" and substr(" +DUE_DATE + " ,1,4)||substr(" + DUE_DATE + " ,6,2)||substr(" + DUE_DATE + " ,9,2)"
						+ " <= '" + date+ "'");
			sql.append(" and " + STATUS + "=0");
			
			sql.append(" order by " + DUE_DATE + " asc");
			sql.append(" , " + DUE_TIME + " asc");
			
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.getTodayTasks", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			// include in tasks list
			if (cursor.moveToFirst())
			{
				do
				{
					Task task = new Task();
					loadTask(task, cursor);
					result.getSubTasks().add(task);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			Log.e("TaskDAO.getTodayTasks", "Exception:" + e.getStackTrace());
			return result;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return result;
	}
	
	/**
	 * Get count of uncompleted tasks due in the next 7 days (from tomorrow)
	 */
	public int getThisWeekCount()
	{
		// The window runs from tomorrow through seven days ahead, and BETWEEN includes both ends.
		// It does not overlap getTodayCount's range, which ends today. Calendar.add rolls over
		// months and years, so both yyyyMMdd strings stay valid across a month end.
		SimpleDateFormat dateFormatter =  new SimpleDateFormat(
                "yyyyMMdd", Locale.US);
		
		// tomorrow
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, +1);
		String start = dateFormatter.format(cal.getTime());
		
		Calendar cal2 = Calendar.getInstance();
		cal2.add(Calendar.DATE, +7);
		String end = dateFormatter.format(cal2.getTime());
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		int count = 0;
		try
		{
			db = open();

			StringBuilder sql = new StringBuilder();
			sql.append("select count(" + ID + ") from " + TABLE_NAME);
			sql.append(" where " + DUE_DATE + "!=''");
			sql.append(" and substr(" +DUE_DATE + " ,1,4)||substr(" + DUE_DATE + " ,6,2)||substr(" + DUE_DATE + " ,9,2)"
					   + " between '" + start +"' and '" + end + "'");
			sql.append(" and " + STATUS + "=0");

			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "getThisWeekCount:" + sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				count = cursor.getInt(0);
			}
		}
		catch (Exception e)
		{
			Log.e("TaskDAO", "getThisWeekCount:Exception:" + e.getStackTrace());
			return count;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return count;
	}
	
	/**
	 * Get uncompleted tasks due in the next 7 days (from tomorrow)
	 */
	public Task getThisWeekTasks()
	{
		// Same window and filter as getThisWeekCount, returned as the children of a blank Task
		// ordered by due date and time.
		Task result = new Task();
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			
			// tomorrow
			SimpleDateFormat dateFormatter =  new SimpleDateFormat(
	                "yyyyMMdd", Locale.US);
			
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, +1);
			String start = dateFormatter.format(cal.getTime());
			
			Calendar cal2 = Calendar.getInstance();
			cal2.add(Calendar.DATE, +7);
			String end = dateFormatter.format(cal2.getTime());
			
			StringBuilder sql = new StringBuilder();
			sql.append("select * from " + TABLE_NAME);
			
			sql.append(" where " + DUE_DATE + "!=''");
			sql.append(" and substr(" +DUE_DATE + " ,1,4)||substr(" + DUE_DATE + " ,6,2)||substr(" + DUE_DATE + " ,9,2)"
						+ " between '" + start +"' and '" + end + "'");
			sql.append(" and " + STATUS + "=0");
			
			sql.append(" order by " + DUE_DATE + " asc");
			sql.append(" , " + DUE_TIME + " asc");
			
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "getThisWeekTasks:" + sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			// include in tasks list
			if (cursor.moveToFirst())
			{
				do
				{
					Task task = new Task();
					loadTask(task, cursor);
					result.getSubTasks().add(task);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			Log.e("TaskDAO", "getThisWeekTasks:Exception:" + e.getStackTrace());
			return result;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return result;
	}
	
	/**
	 * Get the tasks with the given comma separated ids, in the order of the ids
	 */
	public Task getRecentlyTasks(String pIds)
	{
		// pIds goes into the IN list as written, so it must be comma-separated numbers; null or
		// empty returns a blank Task without a query. Rows come back in SQLite's order, so the ids
		// are split again and each matched Task is appended in the order given, skipping deleted
		// or unknown ids. Example: "7, 3" gives task 7 then task 3.
		Task result = new Task();

		if(pIds == null || "".equals(pIds))
		{
			return result;
		}
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			
			List<Task> tasks = new ArrayList<Task>();
			
			StringBuilder sql = new StringBuilder();
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where " + ID + " in ("+pIds+")");
			sql.append(" and " + STATUS + "!=-1");
			
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "getRecentlyTasks:" + sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			// include in tasks list
			if (cursor.moveToFirst())
			{
				do
				{
					Task task = new Task();
					loadTask(task, cursor);
					tasks.add(task);
				}
				while (cursor.moveToNext());
			}
			
			// keep the order of the passed ids
			List<String> aIds = Arrays.asList(pIds.split("\\s*,\\s*"));
			for(String id:aIds)
			{
				// A non-numeric id makes parseLong throw, and the catch returns the partly filled
				// result.
				long lId = Long.parseLong(id);
				Task temp = getTaskFromList(tasks, lId);
				if(temp!=null)
				{
					result.getSubTasks().add(temp);
				}
			}
			
		}
		catch (Exception e)
		{
			Log.e("TaskDAO", "getRecentlyTasks:Exception:" + e.getStackTrace());
			return result;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return result;
	}
	
	/**
	 * Linear search by id; null when no task in the list has pId.
	 */
	private Task getTaskFromList(List<Task> pList, long pId)
	{
		for(Task task:pList)
		{
			if(task.getId()==pId)
			{
				return task;
			}
		}
		return null;
	}
	
	/**
	 * Get Checklist Id with a provided checklist name
	 */
	public long getChecklistId(String pChecklistName)
	{
		// Returns -1 when no non-deleted root has exactly that name, and the first match when
		// several do. The status compare uses the text '-1', which SQLite converts to a number for
		// the INTEGER column.
		long id = -1;
		Cursor cursor = null;

		SQLiteDatabase db = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select " + ID + " from " + TABLE_NAME);
			sql.append(" where " + PARENT_ID + "=0");
			sql.append(" and " + NAME + " = ?");
			sql.append(" and " + STATUS + "!= '-1'");

			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "getChecklistId:" + sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(pChecklistName)});
			
			if (cursor.moveToFirst())
			{
				id = cursor.getLong(cursor.getColumnIndex(ID));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return id;
	}
	
	/**
	 * False for a missing row, for any sync value other than 1, and on failure. Deleted rows still
	 * answer.
	 */
	public boolean getSync(long pId)
	{
		boolean result = false;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select " + SYNC + " from " + TABLE_NAME);
			sql.append(" where " + ID + "=" + pId);
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.getSync", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				int temp = cursor.getInt(cursor.getColumnIndex(SYNC));
				if(temp==1)
				{
					result = true;
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return result;
	}
	
	/**
	 * Uses the cursor's row index, not the position column: pPosition 0 is the first non-deleted
	 * root in position order, so gaps in stored positions do not matter. Returns -1 when pPosition
	 * is negative or past the end.
	 */
	public long getChecklistIdAtPosition(int pPosition)
	{
		Cursor cursor = null;

		SQLiteDatabase db = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select " + ID + " from " + TABLE_NAME);
			sql.append(" where " + PARENT_ID + "=0");
			sql.append(" and " + STATUS + "!=-1");
			sql.append(" order by " + POSITION + " asc");

			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "getChecklistIdAtPosition:" + sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToPosition(pPosition))
			{
				return cursor.getInt(cursor.getColumnIndex(ID));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return -1;
	}
	
	/**
	 * Closes a gap of pToChangePosition slots: non-deleted siblings after pPosition drop by that
	 * amount. Example: rows at 3 and 4 removed leaves 5 and 6; with pPosition 4 and
	 * pToChangePosition 2 they become 3 and 4.
	 */
	public boolean decreasePosition(long pParentId, int pPosition, int pToChangePosition)
	{
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			// update task positions
			StringBuilder sql = new StringBuilder();
			
			sql.append("update " + TABLE_NAME);
			sql.append(" set " + POSITION + "=" + POSITION +"-"+pToChangePosition);
			sql.append(" where " + PARENT_ID +"="+pParentId);
			sql.append(" AND " + POSITION + ">"+pPosition);
			sql.append(" AND " + STATUS + " != -1");
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "decreasePosition:" + sql.toString());
			}
			db.execSQL(sql.toString());

			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			// This finally checks only inTransaction before ending the transaction.
			if(db != null && db.inTransaction())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Parent 0 is handed to getChecklistsCount, so roots are counted with the same filter.
	 * Otherwise the method counts non-deleted direct children. The return inside try still passes
	 * through finally, so the cursor and connection are released.
	 */
	public int countChildren(long pParentId)
	{
		if(pParentId == 0)
		{
			return getChecklistsCount();
		}
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select " + TaskDAO.COUNT + " from " + TABLE_NAME);
			sql.append(" where " + PARENT_ID + "=" + pParentId);
			sql.append(" and " + STATUS + "!=-1");
			
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "getChecklistIdAtPosition:" + sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				return cursor.getInt(0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return 0;
	}

	/**
	 * Counts direct children with status 1, and parent 0 gets no special case here. Returns 0 on
	 * failure.
	 */
	public int countCompletedChildren(long pParentId)
	{
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select " + TaskDAO.COUNT + " from " + TABLE_NAME);
			sql.append(" where " + PARENT_ID + "=" + pParentId);
			sql.append(" and " + STATUS + "=1");
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				return cursor.getInt(0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return 0;
	}
	
	/**
	 * Signed int overload of updateSubtasksCount. Unlike the String version, it has no early
	 * return for id 0 and no filter on deleted rows.
	 */
	public boolean updateSubtasksCount(long pParentId, int pSubtasksCount)
	{
		boolean success = true;
		SQLiteDatabase db = null;

		try
		{
			db = open();
			db.beginTransaction();
			
			// update subtasks count
			StringBuilder sql = new StringBuilder();
			
			sql.append("update " + TABLE_NAME);
			// Counts from 0 up need an explicit "+": 3 gives "subtasks_count=subtasks_count+3". A
			// negative count carries its own sign: -2 gives "subtasks_count=subtasks_count-2".
			sql.append(" set " + SUBTASKS_COUNT + "=" + SUBTASKS_COUNT + (pSubtasksCount >= 0? ("+"+pSubtasksCount) : pSubtasksCount));
			sql.append(" where " + ID +"="+ pParentId);
			
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "decreaseSubtasksCount:" + sql.toString());
			}
			
			db.execSQL(sql.toString());
			
			// success
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}
		finally
		{
			if(db != null && db.isOpen())
			{
				db.endTransaction();
			}
			close();
		}
		
		return success;
	}
	
	/**
	 * Search given kw and return cursor query
	 */
	public Cursor searchTasksCursor(String pKw)
	{
		// pKw is bound inside % wildcards, so it matches anywhere in the name, and % or _ inside
		// pKw also act as LIKE wildcards. ID is aliased _id, the column Android's CursorAdapter
		// needs. No close() runs here, so the connection stays open for the cursor. Returns null
		// on failure.
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();

			StringBuilder sql = new StringBuilder();
			sql.append("select " + ID + " _id, " + NAME + " from " + TABLE_NAME);
			sql.append(" where " + NAME + " LIKE ?");
			sql.append(" and " + STATUS + "!= '-1'");
			sql.append(" order by " + TIMESTAMP + " ASC");
			
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", ".searchTasksCursor:" + sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), new String[]{"%" + pKw + "%"});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return cursor;
	}
	
	/**
	 * Get task name of a given id
	 */
	public String getTaskName(long pId)
	{
		// Null for a missing or deleted row and on failure.
		String name = null;
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			sql.append("select " + NAME + " from " + TABLE_NAME);
			sql.append(" where " + ID + "=" + pId);
			sql.append(" and " + STATUS + "!=-1");
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO", "getTaskName:" + sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				name = cursor.getString(cursor.getColumnIndex(NAME));
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return name;
	}
	
	/**
	 * Get uncompleted tasks with a due date or a reminder
	 */
	public List<Task> getAllReminders()
	{
		// Open tasks from every checklist that have a non-empty dueDate or reminderType. On
		// failure the partly filled list is returned, never null.
		List<Task> reminders = new ArrayList<Task>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			
			StringBuilder sql = new StringBuilder();
			
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where " + STATUS + "=0");
			sql.append(" AND ( ( " + DUE_DATE + " IS NOT NULL AND " + DUE_DATE + "!='' )");
			sql.append(" OR (  " + REMINDER_TYPE + " IS NOT NULL AND " + REMINDER_TYPE + "!='' ) )");
			
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.getSubsList", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				do
				{
					Task task = new Task();
					loadTask(task, cursor);
					reminders.add(task);
					
				}while (cursor.moveToNext());
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return reminders;
	}
	
	/**
	 * Load Checklist with a given name
	 */
	public Task loadChecklistByName(String pName)
	{
		// Matches any non-deleted row with that exact name at any level, since parentId is not
		// checked. The first match is returned, or null when none match.
		Task task = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where " + NAME + "=?");
			sql.append(" and " + STATUS + "!=-1");
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.load", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(pName)});
			
			if (cursor.moveToFirst())
			{
				task = new Task();
				loadTask(task, cursor);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			task = null;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return task;
	}
	
	/**
	 * Like load but without the status filter, so a soft-deleted row can be read as well.
	 */
	public Task loadAlsoDeleted(long pTaskId)
	{
		Task task = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = open();
			StringBuilder sql = new StringBuilder();
			
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where " + ID + "=" + pTaskId);
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.loadAlsoDeleted", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				task = new Task();
				loadTask(task, cursor);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			task = null;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return task;
	}
	
	/**
	 * Removes the row for good, with no transaction and without touching children or any parent's
	 * count. True only when a row was removed.
	 */
	public boolean delete(Long pTaskId)
	{
		boolean deleted = false;
		try
		{
			SQLiteDatabase db = open();
			int res = db.delete(TABLE_NAME, ID + "=" + pTaskId, null);
			if(res > 0)
			{
				deleted = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close();
		}
		
		return deleted;
	}
	
	/**
	 * Cursor over all tasks of a checklist; the DB connection stays open while the cursor is in use
	 */
	public Cursor getPlayCursor(long pChecklistId)
	{
		// All rows of one checklist by topId, deleted ones included, in listOrder. The id is
		// quoted as text, and the INTEGER column's affinity makes the comparison numeric. The _id
		// alias suits adapters, and the connection is left open for the cursor. Returns null on
		// failure.
		Cursor cursor = null;
		
		try
		{
			SQLiteDatabase db = open();
			
			StringBuilder sql = new StringBuilder();
		
			sql.append("select *, " + ID + " AS _id from " + TABLE_NAME);
			sql.append(" where " + TOP_ID +"='"+pChecklistId+"'");
			sql.append(" ORDER BY " + LIST_ORDER + " ASC");
			
			cursor = db.rawQuery(sql.toString(), null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return cursor;
	}
	
	/**
	 * Get question type from cursor
	 */
	public static int getQType(Cursor pCursor)
	{
		// 0:Root | 1:Text | 2: Choice
		int type = 1;
		// A null cursor gives text type 1. A parentId of 0 means root whatever qType says.
		// Otherwise only a qType of "choice" gives 2, and any other value stays 1.
		if(pCursor != null)
		{
			if(pCursor.getInt(pCursor.getColumnIndex(TaskDAO.PARENT_ID)) == 0)
			{
				type = 0;
			}
			else
			{
				String qType = pCursor.getString(pCursor.getColumnIndex(TaskDAO.Q_TYPE));
				if(StringUtils.equals("choice", qType))
				{
					type = 2;
				}
			}
		}
		
		return type;
	}
	
	/**
	 * Get play object from cursor
	 */
	public static Task getPlay(Cursor pCursor)
	{
		// Reads the question and answer fields that loadTask leaves out (level, qMeta, aNotes,
		// aValue). The cursor must already sit on a row, and a null cursor throws.
		Task res = new Task();
		res.setId(pCursor.getInt(pCursor.getColumnIndex(TaskDAO.ID)));
		res.setName(pCursor.getString(pCursor.getColumnIndex(TaskDAO.NAME)));
		res.setNotes(pCursor.getString(pCursor.getColumnIndex(TaskDAO.NOTES)));
		res.setStatus(pCursor.getInt(pCursor.getColumnIndex(TaskDAO.STATUS)));
		res.setLevel(pCursor.getInt(pCursor.getColumnIndex(TaskDAO.LEVEL)));

		res.setQType(pCursor.getString(pCursor.getColumnIndex(TaskDAO.Q_TYPE)));
		res.setQMeta(pCursor.getString(pCursor.getColumnIndex(TaskDAO.Q_META)));
		res.setANotes(pCursor.getString(pCursor.getColumnIndex(TaskDAO.A_NOTES)));
		res.setAValue(pCursor.getString(pCursor.getColumnIndex(TaskDAO.A_VALUE)));
		
		return res;
	}
	
	
	public Task loadForPlayUpdateAnswer(long pTaskId)
	{
		// Returns a blank Task rather than null when no row matches, and null when the query
		// fails. Only the fields that getTaskForPlay copies are filled in.
		Task task = new Task();
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			
			StringBuilder sql = new StringBuilder();
			
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where " + ID + "=" + pTaskId);
			sql.append(" and " + STATUS + "!=-1");
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.load", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), null);
			
			if (cursor.moveToFirst())
			{
				task = getTaskForPlay(cursor);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			task = null;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return task;
	}
	
	/**
	 * Get Task by External Id
	 */
	public Task loadForPlayUpdateAnswerExt(String pExtId)
	{
		// Same as loadForPlayUpdateAnswer but matches the external id as a bound argument, still
		// skipping deleted rows.
		Task task = new Task();
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			db = open();
			
			StringBuilder sql = new StringBuilder();
			
			sql.append("select * from " + TABLE_NAME);
			sql.append(" where " + EXT_ID + "= ?");
			sql.append(" and " + STATUS + "!=-1");
			if(AppConfig.isDebug())
			{
				Log.d("TaskDAO.load", sql.toString());
			}
			
			cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(pExtId)});
			
			if (cursor.moveToFirst())
			{
				task = getTaskForPlay(cursor);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			task = null;
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			close();
		}
		
		return task;
	}

	/**
	 * Builds a Task holding only id, status, qType, aValue, parentId, topId, extId and name, the
	 * fields both loadForPlayUpdateAnswer methods return. Never returns null.
	 */
	@NonNull
	private Task getTaskForPlay(Cursor cursor) {
		Task task;
		task = new Task();

		task.setId(cursor.getInt(cursor.getColumnIndex(TaskDAO.ID)));
		task.setStatus(cursor.getInt(cursor.getColumnIndex(TaskDAO.STATUS)));
		task.setQType(cursor.getString(cursor.getColumnIndex(TaskDAO.Q_TYPE)));
		task.setAValue(cursor.getString(cursor.getColumnIndex(TaskDAO.A_VALUE)));
		task.setParentId(cursor.getLong(cursor.getColumnIndex(TaskDAO.PARENT_ID)));
		task.setTopId(cursor.getLong(cursor.getColumnIndex(TaskDAO.TOP_ID)));
		task.setExtId(cursor.getString(cursor.getColumnIndex(TaskDAO.EXT_ID)));
		task.setName(cursor.getString(cursor.getColumnIndex(TaskDAO.NAME)));
		return task;
	}
}
