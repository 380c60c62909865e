package com.my.arch.teacher.ui.adapters;

/**
 * One dated item of a schedule (topic).
 */
public class TopicDetailsRecords {
	public String date, time, details;

	public TopicDetailsRecords(String date, String time, String details) {
		this.date = date;
		this.time = time;
		this.details = details;
	}
}
