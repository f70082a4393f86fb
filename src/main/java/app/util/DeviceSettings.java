/*
 * Reads and writes a few strings in one private SharedPreferences file; every getter and setter
 * goes through the static prefs field.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: the last tilt and speed sent, and the device last connected.
 */
public final class DeviceSettings {
    private static final String PREFS = "device_settings";
    private static final String KEY_PITCH_ANGLE = "pitch_angle";
    private static final String KEY_ROTATION_SPEED = "rotation_speed";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_DEVICE_NUMBER = "device_number";
    /**
     * Null until setContext runs, so setContext must be called before any getter or setter or they
     * throw NullPointerException.
     */
    private static SharedPreferences prefs;

    private DeviceSettings() {
    }

    public static void setContext(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getPitchAngle() {
        // Tilt and speed are kept as strings and read back as "0" when never saved.
        return prefs.getString(KEY_PITCH_ANGLE, "0");
    }

    public static void setPitchAngle(String angle) {
        // apply updates memory at once and writes to disk in the background, so a get right after
        // sees the new value.
        prefs.edit().putString(KEY_PITCH_ANGLE, angle).apply();
    }

    public static String getRotationSpeed() {
        return prefs.getString(KEY_ROTATION_SPEED, "0");
    }

    public static void setRotationSpeed(String speed) {
        prefs.edit().putString(KEY_ROTATION_SPEED, speed).apply();
    }

    public static String getDeviceName() {
        // Null when no device was saved; passing null to a setter removes the key, which also
        // reads back as null.
        return prefs.getString(KEY_DEVICE_NAME, null);
    }

    public static void setDeviceName(String name) {
        prefs.edit().putString(KEY_DEVICE_NAME, name).apply();
    }

    /**
     * The MAC of the device last connected.
     */
    public static String getDeviceNumber() {
        return prefs.getString(KEY_DEVICE_NUMBER, null);
    }

    public static void setDeviceNumber(String mac) {
        prefs.edit().putString(KEY_DEVICE_NUMBER, mac).apply();
    }
}
