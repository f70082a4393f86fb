/*
 * Singleton list of activities, filled and emptied by AppInitializer's lifecycle callbacks.
 */
package common.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities created and not yet destroyed, in the order they were created.
 */
public class AppManager {
    private static final AppManager INSTANCE = new AppManager();
    /**
     * A plain ArrayList, so it must be used from one thread only, such as the main thread that
     * lifecycle callbacks run on.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static AppManager getInstance() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public Activity getTopActivity() {
        // The last one created, which need not be the one in front; null when the list is empty.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }
}
