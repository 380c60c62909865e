/*
 * Defines the SQLite schema for the teacher app as thirteen table-creation strings, all run by
 * onCreate when the database file is first made. SQLiteOpenHelper compares the version stored in
 * the file with DATABASE_VERSION and calls onCreate for a new file or onUpgrade for an older one.
 * onUpgrade drops every table and reruns onCreate, so these strings are the only migration path
 * and stored rows do not survive a version change. Every column except the autoincrement id is
 * declared text, so numbers, counts and timestamps are stored and read back as strings.
 */
package com.my.arch.teacher.ui.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TDBHelper extends SQLiteOpenHelper {

    /**
     * File name inside the app's database directory; public so other code can open or refer to the
     * same file.
     */
    public static final String DATABASE_NAME = "ArchTeacherDatabase.db";
    /**
     * Raising this number makes the next open of an older file run onUpgrade, which drops all
     * thirteen tables with their rows before recreating them empty.
     */
    private static final int DATABASE_VERSION = 13;

    /**
     * The profile fragment looks up display_name, firstname, lastname, about_me, phone_number,
     * email_id, tid and timezone by these exact names through getColumnIndex, so renaming a column
     * here breaks those reads.
     */
    private static final String DATABASE_TABLE1 = "create table teachers(" +
            "id integer primary key autoincrement," +
            "tid text," +
            "username text," +
            "password text," +
            "reset_code text," +
            "referral_code text," +
            "timezone text," +
            "firstname text," +
            "middlename text," +
            "lastname text," +
            "display_name text," +
            "gender text," +
            "date_of_birth text," +
            "age text," +
            "qualification text," +
            "about_me text," +
            "teacher_code text," +
            "phone_number text," +
            "email_id text," +
            "address text," +
            "city text," +
            "country text," +
            "profile_photo_filename text," +
            "profile_photo_filepath text," +
            "created_at text," +
            "changed_at text," +
            "register_from text," +
            "unique_id text," +
            "push_id text," +
            "platform text," +
            "version text," +
            "no_of_subscribers text," +
            "no_of_feedbacks text," +
            "tstatus text," +
            "status text);";

    /**
     * Student records use sid as their textual key; like every table here, it declares no
     * uniqueness beyond the numeric id.
     */
    private static final String DATABASE_TABLE2 = "create table students(" +
            "id integer primary key autoincrement," +
            "sid text," +
            "username text," +
            "password text," +
            "firstname text," +
            "middlename text," +
            "lastname text," +
            "gender text," +
            "date_of_birth text," +
            "age text," +
            "qualification text," +
            "phone_number text," +
            "email_id text," +
            "address text," +
            "city text," +
            "country text," +
            "profile_photo_filename text," +
            "profile_photo_filepath text," +
            "created_at text," +
            "changed_at text," +
            "register_from text," +
            "unique_id text," +
            "push_id text," +
            "platform text," +
            "version text," +
            "status text);";

    /**
     * Batches hold tid and batch_code as plain text with no foreign key, so keeping them
     * consistent with the teachers table is left to the code that writes rows.
     */
    private static final String DATABASE_TABLE3 = "create table batches(" +
            "id integer primary key autoincrement," +
            "bid text," +
            "tid text," +
            "batch_code text," +
            "password text," +
            "title text," +
            "reference text," +
            "verification text," +
            "created_at text," +
            "changed_at text," +
            "no_of_subscribers text," +
            "status text);";

    /**
     * Links a student, a teacher and a batch code; nothing prevents inserting the same sid and
     * batch_code twice.
     */
    private static final String DATABASE_TABLE4 = "create table subscribers(" +
            "id integer primary key autoincrement," +
            "sid text," +
            "tid text," +
            "batch_code text," +
            "subscribed_at text);";

    /**
     * Upload progress is kept in load_status and percentage, both as text, so callers must parse
     * them to compare numerically.
     */
    private static final String DATABASE_TABLE5 = "create table messages(" +
            "id integer primary key autoincrement," +
            "mid text," +
            "tid text," +
            "batch_code text," +
            "type text," +
            "body text," +
            "feedback_reply text," +
            "filename text," +
            "filepath text," +
            "topic_id text," +
            "created_at text," +
            "scheduled_at text," +
            "status text,"+
            "load_status text,"+
            "percentage text);";

    /**
     * Topics and topic_details share topic_id, tid and batch_code as text keys; no relation
     * between the two tables is declared.
     */
    private static final String DATABASE_TABLE6 = "create table topics(" +
            "id integer primary key autoincrement," +
            "topic_id text," +
            "tid text," +
            "batch_code text," +
            "topic_title text," +
            "topic_body text);";

    private static final String DATABASE_TABLE7 = "create table topic_details(" +
            "id integer primary key autoincrement," +
            "topic_id text," +
            "tid text," +
            "batch_code text," +
            "date text," +
            "time text," +
            "details text);";

    private static final String DATABASE_TABLE8 = "create table feedbacks(" +
            "id integer primary key autoincrement," +
            "fid text," +
            "sid text," +
            "tid text," +
            "batch_code text," +
            "type text," +
            "body text," +
            "filename text," +
            "filepath text," +
            "created_at text," +
            "status text);";

    /**
     * Holds subscriber and feedback counts as text rather than integers.
     */
    private static final String DATABASE_TABLE9 = "create table counters(" +
            "id integer primary key autoincrement," +
            "subscribers text," +
            "feedbacks text);";

    /**
     * The profile fragment parses language with Integer.parseInt and treats 0 as English and 1 as
     * French, so this column must hold numeric text.
     */
    private static final String DATABASE_TABLE10 = "create table settings(" +
            "id integer primary key autoincrement," +
            "language text );";

    private static final String DATABASE_TABLE11 = "create table apphits(" +
            "id integer primary key autoincrement," +
            "hits text);";

    /**
     * Repeats the messages columns and adds topic_title, topic_body and topic_json_data, so one
     * row carries its topic content without a join on the topics table.
     */
    private static final String DATABASE_TABLE12 = "create table smessages(" +
            "id integer primary key autoincrement,"+
            "mid text," +
            "tid text," +
            "batch_code text," +
            "type text," +
            "body text," +
            "feedback_reply text," +
            "filename text," +
            "filepath text," +
            "topic_id text," +
            "topic_title text," +
            "topic_body text,"+
            "topic_json_data text,"+
            "created_at text," +
            "scheduled_at text," +
            "status text," +
            "load_status text," +
            "percentage text);";

    /**
     * Minimal table of qid, message and status, all as text.
     */
    private static final String DATABASE_TABLE13 = "create table qmessages(" +
            "id integer primary key autoincrement,"+
            "qid text," +
            "message text," +
            "status text);";

    /**
     * The null factory selects the default cursor type; the file is created or opened only when a
     * readable or writable database is first requested, not here.
     */
    public TDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_TABLE1);
        db.execSQL(DATABASE_TABLE2);
        db.execSQL(DATABASE_TABLE3);
        db.execSQL(DATABASE_TABLE4);
        db.execSQL(DATABASE_TABLE5);
        db.execSQL(DATABASE_TABLE6);
        db.execSQL(DATABASE_TABLE7);
        db.execSQL(DATABASE_TABLE8);
        db.execSQL(DATABASE_TABLE9);
        db.execSQL(DATABASE_TABLE10);
        db.execSQL(DATABASE_TABLE11);
        db.execSQL(DATABASE_TABLE12);
        db.execSQL(DATABASE_TABLE13);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets the upgrade run even when a table is absent; oldVersion and newVersion
        // are ignored, so upgrading from 1 or from 12 to 13 does exactly the same work.
        db.execSQL("DROP TABLE IF EXISTS teachers");
        db.execSQL("DROP TABLE IF EXISTS students");
        db.execSQL("DROP TABLE IF EXISTS batches");
        db.execSQL("DROP TABLE IF EXISTS subscribers");
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS topics");
        db.execSQL("DROP TABLE IF EXISTS topic_details");
        db.execSQL("DROP TABLE IF EXISTS feedbacks");
        db.execSQL("DROP TABLE IF EXISTS counters");
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("DROP TABLE IF EXISTS apphits");
        db.execSQL("DROP TABLE IF EXISTS smessages");
        db.execSQL("DROP TABLE IF EXISTS qmessages");
        // Rebuilds all tables empty with the current schema, so after any upgrade the app starts
        // without stored rows.
        onCreate(db);
    }
}
