/*
 * Changes the activity's window and content frame, so both settings apply to the whole activity.
 */
package core.base.app.main.util;

import android.app.Activity;
import android.graphics.Color;

/**
 * A transparent status bar with the content below it.
 */
public final class WindowUtil {

    private WindowUtil() {
    }

    public static void setup(Activity activity) {
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        // fitsSystemWindows pads the content frame by the status bar's height, so views start
        // below the now transparent bar.
        activity.findViewById(android.R.id.content).setFitsSystemWindows(true);
    }
}
