package com.example.android.common.logger;

/**
 * Logging front end for the app; hands every call on to {@link android.util.Log}.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    /**
     * Named error, not e. It logs at Android's error level.
     */
    public static void error(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
