/*
 * Checks under Robolectric that a fresh install creates both the teacher and the student database.
 * Each adapter's first settings insert must get id 1 and read back its language value. Each
 * helper's database must then hold at least the listed tables.
 */
package com.my.arch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.my.arch.student.ui.database.SDBAdapter;
import com.my.arch.student.ui.database.SDBHelper;
import com.my.arch.teacher.ui.database.TDBAdapter;
import com.my.arch.teacher.ui.database.TDBHelper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/**
	 * Lists every table name in sqlite_master, including SQLite's and Android's own bookkeeping
	 * tables, which is why the checks use containsAll rather than equality.
	 */
	private static Set<String> tables(SQLiteDatabase db) {
		Set<String> names = new HashSet<>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		while (c.moveToNext()) names.add(c.getString(0));
		c.close();
		return names;
	}

	@Test
	public void newInstallCreatesBothDatabasesAndFirstRowReadsBack() {
		Context context = RuntimeEnvironment.getApplication();

		TDBAdapter tdba = new TDBAdapter(context).open();
		// The 1 returned is the same id queried on the next line, so this also proves the settings
		// table started empty.
		assertEquals(1, tdba.insert101("1"));
		Cursor t = tdba.selectByID101(1);
		assertTrue(t.moveToFirst());
		assertEquals("1", t.getString(t.getColumnIndex(tdba.KEY_LANGUAGE)));
		t.close();
		tdba.close();
		// Read through a new helper after the adapter is closed.
		assertTrue(tables(new TDBHelper(context).getReadableDatabase()).containsAll(Set.of(
				"teachers", "students", "batches", "subscribers", "messages", "topics", "topic_details",
				"feedbacks", "counters", "settings", "apphits", "smessages", "qmessages")));

		SDBAdapter sdba = new SDBAdapter(context).open();
		// The student side stores "0", so the two databases are checked with different language
		// values.
		assertEquals(1, sdba.insert101("0"));
		Cursor s = sdba.selectByID101(1);
		assertTrue(s.moveToFirst());
		assertEquals("0", s.getString(s.getColumnIndex(sdba.KEY_LANGUAGE)));
		s.close();
		sdba.close();
		assertTrue(tables(new SDBHelper(context).getReadableDatabase()).containsAll(Set.of(
				"app_type", "students", "teachers", "batches", "messages", "topics", "topic_details",
				"feedbacks", "settings")));
	}
}
