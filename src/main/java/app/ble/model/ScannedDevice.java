/*
 * Wraps a Bluetooth device found by a scan, together with a name and address record built from
 * that device. Equality and hashing use only the device, so two wrappers for the same device match
 * in lists and sets.
 */
package app.ble.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.garvevo.blu.turn.bean.BleDeviceInfo;

import java.util.Objects;

// 当前扫描到的设备
public class ScannedDevice {
    public BluetoothDevice device;
    public BleDeviceInfo info;
    public ScannedDevice(BluetoothDevice device, ScanResult result) {
        this.device = device;
        info = new BleDeviceInfo(device.getName(), device.getAddress());
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact class, so a subclass instance never equals a ScannedDevice.
        if (o == null || ScannedDevice.class != o.getClass()) {
            return false;
        }
        ScannedDevice other = (ScannedDevice) o;
        return Objects.equals(device, other.device);
    }

    @Override
    public int hashCode() {
        return Objects.hash(device);
    }
}
