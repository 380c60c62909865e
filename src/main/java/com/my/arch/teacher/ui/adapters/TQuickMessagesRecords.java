/*
 * Holds one quick message's id, text, colour and status as strings, each empty by default.
 */
package com.my.arch.teacher.ui.adapters;

public class TQuickMessagesRecords {

	public String qid = "", message = "", color = "", status = "";
	
	public TQuickMessagesRecords(String qid, String message, String color, String status){
		
		this.qid = qid;
		this.message = message;
		this.color = color;
		this.status = status;
		
	}
	
}
