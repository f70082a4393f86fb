/*
 * Runs the scan screen with StandInTurntables and checks what a scan lists and how long the
 * refresh icon spins. It also covers the empty and no-permission tips, and what happens when a
 * tapped device connects, fails or is lost. Each test reaches the screen from the operate screen
 * through openScanScreen, and the dialogs a connect raises are read back with AppDriver.dialog().
 * Several tests let a whole scan end (30 000 ms or more) first, so that a scan restarted by a
 * confirm button shows as scanning turning true.
 */
package app.ble.scan;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.BleManager;
import app.ble.ui.dialog.ConfirmDialog;
import app.ble.ui.dialog.LoadingDialog;
import app.util.RotationAnimator;

import com.garvevo.blu.turn.AppDriver;
import com.garvevo.blu.turn.NewActivity;
import com.garvevo.blu.turn.R;
import com.garvevo.common.base.activity.AgentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import standin.Phone;
import standin.StandInTurntable;

@RunWith(RobolectricTestRunner.class)
public class BleScanFragmentTest {
    private static final String A = "AA:BB:CC:DD:EE:01";
    private static final String B = "AA:BB:CC:DD:EE:02";
    private static final String C = "AA:BB:CC:DD:EE:03";

    @Rule
    public final AppDriver driver = new AppDriver();

    private void openScanScreen() {
        driver.click(R.id.layoutCurDevice);
        // The click's run(0) has already pushed the started activity, so top() is the scan screen.
        assertTrue(driver.top() instanceof AgentActivity);
    }

    private boolean spinning() {
        // The refresh icon's rotation is what the tests take as a scan in progress.
        return RotationAnimator.isRotating(driver.view(R.id.ivRefresh));
    }

    private int visibility(int id) {
        return driver.view(id).getVisibility();
    }

    private RecyclerView scannedList() {
        return driver.view(R.id.rvScanedDevice);
    }

    @Test
    public void scanListsEachTurntableOnceAndSpinsUntilItEnds() {
        new StandInTurntable("Turntable-A", A);
        new StandInTurntable("Turntable-B", B);
        // This one is made with false and must not appear in the list below.
        new StandInTurntable("Headphones", C, false);
        driver.launchReady();
        openScanScreen();
        driver.run(2000);

        // Two seconds is enough to list each turntable once, while the scan is still running.
        assertEquals(asList("Turntable-A " + A, "Turntable-B " + B), AppDriver.rows(scannedList()));
        assertTrue(spinning());
        // The scan ends within the next 30 s; the rows it found stay, and the empty tip stays
        // hidden.
        driver.run(30000);
        assertFalse(spinning());
        assertEquals(View.GONE, visibility(R.id.layoutNoFoundDevice));
        assertEquals(2, AppDriver.rows(scannedList()).size());
    }

    @Test
    public void scanThatFindsNothingShowsSoAndRefreshScansAgain() {
        driver.launchReady();
        openScanScreen();
        // A whole scan with nothing nearby runs out within this time.
        driver.run(31000);
        assertFalse(spinning());
        assertEquals(View.VISIBLE, visibility(R.id.layoutNoFoundDevice));

        // Added after the first scan ended, so only the refresh scan can find it.
        new StandInTurntable("Turntable-A", A);
        driver.click(R.id.layoutRefresh);
        driver.run(1000);
        assertTrue(spinning());
        assertEquals(View.GONE, visibility(R.id.layoutNoFoundDevice));
        assertEquals(singletonList("Turntable-A " + A), AppDriver.rows(scannedList()));
    }

    @Test
    public void withoutPermissionTheTipShowsAndTheGrantStartsOneScan() {
        new StandInTurntable("Turntable-A", A);
        Phone.bluetoothOn(driver.app);
        // Bluetooth is on but no permission is granted; launch() grants none.
        driver.launch();
        int[] scansStarted = {0};
        // Counts scan starts on the manager that before() made fresh for this test.
        BleManager.BleListener counter = new BleManager.BleListenerAdapter() {
            @Override
            public void onScanStarted() {
                scansStarted[0]++;
            }
        };
        BleManager.getInstance().addListener(counter);
        openScanScreen();
        driver.run(2000);
        TextView tip = driver.view(R.id.tvBleTip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(driver.app.getString(R.string.tip_no_permission), tip.getText().toString());
        // The screen shows the no-permission tip and starts no scan while the permission is
        // missing.
        assertEquals(0, scansStarted[0]);

        Phone.grantPermissions(driver.app);
        // The grant is noticed within 3 s without any tap, and exactly one scan starts.
        driver.run(3000);
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(1, scansStarted[0]);
        assertEquals(singletonList("Turntable-A " + A), AppDriver.rows(scannedList()));
    }

    @Test
    public void tappingATurntableConnectsAndTheOperateScreenShowsIt() {
        StandInTurntable turntable = new StandInTurntable("Turntable-A", A);
        driver.launchReady();
        openScanScreen();
        driver.run(1000);
        scannedList().getChildAt(0).performClick();
        // The latest dialog is the loading dialog shown by the tap.
        Dialog loading = AppDriver.dialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());

        driver.run(1000);
        // After the connect, the scan screen finishes and the operate screen comes back on top,
        // showing the device.
        assertFalse(loading.isShowing());
        assertTrue(driver.top() instanceof NewActivity);
        assertEquals("Turntable-A", ((TextView) driver.view(R.id.tvName)).getText().toString());
        assertEquals(A, ((TextView) driver.view(R.id.tvMac)).getText().toString());
        assertTrue(turntable.isConnected());
    }

    @Test
    public void aFailedConnectShowsSoAndItsConfirmScansAgain() {
        new StandInTurntable("Turntable-A", A).failConnections(true);
        driver.launchReady();
        openScanScreen();
        // The scan ends first; the device stays listed, so its row can still be tapped.
        driver.run(31000);
        scannedList().getChildAt(0).performClick();
        Dialog loading = AppDriver.dialog();
        driver.run(1000);

        assertFalse(loading.isShowing());
        Dialog failed = AppDriver.dialog();
        assertTrue(failed instanceof ConfirmDialog && failed.isShowing());
        assertEquals(driver.app.getString(R.string.ble_link_status_toast_failed), AppDriver.dialogTitle(failed));
        failed.findViewById(R.id.btnPositive).performClick();
        assertFalse(failed.isShowing());
        // The confirm restarts the scan, which had ended before the tap.
        assertTrue(BleManager.getInstance().scanning);
        assertTrue(spinning());
    }

    /**
     * Connects the first turntable found and opens the scan screen once the operate screen's own
     * scan has ended. The paused Choreographer keeps the spinner from moving the clock while the
     * scan screen comes up, so no scan hit reaches the operate screen, which would reconnect.
     */
    private void connectThenOpenScanScreen() {
        driver.launchReady();
        driver.connectFirstFound();
        driver.run(30000);
        ShadowChoreographer.setPaused(true);
        openScanScreen();
    }

    @Test
    public void whileConnectedAFailedConnectToAnotherShowsTheFailure() {
        new StandInTurntable("Turntable-A", A);
        new StandInTurntable("Turntable-B", B).failConnections(true);
        connectThenOpenScanScreen();
        driver.run(1000);
        RecyclerView list = scannedList();
        // B's row is found by its text, not by its position.
        list.getChildAt(AppDriver.rows(list).indexOf("Turntable-B " + B)).performClick();
        Dialog loading = AppDriver.dialog();
        driver.run(1000);

        // The loading dialog closes, and a failure dialog with the failed-link title follows it.
        assertFalse(loading.isShowing());
        Dialog failed = AppDriver.dialog();
        assertTrue(failed.isShowing());
        assertEquals(driver.app.getString(R.string.ble_link_status_toast_failed), AppDriver.dialogTitle(failed));
    }

    @Test
    public void aLinkLostWhileTheScanScreenIsOpenShowsDisconnectedAndItsConfirmScansAgain() {
        StandInTurntable turntable = new StandInTurntable("Turntable-A", A);
        connectThenOpenScanScreen();
        // Lets the scan screen's own scan end, so scanning is false before the loss.
        driver.run(31000);
        turntable.dropConnection();
        driver.run(100);

        Dialog lost = AppDriver.dialog();
        assertTrue(lost instanceof ConfirmDialog && lost.isShowing());
        assertEquals(driver.app.getString(R.string.tip_disconnect), AppDriver.dialogTitle(lost));
        // The loss does not start a scan by itself; only the confirm does.
        assertFalse(BleManager.getInstance().scanning);
        lost.findViewById(R.id.btnPositive).performClick();
        assertTrue(BleManager.getInstance().scanning);
    }

    @Test
    public void backClosesTheScanScreen() {
        driver.launchReady();
        openScanScreen();
        // Back finishes the scan activity, and the driver brings the operate screen back.
        driver.click(R.id.btnBack);
        assertTrue(driver.top() instanceof NewActivity);
    }
}
