/*
 * Finds, connects to and talks with one Bluetooth LE device over GATT, using text commands.
 * Scanning keeps only named advertisers whose first service UUID starts with 0000ffe1, drops
 * repeats, and fills scannedDevices. After connect, the link state, service discovery and
 * read/write results all arrive through gattCallback. Every command first stores a numeric code in
 * pendingCommand and then writes its text. The default listener answers each write completion with
 * a read, and handleResponse parses that reply using the stored code. Results go out to weakly
 * held listeners, so the code must be set before the write whose reply it names.
 */
package app.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.ble.model.ScannedDevice;
import app.ble.callback.OperationCallback;

import core.base.common.AppContext;
import core.base.common.util.Log2;
import app.turntable.common.util.PermissionUtils;

import com.garvevo.blu.turn.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One process-wide instance, reached through getInstance, holds the GATT handle, the connection
 * flag, the pending command code and the scan list, all as public mutable fields.
 */
public class BleManager {

    /**
     * Marked volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object.
     */
    public static volatile BleManager instance;

    /**
     * Double-checked locking. The outer null check skips the lock once the instance exists, and
     * the inner check stops two threads that both passed the outer check from each creating an
     * instance.
     */
    public static BleManager getInstance(){
        if (instance == null) {
            synchronized (BleManager.class){
                if(instance == null){
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }


    /**
     * getService looks this service up on the connected gatt, and both writeCommand and
     * readCharacteristic resolve their characteristic inside it.
     */
    public static UUID serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * The read UUID equals writeCharacteristicUuid, so commands and their replies use the same
     * characteristic.
     */
    public static UUID readCharacteristicUuid  = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    public static UUID writeCharacteristicUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * Assigned by connect from connectGatt and set back to null by disconnect; every GATT read or
     * write goes through it.
     */
    public BluetoothGatt gatt;
    /**
     * Set in onConnectionStateChange when a connection succeeds and the remote address matches
     * targetDevice's MAC; cleared to null on any disconnect or failure.
     */
    public ScannedDevice connectedDevice;
    /**
     * Only used as the candidate for connectedDevice, so it has to be set before the connection
     * callback arrives for connectedDevice to be filled.
     */
    public ScannedDevice targetDevice;
    /**
     * Set to true by startScan and to false by stopScan; startScan reads it to stop a scan that is
     * still running before starting another.
     */
    public boolean scanning;
    // 是否连接成功
    public boolean connected = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton, so the
     * first getInstance call must run on a thread that has a Looper, such as the main thread. Scan
     * timeouts run on that thread.
     */
    public final Handler handler = new Handler();

    /**
     * Posted by startScan to end a scan after 30 seconds; it calls stopScan, which also notifies
     * onScanStopped.
     */
    public Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Log2.warn("scanBle timeout");
            stopScan();
        }
    };

    /**
     * A value of -1 means no command has been sent, and handleResponse then ignores replies.
     * handleResponse never sets it back, so a later read is parsed against the last code sent.
     */
    public int getPendingCommand() {
        return pendingCommand;
    }

    // 当前等待回应的指令编号
    public int pendingCommand = -1;

    /**
     * Listeners are held weakly, so each must be kept alive by its owner or it silently stops
     * receiving calls. Cleared entries stay in the list and every loop skips them. The list is
     * copy-on-write, so screens may add or remove a listener while a GATT callback loops over it.
     */
    public List<WeakReference<BleListener>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Callbacks that come from gattCallback run on the thread Android uses for GATT callbacks.
     * Scan start and stop notices run on the thread that called startScan or stopScan, or on the
     * handler's thread when the timeout fires.
     */
    public interface BleListener{
        void onScanStarted();
        void onScanStopped();
        /**
         * Fired for code 0 with the second and third reply fields; the first field is not passed
         * on.
         */
        void onPositionResult(boolean success, float turnCoordinate, float tiltCoordinate);
        /**
         * Fired for code 1, the code set by queryTurnSpeed, with three reply fields in order.
         */
        void onRotationResult(boolean success, float min, float max, float value);
        void onTurnAngleResult(boolean success, float turnCoordinate);
        void onTiltCalibrated(boolean success);
        void onTurnContinued(boolean success);
        void onTiltZeroed(boolean success);
        void onTurnReset(boolean success);
        void onTurnSpeedResult(boolean success, float turnSpeed);
        void onTurnSpeedSet(boolean success);
        void onTiltReset(boolean success);
        /**
         * Fired for code 9 with three reply fields in order.
         */
        void onGyroResult(boolean success, float tiltCoordinate, float turnSpeed, float tiltPrecision);
        /**
         * Fired for code 8, set by queryTiltAngle, with three reply fields as min, max and value.
         */
        void onTiltAngle(boolean success, float min, float max, float value);
        void onTurnAngleSet(boolean success);
        void onTiltSet(boolean success);
        //设置转台开始运行
        void onTurnStarted(boolean success);
        //设置转台停止运行
        void onTurnStopped(boolean success);
        //转台归零
        void onTurnZeroed(boolean success);
        //设置倾角范围
        void onTiltRangeSet(boolean success);
        //设置倾角值
        void onTiltValueSet(boolean success);
        void onBluetoothAvailable(boolean available);
        /**
         * For code 21 the success text is whatever follows the first '='; the failure text is the
         * whole reply without its last character.
         */
        void onVersionResult(boolean success, String version);
        /**
         * Fired both when service discovery fails and when getService finds no service with the
         * requested UUID.
         */
        void onServiceNotFound();
        /**
         * Only the most recently added listener entry receives this, not every listener.
         */
        void onDisconnected();
        void onServicesDiscovered();
        /**
         * Sent to every live listener after each characteristic write, whatever its status.
         */
        void onWriteComplete();
        void onReadComplete();
        /**
         * Sent once for each device that passes createDevice's filter and is not already in
         * scannedDevices.
         */
        void onDeviceFound(ScannedDevice device);
    }


    /**
     * An empty implementation that screens can extend to override only the callbacks they need.
     * onWriteComplete is the one method that does something by default.
     */
    public static class BleListenerAdapter implements BleListener {

        @Override
        public void onScanStarted() {}

        @Override
        public void onScanStopped() {}

        @Override
        public void onPositionResult(boolean success, float turnCoordinate, float tiltCoordinate) {}

        @Override
        public void onRotationResult(boolean success, float min, float max, float value) {}

        @Override
        public void onTurnAngleResult(boolean success, float turnCoordinate) {}

        @Override
        public void onTiltCalibrated(boolean success) {}

        @Override
        public void onTurnContinued(boolean success) {}

        @Override
        public void onTiltZeroed(boolean success) {}

        @Override
        public void onTurnReset(boolean success) {}

        @Override
        public void onTurnSpeedResult(boolean success, float turnSpeed) {}

        @Override
        public void onTurnSpeedSet(boolean success) {}

        @Override
        public void onTiltReset(boolean success) {}

        @Override
        public void onGyroResult(boolean success, float tiltCoordinate, float turnSpeed, float tiltPrecision) {}

        @Override
        public void onTiltAngle(boolean success, float min, float max, float value) {}

        @Override
        public void onTurnAngleSet(boolean success) {}

        @Override
        public void onTiltSet(boolean success) {}

        @Override
        public void onTurnStarted(boolean success) {}

        @Override
        public void onTurnStopped(boolean success) {}

        @Override
        public void onTurnZeroed(boolean success) {}

        @Override
        public void onTiltRangeSet(boolean success) {}

        @Override
        public void onTiltValueSet(boolean success) {}

        @Override
        public void onBluetoothAvailable(boolean available) {}

        @Override
        public void onVersionResult(boolean success, String version) {}

        @Override
        public void onServiceNotFound() {}

        @Override
        public void onDisconnected() {}

        @Override
        public void onServicesDiscovered() {}

        @Override
        public void onWriteComplete() {
            // Each write completion leads to a read, and the read's reply is parsed in
            // onCharacteristicRead. One read is requested for each live listener that keeps this
            // default.
            getInstance().readCharacteristic();
        }

        @Override
        public void onReadComplete() {}

        @Override
        public void onDeviceFound(ScannedDevice device) {}
    }

    /**
     * Passed to connectGatt in connect; every connection, discovery and data event for the gatt
     * field arrives here.
     */
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            BluetoothDevice device = gatt.getDevice();
            Log2.debug(String.format("onConnectionStateChange:%s,%s,%s,%s", device.getName(), device.getAddress(), status, newState));

            // The connected branch needs both GATT_SUCCESS and STATE_CONNECTED. A clean
            // disconnect, or any error status, goes to the else branch.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                // Its return value is only logged. The services arrive later in
                // onServicesDiscovered, and until then getService finds nothing on the gatt.
                boolean hasStartedService = gatt.discoverServices();
                // Compares MAC strings with TextUtils.equals, so a null targetDevice or a
                // different address leaves connectedDevice unchanged.
                if (targetDevice != null && TextUtils.equals(targetDevice.info.getMac(), gatt.getDevice().getAddress())) {
                    setConnectedDevice(targetDevice);
                }
                Log2.debug("Attempting to start service discovery:" + hasStartedService);

            } else {
                Log2.debug("Disconnected from GATT server.");
                connected = false;
                // disconnect closes the gatt and sets it to null, so a new connect is needed
                // before any further command. If the Bluetooth permission check fails, disconnect
                // returns early and leaves the gatt open.
                disconnect();
                setConnectedDevice(null);
                // Only the last entry in the list is asked. If that listener has been
                // garbage-collected, nobody is notified, even when earlier entries are still
                // alive.
                if (listeners.size() > 0) {
                    WeakReference<BleListener> weakReference = listeners.get(listeners.size()-1);
                    if (weakReference.get() != null){
                        weakReference.get().onDisconnected();
                    }
                }
            }

            // The %s is filled with the device's string form. With status 0 and a connected state,
            // the success suffix is added; with status 0 and any other state, the disconnect
            // suffix; with any nonzero status, the error suffix plus the status number.
            String tip = "与[%s]连接";
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    tip += "成功";
                } else {
                    tip += "断开";
                }
            } else {
                tip += "出错,错误码:" + status;
            }
            Log2.debug(String.format(tip, device));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            // Decodes with the platform default charset, whereas onCharacteristicChanged uses
            // GB2312.
            String value =  new String(characteristic.getValue());
            Log2.debug(String.format("onCharacteristicRead:%s,%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), uuid, value, status));

            String tip = "读取Characteristic[" + uuid + "]"
                    + ":\n" + value ;
            Log2.debug(tip);
            // Parsing happens before onReadComplete, so listeners already have the parsed result
            // when they get the read-complete notice.
            handleResponse(value);
            for(WeakReference<BleListener> weakReference : listeners) {
                if (weakReference.get() != null) {
                    weakReference.get().onReadComplete();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            String value =  new String(characteristic.getValue());
            Log2.debug(String.format("onCharacteristicWrite:%s,%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), uuid, value, status));

            String tip = "写入Characteristic[" + uuid + "]"
                    + ":\n" + value ;
            Log2.debug(tip);
            // The log line is written once for each live listener, because it sits inside the
            // loop.
            for(WeakReference<BleListener> weakReference : listeners) {
                if (weakReference.get() != null) {
                    Log2.debug("写入Characteristic----------read");
                    weakReference.get().onWriteComplete();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] valueBytes = characteristic.getValue();
            // Empty or missing notification payloads are dropped before any decoding.
            if (valueBytes == null || valueBytes.length <= 0) {
                return;
            }
            UUID uuid = characteristic.getUuid();
            String value = "";
            try {
                // If GB2312 is unavailable, value stays empty and only the log shows it.
                // Notifications are logged and never parsed or sent to listeners.
                value = new String(valueBytes, "GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log2.debug(String.format("onCharacteristicChanged:%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), uuid, value));

            String tip = "通知Characteristic[" + uuid + "]"
                    + ":\n" + value ;
            Log2.debug(tip);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getUuid();
            // Descriptor bytes are shown as a bracketed list of numbers, since they are not text.
            String value =  Arrays.toString(descriptor.getValue());
            Log2.debug(String.format("onDescriptorRead:%s,%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), uuid, value, status));

            String tip = "读取Descriptor[" + uuid + "]"
                    + ":\n" + value ;
            Log2.debug(tip);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getUuid();
            String value =   Arrays.toString(descriptor.getValue());
            Log2.debug(String.format("onDescriptorWrite:%s,%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), uuid, value, status));

            String tip = "写入Descriptor[" + uuid + "]"
                    + ":\n" + value ;
            Log2.debug(tip);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log2.debug(String.format("onServicesDiscovered:%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), status));
            // On success it logs one block per service, listing each characteristic and its
            // descriptors, then notifies onServicesDiscovered; any other status notifies
            // onServiceNotFound instead.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService service : gatt.getServices()) {
                    StringBuilder sb = new StringBuilder("UUIDs={\nS="
                            + service.getUuid().toString());
                    List<BluetoothGattCharacteristic> cs = service
                            .getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : cs) {
                        sb.append(",\nC=").append(characteristic.getUuid());
                        List<BluetoothGattDescriptor> ds = characteristic
                                .getDescriptors();
                        for (BluetoothGattDescriptor descriptor : ds) {
                            sb.append(",\nD=").append(descriptor.getUuid());
                        }
                    }
                    sb.append("}");
                    Log2.debug("onServicesDiscovered-uuid:" + sb.toString());
                }
                for(WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onServicesDiscovered();
                    }
                }

            } else {
                for(WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onServiceNotFound();
                    }
                }
            }
        }
    };

    /**
     * Parses a reply read back from the characteristic and dispatches it by pendingCommand. A
     * reply looks like text=a,b,c plus one final character, which is dropped first. For example
     * "X=1.5,2,3;" gives minusStr "X=1.5,2,3" and data {"1.5","2","3"}. Any reply containing ERR
     * reports failure. An empty reply, or one with no '=' or too few fields, reports nothing at all.
     * Float.parseFloat throws on a field that is not a number.
     */
    public final void handleResponse(String value) {
        Log2.debug("result="+value + ";num=" + pendingCommand);
        // The empty check also keeps the substring below from receiving an end index of -1.
        if (pendingCommand == -1 || value.isEmpty()) {
            return;
        }
        // A one-character reply leaves an empty minusStr. That gives failure only if the code
        // needs no fields, and otherwise silence, because an empty string contains neither ERR nor
        // '='.
        String minusStr = value.substring(0, value.length()-1);
        String[] parts;

        if (pendingCommand == 0) {
            if (minusStr.contains("ERR")) {
                for(WeakReference<BleListener> weakReference : listeners){
                    if (weakReference.get() != null) {
                        weakReference.get().onPositionResult(false, 0, 0);
                    }
                }
            } else {
                // Only the part between the first and second '=' is used. For "X=1.5,2,3;" data is
                // {"1.5","2","3"}, and the listener receives onPositionResult(true, 2.0, 3.0).
                parts = minusStr.split("=");
                Log2.debug("len11="+parts.length);
                if (parts.length > 1) {
                    String[] data = parts[1].split(",");
                    Log2.debug("le22="+data.length);
                    // Fewer than three fields means no callback at all, not even a failure one.
                    if (data.length > 2) {

                        for(WeakReference<BleListener> weakReference : listeners){
                            if (weakReference.get() != null) {
                                weakReference.get().onPositionResult(true, Float.parseFloat(data[1]), Float.parseFloat(data[2]));
                            }
                        }
                    }
                }
            }
        } else if (pendingCommand == 1) {
            // Code 1 comes from queryTurnSpeed. Its three fields are reported through
            // onRotationResult, not onTurnSpeedResult.
            if (minusStr.contains("ERR")) {

                for(WeakReference<BleListener> weakReference : listeners){
                    if (weakReference.get() != null) {
                        weakReference.get().onRotationResult(false, 0, 0, 0);
                    }
                }
            } else {
                parts = minusStr.split("=");
                if (parts.length > 1) {
                    String[] data = parts[1].split(",");
                    if (data.length > 2) {

                        for(WeakReference<BleListener> weakReference : listeners){
                            if (weakReference.get() != null) {
                                weakReference.get().onRotationResult(true, Float.parseFloat(data[0]), Float.parseFloat(data[1]), Float.parseFloat(data[2]));
                            }
                        }
                    }
                }
            }
        } else if (pendingCommand == 2) {
            if (minusStr.contains("ERR")) {

                for(WeakReference<BleListener> weakReference : listeners){
                    if (weakReference.get() != null) {
                        weakReference.get().onTurnAngleResult(false, 0);
                    }
                }
            } else {
                parts = minusStr.split("=");
                if (parts.length > 1) {
                    String[] data = parts[1].split(",");
                    // This can be false: for "X=,," the split drops the trailing empty strings and
                    // data has length 0.
                    if (data.length > 0) {

                        for(WeakReference<BleListener> weakReference : listeners){
                            if (weakReference.get() != null) {
                                weakReference.get().onTurnAngleResult(true, Float.parseFloat(data[0]));
                            }
                        }
                    }
                }
            }
        } else if (pendingCommand == 3) {
            // Codes 3, 4, 5, 6, 7, 11, 12, 13, 14, 16 and 18 carry no data. Any reply without ERR
            // counts as success.
            if (minusStr.contains("ERR")) {

                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTiltCalibrated(false);
                    }
                }

            } else {
                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTiltCalibrated(true);
                    }
                }
            }
        }else if (pendingCommand == 4) {
            if (minusStr.contains("ERR")) {

                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTurnContinued(false);
                    }
                }
            } else {
                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTurnContinued(true);
                    }
                }
            }
        } else if (pendingCommand == 5) {
            if (minusStr.contains("ERR")) {

                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTurnStopped(false);
                    }
                }
            } else {
                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTurnStopped(true);
                    }
                }
            }
        } else if (pendingCommand == 6) {
            if (minusStr.contains("ERR")) {

                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTurnReset(false);
                    }
                }
            } else {
                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTurnReset(true);
                    }
                }
            }
        } else if (pendingCommand == 7) {
            if (minusStr.contains("ERR")) {

                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTurnSpeedSet(false);
                    }
                }
            } else {
                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTurnSpeedSet(true);
                    }
                }
            }

        } else if (pendingCommand == 8) {
            // Code 8 is set by queryTiltAngle. Three fields map in order to min, max and value.
            if (minusStr.contains("ERR")) {

                for(WeakReference<BleListener> weakReference : listeners){
                    if (weakReference.get() != null) {
                        weakReference.get().onTiltAngle(false, 0, 0, 0);
                    }
                }
            } else {
                parts = minusStr.split("=");
                if (parts.length > 1) {
                    String[] data = parts[1].split(",");
                    if (data.length > 2) {

                        for(WeakReference<BleListener> weakReference : listeners){
                            if (weakReference.get() != null) {
                                weakReference.get().onTiltAngle(true, Float.parseFloat(data[0]), Float.parseFloat(data[1]), Float.parseFloat(data[2]));
                            }
                        }
                    }
                }
            }
        } else if (pendingCommand == 9) {
            // Code 9 passes three fields in order as tilt coordinate, turn speed and tilt
            // precision.
            if (minusStr.contains("ERR")) {

                for(WeakReference<BleListener> weakReference : listeners){
                    if (weakReference.get() != null) {
                        weakReference.get().onGyroResult(false, 0, 0, 0);
                    }
                }
            } else {
                parts = minusStr.split("=");
                if (parts.length > 1) {
                    String[] data = parts[1].split(",");
                    if (data.length > 2) {

                        for(WeakReference<BleListener> weakReference : listeners){
                            if (weakReference.get() != null) {
                                weakReference.get().onGyroResult(true, Float.parseFloat(data[0]), Float.parseFloat(data[1]), Float.parseFloat(data[2]));
                            }
                        }
                    }
                }
            }
        } else if (pendingCommand == 10) {
            // Code 10 needs only the first field, as with code 2.
            if (minusStr.contains("ERR")) {

                for(WeakReference<BleListener> weakReference : listeners){
                    if (weakReference.get() != null) {
                        weakReference.get().onTurnSpeedResult(false, 0);
                    }
                }
            } else {
                parts = minusStr.split("=");
                if (parts.length > 1) {
                    String[] data = parts[1].split(",");
                    if (data.length > 0) {

                        for(WeakReference<BleListener> weakReference : listeners){
                            if (weakReference.get() != null) {
                                weakReference.get().onTurnSpeedResult(true, Float.parseFloat(data[0]));
                            }
                        }
                    }
                }
            }
        } else if (pendingCommand == 11) {
            if (minusStr.contains("ERR")) {

                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTiltValueSet(false);
                    }
                }
            } else {
                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTiltValueSet(true);
                    }
                }
            }
        } else if (pendingCommand == 12) {
            if (minusStr.contains("ERR")) {

                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTiltRangeSet(false);
                    }
                }
            } else {
                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTiltRangeSet(true);
                    }
                }
            }
        } else if (pendingCommand == 13) {
            if (minusStr.contains("ERR")) {

                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTiltSet(false);
                    }
                }
            } else {
                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTiltSet(true);
                    }
                }
            }
        } else if (pendingCommand == 14) {
            if (minusStr.contains("ERR")) {

                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTurnAngleSet(false);
                    }
                }
            } else {
                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTurnAngleSet(true);
                    }
                }
            }
        } else if (pendingCommand == 15) {
            // Success for code 15 is not reported as onTurnStarted(true). zeroTurntable sets code
            // 16 and writes again, so the success arrives later as onTurnZeroed from the next
            // reply.
            if (minusStr.contains("ERR")) {

                for(WeakReference<BleListener> weakReference : listeners){
                    if (weakReference.get() != null) {
                        weakReference.get().onTurnStarted(false);
                    }
                }
            } else {
                zeroTurntable();

            }

        } else if (pendingCommand == 16) {
            if (minusStr.contains("ERR")) {

                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTurnZeroed(false);
                    }
                }
            } else {
                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTurnZeroed(true);
                    }
                }
            }
        } else if (pendingCommand == 17) {
            if (minusStr.contains("ERR")) {

                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTiltZeroed(false);
                    }
                }
            } else {
                // Code 17 chains the same way: zeroTilt switches to code 18, and its reply is
                // reported through onTiltReset.
                zeroTilt();
            }
        }else if (pendingCommand == 18) {
            if (minusStr.contains("ERR")) {

                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTiltReset(false);
                    }
                }
            } else {
                for (WeakReference<BleListener> weakReference : listeners) {
                    if (weakReference.get() != null) {
                        weakReference.get().onTiltReset(true);
                    }
                }
            }
        }else if (pendingCommand == 21) { // 获取版本
            if (minusStr.contains("ERR")) {

                for(WeakReference<BleListener> weakReference : listeners){
                    if (weakReference.get() != null) {
                        weakReference.get().onVersionResult(false, minusStr);
                    }
                }
            } else {
                parts = minusStr.split("=");
                if (parts.length > 1) {

                    for(WeakReference<BleListener> weakReference : listeners){
                        if (weakReference.get() != null) {
                            weakReference.get().onVersionResult(true,parts[1]);
                        }
                    }
                }
            }
        }

    }

    public void setConnectedDevice(ScannedDevice device) {
        this.connectedDevice = device;
    }

    /**
     * Must be called before connect's connection callback arrives, because that callback matches
     * against this device's MAC.
     */
    public void setTargetDevice(ScannedDevice device) {
        this.targetDevice = device;
    }

    public ScannedDevice getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * 获取service
     */
    public final BluetoothGattService getService(UUID uuid) {
        // The connected flag changes only in gattCallback and disconnect, so lookups fail until a
        // connection succeeds. In that case no listener is told, unlike the missing-service case
        // below.
        if (!connected) {
            Log2.error("没有找到服务UUID=" + uuid);
            return null;
        }
        BluetoothGattService service = gatt.getService(uuid);
        if (service == null) {
            Log2.error("没有找到服务UUID=" + uuid);
            for(WeakReference<BleListener> weakReference : listeners){
                if (weakReference.get() != null) {
                    weakReference.get().onServiceNotFound();
                }
            }
        }
        return service;
    }

    /**
     * Cleared at the start of every scan. scanCallback appends to it, and each device appears only
     * once by info equality.
     */
    public List<ScannedDevice> scannedDevices = new ArrayList<ScannedDevice>();

    /**
     * 按MAC地址查找已扫描到的设备
     */
    public ScannedDevice findDeviceByMac(String mac) {
        // A null MAC returns null at once. Otherwise the first device whose info MAC matches is
        // returned, using a linear scan.
        if (mac == null) {
            return null;
        }
        for (ScannedDevice device : scannedDevices) {
            if (TextUtils.equals(device.info.getMac(), mac)) {
                return device;
            }
        }
        return null;
    }


    /**
     * 扫描蓝牙
     */
    public void startScan() {
        Log2.debug("startScanBle");
        // Without the permission, the method returns silently and no listener hears about it.
        if (!checkBluetoothPermission()) {
            return;
        }
        // Restarting stops the running scan first, so listeners get onScanStopped before the new
        // onScanStarted.
        if (scanning) {
            stopScan();
        }
        scannedDevices.clear();
        scanning = true;
        BluetoothLeScanner bleScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (bleScanner == null) {
            return;
        }
        bleScanner.startScan(scanCallback);

        for(WeakReference<BleListener> weakReference : listeners){
            if (weakReference.get() != null) {
                weakReference.get().onScanStarted();
            }
        }
        // The old timeout is removed before posting a new one, so repeated starts keep a single
        // 30-second timer measured from the latest start.
        handler.removeCallbacks(scanTimeoutTask);
        handler.postDelayed(scanTimeoutTask, 30 * 1000);
    }

    /**
     * 停止扫描蓝牙
     */
    public void stopScan() {
        Log2.debug("stopScanBle");
        if (!checkBluetoothPermission()) {
            return;
        }
        // Stopping needs the same scanCallback instance that was passed to startScan.
        if (BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() != null) {
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanning = false;
        for(WeakReference<BleListener> weakReference : listeners){
            if (weakReference.get() != null) {
                weakReference.get().onScanStopped();
            }
        }
    }

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            // createDevice applies the name and service UUID filter, and containsDevice drops
            // devices already found in this scan.
            ScannedDevice device = createDevice(result);
            if(null == device){
                return;
            }
            if (containsDevice(device)) {
                return;
            }
            Log2.debug("onScanResult: " + result);
            scannedDevices.add(device);
            for(WeakReference<BleListener> weakReference : listeners){
                if (weakReference.get() != null && device.device.getName() != null) {
                    weakReference.get().onDeviceFound(device);
                }
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results and scan failures are only logged. A failure leaves the scanning flag
            // and the listeners as they were.
            super.onBatchScanResults(results);
            Log2.debug("ScanCallback: onBatchScanResults");
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log2.debug("ScanCallback: onScanFailed " + errorCode);
        }
    };


    /**
     * Returns without writing when permission is missing or getService finds no service. The write
     * is only queued here, and its completion arrives in onCharacteristicWrite.
     */
    public void writeCommand(String cmd) {

        if (!checkBluetoothPermission()) {
            return;
        }

        Log2.debug("text="+cmd);
        // 获取服务
        BluetoothGattService service = getService(serviceUuid);
        if (service != null) {
            // 获取Characteristic
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(writeCharacteristicUuid);
            // 写数据到Characteristic
            characteristic.setValue(cmd);
            // 写数据
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * The reply arrives in onCharacteristicRead, which calls handleResponse.
     */
    public void readCharacteristic() {
        if (!checkBluetoothPermission()) {
            return;
        }
        Log2.debug("read---------read");
        BluetoothGattService service = getService(serviceUuid);
        if (service != null) {
            // 获取Characteristic
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(readCharacteristicUuid);
            // 读取数据
            gatt.readCharacteristic(characteristic);
        }
    }

    // 设置倾角值
    public void setTiltValue(int tiltValue) {
        // pendingCommand is set before the write so that the reply is parsed as code 11. For
        // tiltValue 30 the text sent is "+CR,TILTVALUE=30;".
        pendingCommand = 11;
        writeCommand("+CR,TILTVALUE=" + tiltValue + ";");
    }


    /**
     * Also reached from handleResponse when a code 17 reply succeeds.
     */
    public final void zeroTilt() {
        pendingCommand = 18;
        writeCommand("+CR,TOZERO;");
    }

    /**
     * Code 4; the reply is reported through onTurnContinued.
     */
    public void continueTurn() {
        pendingCommand = 4;
        writeCommand("+CT,TURNCONTINUE=-1;");
    }

    // 设置转台速度
    public void setTurnSpeed(int turnSpeed) {
        // Code 7; for turnSpeed 5 the text sent is "+CT,TURNSPEED=5;".
        pendingCommand = 7;
        writeCommand("+CT,TURNSPEED=" + turnSpeed + ";");
    }

    public void queryTurnSpeed() {
        // Code 1; the reply is parsed as three fields and reported through onRotationResult.
        pendingCommand = 1;
        writeCommand("+QT,TURNSPEED;");
    }

    /**
     * Also reached from handleResponse when a code 15 reply succeeds, which chains the two
     * commands.
     */
    public final void zeroTurntable() {
        pendingCommand = 16;
        writeCommand("+CT,TOZERO;");
    }

    public void stopTurn() {
        // Code 5; the reply is reported through onTurnStopped.
        pendingCommand = 5;
        writeCommand("+CT,STOP;");
    }

    // 查询倾角
    public void queryTiltAngle() {
        // Code 8; the reply is parsed as three fields and reported through onTiltAngle.
        pendingCommand = 8;
        writeCommand("+QR,TILTANGLE;");
    }

    /**
     * Returns null for unnamed devices and for advertisements with no service UUIDs. Only the
     * first advertised UUID is checked, so a device listing the 0000ffe1 prefix second is
     * rejected.
     */
    public final ScannedDevice createDevice(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String deviceName = device.getName();
        if(deviceName == null){
            return null;
        }
        ScannedDevice res;

        //增加过滤条件,过滤service列表中不包含0000ffe1的设备
        ScanRecord scanRecord = result.getScanRecord();
        List<ParcelUuid> uuids = scanRecord.getServiceUuids();
        if(uuids == null || uuids.size() <= 0){
            return null;
        }
        String uuid = uuids.get(0).toString();
        if(uuid != null && uuid.startsWith("0000ffe1")){
            res = new ScannedDevice(result.getDevice(), result);
            res.info.setUuid(uuid);
            return res;
        }

        return null;
    }
    /**
     * Relies on info.equals rather than object identity, since each scan result builds a new
     * ScannedDevice.
     */
    public final boolean containsDevice(ScannedDevice scannedDevice){
        for(ScannedDevice device: scannedDevices){
            if(device.info.equals(scannedDevice.info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否已打开蓝牙
     */
    public boolean isBluetoothReady(Context context) {
        // Unlike checkBluetooth, this only tests the adapter and LE support. It never tries to
        // enable Bluetooth or notify listeners.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            return false;
        }
        if (!adapter.isEnabled()) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }

    /**
     * Compares by identity and removes every entry that refers to the listener. The copy-on-write
     * iterator walks a snapshot, so removing inside the loop is allowed. Entries already cleared
     * by garbage collection are left in place.
     */
    public void removeListener(BleListener listener) {
        Iterator<WeakReference<BleListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<BleListener> item = iterator.next();
            if (item != null) {
                if (item.get() != null) {
                    if (item.get() == listener) {
                        listeners.remove(item);
                    }
                }
            }
        }
    }

    /**
     * There is no duplicate check, so adding the same listener twice gives it two calls per event.
     */
    public void addListener(BleListener listener) {
        listeners.add(new WeakReference<BleListener>(listener));
    }

    // 蓝牙检测与开启
    public void checkBluetooth(Context context, OperationCallback callback) {
        // 获取蓝牙适配器
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // With no adapter, listeners and the callback both get failure, and the no-Bluetooth text
        // goes to the callback.
        if (adapter == null) {
            for(WeakReference<BleListener> weakReference : listeners){
                if (weakReference.get() != null) {
                    weakReference.get().onBluetoothAvailable(false);
                }
            }

            if (callback != null) {
                callback.onResult(false, context.getString(R.string.tip_no_ble));
            }

            return;
        }

        // 打开蓝牙
        if (!adapter.isEnabled()) {
            // enable() is requested only when checkBluetoothPermission allows it, and its outcome
            // is not awaited. The result reported below depends only on LE support, so true can be
            // reported while the adapter is still off.
            if (checkBluetoothPermission()) {
                adapter.enable();
            }
        }

        PackageManager pm = context.getPackageManager();
        // This outcome rests only on LE support: missing LE reports failure with its own text, and
        // otherwise success with a null message.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            for(WeakReference<BleListener> weakReference : listeners){
                if (weakReference.get() != null) {
                    weakReference.get().onBluetoothAvailable(false);
                }
            }

            if (callback != null) {
                callback.onResult(false, context.getString(R.string.tip_cant_ble));
            }
        } else {
            for(WeakReference<BleListener> weakReference : listeners){
                if (weakReference.get() != null) {
                    weakReference.get().onBluetoothAvailable(true);
                }
            }

            if (callback != null) {
                callback.onResult(true, null);
            }
        }
    }

    public boolean checkBluetoothPermission() {
        // From Android 12 (API 31) on, BLUETOOTH_CONNECT must be granted. On older versions the
        // check always passes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(ContextCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
                Log2.error("未授权Manifest.permission.BLUETOOTH_SCAN");
                return false;
            }
        }
        return true;
    }

    public boolean checkLocationPermission() {
        // Both coarse and fine location are checked together through PermissionUtils. A denial is
        // logged and returned as false.
        boolean hasPerm = PermissionUtils.getInstance().hasPermissions(AppContext.getContext(),
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        if (!hasPerm) {
            Log2.error("未授权Manifest.permission.ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION");
        }
        return hasPerm;
    }

    public boolean isLocationEnabled(Context context) {

        LocationManager lm = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean netEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Location counts as on if either the GPS or the network provider is enabled.
        return gpsEnabled || netEnabled;
    }

    public void disconnect() {
        if (!checkBluetoothPermission()) {
            return;
        }
        // connected is cleared only after the permission check passes. The gatt is disconnected,
        // closed and set to null, so the next connect starts from a fresh handle.
        connected = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    public void connect(BluetoothDevice device){
        // Any earlier link is torn down first, so only one gatt is open at a time.
        disconnect();

        if (!checkBluetoothPermission()) {
            return;
        }
        // autoConnect false makes a direct connection attempt, and the result arrives in
        // onConnectionStateChange. targetDevice is not set here, so callers set it beforehand.
        this.gatt = device.connectGatt(AppContext.getContext(), false, gattCallback);
        Log2.debug(String.format("与[%s]开始连接............", device));
    }

    public void queryVersion() {
        // Code 21; the text after '=' in the reply goes to onVersionResult.
        pendingCommand = 21;
        writeCommand("+QR,VERSION;");
    }

}
