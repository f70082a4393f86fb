/*
 * Keeps the one Application object in a static field when it is created, so code outside any
 * component can reach the app's context and post to the main thread.
 */
package core.base.common;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The Application: gives the app's context and a main-looper Handler to code without one.
 */
public class AppContext extends Application {
    /**
     * Null until onCreate, so before then getInstance returns null and getContext throws.
     */
    private static AppContext instance;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public Handler getHandler() {
        return handler;
    }
}
