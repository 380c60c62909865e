/*
 * Pairs a feedback text with its timestamp in two public fields.
 */
package com.my.arch.student.ui.adapters;

public class SFeedbacksRecords {
	public String feedback, timestamp;

	public SFeedbacksRecords(String feedback, String timestamp) {
		super();
		this.feedback = feedback;
		this.timestamp = timestamp;
	}
}
