/*
 * Holds one subscribed batch as plain strings; SBatchesListAdapter reads these fields to fill each
 * row and to build the intents for messages, profile and unsubscription.
 */
package com.my.arch.student.ui.adapters;

public class SBatchesRecords {
	public String batch_code, tid, title, subscribed_date, last_ts, counter, display_name, profile_photo_filename;

	public SBatchesRecords(String pBatchCode, String pTid, String pTitle,
			String pSubscribedDate, String pLastTs, String pCounter, String pDisplayName,
			String pProfilePhotoFilename) {

		this.batch_code = pBatchCode;
		this.tid = pTid;
		this.title = pTitle;
		this.subscribed_date = pSubscribedDate;
		this.last_ts = pLastTs;
		this.counter = pCounter;
		this.display_name = pDisplayName;
		this.profile_photo_filename = pProfilePhotoFilename;

	}
}
