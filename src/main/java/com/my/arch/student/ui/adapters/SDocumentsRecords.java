/*
 * Holds one document record's fields as strings, each defaulting to empty. The fields are
 * package-private so SDocumentsListAdapter reads them directly, and its getView calls equals on
 * type and timestamp, so those two must not be null.
 */
package com.my.arch.student.ui.adapters;

public class SDocumentsRecords {
	String mid = "", type = "", body = "", feedback_reply = "", filename="", filepath="", 
			topic_id = "", topic_title = "", topic_body = "", timestamp = "";
	public SDocumentsRecords(String mid, String type, String body, String feedback_reply, String filename, String filepath,
			String topic_id, String topic_title, String topic_body, String timestamp) {
		super();
		this.mid = mid;
		this.type = type;
		this.body = body;
		this.feedback_reply = feedback_reply;
		this.filename = filename;
		this.filepath = filepath;
		this.topic_id = topic_id;
		this.topic_title = topic_title;
		this.topic_body = topic_body;
		this.timestamp = timestamp;
	}
}
