/*
 * Backs the device list screen: deleteDevice clears the saved device in DeviceSettings and then
 * goes through disconnectDevice, which ends the BleManager connection only after checkConnected
 * confirms the MAC is the connected one.
 */
package app.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.ble.BleManager;
import app.ble.model.ScannedDevice;
import app.util.DeviceSettings;

import com.garvevo.blu.turn.R;

import core.base.common.AppContext;

/**
 * Disconnects and forgets the saved device.
 */
public class DeviceListViewModel extends ViewModel {
    public final MutableLiveData<Boolean> busyLiveData = new MutableLiveData<>();
    public final MutableLiveData<Void> deletedEvent = new MutableLiveData<>();
    public final MutableLiveData<String> errorLiveData = new MutableLiveData<>();

    /**
     * True when the device with this MAC is the connected one; otherwise errorLiveData gets the
     * ble_no_connect text.
     */
    public boolean checkConnected(String mac) {
        ScannedDevice device = BleManager.getInstance().getConnectedDevice();
        if (device != null && TextUtils.equals(device.info.getMac(), mac)) {
            return true;
        }
        // Uses the application context, so the text can be read without an activity.
        errorLiveData.setValue(AppContext.getContext().getString(R.string.ble_no_connect));
        return false;
    }

    /**
     * Disconnects the device with this MAC when it is the connected one.
     */
    public void disconnectDevice(String mac) {
        if (checkConnected(mac)) {
            BleManager.getInstance().disconnect();
            // Clears BleManager's connected device after asking it to disconnect.
            BleManager.getInstance().setConnectedDevice(null);
        }
    }

    /**
     * Forgets the saved device when it has this MAC, and disconnects it.
     */
    public void deleteDevice(String mac) {
        busyLiveData.setValue(true);
        // Only the saved device is forgotten; with another MAC the settings stay as they were.
        if (TextUtils.equals(DeviceSettings.getDeviceNumber(), mac)) {
            DeviceSettings.setDeviceName(null);
            DeviceSettings.setDeviceNumber(null);
        }
        // Runs whether or not the device was saved; when it is not the connected one,
        // errorLiveData gets the ble_no_connect text although the delete itself went through.
        disconnectDevice(mac);
        busyLiveData.setValue(false);
        // busy goes true and then false within this one call, and the deleted event follows.
        deletedEvent.setValue(null);
    }
}
