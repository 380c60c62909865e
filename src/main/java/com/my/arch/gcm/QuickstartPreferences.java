package com.my.arch.gcm;

/**
 * Constants for identifying what is saved in Shared Preferences
 */
public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String BLOG_TITLE = "blog_title";
    public static final String BLOG_URL = "blog_url";
    public static final String API_KEY = "api_key";
}
