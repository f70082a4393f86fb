package app.ble.event;

import androidx.lifecycle.MutableLiveData;

import app.ble.model.ScannedDevice;

/**
 * BLE事件总中心
 */
public class BleEvents {
    // 设备已连接/断开
    public static final MutableLiveData<Boolean> connectedState = new MutableLiveData<>();
    public static final MutableLiveData<Void> signalEvent = new MutableLiveData<>();
    // 监听设备选中
    public static final MutableLiveData<ScannedDevice> selectedDevice = new MutableLiveData<>();
    public static final MutableLiveData<Boolean> scanFlag = new MutableLiveData<>();
}
