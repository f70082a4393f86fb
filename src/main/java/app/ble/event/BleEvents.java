package app.ble.event;

import app.ble.model.ScannedDevice;

import b.n.m;

/**
 * BLE事件总中心
 */
public class BleEvents {
    // 创建后未保存的实例
    static {
        new m<>();
        new m<>();
    }

    // 设备已连接/断开
    public static final m<Boolean> connectedState = new m<>();
    public static final m<Void> signalEvent = new m<>();
    // 监听设备选中
    public static final m<ScannedDevice> selectedDevice = new m<>();
    public static final m<Boolean> scanFlag = new m<>();
}
