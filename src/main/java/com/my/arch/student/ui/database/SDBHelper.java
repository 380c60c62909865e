/*
 * Creates and versions the local SQLite database ArchDatabase.db used by the student side.
 * onCreate runs the nine create-table statements when the file does not yet exist, and onUpgrade
 * drops all nine tables and recreates them, so raising DATABASE_VERSION discards every stored row.
 * Apart from the autoincrement id key, every column is declared as text, so dates, counters and
 * flags are stored as strings.
 */
package com.my.arch.student.ui.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SDBHelper extends SQLiteOpenHelper {

	/**
	 * Student profile table; its sid column is what SMessageService reads back as the student's
	 * id.
	 */
	private static final String DATABASE_TABLE1= "create table students(" + "id integer primary key autoincrement," + "sid text," + "username text," + "password text," + "firstname text," + "middlename text," + "lastname text," + "gender text," + "date_of_birth text," + "age text," + "qualification text," + "phone_number text," + "email_id text," + "address text," + "city text," + "country text," + "profile_photo_filename text," + "profile_photo_filepath text," + "created_at text," + "changed_at text," + "register_from text," + "unique_id text," + "push_id text," + "platform text," + "version text," + "status text);";

	private static final String DATABASE_TABLE2= "create table teachers(" + "id integer primary key autoincrement," + "tid text," + "username text," + "password text," + "reset_code text," + "timezone text," + "firstname text," + "middlename text," + "lastname text," + "display_name text," + "gender text," + "date_of_birth text," + "age text," + "qualification text," + "about_me text," + "teacher_code text," + "phone_number text," + "email_id text," + "address text," + "city text," + "country text," + "profile_photo_filename text," + "profile_photo_filepath text," + "created_at text," + "changed_at text," + "register_from text," + "unique_id text," + "push_id text," + "platform text," + "version text," + "status text);";

	/**
	 * last_ts and counter have text affinity, so SQLite compares them as strings, where "9" sorts
	 * after "10".
	 */
	private static final String DATABASE_TABLE3= "create table batches(" + "id integer primary key autoincrement," + "batch_code text," + "tid text," + "title text," + "reference text," + "created_at text," + "changed_at text," + "subscribed_at text," + "last_ts text," + "counter text);";

	/**
	 * Message delivery progress is held in status, load_status and percentage beside the created,
	 * scheduled, send and delivered times.
	 */
	private static final String DATABASE_TABLE4= "create table messages(" + "id integer primary key autoincrement," + "mid text," + "tid text," + "batch_code text," + "sid text," + "type text," + "body text," + "feedback_reply text," + "filename text," + "filepath text," + "topic_id text," + "created_at text," + "scheduled_at text," + "send_at text," + "delivered_at text," + "status text," + "load_status text," + "percentage text);";

	/**
	 * Topics and their dated details are linked only by the topic_id text column; no foreign key
	 * ties them.
	 */
	private static final String DATABASE_TABLE5= "create table topics(" + "id integer primary key autoincrement," + "topic_id text," + "tid text," + "batch_code text," + "topic_title text," + "topic_body text);";

	private static final String DATABASE_TABLE6= "create table topic_details(" + "id integer primary key autoincrement," + "topic_id text," + "tid text," + "batch_code text," + "date text," + "time text," + "details text);";

	private static final String DATABASE_TABLE7= "create table feedbacks(" + "id integer primary key autoincrement," + "sid text," + "tid text," + "batch_code text," + "type text," + "body text," + "filename text," + "filepath text," + "created_at text," + "status text);";

	private static final String DATABASE_TABLE10= "create table settings(" + "id integer primary key autoincrement," + "language text );";

	private static final String DATABASE_TABLE11= "create table app_type(" + "id integer primary key autoincrement," + "type text );";

	public static final String DATABASE_NAME= "ArchDatabase.db";

	/**
	 * Changing this value makes SQLiteOpenHelper call onUpgrade, which rebuilds the schema from
	 * empty.
	 */
	private static final int DATABASE_VERSION= 4;

	public SDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_TABLE1);
		database.execSQL(DATABASE_TABLE2);
		database.execSQL(DATABASE_TABLE3);
		database.execSQL(DATABASE_TABLE4);
		database.execSQL(DATABASE_TABLE5);
		database.execSQL(DATABASE_TABLE6);
		database.execSQL(DATABASE_TABLE7);
		database.execSQL(DATABASE_TABLE10);
		database.execSQL(DATABASE_TABLE11);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS students");
		db.execSQL("DROP TABLE IF EXISTS teachers");
		db.execSQL("DROP TABLE IF EXISTS batches");
		db.execSQL("DROP TABLE IF EXISTS messages");
		db.execSQL("DROP TABLE IF EXISTS topics");
		db.execSQL("DROP TABLE IF EXISTS topic_details");
		db.execSQL("DROP TABLE IF EXISTS feedbacks");
		db.execSQL("DROP TABLE IF EXISTS settings");
		db.execSQL("DROP TABLE IF EXISTS app_type");
		onCreate(db);
	}
}
