/*
 * Forwards each level to the android.util.Log method of the same name, passing the message through
 * String.valueOf so a null message logs as the text null.
 */
package biz.welvatra.connectivity.sender.util;

/**
 * The app's log calls, handed on to android.util.Log.
 */
public class Log {
    public static void v(String tag, String message) {
        android.util.Log.v(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }
}
