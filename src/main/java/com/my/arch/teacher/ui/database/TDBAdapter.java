/*
 * Gives the rest of the program insert, update, delete and select calls over thirteen SQLite
 * tables, covering teachers, students, batches, subscribers, messages, topics, topic details,
 * feedbacks, counters, settings, app hits and two more message tables. Each table section follows
 * one path: a private createContentValues builder copies the method arguments onto column-name
 * keys, and a public method hands that map, a table name and a row filter to the SQLiteDatabase
 * that open() obtained. Row filters either append an int id to "id=" or bind a string through a
 * "?" placeholder. All methods share the one database handle, so open() has to run before any of
 * them, and select methods return Cursors the caller reads and closes.
 */
package com.my.arch.teacher.ui.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Nothing here is static: every table and column name is a public final instance field, so callers
 * read them through an adapter instance. Each adapter owns its own helper and database handle, and
 * several methods share a name, telling overloads apart only by parameter count.
 */
public class TDBAdapter 
{

	/**
	 * Set only by open(). Every insert, update, delete and select method dereferences it, so until
	 * open() has run it is null and those calls throw NullPointerException.
	 */
	private SQLiteDatabase database;
	/**
	 * Created anew on each open() call and used by close(); calling close() before any open()
	 * dereferences null.
	 */
	private TDBHelper dbHelper;
	/**
	 * Kept only so that open() can hand it to the helper; no other method reads it.
	 */
	private Context context;

	// Table and column names
	public final String DATABASE_TABLE1 = "teachers";
	/**
	 * Row key for every method ending in ByID that takes an int, written as "id=" followed by the
	 * number, so id 7 gives the filter id=7. It is also the first column of every select
	 * projection, so column index 0 of each returned cursor is this id.
	 */
	public final String KEY_ID = "id";
	/**
	 * One column name shared by teachers, batches, subscribers, messages, topics, topic_details,
	 * feedbacks and smessages, so changing this text renames the column for all eight tables at
	 * once.
	 */
	public final String KEY_TID = "tid"; // teacher_id
	public final String KEY_USERNAME = "username";
	/**
	 * Also written by the students and batches builders, not only for teachers.
	 */
	public final String KEY_PASSWORD = "password";
	public final String KEY_RESET_CODE = "reset_code";
	public final String KEY_REFERRAL_CODE = "referral_code";
	public final String KEY_TIMEZONE = "timezone";
	public final String KEY_FIRSTNAME = "firstname";
	public final String KEY_MIDDLENAME = "middlename";
	public final String KEY_LASTNAME = "lastname";
	public final String KEY_DISPLAY_NAME = "display_name";
	public final String KEY_GENDER = "gender";
	public final String KEY_DATE_OF_BIRTH = "date_of_birth";
	public final String KEY_AGE = "age";
	public final String KEY_QUALIFICATION = "qualification";
	public final String KEY_ABOUT_ME = "about_me";
	public final String KEY_TEACHER_CODE = "teacher_code";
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
	/**
	 * Written both to teacher rows and to batch rows by their builders.
	 */
	public final String KEY_NO_OF_SUBSCRIBERS = "no_of_subscribers";
	public final String KEY_NO_OF_FEEDBACKS = "no_of_feedbacks";
	public final String KEY_TSTATUS = "tstatus";
	/**
	 * Shared by teachers, students, batches, messages, feedbacks, smessages and qmessages, each
	 * writing it as a plain String value.
	 */
	public final String KEY_STATUS = "status";
	
	/**
	 * Students reuse most teacher column keys; the student id is the only key declared just for
	 * this table.
	 */
	public final String DATABASE_TABLE2 = "students";
	public final String KEY_SID = "sid"; // student_id
	
	public final String DATABASE_TABLE3 = "batches";
	public final String KEY_BID = "bid";
	/**
	 * String lookup key for batches, subscribers, messages, feedbacks and smessages, bound through
	 * a "?" placeholder wherever it filters rows.
	 */
	public final String KEY_BATCH_CODE = "batch_code";
	public final String KEY_TITLE = "title";
	public final String KEY_REFERENCE = "reference";
	public final String KEY_VERIFICATION = "verification";
	
	/**
	 * Subscriber rows tie a student id, a teacher id and a batch code together with a subscription
	 * time.
	 */
	public final String DATABASE_TABLE4 = "subscribers";
	public final String KEY_SUBSCRIBED_AT = "subscribed_at";
	
	public final String DATABASE_TABLE5 = "messages";
	
	/**
	 * Shares the message column keys below with the messages table, and also writes the three
	 * topic columns declared with the topics table.
	 */
	public final String DATABASE_TABLE12 = "smessages";
	
	/**
	 * The keys from here to KEY_PERCENTAGE serve both message tables; type, body, filename and
	 * filepath are also written to feedbacks, and topic_id to topics and topic_details.
	 */
	public final String KEY_MID = "mid";
	public final String KEY_TYPE = "type";
	public final String KEY_BODY = "body";
	public final String KEY_FEEDBACK_REPLY = "feedback_reply";
	public final String KEY_FILENAME = "filename";
	public final String KEY_FILEPATH = "filepath";
	public final String KEY_TOPIC_ID = "topic_id";
	public final String KEY_SCHEDULED_AT = "scheduled_at";
	public final String KEY_LOAD_STATUS = "load_status";
	public final String KEY_PERCENTAGE = "percentage";
	
	/**
	 * Topic rows are written with teacher id and batch code as well, but the topic selects below
	 * read back only id, topic_id, title and body.
	 */
	public final String DATABASE_TABLE6 = "topics";
	public final String KEY_TOPIC_TITLE = "topic_title";
	public final String KEY_TOPIC_BODY = "topic_body";
	/**
	 * Written only by the smessages builder; the topics table builder does not use it.
	 */
	public final String KEY_TOPIC_JSON_DATA = "topic_json_data";
		
	/**
	 * Dated entries keyed by topic id; the table's selects leave out the teacher id and batch code
	 * that its insert writes.
	 */
	public final String DATABASE_TABLE7 = "topic_details";
	public final String KEY_DATE = "date";
	public final String KEY_TIME = "time";
	public final String KEY_DETAILS = "details";
		
	public final String DATABASE_TABLE8 = "feedbacks";
	public final String KEY_FID = "fid";
		
	/**
	 * A table of counts whose values, like everything else here, arrive and are stored as Strings.
	 */
	public final String DATABASE_TABLE9 = "counters";
	/**
	 * This column name has the same text as DATABASE_TABLE4, and KEY_FEEDBACKS below matches
	 * DATABASE_TABLE8; here both are columns of the counters table, not table names.
	 */
	public final String KEY_SUBSCRIBERS = "subscribers";
	public final String KEY_FEEDBACKS = "feedbacks";
	
	/**
	 * Holds a single language column, with insert, update and select-by-id but no delete or
	 * select-all.
	 */
	public final String DATABASE_TABLE10 = "settings";
	public final String KEY_LANGUAGE = "language";
	
	/**
	 * Holds a single hits column, with the same three operations as settings.
	 */
	public final String DATABASE_TABLE11 = "apphits";
	public final String KEY_HITS = "hits";
	
	/**
	 * Unlike the other tables, qmessages rows are looked up, updated and deleted by qid, never by
	 * the numeric id.
	 */
	public final String DATABASE_TABLE13 = "qmessages"; 
	
	public final String KEY_QID = "qid";
	public final String KEY_MESSAGE = "message";
	
	
	// Constructor
    public TDBAdapter(Context context) 
    {
        // Only stores the context; no database work happens here, so the adapter cannot run any
        // query until open() is called.
        this.context = context;
    }

    // Open Database
    public TDBAdapter open() throws SQLException 
    {
        // Builds a fresh helper on each call. Returning this lets a caller open and assign in one
        // expression, such as new TDBAdapter(context).open().
        dbHelper = new TDBHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    // Close Database
    public void close() 
    {
        // Closing goes through the helper only; the database field keeps its reference, so any
        // later call here uses that reference unless open() runs again first.
        dbHelper.close();
    }


    /* T A B L E  # 1 :: teachers */
    private ContentValues createContentValues11(String tid,String username,String password,String reset_code,String referral_code,String timezone,String firstname,String middlename,String lastname,String display_name,String gender,String date_of_birth,String age,String qualification,String about_me,String teacher_code,String phone_number,String email_id,String address,String city,String country,String profile_photo_filename,String profile_photo_filepath,String created_at,String changed_at,String register_from,String unique_id,String push_id,String platform,String version,String no_of_subscribers,String no_of_feedbacks,String tstatus,String status) 
    {
        // Copies all 34 teacher arguments onto their column keys in parameter order; the id column
        // is never put, so on insert its value is left to the database. A null argument is stored
        // as a null value, so the row gets SQL NULL for that column rather than skipping it.
        ContentValues values = new ContentValues();
        
        values.put(KEY_TID, tid);
        values.put(KEY_USERNAME, username);
        values.put(KEY_PASSWORD, password);
        values.put(KEY_RESET_CODE, reset_code);
        values.put(KEY_REFERRAL_CODE, referral_code);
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
        // Counts come in as Strings like every other value, so the map holds them as text; any
        // numeric handling depends on the table's column types.
        values.put(KEY_NO_OF_SUBSCRIBERS, no_of_subscribers);
        values.put(KEY_NO_OF_FEEDBACKS, no_of_feedbacks);
        values.put(KEY_TSTATUS, tstatus);
        values.put(KEY_STATUS, status);
        
        return values;
    }

    private ContentValues createContentValues12(String phone_number,String about_me,String timezone) 
    {
        // Builds a partial map with three columns only, so an update made from it leaves every
        // other teacher column as it was. It shares its name with the 17-argument smessages
        // builder further down; Java picks between them by argument count.
        ContentValues values = new ContentValues();
        
        values.put(KEY_PHONE_NUMBER, phone_number);
        values.put(KEY_ABOUT_ME, about_me);
        values.put(KEY_TIMEZONE, timezone);
        
        return values;
    }

    private ContentValues createContentValues13(String password) 
    {
        // One-column map for the password; it shares its name with the three-argument qmessages
        // builder near the end.
        ContentValues values = new ContentValues();
        
        values.put(KEY_PASSWORD, password);
        
        return values;
    }

    private ContentValues createContentValues14(String profile_photo_filename) 
    {
        // The single-column builders from here to createContentValues17 each feed exactly one
        // partial teacher update, touching only their own column.
        ContentValues values = new ContentValues();
        
        values.put(KEY_PROFILE_PHOTO_FILENAME, profile_photo_filename);
        
        return values;
    }

    private ContentValues createContentValues15(String teacher_code) 
    {
        ContentValues values = new ContentValues();
        
        values.put(KEY_TEACHER_CODE, teacher_code);
        
        return values;
    }

    private ContentValues createContentValues16(String reset_code) 
    {
        ContentValues values = new ContentValues();
        
        values.put(KEY_RESET_CODE, reset_code);
        
        return values;
    }

    private ContentValues createContentValues17(String phone_number) 
    {
        ContentValues values = new ContentValues();
        
        values.put(KEY_PHONE_NUMBER, phone_number);
        
        return values;
    }

    private ContentValues createContentValues18(String no_of_subscribers,String no_of_feedbacks) 
    {
        // Pairs the two teacher counters so that updateByID18 rewrites both in one statement.
        ContentValues values = new ContentValues();
        
        values.put(KEY_NO_OF_SUBSCRIBERS, no_of_subscribers);
        values.put(KEY_NO_OF_FEEDBACKS, no_of_feedbacks);
        
        return values;
    }

    // Insert a row into the database
    public long insert1(String tid,String username,String password,String reset_code,String referral_code,String timezone,String firstname,String middlename,String lastname,String display_name,String gender,String date_of_birth,String age,String qualification,String about_me,String teacher_code,String phone_number,String email_id,String address,String city,String country,String profile_photo_filename,String profile_photo_filepath,String created_at,String changed_at,String register_from,String unique_id,String push_id,String platform,String version,String no_of_subscribers,String no_of_feedbacks,String tstatus,String status) 
    {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. The null
        // column-hack argument never matters here, because the builder always fills 34 keys and
        // the map is never empty.
        ContentValues initialValues = createContentValues11(tid,username,password,reset_code,referral_code,timezone,firstname,middlename,lastname,display_name,gender,date_of_birth,age,qualification,about_me,teacher_code,phone_number,email_id,address,city,country,profile_photo_filename,profile_photo_filepath,created_at,changed_at,register_from,unique_id,push_id,platform,version,no_of_subscribers,no_of_feedbacks,tstatus,status);
        return database.insert(DATABASE_TABLE1, null, initialValues);
    }

    // Update a row in the database
    public boolean updateByID11(int id,String tid,String username,String password,String reset_code,String referral_code,String timezone,String firstname,String middlename,String lastname,String display_name,String gender,String date_of_birth,String age,String qualification,String about_me,String teacher_code,String phone_number,String email_id,String address,String city,String country,String profile_photo_filename,String profile_photo_filepath,String created_at,String changed_at,String register_from,String unique_id,String push_id,String platform,String version,String no_of_subscribers,String no_of_feedbacks,String tstatus,String status) 
    {
    	// Overwrites all 34 columns of the matching row, so any argument passed as null replaces
    	// the stored value with NULL. The update count is turned into a boolean: true when at
    	// least one row matched id, false when none did.
    	ContentValues updateValues = createContentValues11(tid,username,password,reset_code,referral_code,timezone,firstname,middlename,lastname,display_name,gender,date_of_birth,age,qualification,about_me,teacher_code,phone_number,email_id,address,city,country,profile_photo_filename,profile_photo_filepath,created_at,changed_at,register_from,unique_id,push_id,platform,version,no_of_subscribers,no_of_feedbacks,tstatus,status);
        return database.update(DATABASE_TABLE1, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    public boolean updateByID12(int id,String phone_number,String about_me,String timezone) 
    {
    	ContentValues updateValues = createContentValues12(phone_number,about_me,timezone);
        // Only phone number, about-me text and timezone change; the filter and the boolean result
        // work as in the full update above.
        return database.update(DATABASE_TABLE1, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    public boolean updateByID13(int id,String password) 
    {
    	ContentValues updateValues = createContentValues13(password);
        // Changes only the password column of the row with this id and reports whether any row
        // matched.
        return database.update(DATABASE_TABLE1, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    public boolean updateByID14(int id,String profile_photo_filename) 
    {
    	ContentValues updateValues = createContentValues14(profile_photo_filename);
        return database.update(DATABASE_TABLE1, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    public boolean updateByID15(int id,String teacher_code) 
    {
    	ContentValues updateValues = createContentValues15(teacher_code);
        return database.update(DATABASE_TABLE1, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    public boolean updateByID16(int id,String reset_code) 
    {
    	ContentValues updateValues = createContentValues16(reset_code);
        return database.update(DATABASE_TABLE1, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    public boolean updateByID17(int id,String phone_number) 
    {
    	ContentValues updateValues = createContentValues17(phone_number);
        return database.update(DATABASE_TABLE1, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    public boolean updateByID18(int id,String no_of_subscribers,String no_of_feedbacks) 
    {
    	ContentValues updateValues = createContentValues18(no_of_subscribers,no_of_feedbacks);
        // Rewrites both counter columns of one teacher row together; passing null for either one
        // stores NULL in that column.
        return database.update(DATABASE_TABLE1, updateValues, KEY_ID + "=" + id, null) > 0;
    }

    // Delete a row from the database
    public boolean delete1(int id) 
    {
        // Removes the row whose id equals the argument and returns true only if SQLite reports a
        // positive count of removed rows.
        return database.delete(DATABASE_TABLE1, KEY_ID + "=" + id, null) > 0;
    }

    // Select all rows from the database
    public Cursor selectAll1() 
    {
        // Projects 35 columns: id at index 0, then the same order the builder uses, so tid is at 1
        // and status at 34. Callers that read by index depend on this order. With no filter and no
        // order clause, rows come back in whatever order SQLite yields.
        Cursor cursor = database.query(DATABASE_TABLE1, new String[] { KEY_ID,KEY_TID,KEY_USERNAME,KEY_PASSWORD,KEY_RESET_CODE,KEY_REFERRAL_CODE,KEY_TIMEZONE,KEY_FIRSTNAME,KEY_MIDDLENAME,KEY_LASTNAME,KEY_DISPLAY_NAME,KEY_GENDER,KEY_DATE_OF_BIRTH,KEY_AGE,KEY_QUALIFICATION,KEY_ABOUT_ME,KEY_TEACHER_CODE,KEY_PHONE_NUMBER,KEY_EMAIL_ID,KEY_ADDRESS,KEY_CITY,KEY_COUNTRY,KEY_PROFILE_PHOTO_FILENAME,KEY_PROFILE_PHOTO_FILEPATH,KEY_CREATED_AT,KEY_CHANGED_AT,KEY_REGISTER_FROM,KEY_UNIQUE_ID,KEY_PUSH_ID,KEY_PLATFORM,KEY_VERSION,KEY_NO_OF_SUBSCRIBERS,KEY_NO_OF_FEEDBACKS,KEY_TSTATUS,KEY_STATUS },null, null, null, null, null);
        return cursor;
    }

    // Select a row from the database by ID column
    public Cursor selectByID1(int id) 
    {
    	// The cursor starts before its first row and is empty when no row has this id, so a caller
    	// checks moveToFirst() or getCount() before reading.
    	Cursor cursor = database.query(DATABASE_TABLE1, new String[] { KEY_ID,KEY_TID,KEY_USERNAME,KEY_PASSWORD,KEY_RESET_CODE,KEY_REFERRAL_CODE,KEY_TIMEZONE,KEY_FIRSTNAME,KEY_MIDDLENAME,KEY_LASTNAME,KEY_DISPLAY_NAME,KEY_GENDER,KEY_DATE_OF_BIRTH,KEY_AGE,KEY_QUALIFICATION,KEY_ABOUT_ME,KEY_TEACHER_CODE,KEY_PHONE_NUMBER,KEY_EMAIL_ID,KEY_ADDRESS,KEY_CITY,KEY_COUNTRY,KEY_PROFILE_PHOTO_FILENAME,KEY_PROFILE_PHOTO_FILEPATH,KEY_CREATED_AT,KEY_CHANGED_AT,KEY_REGISTER_FROM,KEY_UNIQUE_ID,KEY_PUSH_ID,KEY_PLATFORM,KEY_VERSION,KEY_NO_OF_SUBSCRIBERS,KEY_NO_OF_FEEDBACKS,KEY_TSTATUS,KEY_STATUS },KEY_ID + "=" + id, null, null, null, null);
        return cursor;
    }
    public Cursor selectByTID1(String tid) 
    {
    	// Binds tid through the placeholder. String.valueOf on a String returns the same text, and
    	// on a null reference it returns the four letters "null", which the query then matches
    	// literally.
    	Cursor cursor = database.query(DATABASE_TABLE1, new String[] { KEY_ID,KEY_TID,KEY_USERNAME,KEY_PASSWORD,KEY_RESET_CODE,KEY_REFERRAL_CODE,KEY_TIMEZONE,KEY_FIRSTNAME,KEY_MIDDLENAME,KEY_LASTNAME,KEY_DISPLAY_NAME,KEY_GENDER,KEY_DATE_OF_BIRTH,KEY_AGE,KEY_QUALIFICATION,KEY_ABOUT_ME,KEY_TEACHER_CODE,KEY_PHONE_NUMBER,KEY_EMAIL_ID,KEY_ADDRESS,KEY_CITY,KEY_COUNTRY,KEY_PROFILE_PHOTO_FILENAME,KEY_PROFILE_PHOTO_FILEPATH,KEY_CREATED_AT,KEY_CHANGED_AT,KEY_REGISTER_FROM,KEY_UNIQUE_ID,KEY_PUSH_ID,KEY_PLATFORM,KEY_VERSION,KEY_NO_OF_SUBSCRIBERS,KEY_NO_OF_FEEDBACKS,KEY_TSTATUS,KEY_STATUS },KEY_TID + "=?", new String[] { String.valueOf(tid) }, null, null, null);
        return cursor;
    }

    /* T A B L E  # 2 :: students */
    private ContentValues createContentValues2(String sid,String username,String password,String firstname,String middlename,String lastname,String gender,String date_of_birth,String age,String qualification,String phone_number,String email_id,String address,String city,String country,String profile_photo_filename,String profile_photo_filepath,String created_at,String changed_at,String register_from,String unique_id,String push_id,String platform,String version,String status) 
    {
        // Copies 25 student arguments onto column keys; teacher-only keys such as reset_code,
        // teacher_code, tstatus and the two counters are not written.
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

    // Insert a row into the database
    public long insert2(String sid,String username,String password,String firstname,String middlename,String lastname,String gender,String date_of_birth,String age,String qualification,String phone_number,String email_id,String address,String city,String country,String profile_photo_filename,String profile_photo_filepath,String created_at,String changed_at,String register_from,String unique_id,String push_id,String platform,String version,String status) 
    {
        // Returns the new row id, or -1 if SQLite rejects the insert.
        ContentValues initialValues = createContentValues2(sid,username,password,firstname,middlename,lastname,gender,date_of_birth,age,qualification,phone_number,email_id,address,city,country,profile_photo_filename,profile_photo_filepath,created_at,changed_at,register_from,unique_id,push_id,platform,version,status);
        return database.insert(DATABASE_TABLE2, null, initialValues);
    }

    // Update a row in the database
    public boolean updateBySID2(String sid,String username,String password,String firstname,String middlename,String lastname,String gender,String date_of_birth,String age,String qualification,String phone_number,String email_id,String address,String city,String country,String profile_photo_filename,String profile_photo_filepath,String created_at,String changed_at,String register_from,String unique_id,String push_id,String platform,String version,String status) 
    {
    	// Matches by student id text rather than by numeric id, and writes that same sid back, so
    	// the key value stays as it was. Every row sharing this sid receives the same values.
    	ContentValues updateValues = createContentValues2(sid,username,password,firstname,middlename,lastname,gender,date_of_birth,age,qualification,phone_number,email_id,address,city,country,profile_photo_filename,profile_photo_filepath,created_at,changed_at,register_from,unique_id,push_id,platform,version,status);
        return database.update(DATABASE_TABLE2, updateValues, KEY_SID + "=?", new String[] { String.valueOf(sid) }) > 0;
    }

    // Delete rows from the database
    public boolean deleteAll2() 
    {
        // A null where clause places no condition on the delete, so it removes every student row
        // at once.
        return database.delete(DATABASE_TABLE2, null, null) > 0;
    }
    public boolean deleteByID2(int id) 
    {
        // Removes by numeric id, while the update above matches by sid; a caller needs the right
        // key for each.
        return database.delete(DATABASE_TABLE2, KEY_ID + "=" + id, null) > 0;
    }

    // Select all rows from the database
    public Cursor selectAll2() 
    {
        // Projects 26 columns, id first, then the builder's order, with sid at index 1 and status
        // at 25.
        Cursor cursor = database.query(DATABASE_TABLE2, new String[] { KEY_ID,KEY_SID,KEY_USERNAME,KEY_PASSWORD,KEY_FIRSTNAME,KEY_MIDDLENAME,KEY_LASTNAME,KEY_GENDER,KEY_DATE_OF_BIRTH,KEY_AGE,KEY_QUALIFICATION,KEY_PHONE_NUMBER,KEY_EMAIL_ID,KEY_ADDRESS,KEY_CITY,KEY_COUNTRY,KEY_PROFILE_PHOTO_FILENAME,KEY_PROFILE_PHOTO_FILEPATH,KEY_CREATED_AT,KEY_CHANGED_AT,KEY_REGISTER_FROM,KEY_UNIQUE_ID,KEY_PUSH_ID,KEY_PLATFORM,KEY_VERSION,KEY_STATUS },null, null, null, null, null);
        return cursor;
    }

    // Select a row from the database by student ID column
    public Cursor selectBySID2(String sid) 
    {
    	// Returns every row whose sid equals the argument, so duplicate sids give a cursor with
    	// more than one row.
    	Cursor cursor = database.query(DATABASE_TABLE2, new String[] { KEY_ID,KEY_SID,KEY_USERNAME,KEY_PASSWORD,KEY_FIRSTNAME,KEY_MIDDLENAME,KEY_LASTNAME,KEY_GENDER,KEY_DATE_OF_BIRTH,KEY_AGE,KEY_QUALIFICATION,KEY_PHONE_NUMBER,KEY_EMAIL_ID,KEY_ADDRESS,KEY_CITY,KEY_COUNTRY,KEY_PROFILE_PHOTO_FILENAME,KEY_PROFILE_PHOTO_FILEPATH,KEY_CREATED_AT,KEY_CHANGED_AT,KEY_REGISTER_FROM,KEY_UNIQUE_ID,KEY_PUSH_ID,KEY_PLATFORM,KEY_VERSION,KEY_STATUS },KEY_SID + "=?", new String[] { String.valueOf(sid) }, null, null, null);
        return cursor;
    }

    /* T A B L E  # 3 :: batches */
    private ContentValues createContentValues3(String bid,String tid,String batch_code,String password,String title,String reference,String verification,String created_at,String changed_at,String no_of_subscribers,String status) 
    {
        // Copies the 11 batch arguments onto column keys in parameter order.
        ContentValues values = new ContentValues();
        values.put(KEY_BID, bid);
        values.put(KEY_TID, tid);
        values.put(KEY_BATCH_CODE, batch_code);
        values.put(KEY_PASSWORD, password);
        values.put(KEY_TITLE, title);
        values.put(KEY_REFERENCE, reference);
        values.put(KEY_VERIFICATION, verification);
        values.put(KEY_CREATED_AT, created_at);
        values.put(KEY_CHANGED_AT, changed_at);
        values.put(KEY_NO_OF_SUBSCRIBERS, no_of_subscribers);
        values.put(KEY_STATUS, status);
        
        return values;
    }

    // Insert a row into the database
    public long insert3(String bid,String tid,String batch_code,String password,String title,String reference,String verification,String created_at,String changed_at,String no_of_subscribers,String status) 
    {
        // Returns the new batch row id, or -1 if SQLite rejects the insert.
        ContentValues initialValues = createContentValues3(bid,tid,batch_code,password,title,reference,verification,created_at,changed_at,no_of_subscribers,status);
        return database.insert(DATABASE_TABLE3, null, initialValues);
    }

    // Update a row in the database
    public boolean updateByID3(int id,String bid,String tid,String batch_code,String password,String title,String reference,String verification,String created_at,String changed_at,String no_of_subscribers,String status) 
    {
    	// Replaces all 11 batch columns of the row with this numeric id.
    	ContentValues updateValues = createContentValues3(bid,tid,batch_code,password,title,reference,verification,created_at,changed_at,no_of_subscribers,status);
        return database.update(DATABASE_TABLE3, updateValues, KEY_ID + "=" + id, null) > 0;
    }

    public boolean updateByBATCH_CODE3(String bid,String tid,String batch_code,String password,String title,String reference,String verification,String created_at,String changed_at,String no_of_subscribers,String status) 
    {
    	// The batch_code argument is both the new value and the filter, so this method cannot
    	// change a batch's code. For example, passing the code "A1" rewrites every row whose code
    	// is "A1" and leaves "A1" in place.
    	ContentValues updateValues = createContentValues3(bid,tid,batch_code,password,title,reference,verification,created_at,changed_at,no_of_subscribers,status);
        return database.update(DATABASE_TABLE3, updateValues, KEY_BATCH_CODE + "=?", new String[] { String.valueOf(batch_code) }) > 0;
    }
    // Delete rows from the database
    public boolean deleteAll3() 
    {
        // With no where clause, every batch row is removed.
        return database.delete(DATABASE_TABLE3, null, null) > 0;
    }
    public boolean deleteByID3(int id) 
    {
        // Removes one batch row by numeric id and returns true if a row matched.
        return database.delete(DATABASE_TABLE3, KEY_ID + "=" + id, null) > 0;
    }
    public boolean deleteByBATCH_CODE3(String batch_code)
    {
        // Removes every batch row carrying this code, not just the first one found.
        return database.delete(DATABASE_TABLE3, KEY_BATCH_CODE + "=?", new String[] { String.valueOf(batch_code) }) > 0;
    }

    // Select all rows from the database, ordered by bid
    public Cursor selectAll3() 
    {
        // The only select in this adapter with an explicit order, sorting rows by bid in ascending
        // order.
        Cursor cursor = database.query(DATABASE_TABLE3, new String[] { KEY_ID,KEY_BID,KEY_TID,KEY_BATCH_CODE,KEY_PASSWORD,KEY_TITLE,KEY_REFERENCE,KEY_VERIFICATION,KEY_CREATED_AT,KEY_CHANGED_AT,KEY_NO_OF_SUBSCRIBERS,KEY_STATUS },null, null, null, null, KEY_BID + " ASC");
        return cursor;
    }

    // Select rows from the database by batch code
    public Cursor selectByBATCHCODE3(String batch_code) 
    {
    	// Returns all rows with this batch code; the projection matches selectAll3, so column
    	// indexes agree between the two.
    	Cursor cursor = database.query(DATABASE_TABLE3, new String[] { KEY_ID,KEY_BID,KEY_TID,KEY_BATCH_CODE,KEY_PASSWORD,KEY_TITLE,KEY_REFERENCE,KEY_VERIFICATION,KEY_CREATED_AT,KEY_CHANGED_AT,KEY_NO_OF_SUBSCRIBERS,KEY_STATUS },KEY_BATCH_CODE + "=?", new String[] { String.valueOf(batch_code) }, null, null, null);
        return cursor;
    }

    /* T A B L E  # 4 :: subscribers */
    private ContentValues createContentValues4(String sid,String tid,String batch_code,String subscribed_at) 
    {
        // Copies the four subscriber arguments onto their column keys.
        ContentValues values = new ContentValues();
        
        values.put(KEY_SID, sid);
        values.put(KEY_TID, tid);
        values.put(KEY_BATCH_CODE, batch_code);
        values.put(KEY_SUBSCRIBED_AT, subscribed_at);
        
        return values;
    }

    // Insert a row into the database
    public long insert4(String sid,String tid,String batch_code,String subscribed_at) 
    {
        // Returns the new subscriber row id, or -1 if SQLite rejects the insert.
        ContentValues initialValues = createContentValues4(sid,tid,batch_code,subscribed_at);
        return database.insert(DATABASE_TABLE4, null, initialValues);
    }

    // Update a row in the database
    public boolean updateByID4(int id,String sid,String tid,String batch_code,String subscribed_at) 
    {
    	// Replaces all four subscriber columns of the row with this id.
    	ContentValues updateValues = createContentValues4(sid,tid,batch_code,subscribed_at);
        return database.update(DATABASE_TABLE4, updateValues, KEY_ID + "=" + id, null) > 0;
    }

    // Delete rows from the database
    public boolean deleteAll4() 
    {
        // Clears the whole subscribers table in one statement.
        return database.delete(DATABASE_TABLE4, null, null) > 0;
    }
    public boolean deleteByID4(int id) 
    {
        // Removes one subscriber row by numeric id and returns true if a row matched.
        return database.delete(DATABASE_TABLE4, KEY_ID + "=" + id, null) > 0;
    }

    // Select all rows from the database
    public Cursor selectAll4() 
    {
        // Projects five columns: id, sid, tid, batch_code and subscribed_at, in that index order.
        Cursor cursor = database.query(DATABASE_TABLE4, new String[] { KEY_ID,KEY_SID,KEY_TID,KEY_BATCH_CODE,KEY_SUBSCRIBED_AT },null, null, null, null, null);
        return cursor;
    }

    // Select a row from the database by ID column
    public Cursor selectByID4(int id) 
    {
    	// Gives an empty cursor when no subscriber row has this id.
    	Cursor cursor = database.query(DATABASE_TABLE4, new String[] { KEY_ID,KEY_SID,KEY_TID,KEY_BATCH_CODE,KEY_SUBSCRIBED_AT },KEY_ID + "=" + id, null, null, null, null);
        return cursor;
    }

    // Select rows from the database by batch code
    public Cursor selectByBATCHCODE4(String batch_code) 
    {
    	// Lists every subscriber row for one batch code, bound through the placeholder.
    	Cursor cursor = database.query(DATABASE_TABLE4, new String[] { KEY_ID,KEY_SID,KEY_TID,KEY_BATCH_CODE,KEY_SUBSCRIBED_AT },KEY_BATCH_CODE + "=?", new String[] { String.valueOf(batch_code) }, null, null, null);
        return cursor;
    }

    /* T A B L E  # 5 :: messages */
    private ContentValues createContentValues5(String mid,String tid,String batch_code,String type,String body,String feedback_reply,String filename,String filepath,String topic_id,String created_at,String scheduled_at,String status,String load_status,String percentage) 
    {
        // Copies 14 message arguments onto column keys; percentage and load_status are stored as
        // Strings like the rest.
        ContentValues values = new ContentValues();
        
        values.put(KEY_MID, mid);
        values.put(KEY_TID, tid);
        values.put(KEY_BATCH_CODE, batch_code);
        values.put(KEY_TYPE, type);
        values.put(KEY_BODY, body);
        values.put(KEY_FEEDBACK_REPLY, feedback_reply);
        values.put(KEY_FILENAME, filename);
        values.put(KEY_FILEPATH, filepath);
        values.put(KEY_TOPIC_ID, topic_id);
        values.put(KEY_CREATED_AT, created_at);
        values.put(KEY_SCHEDULED_AT, scheduled_at);
        values.put(KEY_STATUS, status);
        values.put(KEY_LOAD_STATUS, load_status);
        values.put(KEY_PERCENTAGE, percentage);
        
        return values;
    }

    // Insert a row into the database
    public long insert5(String mid,String tid,String batch_code,String type,String body,String feedback_reply,String filename,String filepath,String topic_id,String created_at,String scheduled_at,String status,String load_status,String percentage) 
    {
        // Returns the new message row id, or -1 if SQLite rejects the insert.
        ContentValues initialValues = createContentValues5(mid,tid,batch_code,type,body,feedback_reply,filename,filepath,topic_id,created_at,scheduled_at,status,load_status,percentage);
        return database.insert(DATABASE_TABLE5, null, initialValues);
    }

    // Update a row in the database
    public boolean updateByID5(int id,String mid,String tid,String batch_code,String type,String body,String feedback_reply,String filename,String filepath,String topic_id,String created_at,String scheduled_at,String status,String load_status,String percentage) 
    {
    	// Rewrites all 14 message columns of the row with this id; to change one field, a caller
    	// passes the current values for the rest.
    	ContentValues updateValues = createContentValues5(mid,tid,batch_code,type,body,feedback_reply,filename,filepath,topic_id,created_at,scheduled_at,status,load_status,percentage);
        return database.update(DATABASE_TABLE5, updateValues, KEY_ID + "=" + id, null) > 0;
    }

    // Delete rows from the database
    public boolean deleteAll5() 
    {
        // Empties the messages table; smessages is a separate table and is not affected.
        return database.delete(DATABASE_TABLE5, null, null) > 0;
    }
    public boolean deleteByID5(int id) 
    {
        // Removes one message row by numeric id and returns true if a row matched.
        return database.delete(DATABASE_TABLE5, KEY_ID + "=" + id, null) > 0;
    }

    // Select all rows from the database
    public Cursor selectAll5() 
    {
        // Projects 15 columns: id first, then the 14 builder columns in builder order, so
        // percentage is at index 14.
        Cursor cursor = database.query(DATABASE_TABLE5, new String[] { KEY_ID,KEY_MID,KEY_TID,KEY_BATCH_CODE,KEY_TYPE,KEY_BODY,KEY_FEEDBACK_REPLY,KEY_FILENAME,KEY_FILEPATH,KEY_TOPIC_ID,KEY_CREATED_AT,KEY_SCHEDULED_AT,KEY_STATUS,KEY_LOAD_STATUS,KEY_PERCENTAGE },null, null, null, null, null);
        return cursor;
    }

    // Select rows from the database by mid column
    public Cursor selectByMID5(String mid) 
    {
    	// Filters by mid text; nothing here keeps mid unique, so the cursor may hold several rows.
    	Cursor cursor = database.query(DATABASE_TABLE5, new String[] { KEY_ID,KEY_MID,KEY_TID,KEY_BATCH_CODE,KEY_TYPE,KEY_BODY,KEY_FEEDBACK_REPLY,KEY_FILENAME,KEY_FILEPATH,KEY_TOPIC_ID,KEY_CREATED_AT,KEY_SCHEDULED_AT,KEY_STATUS,KEY_LOAD_STATUS,KEY_PERCENTAGE },KEY_MID + "=?", new String[] { String.valueOf(mid) }, null, null, null);
        return cursor;
    }

    // Select rows from the database by batch code
    public Cursor selectByBATCHCODE5(String batch_code) 
    {
    	// Returns every message of one batch, with no order clause.
    	Cursor cursor = database.query(DATABASE_TABLE5, new String[] { KEY_ID,KEY_MID,KEY_TID,KEY_BATCH_CODE,KEY_TYPE,KEY_BODY,KEY_FEEDBACK_REPLY,KEY_FILENAME,KEY_FILEPATH,KEY_TOPIC_ID,KEY_CREATED_AT,KEY_SCHEDULED_AT,KEY_STATUS,KEY_LOAD_STATUS,KEY_PERCENTAGE },KEY_BATCH_CODE + "=?", new String[] { String.valueOf(batch_code) }, null, null, null);
        return cursor;
    }

    /* T A B L E  # 6 :: topics */
    private ContentValues createContentValues6(String topic_id,String tid,String batch_code,String topic_title,String topic_body) 
    {
        // Writes five topic columns, including tid and batch_code.
        ContentValues values = new ContentValues();
        
        values.put(KEY_TOPIC_ID, topic_id);
        values.put(KEY_TID, tid);
        values.put(KEY_BATCH_CODE, batch_code);
        values.put(KEY_TOPIC_TITLE, topic_title);
        values.put(KEY_TOPIC_BODY, topic_body);
        
        return values;
    }

    // Insert a row into the database
    public long insert6(String topic_id,String tid,String batch_code,String topic_title,String topic_body) 
    {
        // Returns the new topic row id, or -1 if SQLite rejects the insert.
        ContentValues initialValues = createContentValues6(topic_id,tid,batch_code,topic_title,topic_body);
        return database.insert(DATABASE_TABLE6, null, initialValues);
    }

    // Update a row in the database
    public boolean updateByID6(int id,String topic_id,String tid,String batch_code,String topic_title,String topic_body) 
    {
    	// Replaces all five topic columns of the row with this id.
    	ContentValues updateValues = createContentValues6(topic_id,tid,batch_code,topic_title,topic_body);
        return database.update(DATABASE_TABLE6, updateValues, KEY_ID + "=" + id, null) > 0;
    }

    // Delete rows from the database
    public boolean deleteAll6() 
    {
        // Removes every row of the topics table; topic_details rows are a separate table and stay.
        return database.delete(DATABASE_TABLE6, null, null) > 0;
    }
    public boolean deleteByID6(int id) 
    {
        // Removes one topic row by numeric id and returns true if a row matched.
        return database.delete(DATABASE_TABLE6, KEY_ID + "=" + id, null) > 0;
    }

    // Select all rows from the database
    public Cursor selectAll6() 
    {
        // Only four columns come back, id, topic_id, title and body at indexes 0 to 3; the tid and
        // batch_code written by insert6 are not in the projection.
        Cursor cursor = database.query(DATABASE_TABLE6, new String[] { KEY_ID,KEY_TOPIC_ID,KEY_TOPIC_TITLE,KEY_TOPIC_BODY },null, null, null, null, null);
        return cursor;
    }

    // Select rows from the database by topic ID
    public Cursor selectByTOPICID6(String topic_id) 
    {
    	// Uses the same four-column projection, filtered by topic_id.
    	Cursor cursor = database.query(DATABASE_TABLE6, new String[] { KEY_ID,KEY_TOPIC_ID,KEY_TOPIC_TITLE,KEY_TOPIC_BODY },KEY_TOPIC_ID + "=?", new String[] { String.valueOf(topic_id) }, null, null, null);
        return cursor;
    }

    /* T A B L E  # 7 :: topic_details */
    private ContentValues createContentValues7(String topic_id,String tid,String batch_code,String date,String time,String details) 
    {
        // Copies the six topic detail arguments; date and time are kept as two separate String
        // columns.
        ContentValues values = new ContentValues();
        
        values.put(KEY_TOPIC_ID, topic_id);
        values.put(KEY_TID, tid);
        values.put(KEY_BATCH_CODE, batch_code);
        values.put(KEY_DATE, date);
        values.put(KEY_TIME, time);
        values.put(KEY_DETAILS, details);
        
        return values;
    }

    // Insert a row into the database
    public long insert7(String topic_id,String tid,String batch_code,String date,String time,String details) 
    {
        // Returns the new detail row id, or -1 if SQLite rejects the insert.
        ContentValues initialValues = createContentValues7(topic_id,tid,batch_code,date,time,details);
        return database.insert(DATABASE_TABLE7, null, initialValues);
    }

    // Update a row in the database
    public boolean updateByID7(int id,String topic_id,String tid,String batch_code,String date,String time,String details) 
    {
    	// Replaces all six columns of the detail row with this id.
    	ContentValues updateValues = createContentValues7(topic_id,tid,batch_code,date,time,details);
        return database.update(DATABASE_TABLE7, updateValues, KEY_ID + "=" + id, null) > 0;
    }

    // Delete rows from the database
    public boolean deleteAll7() 
    {
        // Removes every row of the topic_details table.
        return database.delete(DATABASE_TABLE7, null, null) > 0;
    }
    public boolean deleteByID7(int id) 
    {
        // Removes one detail row by numeric id and returns true if a row matched.
        return database.delete(DATABASE_TABLE7, KEY_ID + "=" + id, null) > 0;
    }

    // Select all rows from the database
    public Cursor selectAll7() 
    {
        // Returns five columns, id, topic_id, date, time and details, leaving out the stored tid
        // and batch_code.
        Cursor cursor = database.query(DATABASE_TABLE7, new String[] { KEY_ID,KEY_TOPIC_ID,KEY_DATE,KEY_TIME,KEY_DETAILS },null, null, null, null, null);
        return cursor;
    }

    // Select rows from the database by topic ID
    public Cursor selectByTOPICID7(String topic_id) 
    {
    	// Lists all detail rows of one topic, in no set order.
    	Cursor cursor = database.query(DATABASE_TABLE7, new String[] { KEY_ID,KEY_TOPIC_ID,KEY_DATE,KEY_TIME,KEY_DETAILS },KEY_TOPIC_ID + "=?", new String[] { String.valueOf(topic_id) }, null, null, null);
        return cursor;
    }

    /* T A B L E  # 8 :: feedbacks */
    private ContentValues createContentValues8(String fid,String sid,String tid,String batch_code,String type,String body,String filename,String filepath,String created_at,String status) 
    {
        // Copies the ten feedback arguments, linking a student, teacher and batch code to each
        // feedback.
        ContentValues values = new ContentValues();
        
        values.put(KEY_FID, fid);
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

    // Insert a row into the database
    public long insert8(String fid,String sid,String tid,String batch_code,String type,String body,String filename,String filepath,String created_at,String status) 
    {
        // Returns the new feedback row id, or -1 if SQLite rejects the insert.
        ContentValues initialValues = createContentValues8(fid,sid,tid,batch_code,type,body,filename,filepath,created_at,status);
        return database.insert(DATABASE_TABLE8, null, initialValues);
    }

    // Update a row in the database
    public boolean updateByID8(int id,String fid,String sid,String tid,String batch_code,String type,String body,String filename,String filepath,String created_at,String status) 
    {
    	// Replaces all ten feedback columns of the row with this id.
    	ContentValues updateValues = createContentValues8(fid,sid,tid,batch_code,type,body,filename,filepath,created_at,status);
        return database.update(DATABASE_TABLE8, updateValues, KEY_ID + "=" + id, null) > 0;
    }

    // Delete rows from the database
    public boolean deleteAll8() 
    {
        // Removes every row of the feedbacks table.
        return database.delete(DATABASE_TABLE8, null, null) > 0;
    }
    public boolean deleteByID8(int id) 
    {
        // Removes one feedback row by numeric id and returns true if a row matched.
        return database.delete(DATABASE_TABLE8, KEY_ID + "=" + id, null) > 0;
    }

    // Select all rows from the database
    public Cursor selectAll8() 
    {
        // Projects 11 columns, id first, then the builder's order.
        Cursor cursor = database.query(DATABASE_TABLE8, new String[] { KEY_ID,KEY_FID,KEY_SID,KEY_TID,KEY_BATCH_CODE,KEY_TYPE,KEY_BODY,KEY_FILENAME,KEY_FILEPATH,KEY_CREATED_AT,KEY_STATUS },null, null, null, null, null);
        return cursor;
    }

    // Select a row from the database by ID column
    public Cursor selectByID8(int id) 
    {
    	// Gives an empty cursor when no feedback row has this id.
    	Cursor cursor = database.query(DATABASE_TABLE8, new String[] { KEY_ID,KEY_FID,KEY_SID,KEY_TID,KEY_BATCH_CODE,KEY_TYPE,KEY_BODY,KEY_FILENAME,KEY_FILEPATH,KEY_CREATED_AT,KEY_STATUS },KEY_ID + "=" + id, null, null, null, null);
        return cursor;
    }

    // Select rows from the database by batch code
    public Cursor selectByBATCHCODE8(String batch_code)
    {
    	// Returns every feedback row for one batch code.
    	Cursor cursor = database.query(DATABASE_TABLE8, new String[] { KEY_ID,KEY_FID,KEY_SID,KEY_TID,KEY_BATCH_CODE,KEY_TYPE,KEY_BODY,KEY_FILENAME,KEY_FILEPATH,KEY_CREATED_AT,KEY_STATUS },KEY_BATCH_CODE + "=?", new String[] { String.valueOf(batch_code) }, null, null, null);
        return cursor;
    }

    /* T A B L E  # 9 :: counters */
    private ContentValues createContentValues9(String subscribers,String feedbacks) 
    {
        // The two-column builder is used for insert and full update; the two builders after it
        // each hold one column for partial updates.
        ContentValues values = new ContentValues();
        
        values.put(KEY_SUBSCRIBERS, subscribers);
        values.put(KEY_FEEDBACKS, feedbacks);
        
        return values;
    }
    private ContentValues createContentValues91(String subscribers) 
    {
        // Only the subscribers column goes in, so an update made from it leaves the feedbacks
        // count unchanged.
        ContentValues values = new ContentValues();
        
        values.put(KEY_SUBSCRIBERS, subscribers);
        
        return values;
    }
    private ContentValues createContentValues92(String feedbacks)
    {
        // Only the feedbacks column goes in, leaving the subscribers count unchanged.
        ContentValues values = new ContentValues();
        
        values.put(KEY_FEEDBACKS, feedbacks);
        
        return values;
    }

    // Insert a row into the database
    public long insert9(String subscribers,String feedbacks) 
    {
        // Returns the new counters row id, or -1 if SQLite rejects the insert.
        ContentValues initialValues = createContentValues9(subscribers,feedbacks);
        return database.insert(DATABASE_TABLE9, null, initialValues);
    }

    // Update a row in the database
    public boolean updateByID9(int id,String subscribers,String feedbacks) 
    {
    	// Sets both counts on the row with this id in one statement.
    	ContentValues updateValues = createContentValues9(subscribers,feedbacks);
        return database.update(DATABASE_TABLE9, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    public boolean updateByID91(int id,String subscribers) 
    {
    	// Changes the subscribers count alone; a caller that wants to add to it reads the current
    	// value first, since this method only overwrites.
    	ContentValues updateValues = createContentValues91(subscribers);
        return database.update(DATABASE_TABLE9, updateValues, KEY_ID + "=" + id, null) > 0;
    }
    public boolean updateByID92(int id,String feedbacks) 
    {
    	// Changes the feedbacks count alone, overwriting the stored value as the method above
    	// does.
    	ContentValues updateValues = createContentValues92(feedbacks);
        return database.update(DATABASE_TABLE9, updateValues, KEY_ID + "=" + id, null) > 0;
    }

    // Delete rows from the database
    public boolean deleteAll9() 
    {
        // Removes every counters row.
        return database.delete(DATABASE_TABLE9, null, null) > 0;
    }
    
    public boolean deleteByID9(int id) 
    {
        // Removes one counters row by numeric id and returns true if a row matched.
        return database.delete(DATABASE_TABLE9, KEY_ID + "=" + id, null) > 0;
    }

    // Select all rows from the database
    public Cursor selectAll9() 
    {
        // Returns id, subscribers and feedbacks at indexes 0, 1 and 2.
        Cursor cursor = database.query(DATABASE_TABLE9, new String[] { KEY_ID,KEY_SUBSCRIBERS,KEY_FEEDBACKS },null, null, null, null, null);
        return cursor;
    }

    // Select a row from the database by ID column
    public Cursor selectByID9(int id) 
    {
    	// Gives an empty cursor when no counters row has this id.
    	Cursor cursor = database.query(DATABASE_TABLE9, new String[] { KEY_ID,KEY_SUBSCRIBERS,KEY_FEEDBACKS },KEY_ID + "=" + id, null, null, null, null);
        return cursor;
    }

    /* T A B L E  # 10 :: settings */
    private ContentValues createContentValues101(String language) 
    {
        // One-column map holding only the language value.
        ContentValues values = new ContentValues();
        
        values.put(KEY_LANGUAGE, language);
        
        return values;
    }

    // Insert a row into the database
    public long insert101(String language) 
    {
        // Returns the new settings row id, or -1 if SQLite rejects the insert.
        ContentValues initialValues = createContentValues101(language);
        return database.insert(DATABASE_TABLE10, null, initialValues);
    }

    // Update a row in the database
    public boolean updateByID101(int id,String language) 
    {
    	// Returns false when no settings row has this id, which tells the caller to insert
    	// instead.
    	ContentValues updateValues = createContentValues101(language);
        return database.update(DATABASE_TABLE10, updateValues, KEY_ID + "=" + id, null) > 0;
    }

    // Select a row from the database by ID column
    public Cursor selectByID101(int id) 
    {
    	// Reads id and language for one row; this table has no select-all method.
    	Cursor cursor = database.query(DATABASE_TABLE10, new String[] { KEY_ID,KEY_LANGUAGE },KEY_ID + "=" + id, null, null, null, null);
        return cursor;
    }

    /* T A B L E  # 11 :: apphits */
    private ContentValues createContentValues111(String hits) 
    {
        // One-column map holding only the hits value, stored as a String.
        ContentValues values = new ContentValues();
        
        values.put(KEY_HITS, hits);
        
        return values;
    }

    // Insert a row into the database
    public long insert111(String hits) 
    {
        // Returns the new apphits row id, or -1 if SQLite rejects the insert.
        ContentValues initialValues = createContentValues111(hits);
        return database.insert(DATABASE_TABLE11, null, initialValues);
    }

    // Update a row in the database
    public boolean updateByID111(int id,String hits) 
    {
    	// Overwrites the hits value of the row with this id; no increment is done here.
    	ContentValues updateValues = createContentValues111(hits);
        return database.update(DATABASE_TABLE11, updateValues, KEY_ID + "=" + id, null) > 0;
    }

    // Select a row from the database by ID column
    public Cursor selectByID111(int id)
    {
    	// Reads id and hits for one row, with an empty cursor when the id is missing.
    	Cursor cursor = database.query(DATABASE_TABLE11, new String[] { KEY_ID,KEY_HITS },KEY_ID + "=" + id, null, null, null, null);
        return cursor;
    }

    /* T A B L E  # 12 :: smessages */
    private ContentValues createContentValues12(String mid,String tid,String batch_code,String type,String body,String feedback_reply,String filename,String filepath,String topic_id,String topic_title,String topic_body,String topic_json_data,String created_at,String scheduled_at,String status,String load_status,String percentage) 
    {
        // Copies 17 arguments: the 14 message columns plus topic title, topic body and topic JSON
        // data. It overloads the three-argument teacher builder of the same name.
        ContentValues values = new ContentValues();
        
        values.put(KEY_MID, mid);
        values.put(KEY_TID, tid);
        values.put(KEY_BATCH_CODE, batch_code);
        values.put(KEY_TYPE, type);
        values.put(KEY_BODY, body);
        values.put(KEY_FEEDBACK_REPLY, feedback_reply);
        values.put(KEY_FILENAME, filename);
        values.put(KEY_FILEPATH, filepath);
        values.put(KEY_TOPIC_ID, topic_id);
        values.put(KEY_TOPIC_TITLE, topic_title);
        values.put(KEY_TOPIC_BODY, topic_body);
        values.put(KEY_TOPIC_JSON_DATA, topic_json_data);
        values.put(KEY_CREATED_AT, created_at);
        values.put(KEY_SCHEDULED_AT, scheduled_at);
        values.put(KEY_STATUS, status);
        values.put(KEY_LOAD_STATUS, load_status);
        values.put(KEY_PERCENTAGE, percentage);

        return values;
    }

    // Insert a row into the database
    public long insert12(String mid,String tid,String batch_code,String type,String body,String feedback_reply,String filename,String filepath,String topic_id,String topic_title,String topic_body,String topic_json_data,String created_at,String scheduled_at,String status,String load_status,String percentage) 
    {
        // Returns the new smessages row id, or -1 if SQLite rejects the insert.
        ContentValues initialValues = createContentValues12(mid,tid,batch_code,type,body,feedback_reply,filename,filepath,topic_id,topic_title,topic_body,topic_json_data,created_at,scheduled_at,status,load_status,percentage);
        return database.insert(DATABASE_TABLE12, null, initialValues);
    }

    // Update a row in the database
    public boolean updateByID12(int id,String mid,String tid,String batch_code,String type,String body,String feedback_reply,String filename,String filepath,String topic_id,String topic_title,String topic_body,String topic_json_data,String created_at,String scheduled_at,String status,String load_status,String percentage) 
    {
    	// This 18-parameter updateByID12 writes to smessages, while the four-parameter one above
    	// writes to teachers; the argument count alone picks the table.
    	ContentValues updateValues = createContentValues12(mid,tid,batch_code,type,body,feedback_reply,filename,filepath,topic_id,topic_title,topic_body,topic_json_data,created_at,scheduled_at,status,load_status,percentage);
        return database.update(DATABASE_TABLE12, updateValues, KEY_ID + "=" + id, null) > 0;
    }

    // Delete rows from the database
    public boolean deleteAll12() 
    {
        // Empties smessages only; the messages table is not touched.
        return database.delete(DATABASE_TABLE12, null, null) > 0;
    }
    public boolean deleteByID12(int id) 
    {
        // Removes one smessages row by numeric id and returns true if a row matched.
        return database.delete(DATABASE_TABLE12, KEY_ID + "=" + id, null) > 0;
    }

    // Select all rows from the database
    public Cursor selectAll12() 
    {
        // Projects 18 columns, id first, then the builder's 17 in order, so percentage is at index
        // 17.
        Cursor cursor = database.query(DATABASE_TABLE12, new String[] { KEY_ID,KEY_MID,KEY_TID,KEY_BATCH_CODE,KEY_TYPE,KEY_BODY,KEY_FEEDBACK_REPLY,KEY_FILENAME,KEY_FILEPATH,KEY_TOPIC_ID,KEY_TOPIC_TITLE,KEY_TOPIC_BODY,KEY_TOPIC_JSON_DATA,KEY_CREATED_AT,KEY_SCHEDULED_AT,KEY_STATUS,KEY_LOAD_STATUS,KEY_PERCENTAGE },null, null, null, null, null);
        return cursor;
    }

    // Select rows from the database by mid column
    public Cursor selectByMID12(String mid) 
    {
    	// Filters by mid text and may return several rows if the same mid was stored more than
    	// once.
    	Cursor cursor = database.query(DATABASE_TABLE12, new String[] { KEY_ID,KEY_MID,KEY_TID,KEY_BATCH_CODE,KEY_TYPE,KEY_BODY,KEY_FEEDBACK_REPLY,KEY_FILENAME,KEY_FILEPATH,KEY_TOPIC_ID,KEY_TOPIC_TITLE,KEY_TOPIC_BODY,KEY_TOPIC_JSON_DATA,KEY_CREATED_AT,KEY_SCHEDULED_AT,KEY_STATUS,KEY_LOAD_STATUS,KEY_PERCENTAGE },KEY_MID + "=?", new String[] { String.valueOf(mid) }, null, null, null);
        return cursor;
    }

    // Select rows from the database by batch code
    public Cursor selectByBATCHCODE12(String batch_code) 
    {
    	// Returns every smessages row for one batch code, with no order clause.
    	Cursor cursor = database.query(DATABASE_TABLE12, new String[] { KEY_ID,KEY_MID,KEY_TID,KEY_BATCH_CODE,KEY_TYPE,KEY_BODY,KEY_FEEDBACK_REPLY,KEY_FILENAME,KEY_FILEPATH,KEY_TOPIC_ID,KEY_TOPIC_TITLE,KEY_TOPIC_BODY,KEY_TOPIC_JSON_DATA,KEY_CREATED_AT,KEY_SCHEDULED_AT,KEY_STATUS,KEY_LOAD_STATUS,KEY_PERCENTAGE },KEY_BATCH_CODE + "=?", new String[] { String.valueOf(batch_code) }, null, null, null);
        return cursor;
    }

    /* T A B L E  # 13 :: qmessages */
    private ContentValues createContentValues13(String qid,String message,String status)
    {
        // Three-column map for qmessages; it overloads the one-argument password builder above.
        ContentValues values = new ContentValues();
        
        values.put(KEY_QID, qid);
        values.put(KEY_MESSAGE, message);
        values.put(KEY_STATUS, status);
        
        return values;
    }

    // Insert a row into the database
    public long insert13(String qid,String message,String status)
    {
        // Returns the new qmessages row id, or -1 if SQLite rejects the insert.
        ContentValues initialValues = createContentValues13(qid,message,status);
        return database.insert(DATABASE_TABLE13, null, initialValues);
    }

    // Update a row in the database by qid
    public boolean updateByID13(String qid,String message,String status)
    {
    	// Despite the name, this overload filters on qid, not id, and writes that qid back
    	// unchanged. An int first argument picks the teacher password update instead, so the
    	// argument type decides which table changes.
    	ContentValues updateValues = createContentValues13(qid,message,status);
        return database.update(DATABASE_TABLE13, updateValues, KEY_QID + "=?", new String[] { String.valueOf(qid) }) > 0;
    }

    // Delete rows from the database
    public boolean deleteAll13() 
    {
        // Removes every row of the qmessages table.
        return database.delete(DATABASE_TABLE13, null, null) > 0;
    }
    public boolean deleteByID13(String qid) 
    {
        // Also keyed by qid text, so it removes every row whose qid equals the argument.
        return database.delete(DATABASE_TABLE13, KEY_QID + "=?", new String[] { String.valueOf(qid) }) > 0;
    }

    // Select all rows from the database
    public Cursor selectAll13() 
    {
        // Returns id, qid, message and status at indexes 0 to 3.
        Cursor cursor = database.query(DATABASE_TABLE13, new String[] { KEY_ID,KEY_QID,KEY_MESSAGE,KEY_STATUS },null, null, null, null, null);
        return cursor;
    }

    // Select a row from the database by qid
    public Cursor selectByQID13(String qid) 
    {
    	// Gives an empty cursor when no row has this qid, and several rows when the qid repeats.
    	Cursor cursor = database.query(DATABASE_TABLE13, new String[] { KEY_ID,KEY_QID,KEY_MESSAGE,KEY_STATUS },KEY_QID + "=?", new String[] { String.valueOf(qid) }, null, null, null);
        return cursor;
    }

}
