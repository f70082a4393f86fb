/*
 * Shared static LiveData channels that BLE screens publish to and observe for connecting state,
 * device-list changes, the selected device (null when none) and the scan flag.
 */
package app.ble.event;

import androidx.lifecycle.MutableLiveData;

import app.ble.model.ScannedDevice;

/**
 * BLE事件总中心
 */
public class BleEvents {
    // 正在连接(true)/连接结束(false)
    public static final MutableLiveData<Boolean> connectingState = new MutableLiveData<>();
    public static final MutableLiveData<Void> deviceListChangedEvent = new MutableLiveData<>();
    // 监听设备选中
    public static final MutableLiveData<ScannedDevice> selectedDevice = new MutableLiveData<>();
    public static final MutableLiveData<Boolean> scanFlag = new MutableLiveData<>();
}
