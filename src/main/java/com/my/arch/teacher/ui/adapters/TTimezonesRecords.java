/*
 * Holds one timezone string in a public field set by the constructor.
 */
package com.my.arch.teacher.ui.adapters;

public class TTimezonesRecords {

    public String timezones;

    // constructor
    public TTimezonesRecords(String timezones) {

        this.timezones = timezones;
    }
}
