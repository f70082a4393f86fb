/*
 * Serves the connect screen: it listens to BleManager from construction until onCleared and turns
 * its callbacks into LiveData values and events. connectDevice starts a connection, and the
 * connected flag, shared by it and the listener, tells a lost connection from a failed attempt.
 * The saved device comes from DeviceSettings. Permission and Bluetooth checks run once through
 * requestPermissions, or every second through startPolling, on one main-thread handler.
 */
package app.viewmodel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.ble.BleManager;
import app.ble.callback.OperationCallback;
import app.ble.event.BleEvents;
import app.ble.model.ScannedDevice;
import app.turntable.common.util.PermissionUtils;
import app.util.DeviceSettings;

import com.garvevo.blu.turn.R;
import com.garvevo.blu.turn.bean.BleDeviceInfo;

import core.base.common.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scanning, the saved device and connecting, through BleManager.
 */
public class ConnectViewModel extends ViewModel {
    private static final int REQUEST_PERMISSIONS = 1;
    private static final long POLL_INTERVAL = 1000;

    /**
     * Set only by refreshDeviceList, with the saved device or nothing.
     */
    public final MutableLiveData<List<BleDeviceInfo>> deviceListLiveData = new MutableLiveData<>();
    // Each device that a scan finds.
    public final MutableLiveData<BleDeviceInfo> foundDeviceLiveData = new MutableLiveData<>();
    // The device whose services were discovered.
    public final MutableLiveData<ScannedDevice> connectResultLiveData = new MutableLiveData<>();
    // A connect failed.
    public final MutableLiveData<Void> connectFailedEvent = new MutableLiveData<>();
    // A connection that had succeeded was lost.
    public final MutableLiveData<Void> disconnectEvent = new MutableLiveData<>();
    // A scan started.
    public final MutableLiveData<Void> scanStartedEvent = new MutableLiveData<>();
    // A scan stopped.
    public final MutableLiveData<Void> scanStoppedEvent = new MutableLiveData<>();

    /**
     * Bound to the main looper, so each polling check runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The current polling runnable, or null when not polling; kept so the loop can be removed.
     */
    private Runnable pollTask;
    /**
     * Starts true when BleManager already has a connected device, so a disconnect then counts as a
     * lost connection.
     */
    private boolean connected = BleManager.getInstance().getConnectedDevice() != null;

    private final BleManager.BleListener listener = new BleManager.BleListenerAdapter() {
        @Override
        public void onScanStarted() {
            // setValue must be called on the main thread, unlike the postValue calls below, which
            // may come from any thread.
            scanStartedEvent.setValue(null);
        }

        @Override
        public void onScanStopped() {
            scanStoppedEvent.setValue(null);
        }

        @Override
        public void onDeviceFound(ScannedDevice device) {
            foundDeviceLiveData.setValue(device.info);
        }

        @Override
        public void onServicesDiscovered() {
            // Set before posting, so a later onDisconnected reports a lost connection rather than
            // a failed connect.
            connected = true;
            ScannedDevice device = BleManager.getInstance().getConnectedDevice();
            connectResultLiveData.postValue(device);
            // Also published through BleEvents.selectedDevice, so code outside this ViewModel
            // learns of the device.
            BleEvents.selectedDevice.postValue(device);
        }

        @Override
        public void onServiceNotFound() {
            connectFailedEvent.postValue(null);
        }

        @Override
        public void onDisconnected() {
            // Example: connectDevice sets connected false; if the link drops before services are
            // found, the else branch reports connectFailedEvent. Once onServicesDiscovered has set
            // it true, the same drop reports disconnectEvent once and clears the flag.
            if (connected) {
                connected = false;
                disconnectEvent.postValue(null);
            } else {
                connectFailedEvent.postValue(null);
            }
        }
    };

    public ConnectViewModel() {
        BleManager.getInstance().addListener(listener);
    }

    @Override
    protected void onCleared() {
        // Passing null only removes the polling task, so no runnable outlives the ViewModel;
        // removing the listener next stops BleManager from calling into it.
        startPolling(null);
        BleManager.getInstance().removeListener(listener);
    }

    public void refreshDeviceList() {
        // Uses setValue, so call it on the main thread.
        deviceListLiveData.setValue(loadDeviceList());
    }

    /**
     * The saved device as a list of one, or an empty list.
     */
    public List<BleDeviceInfo> loadDeviceList() {
        String mac = DeviceSettings.getDeviceNumber();
        if (TextUtils.isEmpty(mac)) {
            // Empty when no MAC is saved; the name may still be null when only the MAC is set.
            return new ArrayList<>();
        }
        // Wrapped in an ArrayList because singletonList cannot be changed, so callers may add to
        // or remove from the result.
        return new ArrayList<>(Collections.singletonList(new BleDeviceInfo(DeviceSettings.getDeviceName(), mac)));
    }

    public void connectDevice(ScannedDevice device) {
        // Cleared before connecting, so a disconnect during this attempt counts as a failure until
        // services are discovered.
        connected = false;
        BleManager.getInstance().setTargetDevice(device);
        BleManager.getInstance().connect(device.device);
    }

    /**
     * Asks for missing permissions when the context is an activity, and reports failure; with
     * them granted, checks Bluetooth.
     */
    public void requestPermissions(Context context, OperationCallback callback) {
        String[] permissions = blePermissions();
        if (!PermissionUtils.getInstance().hasPermissions(context, permissions)) {
            if (context instanceof Activity) {
                // The user's answer comes back to the activity's onRequestPermissionsResult under
                // request code 1, not through this callback.
                ActivityCompat.requestPermissions((Activity) context, permissions, REQUEST_PERMISSIONS);
            }
            // Reported as failure even after asking, since the user has not answered yet; a later
            // call sees the grant.
            callback.onResult(false, context.getString(R.string.tip_no_permission));
            return;
        }
        // The Bluetooth check runs only with every permission held, and its result goes to the
        // same callback.
        BleManager.getInstance().checkBluetooth(context, callback);
    }

    /**
     * Checks permissions and Bluetooth at once and every second after, without asking; null stops.
     */
    public void startPolling(final OperationCallback callback) {
        if (pollTask != null) {
            // Removing the earlier task first keeps at most one polling loop running.
            handler.removeCallbacks(pollTask);
            pollTask = null;
        }
        if (callback == null) {
            return;
        }
        pollTask = new Runnable() {
            @Override
            public void run() {
                // The application context is no activity, so nothing is asked.
                requestPermissions(AppContext.getContext(), callback);
                // Reschedules itself after each check, so checks repeat every POLL_INTERVAL, 1000
                // ms, until startPolling is called again.
                handler.postDelayed(this, POLL_INTERVAL);
            }
        };
        // post rather than postDelayed, so the first check runs on the next main-loop pass and not
        // a second later.
        handler.post(pollTask);
    }

    private static String[] blePermissions() {
        // From Android 12 (API 31) the scan and connect permissions are added to the two location
        // permissions; below it only location is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    }
}
