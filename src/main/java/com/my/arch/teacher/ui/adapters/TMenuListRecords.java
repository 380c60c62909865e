/*
 * Holds the title text of one menu row for TMenuListAdapter.
 */
package com.my.arch.teacher.ui.adapters;

public class TMenuListRecords {
	String title;

	public TMenuListRecords(String title) {
		this.title=title;
	}
}
