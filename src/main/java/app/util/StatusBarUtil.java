package app.util;

import android.app.Activity;
import android.graphics.Color;

/**
 * A transparent status bar with the content below it.
 */
public final class StatusBarUtil {

    private StatusBarUtil() {
    }

    public static void fitStatusBar(Activity activity) {
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.findViewById(android.R.id.content).setFitsSystemWindows(true);
    }
}
