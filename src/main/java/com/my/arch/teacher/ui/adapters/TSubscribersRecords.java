/*
 * Holds the four public string fields of one subscriber row, each assigned directly from the
 * constructor.
 */
package com.my.arch.teacher.ui.adapters;

public class TSubscribersRecords {
	public String sid, firstname, batch_code, subscribed_at;
    public TSubscribersRecords(String sid, String firstname, String batch_code, String subscribed_at) {
        super();
        this.sid = sid;
        this.firstname = firstname;
        this.batch_code = batch_code;
        this.subscribed_at = subscribed_at;
    }
}
