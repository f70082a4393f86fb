/*
 * Every level writes to Logcat under one tag and also appends the message to a bounded in-memory
 * buffer shared by all callers.
 */
package core.base.common.util;

import android.util.Log;

import java.util.ArrayDeque;

/**
 * Logs through android.util.Log and keeps the last lines in memory until clear().
 */
public final class Log2 {
    private static final String TAG = "Turntable";
    private static final int MAX_LINES = 200;
    /**
     * Touched only in synchronized methods, so lines logged from several threads are added one at
     * a time.
     */
    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    private Log2() {
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
        keep(msg);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
        keep(msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
        keep(msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
        keep(msg);
    }

    public static void success() {
        log("success");
    }

    public static void failure(String msg) {
        // Logged at error level with the prefix added, and kept in the buffer with the prefix too.
        error("failure: " + msg);
    }

    public static synchronized void clear() {
        lines.clear();
    }

    private static synchronized void keep(String line) {
        lines.addLast(line);
        // Drops the oldest once more than 200 are held: the 201st line pushes out the first.
        if (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }
    }
}
