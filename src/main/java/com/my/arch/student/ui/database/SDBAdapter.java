/*
 * Wraps one writable SQLite database with insert, update, delete and query methods for nine
 * tables, each method tagged by a number that matches the table constant it touches: 1 to 7 for
 * the numbered tables, 101 for settings and 111 for app_type. open() must run first, because it
 * builds the helper and fills the database field that every other method uses; close() releases it
 * through the helper. Each insert and full-row update for a table shares one private
 * createContentValues helper, while the 31, 32, 33, 41 and 42 helpers build the narrower partial
 * updates. Selection clauses are built by string concatenation with no bound arguments: integer
 * ids are appended as digits and string keys pass through quoted(). Reads return Cursors over
 * fixed column lists that always begin with id.
 */
package com.my.arch.student.ui.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Table and column names are all lowercase, with underscores for spaces.
 * 
 * Table names : students, teachers, batches, messages, topics, topic_details, feedbacks, settings, app_type
 * */

public class SDBAdapter 
{
	/**
	 * Created in open() and used only by open() and close(); it stays null until open() runs, so
	 * calling close() first throws a NullPointerException.
	 */
	private SDBHelper dbHelper;
    /**
     * Shared by every insert, update, delete and query method, and set only in open(). Any data
     * method called before open() dereferences null.
     */
    private SQLiteDatabase database;

    /**
     * Table touched only by the 111 methods, which are the only ones that write the id column
     * explicitly.
     */
    public final String DATABASE_TABLE11 = "app_type";
    
    /**
     * Table for the methods numbered 1. Rows are updated, deleted and fetched by the integer id
     * column, not by sid.
     */
    public final String DATABASE_TABLE1 = "students";
    
    /**
     * Row key shared by all tables. Each method whose name ends in ByID* builds its clause as
     * "id=" plus the int, so id 7 gives id=7.
     */
    public final String KEY_ID = "id";
    public final String KEY_SID = "sid";
    public final String KEY_USERNAME = "username";
    public final String KEY_PASSWORD = "password";
    public final String KEY_FIRSTNAME = "firstname";
    public final String KEY_MIDDLENAME = "middlename";
    public final String KEY_LASTNAME = "lastname";
    public final String KEY_GENDER = "gender";
    public final String KEY_DATE_OF_BIRTH = "date_of_birth";
    public final String KEY_AGE = "age";
    public final String KEY_QUALIFICATION = "qualification";
    public final String KEY_PHONE_NUMBER = "phone_number";
    public final String KEY_EMAIL_ID = "email_id";
    public final String KEY_ADDRESS = "address";
    public final String KEY_CITY = "city";
    public final String KEY_COUNTRY = "country";
    public final String KEY_PROFILE_PHOTO_FILENAME = "profile_photo_filename";
    public final String KEY_PROFILE_PHOTO_FILEPATH = "profile_photo_filepath";
    public final String KEY_CREATED_AT = "created_at";
    public final String KEY_CHANGED_AT = "changed_at";
    public final String KEY_REGISTER_FROM = "register_from";
    public final String KEY_UNIQUE_ID = "unique_id";
    public final String KEY_PUSH_ID = "push_id";
    public final String KEY_PLATFORM = "platform";
    public final String KEY_VERSION = "version";
    public final String KEY_STATUS = "status";
    
    /**
     * Table for the methods numbered 2. Unlike students, updates, deletes and single-row reads
     * match on tid through quoted(), not on id.
     */
    public final String DATABASE_TABLE2 = "teachers";
    
    /**
     * Reused as a column name in teachers, batches, messages, topics, topic_details and feedbacks.
     * Only the teachers table is keyed by it in where clauses.
     */
    public final String KEY_TID = "tid";
    public final String KEY_RESET_CODE = "reset_code";
    public final String KEY_TIMEZONE = "timezone";
    public final String KEY_DISPLAY_NAME = "display_name";
    public final String KEY_ABOUT_ME = "about_me";
    public final String KEY_TEACHER_CODE = "teacher_code";
    
    /**
     * Table for the methods numbered 3, which are all keyed by batch_code except the two that
     * return every row.
     */
    public final String DATABASE_TABLE3 = "batches";
    
    /**
     * The batch key. Messages, topics, topic_details and feedbacks each have their own
     * deleteByBATCHCODE method, so removing a batch's rows from those tables takes one separate
     * call per table.
     */
    public final String KEY_BATCH_CODE = "batch_code";
    public final String KEY_TITLE = "title";
    public final String KEY_REFERENCE = "reference";
    public final String KEY_SUBSCRIBED_AT = "subscribed_at";
    /**
     * last_ts and counter are written as Strings, like every other value in this class apart from
     * the int ids.
     */
    public final String KEY_LAST_TS = "last_ts";
    public final String KEY_COUNTER = "counter";
    
    /**
     * Table for the methods numbered 4. Rows are reached by id, by mid, by batch_code or by
     * topic_id.
     */
    public final String DATABASE_TABLE4 = "messages";
    
    public final String KEY_MID = "mid";
    /**
     * Shared column name for messages, feedbacks and app_type. The DOCS and IMGS queries on
     * messages filter on the literal text held in this column.
     */
    public final String KEY_TYPE = "type";
    public final String KEY_BODY = "body";
    public final String KEY_FEEDBACK_REPLY = "feedback_reply";
    public final String KEY_FILENAME = "filename";
    public final String KEY_FILEPATH = "filepath";
    public final String KEY_TOPIC_ID = "topic_id";
    public final String KEY_SCHEDULED_AT = "scheduled_at";
    public final String KEY_SEND_AT = "send_at";
    public final String KEY_DELIVERED_AT = "delivered_at";
    /**
     * load_status and percentage can each be rewritten alone by mid, through createContentValues41
     * and createContentValues42, without touching the rest of the row.
     */
    public final String KEY_LOAD_STATUS = "load_status";
    public final String KEY_PERCENTAGE = "percentage";
    
    /**
     * Table for the methods numbered 5; its rows carry topic_id, tid and batch_code alongside the
     * title and body.
     */
    public final String DATABASE_TABLE5 = "topics";
    
    public final String KEY_TOPIC_TITLE = "topic_title";
    public final String KEY_TOPIC_BODY = "topic_body";
    
    /**
     * Table for the methods numbered 6. It can be queried by topic_id, but it has no update or
     * delete keyed by topic_id.
     */
    public final String DATABASE_TABLE6 = "topic_details";
    
    public final String KEY_DATE = "date";
    public final String KEY_TIME = "time";
    public final String KEY_DETAILS = "details";
    
    /**
     * Table for the methods numbered 7. It declares no columns of its own and reuses sid, tid,
     * batch_code, type, body, filename, filepath, created_at and status.
     */
    public final String DATABASE_TABLE7 = "feedbacks";
    
    /**
     * Table for the methods numbered 101. Its only data column is language, reached by an explicit
     * id.
     */
    public final String DATABASE_TABLE10 = "settings";
    
    public final String KEY_LANGUAGE = "language";
    
    /**
     * Kept only so open() can hand it to the helper; the constructor does no database work.
     */
    private Context context;
    
	/**
	 * Stores the context and nothing else; no database is opened until open() is called.
	 */
	public SDBAdapter(Context context)
    {
        this.context = context;
    }
	
	/**
	 * Builds a new helper and opens its writable database. A failure to open surfaces as an
	 * SQLiteException, which is a subclass of the declared SQLException. Returning this allows new
	 * SDBAdapter(ctx).open() in one expression.
	 */
	public SDBAdapter open() throws SQLException
    {
        dbHelper = new SDBHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }
 
    /**
     * Delegates to the helper only. The database field still holds its old reference afterwards,
     * so call open() again before any further data method.
     */
    public void close()
    {
        dbHelper.close();
    }
    
    // Quotes a value as an SQL string literal, escaping embedded quotes
    private static String quoted(String value)
    {
        // String.valueOf turns null into the four-letter text null, so a null key matches rows
        // whose column holds that text, not SQL NULL. A quote inside the value is doubled, so
        // O'Brien becomes 'O''Brien'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
    
    /**
     * Puts all 25 student columns, id excluded. A null argument is stored as a NULL entry, not
     * skipped, so a full update through this helper writes NULL into that column.
     */
    private ContentValues createContentValues1(String sid, String username, String password, String firstname, String middlename, String lastname, String gender, String date_of_birth, 
			String age, String qualification, String phone_number, String email_id, String address, String city, String country, String profile_photo_filename, String profile_photo_filepath, String created_at, 
			String changed_at, String register_from, String unique_id, String push_id, String platform, String version, String status)
    { 
    	ContentValues values = new ContentValues();
        
        values.put(KEY_SID, sid);
        values.put(KEY_USERNAME, username);
        values.put(KEY_PASSWORD, password);
        values.put(KEY_FIRSTNAME, firstname);
        values.put(KEY_MIDDLENAME, middlename);
        values.put(KEY_LASTNAME, lastname);
        values.put(KEY_GENDER, gender);
        values.put(KEY_DATE_OF_BIRTH, date_of_birth);
        values.put(KEY_AGE, age);
        values.put(KEY_QUALIFICATION, qualification);
        values.put(KEY_PHONE_NUMBER, phone_number);
        values.put(KEY_EMAIL_ID, email_id);
        values.put(KEY_ADDRESS, address);
        values.put(KEY_CITY, city);
        values.put(KEY_COUNTRY, country);
        values.put(KEY_PROFILE_PHOTO_FILENAME, profile_photo_filename);
        values.put(KEY_PROFILE_PHOTO_FILEPATH, profile_photo_filepath);
        values.put(KEY_CREATED_AT, created_at);
        values.put(KEY_CHANGED_AT, changed_at);
        values.put(KEY_REGISTER_FROM, register_from);
        values.put(KEY_UNIQUE_ID, unique_id);
        values.put(KEY_PUSH_ID, push_id);
        values.put(KEY_PLATFORM, platform);
        values.put(KEY_VERSION, version);
        values.put(KEY_STATUS, status);
        
        return values;
    }
    
    /**
     * Returns the new row id that SQLiteDatabase.insert reports, or -1 when the insert fails. The
     * id column is never supplied here, so its value comes from the table itself.
     */
    public long insert1(String sid, String username, String password, String firstname, String middlename, String lastname, String gender, String date_of_birth, 
			String age, String qualification, String phone_number, String email_id, String address, String city, String country, String profile_photo_filename, String profile_photo_filepath, String created_at, 
			String changed_at, String register_from, String unique_id, String push_id, String platform, String version, String status) 
	{
    	ContentValues initialValues = createContentValues1(sid, username, password, firstname, middlename, lastname, gender, date_of_birth, 
    			age, qualification, phone_number, email_id, address, city, country, profile_photo_filename, profile_photo_filepath, created_at, 
    			changed_at, register_from, unique_id, push_id, platform, version, status);
    	
        return database.insert(DATABASE_TABLE1, null, initialValues);
	}
    
    /**
     * Replaces every student column of the matching row with the given arguments, so fields the
     * caller leaves null are cleared. Returns true only when at least one row had id equal to the
     * given id.
     */
    public boolean updateByID1(int id, String sid, String username, String password, String firstname, String middlename, String lastname, String gender, String date_of_birth, 
			String age, String qualification, String phone_number, String email_id, String address, String city, String country, String profile_photo_filename, String profile_photo_filepath, String created_at, 
			String changed_at, String register_from, String unique_id, String push_id, String platform, String version, String status) 
    {
        ContentValues updateValues = createContentValues1(sid, username, password, firstname, middlename, lastname, gender, date_of_birth, 
    			age, qualification, phone_number, email_id, address, city, country, profile_photo_filename, profile_photo_filepath, created_at, 
    			changed_at, register_from, unique_id, push_id, platform, version, status);
        
        // update returns the number of rows changed; a missing id gives 0 and therefore false, and
        // nothing is inserted in its place.
        return database.update(DATABASE_TABLE1, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    
    /**
     * Returns false when no row carries that id, so a repeated delete of the same id reports false
     * the second time.
     */
    public boolean deleteByID1(int id)
    {
    	return database.delete(DATABASE_TABLE1, KEY_ID + "=" + id, null) > 0;
    }
    
    /**
     * Returns every student row with id first and then the 25 written columns in
     * createContentValues1 order. The caller owns the Cursor and must close it.
     */
    public Cursor selectAll1()
    {
    	return database.query(DATABASE_TABLE1, new String[] {
    			KEY_ID, KEY_SID, KEY_USERNAME, KEY_PASSWORD, KEY_FIRSTNAME, KEY_MIDDLENAME, KEY_LASTNAME, KEY_GENDER, KEY_DATE_OF_BIRTH, KEY_AGE, 
    			KEY_QUALIFICATION, KEY_PHONE_NUMBER, KEY_EMAIL_ID, KEY_ADDRESS, KEY_CITY, KEY_COUNTRY, KEY_PROFILE_PHOTO_FILENAME, KEY_PROFILE_PHOTO_FILEPATH, 
    			KEY_CREATED_AT, KEY_CHANGED_AT, KEY_REGISTER_FROM, KEY_UNIQUE_ID, KEY_PUSH_ID, KEY_PLATFORM, KEY_VERSION, KEY_STATUS}, null, null, null, null, null);
    }
    
    /**
     * Same column list as selectAll1, narrowed to id equal to the argument. An unknown id yields
     * an empty Cursor, not null.
     */
    public Cursor selectByID1(int id) 
    {
    	return database.query(DATABASE_TABLE1, new String[] {
    			KEY_ID, KEY_SID, KEY_USERNAME, KEY_PASSWORD, KEY_FIRSTNAME, KEY_MIDDLENAME, KEY_LASTNAME, KEY_GENDER, KEY_DATE_OF_BIRTH, KEY_AGE, 
    			KEY_QUALIFICATION, KEY_PHONE_NUMBER, KEY_EMAIL_ID, KEY_ADDRESS, KEY_CITY, KEY_COUNTRY, KEY_PROFILE_PHOTO_FILENAME, KEY_PROFILE_PHOTO_FILEPATH, 
    			KEY_CREATED_AT, KEY_CHANGED_AT, KEY_REGISTER_FROM, KEY_UNIQUE_ID, KEY_PUSH_ID, KEY_PLATFORM, KEY_VERSION, KEY_STATUS}, KEY_ID + "=" + id, null, null, null, null);
    }
    
    /**
     * Builds all 30 teacher columns, tid included. Null arguments become NULL entries, exactly as
     * in createContentValues1.
     */
    private ContentValues createContentValues2(String tid, String username, String password, String reset_code, String timezone, String firstname, String middlename, String lastname, 
			String display_name, String gender, String date_of_birth, String age, String qualification, String about_me, String teacher_code, String phone_number, String email_id, 
			String address, String city, String country, String profile_photo_filename, String profile_photo_filepath, String created_at, String changed_at, String register_from, 
			String unique_id, String push_id, String platform, String version, String status)
    { 
    	ContentValues values = new ContentValues();
        
        values.put(KEY_TID, tid);
        values.put(KEY_USERNAME, username);
        values.put(KEY_PASSWORD, password);
        values.put(KEY_RESET_CODE, reset_code);
        values.put(KEY_TIMEZONE, timezone);
        values.put(KEY_FIRSTNAME, firstname);
        values.put(KEY_MIDDLENAME, middlename);
        values.put(KEY_LASTNAME, lastname);
        values.put(KEY_DISPLAY_NAME, display_name);
        values.put(KEY_GENDER, gender);
        values.put(KEY_DATE_OF_BIRTH, date_of_birth);
        values.put(KEY_AGE, age);
        values.put(KEY_QUALIFICATION, qualification);
        values.put(KEY_ABOUT_ME, about_me);
        values.put(KEY_TEACHER_CODE, teacher_code);
        values.put(KEY_PHONE_NUMBER, phone_number);
        values.put(KEY_EMAIL_ID, email_id);
        values.put(KEY_ADDRESS, address);
        values.put(KEY_CITY, city);
        values.put(KEY_COUNTRY, country);
        values.put(KEY_PROFILE_PHOTO_FILENAME, profile_photo_filename);
        values.put(KEY_PROFILE_PHOTO_FILEPATH, profile_photo_filepath);
        values.put(KEY_CREATED_AT, created_at);
        values.put(KEY_CHANGED_AT, changed_at);
        values.put(KEY_REGISTER_FROM, register_from);
        values.put(KEY_UNIQUE_ID, unique_id);
        values.put(KEY_PUSH_ID, push_id);
        values.put(KEY_PLATFORM, platform);
        values.put(KEY_VERSION, version);
        values.put(KEY_STATUS, status);
        
        return values;
    }
    
    /**
     * Same return contract as insert1: the new row id, or -1 when the insert fails.
     */
    public long insert2(String tid, String username, String password, String reset_code, String timezone, String firstname, String middlename, String lastname, 
			String display_name, String gender, String date_of_birth, String age, String qualification, String about_me, String teacher_code, String phone_number, String email_id, 
			String address, String city, String country, String profile_photo_filename, String profile_photo_filepath, String created_at, String changed_at, String register_from, 
			String unique_id, String push_id, String platform, String version, String status)
	{
    	ContentValues initialValues = createContentValues2(tid, username, password, reset_code, timezone, firstname, middlename, lastname, 
    			display_name, gender, date_of_birth, age, qualification, about_me, teacher_code, phone_number, email_id, 
    			address, city, country, profile_photo_filename, profile_photo_filepath, created_at, changed_at, register_from, 
    			unique_id, push_id, platform, version, status);
    	
        return database.insert(DATABASE_TABLE2, null, initialValues);
	}
    
    /**
     * Matches the row on tid and also writes tid back from the same argument, so the key value
     * never changes through this method. Every other column is overwritten, nulls included.
     */
    public boolean updateByTID2(String tid, String username, String password, String reset_code, String timezone, String firstname, String middlename, String lastname, 
			String display_name, String gender, String date_of_birth, String age, String qualification, String about_me, String teacher_code, String phone_number, String email_id, 
			String address, String city, String country, String profile_photo_filename, String profile_photo_filepath, String created_at, String changed_at, String register_from, 
			String unique_id, String push_id, String platform, String version, String status)
    {
    	ContentValues updateValues = createContentValues2(tid, username, password, reset_code, timezone, firstname, middlename, lastname, 
    			display_name, gender, date_of_birth, age, qualification, about_me, teacher_code, phone_number, email_id, 
    			address, city, country, profile_photo_filename, profile_photo_filepath, created_at, changed_at, register_from, 
    			unique_id, push_id, platform, version, status);
    	
        // The tid text is quoted before concatenation. A null tid matches only rows holding the
        // text null, as described at quoted().
        return database.update(DATABASE_TABLE2, updateValues, KEY_TID + "=" + quoted(tid), null) > 0;
    }
    
    /**
     * Deletes every teachers row with that tid and reports true when at least one row was removed.
     */
    public boolean deleteByTID2(String tid)
    {
    	return database.delete(DATABASE_TABLE2, KEY_TID + "=" + quoted(tid), null) > 0;
    }
    
    /**
     * Column order is id, tid, then the rest in createContentValues2 order; a caller reading by
     * index must follow this exact order.
     */
    public Cursor selectAll2()
    {
    	return database.query(DATABASE_TABLE2, new String[] {
    			KEY_ID, KEY_TID, KEY_USERNAME, KEY_PASSWORD, KEY_RESET_CODE, KEY_TIMEZONE, KEY_FIRSTNAME, KEY_MIDDLENAME, KEY_LASTNAME, KEY_DISPLAY_NAME, 
    			KEY_GENDER, KEY_DATE_OF_BIRTH, KEY_AGE, KEY_QUALIFICATION, KEY_ABOUT_ME, KEY_TEACHER_CODE, KEY_PHONE_NUMBER, KEY_EMAIL_ID, KEY_ADDRESS, KEY_CITY, 
    			KEY_COUNTRY, KEY_PROFILE_PHOTO_FILENAME, KEY_PROFILE_PHOTO_FILEPATH, KEY_CREATED_AT, KEY_CHANGED_AT, KEY_REGISTER_FROM, KEY_UNIQUE_ID, KEY_PUSH_ID, 
    			KEY_PLATFORM, KEY_VERSION, KEY_STATUS}, null, null, null, null, null);
    }
    
    /**
     * Same columns as selectAll2, narrowed to the quoted tid; rows with no match produce an empty
     * Cursor.
     */
    public Cursor selectByTID2(String tid) 
    {
    	return database.query(DATABASE_TABLE2, new String[] {
    			KEY_ID, KEY_TID, KEY_USERNAME, KEY_PASSWORD, KEY_RESET_CODE, KEY_TIMEZONE, KEY_FIRSTNAME, KEY_MIDDLENAME, KEY_LASTNAME, KEY_DISPLAY_NAME, 
    			KEY_GENDER, KEY_DATE_OF_BIRTH, KEY_AGE, KEY_QUALIFICATION, KEY_ABOUT_ME, KEY_TEACHER_CODE, KEY_PHONE_NUMBER, KEY_EMAIL_ID, KEY_ADDRESS, KEY_CITY, 
    			KEY_COUNTRY, KEY_PROFILE_PHOTO_FILENAME, KEY_PROFILE_PHOTO_FILEPATH, KEY_CREATED_AT, KEY_CHANGED_AT, KEY_REGISTER_FROM, KEY_UNIQUE_ID, KEY_PUSH_ID, 
    			KEY_PLATFORM, KEY_VERSION, KEY_STATUS}, KEY_TID + "=" + quoted(tid), null, null, null, null);
    }
    
    /**
     * Takes batch_code first but puts tid first. Order inside ContentValues does not affect the
     * statement, because every column is set by name.
     */
    private ContentValues createContentValues3(String batch_code, String tid, String title, String reference, String created_at, String changed_at, 
 		   							String subscribed_at, String last_ts, String counter) 
    { 
    	ContentValues values = new ContentValues();
        
        values.put(KEY_TID, tid);
        values.put(KEY_BATCH_CODE, batch_code);
        values.put(KEY_TITLE, title);
        values.put(KEY_REFERENCE, reference);
        values.put(KEY_CREATED_AT, created_at);
        values.put(KEY_CHANGED_AT, changed_at);
        values.put(KEY_SUBSCRIBED_AT, subscribed_at);
        values.put(KEY_LAST_TS, last_ts);
        values.put(KEY_COUNTER, counter);
        
        return values;
    }
    
    /**
     * Partial-update values for the batches table. Only last_ts and counter are included, so the
     * other columns keep their stored values.
     */
    private ContentValues createContentValues31(String last_ts, String counter) 
    { 
    	ContentValues values = new ContentValues();
        
        values.put(KEY_LAST_TS, last_ts);
        values.put(KEY_COUNTER, counter);
        
        return values;
    }
    
    /**
     * Holds last_ts alone; used by updateLASTTSByBATCHCODE3.
     */
    private ContentValues createContentValues32(String last_ts) 
    { 
    	ContentValues values = new ContentValues();
        
        values.put(KEY_LAST_TS, last_ts);
        
        return values;
    }
    
    /**
     * Holds counter alone; used by updateCOUNTERByBATCHCODE3.
     */
    private ContentValues createContentValues33(String counter) 
    { 
    	ContentValues values = new ContentValues();
        
        values.put(KEY_COUNTER, counter);
        
        return values;
    }
    
    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long insert3(String batch_code, String tid, String title, String reference, String created_at, String changed_at, 
		   							String subscribed_at, String last_ts, String counter) 
	{
    	ContentValues initialValues = createContentValues3(batch_code, tid, title, reference, created_at, changed_at, 
 		   							subscribed_at, last_ts, counter);
    	
        return database.insert(DATABASE_TABLE3, null, initialValues);
	}
    
    /**
     * Overwrites all nine batch columns of every row matching batch_code, and writes batch_code
     * back from the same argument, so the key stays the same.
     */
    public boolean updateByBATCHCODE3(String batch_code, String tid, String title, String reference, String created_at, String changed_at, 
				String subscribed_at, String last_ts, String counter)
    {
     	ContentValues updateValues = createContentValues3(batch_code, tid, title, reference, created_at, changed_at, 
		subscribed_at, last_ts, counter);
     	
        // Every batch-keyed update and delete in this class builds the same quoted batch_code
        // clause, so they all match a given batch_code the same way.
        return database.update(DATABASE_TABLE3, updateValues, KEY_BATCH_CODE + "=" + quoted(batch_code), null) > 0;
    }
    
    /**
     * Changes only last_ts and counter, so the title, reference and timestamps set by insert3
     * survive. Returns true when some row had that batch_code.
     */
    public boolean updateLASTTSCOUNTERByBATCHCODE3(String batch_code, String last_ts, String counter)
    {
     	ContentValues updateValues = createContentValues31(last_ts, counter);
     	
        return database.update(DATABASE_TABLE3, updateValues, KEY_BATCH_CODE + "=" + quoted(batch_code), null) > 0;
    }
    
    /**
     * Changes only last_ts; counter is left as stored.
     */
    public boolean updateLASTTSByBATCHCODE3(String batch_code, String last_ts)
    {
    	ContentValues updateValues = createContentValues32(last_ts);
     	
        return database.update(DATABASE_TABLE3, updateValues, KEY_BATCH_CODE + "=" + quoted(batch_code), null) > 0;
    }
    
    /**
     * Changes only counter; last_ts is left as stored.
     */
    public boolean updateCOUNTERByBATCHCODE3(String batch_code, String counter)
    {
    	ContentValues updateValues = createContentValues33(counter);
     	
        return database.update(DATABASE_TABLE3, updateValues, KEY_BATCH_CODE + "=" + quoted(batch_code), null) > 0;
    }
    
    /**
     * Deletes from batches only. Messages, topics, topic_details and feedbacks rows with the same
     * batch_code stay until their own deleteByBATCHCODE methods run.
     */
    public boolean deleteByBATCHCODE3(String batch_code)
    {
    	return database.delete(DATABASE_TABLE3, KEY_BATCH_CODE + "=" + quoted(batch_code), null) > 0;
    }
    
    /**
     * Column order is id, batch_code, tid, then the rest; unlike createContentValues3, batch_code
     * comes before tid.
     */
    public Cursor selectAll3()
    {
    	return database.query(DATABASE_TABLE3, new String[] {
    			KEY_ID, KEY_BATCH_CODE, KEY_TID, KEY_TITLE, KEY_REFERENCE, KEY_CREATED_AT, KEY_CHANGED_AT, 
    			KEY_SUBSCRIBED_AT, KEY_LAST_TS, KEY_COUNTER}, null, null, null, null, null);
    }
    
    /**
     * Returns every batch row with that batch_code, in the same column order as selectAll3.
     */
    public Cursor selectByBATCHCODE3(String batch_code) 
    {
    	return database.query(DATABASE_TABLE3, new String[] {
    			KEY_ID, KEY_BATCH_CODE, KEY_TID, KEY_TITLE, KEY_REFERENCE, KEY_CREATED_AT, KEY_CHANGED_AT, 
    			KEY_SUBSCRIBED_AT, KEY_LAST_TS, KEY_COUNTER}, KEY_BATCH_CODE + "=" + quoted(batch_code), null, null, null, null);
    }
    
    /**
     * Sorts by last_ts in descending order using SQLite's value comparison. Rows whose last_ts is
     * NULL sort lowest, so they come last in this order.
     */
    public Cursor selectAllOrderByLASTTS3()
    {
    	return database.query(DATABASE_TABLE3, new String[] {
    			KEY_ID, KEY_BATCH_CODE, KEY_TID, KEY_TITLE, KEY_REFERENCE, KEY_CREATED_AT, KEY_CHANGED_AT, 
    			KEY_SUBSCRIBED_AT, KEY_LAST_TS, KEY_COUNTER}, null, null, null, null, KEY_LAST_TS + " DESC");
    }
    
    /**
     * Builds all 17 message columns, id excluded. insert4 and updateByID4 both use it, so a full
     * update also rewrites mid.
     */
    private ContentValues createContentValues4(String mid, String tid, String batch_code, String sid, String type, String body, String feedback_reply, String filename, String filepath, String topic_id, 
        	String created_at, String scheduled_at, String send_at, String delivered_at, String status, String load_status, String percentage) 
    { 
    	ContentValues values = new ContentValues();
        
        values.put(KEY_MID, mid);
        values.put(KEY_TID, tid);
        values.put(KEY_BATCH_CODE, batch_code);
        values.put(KEY_SID, sid);
        values.put(KEY_TYPE, type);
        values.put(KEY_BODY, body);
        values.put(KEY_FEEDBACK_REPLY, feedback_reply);
        values.put(KEY_FILENAME, filename);
        values.put(KEY_FILEPATH, filepath);
        values.put(KEY_TOPIC_ID, topic_id);
        values.put(KEY_CREATED_AT, created_at);
        values.put(KEY_SCHEDULED_AT, scheduled_at);
        values.put(KEY_SEND_AT, send_at);
        values.put(KEY_DELIVERED_AT, delivered_at);
        values.put(KEY_STATUS, status);
        values.put(KEY_LOAD_STATUS, load_status);
        values.put(KEY_PERCENTAGE, percentage);
        
        return values;
    }
    
    /**
     * Holds load_status alone for updateLOADSTATUSBYMID4.
     */
    private ContentValues createContentValues41(String load_status) 
    { 
    	ContentValues values = new ContentValues();
        
        values.put(KEY_LOAD_STATUS, load_status);
        
        return values;
    }
    
    /**
     * Holds percentage alone for updatePERCENTAGEBYMID4.
     */
    private ContentValues createContentValues42(String percentage) 
    { 
    	ContentValues values = new ContentValues();
        
        values.put(KEY_PERCENTAGE, percentage);
        
        return values;
    }
    
    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long insert4(String mid, String tid, String batch_code, String sid, String type, String body, String feedback_reply, String filename, String filepath, String topic_id, 
        	String created_at, String scheduled_at, String send_at, String delivered_at, String status, String load_status, String percentage) 
	{
    	ContentValues initialValues = createContentValues4(mid, tid, batch_code, sid, type, body, feedback_reply, filename, filepath, topic_id, created_at, scheduled_at, send_at, delivered_at, status, load_status, percentage);
    	
        return database.insert(DATABASE_TABLE4, null, initialValues);
	}
    
    /**
     * Keyed by the integer id rather than by mid; every message column, including mid itself, is
     * replaced with the given arguments.
     */
    public boolean updateByID4(int id, String mid, String tid, String batch_code, String sid, String type, String body, String feedback_reply, String filename, String filepath, String topic_id, 
        	String created_at, String scheduled_at, String send_at, String delivered_at, String status, String load_status, String percentage)
    {
    	ContentValues updateValues = createContentValues4(mid, tid, batch_code, sid, type, body, feedback_reply, filename, filepath, topic_id, created_at, scheduled_at, send_at, delivered_at, status, load_status, percentage);
    	
        return database.update(DATABASE_TABLE4, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    
    /**
     * Updates every messages row whose mid matches. Returns false when none match, in which case
     * nothing is written.
     */
    public boolean updateLOADSTATUSBYMID4(String mid, String load_status)
    {
     	ContentValues updateValues = createContentValues41(load_status);
     	
        return database.update(DATABASE_TABLE4, updateValues, KEY_MID + "=" + quoted(mid), null) > 0;
    } 
    
    /**
     * Same matching as updateLOADSTATUSBYMID4, but writes only percentage.
     */
    public boolean updatePERCENTAGEBYMID4(String mid, String percentage)
    {
     	ContentValues updateValues = createContentValues42(percentage);
     	
        return database.update(DATABASE_TABLE4, updateValues, KEY_MID + "=" + quoted(mid), null) > 0;
    }
    
    /**
     * Deletes at most the rows with that integer id and reports whether any were removed.
     */
    public boolean deleteByID4(int id)
    {
    	return database.delete(DATABASE_TABLE4, KEY_ID + "=" + id, null) > 0;
    }
    
    /**
     * Removes all messages for the batch in one statement; the result is true if at least one row
     * went.
     */
    public boolean deleteByBATCHCODE4(String batch_code)
    {
    	return database.delete(DATABASE_TABLE4, KEY_BATCH_CODE + "=" + quoted(batch_code), null) > 0;
    }
    
    /**
     * Column order is id, mid, tid, batch_code, sid, then the rest; every messages query in this
     * class returns this same list.
     */
    public Cursor selectAll4()
    {
    	return database.query(DATABASE_TABLE4, new String[] {
    			KEY_ID, KEY_MID, KEY_TID, KEY_BATCH_CODE, KEY_SID, KEY_TYPE, KEY_BODY, KEY_FEEDBACK_REPLY, KEY_FILENAME, 
    			KEY_FILEPATH, KEY_TOPIC_ID, KEY_CREATED_AT, KEY_SCHEDULED_AT, KEY_SEND_AT, KEY_DELIVERED_AT, KEY_STATUS, KEY_LOAD_STATUS, KEY_PERCENTAGE}, null, null, null, null, null); 
    }
    
    /**
     * Same columns as selectAll4, filtered by the integer id.
     */
    public Cursor selectByID4(int id)
    {
    	return database.query(DATABASE_TABLE4, new String[] {
    			KEY_ID, KEY_MID, KEY_TID, KEY_BATCH_CODE, KEY_SID, KEY_TYPE, KEY_BODY, KEY_FEEDBACK_REPLY, KEY_FILENAME, 
    			KEY_FILEPATH, KEY_TOPIC_ID, KEY_CREATED_AT, KEY_SCHEDULED_AT, KEY_SEND_AT, KEY_DELIVERED_AT, KEY_STATUS, KEY_LOAD_STATUS, KEY_PERCENTAGE}, KEY_ID + "=" + id, null, null, null, null);
    }
    
    /**
     * Can return several rows when more than one message shares the mid, since the clause is plain
     * equality.
     */
    public Cursor selectByMID4(String mid)
    {
    	return database.query(DATABASE_TABLE4, new String[] {
    			KEY_ID, KEY_MID, KEY_TID, KEY_BATCH_CODE, KEY_SID, KEY_TYPE, KEY_BODY, KEY_FEEDBACK_REPLY, KEY_FILENAME, 
    			KEY_FILEPATH, KEY_TOPIC_ID, KEY_CREATED_AT, KEY_SCHEDULED_AT, KEY_SEND_AT, KEY_DELIVERED_AT, KEY_STATUS, KEY_LOAD_STATUS, KEY_PERCENTAGE}, KEY_MID + "=" + quoted(mid), null, null, null, null);
    }
    
    /**
     * Returns all messages of one batch in no set order, because no orderBy is given.
     */
    public Cursor selectByBATCHCODE4(String batch_code)
    {
    	return database.query(DATABASE_TABLE4, new String[] {
    			KEY_ID, KEY_MID, KEY_TID, KEY_BATCH_CODE, KEY_SID, KEY_TYPE, KEY_BODY, KEY_FEEDBACK_REPLY, KEY_FILENAME, 
    			KEY_FILEPATH, KEY_TOPIC_ID, KEY_CREATED_AT, KEY_SCHEDULED_AT, KEY_SEND_AT, KEY_DELIVERED_AT, KEY_STATUS, KEY_LOAD_STATUS, KEY_PERCENTAGE}, KEY_BATCH_CODE + "=" + quoted(batch_code), null, null, null, null);
    }
    
    /**
     * Keeps messages of the batch whose type is neither text nor schedule. A row whose type is
     * NULL is also left out, because SQL evaluates NULL NOT IN (...) as NULL, not true.
     */
    public Cursor selectByBATCHCODEDOCS4(String batch_code)
    {
    	return database.query(DATABASE_TABLE4, new String[] {
    			KEY_ID, KEY_MID, KEY_TID, KEY_BATCH_CODE, KEY_SID, KEY_TYPE, KEY_BODY, KEY_FEEDBACK_REPLY, KEY_FILENAME, 
    			KEY_FILEPATH, KEY_TOPIC_ID, KEY_CREATED_AT, KEY_SCHEDULED_AT, KEY_SEND_AT, KEY_DELIVERED_AT, KEY_STATUS, KEY_LOAD_STATUS, KEY_PERCENTAGE}, KEY_BATCH_CODE + "=" + quoted(batch_code) + " and type NOT IN ('text','schedule')", null, null, null, null);
    }
    
    /**
     * Narrower than the DOCS query: only rows whose type equals image, so a NULL type is excluded
     * here too.
     */
    public Cursor selectByBATCHCODEIMGS4(String batch_code)
    {
    	return database.query(DATABASE_TABLE4, new String[] {
    			KEY_ID, KEY_MID, KEY_TID, KEY_BATCH_CODE, KEY_SID, KEY_TYPE, KEY_BODY, KEY_FEEDBACK_REPLY, KEY_FILENAME, 
    			KEY_FILEPATH, KEY_TOPIC_ID, KEY_CREATED_AT, KEY_SCHEDULED_AT, KEY_SEND_AT, KEY_DELIVERED_AT, KEY_STATUS, KEY_LOAD_STATUS, KEY_PERCENTAGE}, KEY_BATCH_CODE + "=" + quoted(batch_code) + " and type='image'", null, null, null, null);
    }
    
    /**
     * Filters on the topic_id column of messages, which createContentValues4 stores as text like
     * every other field.
     */
    public Cursor selectByTOPICID4(String topic_id)
    {
    	return database.query(DATABASE_TABLE4, new String[] {
    			KEY_ID, KEY_MID, KEY_TID, KEY_BATCH_CODE, KEY_SID, KEY_TYPE, KEY_BODY, KEY_FEEDBACK_REPLY, KEY_FILENAME, 
    			KEY_FILEPATH, KEY_TOPIC_ID, KEY_CREATED_AT, KEY_SCHEDULED_AT, KEY_SEND_AT, KEY_DELIVERED_AT, KEY_STATUS, KEY_LOAD_STATUS, KEY_PERCENTAGE}, KEY_TOPIC_ID + "=" + quoted(topic_id), null, null, null, null);
    }
    
    /**
     * Five topic columns; id is left to the table, as in the other inserts.
     */
    private ContentValues createContentValues5(String topic_id, String tid, String batch_code, String topic_title, String topic_body) 
    { 
    	ContentValues values = new ContentValues();
        
        values.put(KEY_TOPIC_ID, topic_id);
        values.put(KEY_TID, tid);
        values.put(KEY_BATCH_CODE, batch_code);
        values.put(KEY_TOPIC_TITLE, topic_title);
        values.put(KEY_TOPIC_BODY, topic_body);
        
        return values;
    }
    
    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long insert5(String topic_id, String tid, String batch_code, String topic_title, String topic_body) 
	{
    	ContentValues initialValues = createContentValues5(topic_id, tid, batch_code, topic_title, topic_body);
    	
        return database.insert(DATABASE_TABLE5, null, initialValues);
	}
    
    /**
     * Rewrites all five topic columns of the row with that id, topic_id included.
     */
    public boolean updateByID5(int id, String topic_id, String tid, String batch_code, String topic_title, String topic_body)
    {
     	ContentValues updateValues = createContentValues5(topic_id, tid, batch_code, topic_title, topic_body);
     	
        return database.update(DATABASE_TABLE5, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    
    /**
     * Deletes one topic by integer id; topic_details and messages with the same topic_id are not
     * touched.
     */
    public boolean deleteByID5(int id)
    {
    	return database.delete(DATABASE_TABLE5, KEY_ID + "=" + id, null) > 0;
    }
    
    /**
     * Removes every topic of the batch and reports whether any existed.
     */
    public boolean deleteByBATCHCODE5(String batch_code)
    {
    	return database.delete(DATABASE_TABLE5, KEY_BATCH_CODE + "=" + quoted(batch_code), null) > 0;
    }
    
    /**
     * Column order here is id, tid, batch_code, topic_id, while selectByTOPICID5 and
     * selectByBATCHCODE5 put topic_id second. Read columns by name when the same code handles both
     * Cursors.
     */
    public Cursor selectAll5()
    {
    	return database.query(DATABASE_TABLE5, new String[] {
    			KEY_ID, KEY_TID, KEY_BATCH_CODE, KEY_TOPIC_ID, KEY_TOPIC_TITLE, KEY_TOPIC_BODY}, null, null, null, null, null); 
    			
    }
    
    /**
     * Uses the id, topic_id, tid order, unlike selectAll5.
     */
    public Cursor selectByTOPICID5(String topic_id)
    {
    	return database.query(DATABASE_TABLE5, new String[] {
    			KEY_ID, KEY_TOPIC_ID, KEY_TID, KEY_BATCH_CODE, KEY_TOPIC_TITLE, KEY_TOPIC_BODY}, KEY_TOPIC_ID + "=" + quoted(topic_id), null, null, null, null);
    }
    
    /**
     * Same column order as selectByTOPICID5, filtered by quoted batch_code.
     */
    public Cursor selectByBATCHCODE5(String batch_code)
    {
    	return database.query(DATABASE_TABLE5, new String[] {
    			KEY_ID, KEY_TOPIC_ID, KEY_TID, KEY_BATCH_CODE, KEY_TOPIC_TITLE, KEY_TOPIC_BODY}, KEY_BATCH_CODE + "=" + quoted(batch_code), null, null, null, null);
    }
    
    /**
     * date and time are separate String columns with no format imposed here; they are stored
     * exactly as passed.
     */
    private ContentValues createContentValues6(String topic_id, String tid, String batch_code, String date, String time, String details) 
    { 
    	ContentValues values = new ContentValues();
        
        values.put(KEY_TOPIC_ID, topic_id);
        values.put(KEY_TID, tid);
        values.put(KEY_BATCH_CODE, batch_code);
        values.put(KEY_DATE, date);
        values.put(KEY_TIME, time);
        values.put(KEY_DETAILS, details);
        
        return values;
    }
    
    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long insert6(String topic_id, String tid, String batch_code, String date, String time, String details) 
	{
    	ContentValues initialValues = createContentValues6(topic_id, tid, batch_code, date, time, details);
    	
        return database.insert(DATABASE_TABLE6, null, initialValues);
	}
    
    /**
     * Replaces every topic_details column of the row with that id, so null arguments clear stored
     * values.
     */
    public boolean updateByID6(int id, String topic_id, String tid, String batch_code, String date, String time, String details)
    {
     	ContentValues updateValues = createContentValues6(topic_id, tid, batch_code, date, time, details);
     	
        return database.update(DATABASE_TABLE6, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    
    /**
     * Deletes one topic_details row by id.
     */
    public boolean deleteByID6(int id)
    {
    	return database.delete(DATABASE_TABLE6, KEY_ID + "=" + id, null) > 0;
    }
    
    /**
     * Removes all topic_details rows of the batch in one statement.
     */
    public boolean deleteByBATCHCODE6(String batch_code)
    {
    	return database.delete(DATABASE_TABLE6, KEY_BATCH_CODE + "=" + quoted(batch_code), null) > 0;
    }
    
    /**
     * Returns rows in no set order, with the columns id, topic_id, tid, batch_code, date, time,
     * details.
     */
    public Cursor selectAll6()
    {
    	return database.query(DATABASE_TABLE6, new String[] {
    			KEY_ID, KEY_TOPIC_ID, KEY_TID, KEY_BATCH_CODE, KEY_DATE, KEY_TIME, KEY_DETAILS}, null, null, null, null, null); 
    			
    }
    
    /**
     * All detail rows for one topic, in no set order since no orderBy is passed.
     */
    public Cursor selectByTOPICID6(String topic_id)
    {
    	return database.query(DATABASE_TABLE6, new String[] {
    			KEY_ID, KEY_TOPIC_ID, KEY_TID, KEY_BATCH_CODE, KEY_DATE, KEY_TIME, KEY_DETAILS}, KEY_TOPIC_ID + "=" + quoted(topic_id), null, null, null, null);
    }
    
    /**
     * Nine feedback columns built from the shared keys. Feedbacks have no mid, so rows are reached
     * only by id or batch_code.
     */
    private ContentValues createContentValues7(String sid, String tid, String batch_code, String type, String body, String filename, String filepath, 
        	String created_at, String status) 
    { 
    	ContentValues values = new ContentValues();
        
        values.put(KEY_SID, sid);
        values.put(KEY_TID, tid);
        values.put(KEY_BATCH_CODE, batch_code);
        values.put(KEY_TYPE, type);
        values.put(KEY_BODY, body);
        values.put(KEY_FILENAME, filename);
        values.put(KEY_FILEPATH, filepath);
        values.put(KEY_CREATED_AT, created_at);
        values.put(KEY_STATUS, status);
        
        return values;
    }
    
    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long insert7(String sid, String tid, String batch_code, String type, String body, String filename, String filepath, 
        	String created_at, String status) 
	{
    	ContentValues initialValues = createContentValues7(sid, tid, batch_code, type, body, filename, filepath, created_at, status);
    	
        return database.insert(DATABASE_TABLE7, null, initialValues);
	}
    
    /**
     * Full overwrite keyed by integer id, as in the other updateByID methods.
     */
    public boolean updateByID7(int id, String sid, String tid, String batch_code, String type, String body, String filename, String filepath, 
        	String created_at, String status)
    {
    	ContentValues updateValues = createContentValues7(sid, tid, batch_code, type, body, filename, filepath, created_at, status);
    	
        return database.update(DATABASE_TABLE7, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    
    /**
     * Deletes one feedback by id and reports whether it existed.
     */
    public boolean deleteByID7(int id)
    {
    	return database.delete(DATABASE_TABLE7, KEY_ID + "=" + id, null) > 0;
    }
    
    /**
     * Removes every feedback of the batch; like the other batch deletes, it does not touch any
     * other table.
     */
    public boolean deleteByBATCHCODE7(String batch_code)
    {
    	return database.delete(DATABASE_TABLE7, KEY_BATCH_CODE + "=" + quoted(batch_code), null) > 0;
    }
    
    /**
     * Column order is id, sid, tid, batch_code, then the rest in createContentValues7 order.
     */
    public Cursor selectAll7()
    {
    	return database.query(DATABASE_TABLE7, new String[] {
    			KEY_ID, KEY_SID, KEY_TID, KEY_BATCH_CODE, KEY_TYPE, KEY_BODY, KEY_FILENAME, KEY_FILEPATH, 
    			KEY_CREATED_AT, KEY_STATUS}, null, null, null, null, null); 
    }
    
    /**
     * Same columns as selectAll7, filtered by quoted batch_code.
     */
    public Cursor selectByBATCHCODE7(String batch_code)
    {
    	return database.query(DATABASE_TABLE7, new String[] {
    			KEY_ID, KEY_SID, KEY_TID, KEY_BATCH_CODE, KEY_TYPE, KEY_BODY, KEY_FILENAME, KEY_FILEPATH, 
    			KEY_CREATED_AT, KEY_STATUS}, KEY_BATCH_CODE + "=" + quoted(batch_code), null, null, null, null);
    }
    
    /**
     * The settings row holds language only; id is never written through this helper.
     */
    private ContentValues createContentValues101(String language) 
    { 
    	ContentValues values = new ContentValues();
        
        values.put(KEY_LANGUAGE, language);
        
        return values;
    }
    
    /**
     * Adds a settings row and returns its id, or -1 on failure. updateByID101 cannot create a row,
     * so this must run before the first update.
     */
    public long insert101(String language) 
	{
    	ContentValues initialValues = createContentValues101(language);
    	
        return database.insert(DATABASE_TABLE10, null, initialValues);
	}
    
    /**
     * Returns false when no settings row has that id; the language is then not stored anywhere.
     */
    public boolean updateByID101(int id, String language)
    {
     	ContentValues updateValues = createContentValues101(language);
     	
        return database.update(DATABASE_TABLE10, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    
    /**
     * Fetches id and language for one settings row; no match yields an empty Cursor.
     */
    public Cursor selectByID101(int id) 
    {
    	return database.query(DATABASE_TABLE10, new String[] {
    			KEY_ID, KEY_LANGUAGE}, KEY_ID + "=" + id, null, null, null, null);
    }
    
    /**
     * Unlike every other helper, this one puts id as well, so app_type rows get caller-chosen ids.
     */
    private ContentValues createContentValues111(int id, String type) 
    { 
    	ContentValues values = new ContentValues();
        
        values.put(KEY_ID, id);
        values.put(KEY_TYPE, type);
        
        return values;
    }
    
    /**
     * Inserts with the caller's id. The -1 failure return covers any insert error, including a
     * clash with a constraint on id if the table declares one.
     */
    public long insert111(int id, String type) 
	{
    	ContentValues initialValues = createContentValues111(id, type);
    	
        return database.insert(DATABASE_TABLE11, null, initialValues);
	}
    
    /**
     * The values include id set to the same number used in the where clause, so the key is
     * rewritten unchanged and only type actually changes.
     */
    public boolean updateByID111(int id, String type)
    {
     	ContentValues updateValues = createContentValues111(id, type);
     	
        return database.update(DATABASE_TABLE11, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    
    /**
     * Returns the id and type columns of the app_type row with that id.
     */
    public Cursor selectByID111(int id) 
    {
    	return database.query(DATABASE_TABLE11, new String[] {
    			KEY_ID, KEY_TYPE}, KEY_ID + "=" + id, null, null, null, null);
    }
    
    
    
}
