/*
 * Robolectric tests that drive BleManager through its package-private state: a fresh singleton per
 * test, a recording listener, replies fed straight into handleResponse against a chosen
 * pendingCommand, and scan results handed to scanCallback. The main looper is advanced by hand, so
 * writes, reads and chained commands happen only when run() is called. Assertions compare, in
 * order, what the StandInTurntable received with the listener calls heard.
 */
package app.ble;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Phone;
import standin.StandInTurntable;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    /**
     * MAC of the connected device and of the one scan result that is kept.
     */
    private static final String A = "AA:BB:CC:DD:EE:01";

    /**
     * Each listener call as text, such as "onTurnZeroed[true]", or a bare name such as
     * "onScanStarted" when the method has no arguments.
     */
    private final List<String> heard = new ArrayList<>();
    private BleManager manager;
    private StandInTurntable turntable;

    /**
     * Records each call as its name and arguments, and reads the reply after each write as the
     * default listener does.
     */
    private final BleManager.BleListener recorder = (BleManager.BleListener) Proxy.newProxyInstance(
            BleManager.BleListener.class.getClassLoader(), new Class<?>[]{BleManager.BleListener.class},
            (proxy, method, args) -> {
                if (method.getName().equals("onWriteComplete")) {
                    BleManager.getInstance().readCharacteristic();
                } else if (!method.getName().equals("onReadComplete")) {
                    heard.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                }
                return null;
            });

    @Before
    public void setUp() {
        // Clearing the singleton gives each test its own manager, pending command and scan list,
        // with no listener left from an earlier test.
        BleManager.instance = null;
        manager = BleManager.getInstance();
        manager.addListener(recorder);
        Phone.bluetoothOn(RuntimeEnvironment.getApplication());
        Phone.grantPermissions(RuntimeEnvironment.getApplication());
    }

    private void connectStandIn() {
        turntable = new StandInTurntable("Turntable-A", A);
        manager.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A));
        // Lets the connection work through the looper before the test starts sending.
        run();
        // Connect callbacks are dropped, so assertions see only what follows.
        heard.clear();
    }

    private static void run() {
        // Runs every main-looper task due within the next 500 ms of Robolectric time, including
        // tasks posted by those tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void reply(int pendingCommand, String value) {
        // Sets the code the manager waits on, so handleResponse parses value as that command's
        // answer without any write.
        manager.pendingCommand = pendingCommand;
        manager.handleResponse(value);
    }

    @Test
    public void queryVersionEndsInTheStandInsVersionAndErrPassesTheReply() {
        connectStandIn();
        manager.queryVersion();
        run();
        // The command goes out as one string ending in ';'.
        assertEquals(asList("+QR,VERSION;"), turntable.received());
        assertEquals(asList("onVersionResult[true, " + StandInTurntable.VERSION + "]"), heard);

        heard.clear();
        // Code 21 is the version query; on ERR the reply is passed on without its ';'.
        reply(21, "VERSION=ERR;");
        assertEquals(asList("onVersionResult[false, VERSION=ERR]"), heard);
    }

    @Test
    public void successOn15And17ChainsIntoZeroTurntableAndZeroTiltAndErrReportsFailure() {
        connectStandIn();
        // The OK on 15 only makes the manager send +CT,TOZERO;, and run() lets the
        // StandInTurntable answer it; a success on 15 is never heard itself.
        reply(15, "OK;");
        run();
        reply(17, "OK;");
        run();
        assertEquals(asList("+CT,TOZERO;", "+CR,TOZERO;"), turntable.received());
        assertEquals(asList("onTurnZeroed[true]", "onTiltReset[true]"), heard);

        heard.clear();
        // With ERR nothing is chained, so each code reports its own failure without run().
        reply(15, "ERR;");
        reply(17, "ERR;");
        assertEquals(asList("onTurnStarted[false]", "onTiltZeroed[false]"), heard);
    }

    @Test
    public void repliesWithFieldsPassThemOnByPendingCommand() {
        // P carries three numbers but only the last two, 2 and 3, are passed on; numbers arrive as
        // floats, so 45 becomes 45.0.
        reply(0, "P=1,2,3;");
        reply(1, "S=10,60,30;");
        reply(8, "T=-30,30,5;");
        reply(9, "G=1,2.5,3;");
        reply(2, "A=45;");
        reply(10, "V=12;");
        assertEquals(asList("onPositionResult[true, 2.0, 3.0]", "onRotationResult[true, 10.0, 60.0, 30.0]",
                "onTiltAngle[true, -30.0, 30.0, 5.0]", "onGyroResult[true, 1.0, 2.5, 3.0]",
                "onTurnAngleResult[true, 45.0]", "onTurnSpeedResult[true, 12.0]"), heard);
    }

    @Test
    public void errReportsFailureForEveryCommand() {
        // 15 and 17 are left out because the test above covers their ERR results.
        for (int code : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 18, 21}) {
            reply(code, "ERR;");
        }
        // Failed replies report zeros for every number; the version failure carries the raw ERR.
        assertEquals(asList("onPositionResult[false, 0.0, 0.0]", "onRotationResult[false, 0.0, 0.0, 0.0]",
                "onTurnAngleResult[false, 0.0]", "onTiltCalibrated[false]", "onTurnContinued[false]",
                "onTurnStopped[false]", "onTurnReset[false]", "onTurnSpeedSet[false]",
                "onTiltAngle[false, 0.0, 0.0, 0.0]", "onGyroResult[false, 0.0, 0.0, 0.0]",
                "onTurnSpeedResult[false, 0.0]", "onTiltValueSet[false]", "onTiltRangeSet[false]",
                "onTiltSet[false]", "onTurnAngleSet[false]", "onTurnZeroed[false]", "onTiltReset[false]",
                "onVersionResult[false, ERR]"), heard);
    }

    @Test
    public void malformedRepliesAndReadsWithNothingPendingGiveNoEvent() {
        // In order: no '=', too few fields for S and for P, an empty value, no '=' after VERSION,
        // nothing pending (-1), and an empty reply.
        reply(1, "S10,60,30;");
        reply(1, "S=10,60;");
        reply(0, "P=1,2;");
        reply(2, "A=;");
        reply(21, "VERSION;");
        reply(-1, "S=10,60,30;");
        reply(4, "");
        assertEquals(emptyList(), heard);
    }

    @Test
    public void belowAndroid12CheckBluetoothTurnsTheAdapterOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Adapter off and the connect permission denied, so only the path below Android 12 can
        // succeed.
        shadowOf(adapter).setEnabled(false);
        // Android 11 has no runtime Bluetooth permission to grant.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // SDK_INT is set to Android 11 for this call only; finally sets it back even if
        // checkBluetooth throws, so later tests don't run as Android 11.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            // With a null callback the result is seen only through the listener.
            manager.checkBluetooth(RuntimeEnvironment.getApplication(), null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertTrue(adapter.isEnabled());
        assertEquals(asList("onBluetoothAvailable[true]"), heard);
    }

    private static ScanResult advertisement(String name, String mac, byte... uuidList) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        byte[] flags = {0x02, 0x01, 0x06};
        // Example: with two list bytes, adv grows from 3 to 7 bytes; adv[3] is 3 (list length plus
        // one), adv[4] the type byte and adv[5..6] the list. With none, adv is just the first
        // three bytes.
        byte[] adv = Arrays.copyOf(flags, flags.length + (uuidList.length > 0 ? uuidList.length + 2 : 0));
        if (uuidList.length > 0) {
            adv[3] = (byte) (uuidList.length + 1);
            adv[4] = 0x03;
            System.arraycopy(uuidList, 0, adv, 5, uuidList.length);
        }
        // Signal strength -50 and the current time; neither is checked below.
        return new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos());
    }

    @Test
    public void scanKeepsNamedTurntablesOnceAndARestartClearsThem() {
        byte[] ffe1 = {(byte) 0xE1, (byte) 0xFF};
        manager.startScan();
        manager.scanCallback.onScanResult(1, advertisement("Turntable-A", A, ffe1));
        // A repeat of A must add neither a second entry nor a second onDeviceFound.
        manager.scanCallback.onScanResult(1, advertisement("Turntable-A", A, ffe1));
        // The unnamed device, the one with no list and "Headphones" with a four-byte list are all
        // left out, as the size check below shows.
        manager.scanCallback.onScanResult(1, advertisement(null, "AA:BB:CC:DD:EE:02", ffe1));
        manager.scanCallback.onScanResult(1, advertisement("Speaker", "AA:BB:CC:DD:EE:03"));
        manager.scanCallback.onScanResult(1, advertisement("Headphones", "AA:BB:CC:DD:EE:04",
                (byte) 0x0F, (byte) 0x18, (byte) 0xE1, (byte) 0xFF));

        assertEquals(1, manager.scannedDevices.size());
        assertEquals(A, manager.scannedDevices.get(0).info.getMac());
        assertEquals(1, heard.stream().filter(call -> call.startsWith("onDeviceFound")).count());
        // Restarting while scanning stops the running scan before starting again and clears the
        // previous results.
        manager.startScan();
        assertTrue(manager.scannedDevices.isEmpty());
        // heard[0] is the first onScanStarted and heard[1] the one onDeviceFound, so the restart's
        // two calls sit at 2 and 3.
        assertEquals(asList("onScanStopped", "onScanStarted"), heard.subList(2, 4));
    }
}
