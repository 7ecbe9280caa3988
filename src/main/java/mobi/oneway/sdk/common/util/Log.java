/*
 * Writes SDK messages to logcat under one tag. debug output depends on the ConfigBuildOneway.DEBUG
 * flag, which setDebug changes at runtime, while info, warn and error always log.
 */
package mobi.oneway.sdk.common.util;

import mobi.oneway.sdk.ConfigBuildOneway;

/**
 * SDK 日志，调试信息只在调试模式下输出
 */
public class Log {
    private static final String TAG = "OnewaySdk";

    public static void setDebug(Boolean debug) {
        // null counts as false.
        ConfigBuildOneway.DEBUG = Boolean.TRUE.equals(debug);
    }

    public static boolean isDebug() {
        return ConfigBuildOneway.DEBUG;
    }

    public static void debug(Object message) {
        if (isDebug()) {
            // String.valueOf lets null or non-string messages be logged.
            android.util.Log.d(TAG, String.valueOf(message));
        }
    }

    public static void debug(String message, Throwable t) {
        if (isDebug()) {
            android.util.Log.d(TAG, message, t);
        }
    }

    public static void info(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void warn(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void error(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void error(String message, Throwable t) {
        android.util.Log.e(TAG, message, t);
    }
}
