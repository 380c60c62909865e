/*
 * Holds one topic's id, title, body and timestamp as plain strings for the topics list adapter.
 */
package com.my.arch.student.ui.adapters;

public class STopicsRecords {

	public String topic_id, topic_title, topic_body, timestamp;

	public STopicsRecords(String topic_id, String topic_title, String topic_body, String timestamp) {
		this.topic_id= topic_id;
		this.topic_title= topic_title;
		this.topic_body= topic_body;
		this.timestamp= timestamp;
	}
}
