package com.my.arch.student.ui.adapters;

/**
 * One dated item of a schedule (topic).
 */
public class STopicDetailsRecords {
	public String date, time, details;

	public STopicDetailsRecords(String date, String time, String details) {
		this.date = date;
		this.time = time;
		this.details = details;
	}
}
