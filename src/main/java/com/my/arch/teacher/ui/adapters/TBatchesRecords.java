/*
 * Plain holder for one class record as public string fields, filled positionally by the
 * constructor. The list adapter reads title, batch_code and reference from it.
 */
package com.my.arch.teacher.ui.adapters;

public class TBatchesRecords 
{
	public String bid, tid, batch_code, password, title, reference, verification, 
	created_at, changed_at, no_of_subscribers, status; 
	
	public TBatchesRecords(String b, String t, String bc, String p, String ti, String re, String v, String c, 
			String ch, String n, String s)
	{
		bid=b; tid=t; batch_code=bc; password=p; title=ti; reference=re; verification=v; created_at=c; changed_at=ch;
		no_of_subscribers=n; status=s;
	}
}
