/*
 * Plain holder for an int load status and an int percentage, each exposed through a getter and a
 * setter.
 */
package com.my.arch.student.ui.adapters;

public class SDownloadInfo {

    int load;
    int perc;

	public int getLoad() {
		return load;
	}

	public void setLoad(int load) {
		this.load = load;
	}

	public int getPerc() {
		return perc;
	}

	public void setPerc(int perc) {
		this.perc = perc;
	}
	 
 
}
