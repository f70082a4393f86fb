/*
 * STAND-IN: a Bluetooth LE turntable for running the app under Robolectric, where no device can be
 * had. It is not the real device's firmware: it speaks the text protocol as BleManager sends and
 * parses it, from state it keeps. Robolectric's Bluetooth shadows stand for the phone's side.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Advertises while the app scans, accepts the app's connectGatt, and answers each written
 * command with the reply that the next read returns. It calls the app back later on the main
 * looper, and does one read at a time: a read asked for while one is outstanding gets no reply.
 */
public class StandInTurntable {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final String VERSION = "1.0.3";
    public static final int TILT_MIN = -30;
    public static final int TILT_MAX = 30;
    private static final long ADVERTISE_INTERVAL_MS = 100;
    private static final long RESPONSE_DELAY_MS = 10;
    private static final int GATT_ERROR = 133;

    private final String mac;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScanResult advertisement;
    private final List<String> received = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private boolean readOutstanding;
    private boolean failConnections;
    private String reply = "";
    private int speedMin = 10;
    private int speedMax = 60;
    private int speed = 30;
    private int tilt = 0;

    /**
     * A turntable: its advertisement's service UUID list starts with 0000ffe1.
     */
    public StandInTurntable(String name, String mac) {
        this(name, mac, true);
    }

    /**
     * With turntableUuid false, a named device that advertises another service and that the app
     * must skip.
     */
    public StandInTurntable(String name, String mac, boolean turntableUuid) {
        this.mac = mac;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Flags, then the complete list of 16-bit service UUIDs: FFE1, or Battery (180F).
        byte[] adv = turntableUuid
                ? new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xE1, (byte) 0xFF}
                : new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0x0F, (byte) 0x18};
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos());
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        handler.post(this::advertise);
    }

    /**
     * The commands received, in order.
     */
    public List<String> received() {
        return received;
    }

    /**
     * The speed range, in seconds per turn, and the current speed.
     */
    public void setSpeedRange(int min, int max, int current) {
        speedMin = min;
        speedMax = max;
        speed = current;
    }

    public int speed() {
        return speed;
    }

    /**
     * Each later connection drops before it completes.
     */
    public void failConnections(boolean fail) {
        failConnections = fail;
    }

    /**
     * Drops the current connection, as when the turntable is switched off or out of range.
     */
    public void dropConnection() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    private void advertise() {
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // Every scan callback gets this advertisement every 100 ms, whatever ScanFilter the
            // app passed when it started scanning, whereas Android delivers only results that
            // match the scan's filters.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
        handler.postDelayed(this::advertise, ADVERTISE_INTERVAL_MS);
    }

    private void onConnectGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        readOutstanding = false;
        BluetoothGattCallback app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link(newGatt, app));
        if (failConnections) {
            // A failed connection reports status 133 with STATE_DISCONNECTED and never reaches the
            // connected state, which matches the generic GATT_ERROR code that Android commonly
            // reports for failed connections.
            later(newGatt, () -> app.onConnectionStateChange(newGatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).notifyConnection(mac);
    }

    /**
     * Runs a callback to the app later, unless the app has closed that connection by then, as
     * Android delivers nothing after close().
     */
    private void later(BluetoothGatt target, Runnable callback) {
        handler.postDelayed(() -> {
            if (!shadowOf(target).isClosed()) {
                callback.run();
            }
        }, RESPONSE_DELAY_MS);
    }

    private String answer(String command) {
        received.add(command);
        final String err = "ERR;";
        if (!command.endsWith(";")) {
            return err;
        }
        String body = command.substring(0, command.length() - 1);
        try {
            switch (body) {
                case "+QT,TURNSPEED":
                    return "TURNSPEED=" + speedMin + "," + speedMax + "," + speed + ";";
                case "+QR,TILTANGLE":
                    return "TILTANGLE=" + TILT_MIN + "," + TILT_MAX + "," + tilt + ";";
                case "+CT,TURNCONTINUE=-1":
                    return "TURNCONTINUE=-1;";
                case "+CT,STOP":
                    return "STOP=OK;";
                case "+CT,TOZERO":
                    return "TOZERO=OK;";
                case "+CR,TOZERO":
                    tilt = 0;
                    return "TOZERO=OK;";
                case "+QR,VERSION":
                    return "VERSION=" + VERSION + ";";
                default:
                    break;
            }
            if (body.startsWith("+CT,TURNSPEED=")) {
                int value = Integer.parseInt(body.substring("+CT,TURNSPEED=".length()));
                if (value < speedMin || value > speedMax) {
                    return err;
                }
                speed = value;
                return "TURNSPEED=" + value + ";";
            }
            if (body.startsWith("+CR,TILTVALUE=")) {
                int value = Integer.parseInt(body.substring("+CR,TILTVALUE=".length()));
                if (value < TILT_MIN || value > TILT_MAX) {
                    return err;
                }
                tilt = value;
                return "TILTVALUE=" + value + ";";
            }
        } catch (NumberFormatException e) {
            return err;
        }
        return err;
    }

    /**
     * Stands between Robolectric's gatt, which calls back at once, and the app's callback.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt linkGatt;
        private final BluetoothGattCallback app;

        Link(BluetoothGatt linkGatt, BluetoothGattCallback app) {
            this.linkGatt = linkGatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Android delivers these callbacks on a binder thread when connectGatt is given no
            // handler, but here they arrive on the main looper after RESPONSE_DELAY_MS, so code
            // that depends on thread identity behaves differently under this stub.
            later(linkGatt, () -> app.onConnectionStateChange(linkGatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(linkGatt, () -> app.onServicesDiscovered(linkGatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            reply = answer(new String(c.getValue(), StandardCharsets.UTF_8));
            // The write always reports GATT_SUCCESS, even for a command the turntable rejects, so
            // a bad command shows up only as the ERR; text returned by the next read.
            later(linkGatt, () -> app.onCharacteristicWrite(linkGatt, c, BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            read(c);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            read(c);
        }

        private void read(BluetoothGattCharacteristic c) {
            if (readOutstanding) {
                return;
            }
            readOutstanding = true;
            later(linkGatt, () -> {
                readOutstanding = false;
                byte[] value = reply.getBytes(StandardCharsets.UTF_8);
                c.setValue(value);
                app.onCharacteristicRead(linkGatt, c, value, BluetoothGatt.GATT_SUCCESS);
            });
        }
    }
}
