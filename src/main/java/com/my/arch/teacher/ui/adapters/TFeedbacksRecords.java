/*
 * Holds one feedback row as public string fields that TFeedbacksListAdapter reads directly to show
 * the row and to address a reply.
 */
package com.my.arch.teacher.ui.adapters;

public class TFeedbacksRecords {
	public String fid,sid,firstname,batch_code,type,body,filename,filepath,created_at,status;

	public TFeedbacksRecords(String fid,String sid,String firstname,String batch_code,String type,String body,String filename,String filepath,String created_at,String status) {
		this.fid=fid;
		this.sid=sid;
		this.firstname=firstname;
		this.batch_code=batch_code;
		this.type=type;
		this.body=body;
		this.filename=filename;
		this.filepath=filepath;
		this.created_at=created_at;
		this.status=status;
	}
}
