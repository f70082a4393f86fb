/*
 * Passes the activity to WindowUtil.setup, so both give the same status bar treatment.
 */
package app.util;

import android.app.Activity;

import core.base.app.main.util.WindowUtil;

/**
 * A transparent status bar with the content below it.
 */
public final class StatusBarUtil {

    private StatusBarUtil() {
    }

    public static void fitStatusBar(Activity activity) {
        WindowUtil.setup(activity);
    }
}
