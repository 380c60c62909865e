/*
 * Supplies the app's fixed settings as static fields: server endpoint URLs, invitation texts,
 * external-storage paths, size limits, accepted file extensions and a permission list. All of them
 * are computed once, when the class is first loaded, so the arch.server and arch.sms system
 * properties must be set before any field is first read. The external-storage paths likewise
 * capture the storage directory as it is at load time. Two helper methods build invitation text
 * around a class code.
 */
package com.my.arch.other;

import android.os.Build;
import android.os.Environment;

/**
 * Constants for the app
 */
public class Constants {

    // server endpoints and links; the server's base address is the system property arch.server
    public static final String SERVER = System.getProperty("arch.server", "http://www.app-site.example");
    /**
     * The student and teacher APIs share one base and differ only in a path segment. The trailing
     * slash lets callers append a method name directly, e.g. the default base plus "login" gives
     * ".../student/v1/index.php/login".
     */
    public static final String SCOMMON_API = SERVER + "/mobile/android/student/v1/index.php/";
    public static final String TCOMMON_API = SERVER + "/mobile/android/teacher/v1/index.php/";
    /**
     * Both file roots resolve to the same URL, so a file URL built from either constant is
     * identical.
     */
    public static final String SFILES_API = SERVER + "/files/";
    public static final String TFILES_API = SERVER + "/files/";
    /**
     * A file name appended to this URL lands after the fragment, right after "#../files/".
     */
    public static final String PDF_FILE_READER = SERVER + "/ViewerJS/#../files/";
    public static final String WWW = SERVER + "/";
    public static final String TWITTER = "https://twitter.com/exampleapp";
    public static final String FACEBOOK = "https://www.facebook.com/exampleapp";
    public static final String TEACHERS_BLOG = "http://blog.app-site.example/";
    public static final String STUDENTS_BLOG = "http://blog.app-site.example/category/studentsparents";
    public static final String FORGOT_PASSWORD = SERVER + "/index.php/login";
    // SMS gateway that sends the teacher's confirmation code; its base address is the system property arch.sms
    public static final String SMS_GATEWAY = System.getProperty("arch.sms", "http://smsc.ssexpertsystem.com") + "/api/web2sms.php";
    public static final int SERVICE_INTERVAL = 1;

    // invitation urls
    public static final String TINVITE_FACEBOOK = "www.app-site.example/educator.html";
    public static final String SINVITE_FACEBOOK = "http://www.app-site.example/student.html";
    /**
     * Built by concatenating TINVITE_FACEBOOK after a newline, so editing that constant also
     * changes this message.
     */
    public static final String TINVITE_GENERAL = "Hey, I have been using Example App, an app dedicated to teachers, to communicate with my students & parents. Its safe, its free plus my class simply loves it. Give it a try:\n" + TINVITE_FACEBOOK;
    public static final String TINVITE_TWITTER = "Using @exampleapp app to connect with my class & they love it. Give it a try:\nhttp://goo.gl/7RzaKM";
    public static final String INVITE_GMAIL_SUBJECT = "Example App - Invitation";

    public static final String BATCH_CODE_ALL = "ALL";

    // app related
    public static final String APP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExampleApp/";
    public static final String LOGS_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExampleApp";
    public static final String PROFILE_IMAGES_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExampleApp/Profile/";
    public static final String FILES_SENT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExampleApp/Files/Sent/";
    public static final String COMPRESS_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/videokit/";
    public static final String LOG_FILENAME = "logs.txt";
    public static final String PLATFORM = "android";
    /**
     * The SDK level as a decimal string, e.g. API level 23 gives "23".
     */
    public static final String VERSION = Build.VERSION.SDK_INT + "";
    /**
     * 5120000 bytes is 5000 KiB (5120000 / 1024), and the file limit below, 61440000 bytes, is
     * 60000 KiB.
     */
    public static final long MAXIMUM_PROFILE_PHOTO_SIZE = 5120000; // in bytes
    public static final long MAXIMUM_FILE_SIZE = 61440000; // in bytes
    private Constants() {
        // Uninstantiatable
    }

    /**
     * The code and title are inserted by plain concatenation; a null argument appears as the text
     * "null". For example, "AB12" and "Math" give "...subscribe to AB12 for my Math updates."
     */
    public static String getTvTwitter(String batch_code, String title) {
        return "Downlaod @exampleapp app & subscribe to " + batch_code + " for my " + title + " updates.\n\nhttp://t.co/XEehiVaQvi";
    }

    /**
     * The class code appears once, after "Class Code: ". A null code is printed as "null".
     */
    public static String getTvGeneral(String batch_code) {
        return "Hello,\n\nI will be using Example App to inform you about major classroom activities, assignments and overall progress.\n\nDownload the app from the link below & subscribe to the Class Code: " + batch_code + " to connect with me.\n\nhttp://goo.gl/73LyKQ   Android\nhttp://goo.gl/9pXu60    iOS\nhttp://goo.gl/TNwFyP   Windows\n\n";
    }

    public static class Config {
        /**
         * As a compile-time constant this value is copied into each class that reads it, so
         * changing it requires recompiling those classes too.
         */
        public static final boolean DEVELOPER_MODE = false;

        public Config() {
        }
    }

    /**
     * Each extension is listed in lower and upper case only, so an exact-match lookup of a
     * mixed-case spelling such as "Jpg" finds nothing; the same holds for the lists below.
     */
    public static final String[] PROFILE_PHOTO_IMAGE_TYPES = new String[]{
            "jpg", "JPG",
            "jpeg", "JPEG",
            "png", "PNG",
            "gif", "GIF",
            "bmp", "BMP"
    };

    public static final String[] FILE_IMAGE_TYPES = new String[]{
            "jpg", "JPG",
            "jpeg", "JPEG",
            "png", "PNG",
            "gif", "GIF",
            "bmp", "BMP"
    };

    public static final String[] FILE_AUDIO_TYPES = new String[]{
            "mp3", "MP3",
            "aac", "AAC",
            "wav", "WAV",
            "wma", "WMA",
            "ogg", "OGG"

    };
    public static final String[] FILE_VIDEO_TYPES = new String[]{
            "mp4", "MP4",
            "3gp", "3GP",
            "mpeg", "MPEG",
            "flv", "FLV",
            "avi", "AVI",
            "m4p", "M4P",
            "mov", "MOV",
            "wmv", "WMV",
            "3gpp", "3GPP",
            "mkv", "MKV"
    };
    public static final String[] FILE_DOC_TYPES = new String[]{
            "pdf", "PDF",
            "txt", "TXT",
            "doc", "DOC",
            "docx", "DOCX",
            "xls", "XLS",
            "xlsx", "XLSX",
            "ppt", "PPT",
            "pptx", "PPTX"

    };

    public static final String ACTION_MENU[] = {"Sent Messages", "Manage Classes", "My Profile", "Tips for Teachers", "Settings", "Connect Students", "Logout"};

    /**
     * Twelve permission names. Unlike the other fields this one is not final, so the reference can
     * be replaced at runtime.
     */
    public static String[] APP_PERMISSIONS = {
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.WRITE_CONTACTS",
            "android.permission.GET_ACCOUNTS",
            "android.permission.WAKE_LOCK",
            "android.permission.VIBRATE",
            "android.permission.CAMERA",
            "android.permission.CALL_PHONE",
    };
}
