/*
 * Application entry point: once the base context has started, it hands itself to DeviceSettings
 * and then runs the shared AppInitializer, so both are set up before any activity is created.
 */
package com.garvevo.blu.turn;

import android.annotation.SuppressLint;
import android.widget.Toast;

import app.util.DeviceSettings;
import core.base.common.AppContext;
import core.base.common.util.AppInitializer;

public class APP extends AppContext {
    @SuppressLint("ShowToast")
    @Override
    public void onCreate() {
        super.onCreate();
        DeviceSettings.setContext(this);
        Toast.makeText(this, "", Toast.LENGTH_SHORT);
        AppInitializer.getInstance().init(this);
    }
}
