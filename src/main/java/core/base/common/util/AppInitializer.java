/*
 * Hooks into the application's activity lifecycle once init gets the Application, adding each
 * activity to AppManager when it is created and removing it when it is destroyed; the other
 * callbacks do nothing.
 */
package core.base.common.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import common.util.AppManager;

/**
 * Keeps AppManager's list of live activities current.
 */
public class AppInitializer {
    private static final AppInitializer INSTANCE = new AppInitializer();

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        // Each call registers another callback object, so init must be called once only, or every
        // activity is added once per call.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Added on creation, not on resume, so the list also holds activities that are
                // stopped.
                AppManager.getInstance().addActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Without this the list would keep destroyed activities and getTopActivity could
                // return one.
                AppManager.getInstance().removeActivity(activity);
            }
        });
    }
}
