/*
 * Holds one sent message as strings: ids, type, body, reply, file name and path, topic fields,
 * created and scheduled times, and load state. Every field defaults to empty.
 */
package com.my.arch.teacher.ui.adapters;

public class TSentMessagesRecords {

	public String mid = "", type = "", body = "", feedback_reply = "", filename = "", filepath = "";
	public String topic_id = "", topic_title = "", topic_body = "";
	public String created_at = "", scheduled_at = "";
	public String load_status = "", percentage = "";

	/**
	 * Arguments are assigned in parameter order. Because all thirteen are Strings, two swapped
	 * arguments at a call site still compile.
	 */
	public TSentMessagesRecords(String mid, String type, String body, String feedback_reply, String filename, String filepath,
			String topic_id, String topic_title, String topic_body, 
			String created_at, String scheduled_at,
			String load_status, String percentage) {
		
		this.mid = mid;
		this.type = type;
		this.body = body;
		this.feedback_reply = feedback_reply;
		this.filename = filename;
		this.filepath = filepath;
		this.topic_id = topic_id;
		this.topic_title = topic_title;
		this.topic_body = topic_body;
		this.created_at = created_at;
		this.scheduled_at = scheduled_at;
		this.load_status = load_status;
		this.percentage = percentage;
		
	}

	
}
