package com.my.arch.student.ui.adapters;

/**
 * Field values for one message row, with its download state: load_status "0" not loaded, "1"
 * loading, "2" loaded, and percentage the part downloaded. The adapter changes both in place.
 */
public class SMessagesRecords {
	String mid = "", type = "", body = "", feedback_reply = "", filename="", filepath="", 
			topic_id = "", topic_title = "", topic_body = "", timestamp = "", load_status = "", percentage = "";
	public SMessagesRecords(String mid, String type, String body, String feedback_reply, String filename, String filepath,
			String topic_id, String topic_title, String topic_body, String timestamp, String load_status, String percentage) {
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
		this.load_status = load_status;
		this.percentage = percentage;
	}

	public void setLoad_status(String load_status) {
		this.load_status = load_status;
	}
}
