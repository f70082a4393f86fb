/*
 * Checks what the app does with the device saved in DeviceSettings: the My Devices list,
 * connecting to it at start, the info screen, and forgetting it. A saved device appears under My
 * Devices only once a scan sees it, and connecting to a device replaces what was saved. shown()
 * and myDeviceRow() read the top activity as it is at the call, so they follow whichever screen
 * the last click left on top.
 */
package app.ble.scan;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.BleManager;
import app.ble.ui.dialog.LoadingDialog;
import app.util.DeviceSettings;

import com.garvevo.blu.turn.AppDriver;
import com.garvevo.blu.turn.NewActivity;
import com.garvevo.blu.turn.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInTurntable;

@RunWith(RobolectricTestRunner.class)
public class SavedDeviceTest {
    private static final String A = "AA:BB:CC:DD:EE:01";
    private static final String B = "AA:BB:CC:DD:EE:02";
    private static final String Z = "AA:BB:CC:DD:EE:09";

    @Rule
    public final AppDriver driver = new AppDriver();

    private String text(int id) {
        return ((TextView) driver.view(id)).getText().toString();
    }

    private Fragment shown() {
        // The first fragment of the top activity, taken as the screen shown; the scan and info
        // screens are both fragments of one activity.
        return ((FragmentActivity) driver.top()).getSupportFragmentManager().getFragments().get(0);
    }

    private View myDeviceRow() {
        // The first My Devices row, or null when the list has no rows.
        return ((RecyclerView) driver.view(R.id.rvMyDevice)).getChildAt(0);
    }

    /**
     * Connects turntable A from the scan screen, then opens the scan screen again.
     */
    private StandInTurntable connectAndReopenScan() {
        StandInTurntable turntable = new StandInTurntable("Turntable-A", A);
        driver.launchReady();
        driver.connectFirstFound();
        // Reopens the scan screen; the 1000 ms let its scan see A, so A shows under My Devices.
        driver.click(R.id.layoutCurDevice);
        driver.run(1000);
        return turntable;
    }

    private void openInfo() {
        myDeviceRow().findViewById(R.id.ivDeviceInfo).performClick();
        // Lets the info screen replace the scan screen in the same activity.
        driver.run(500);
        assertTrue(shown() instanceof DeviceInfoFragment);
    }

    @Test
    public void myDevicesListsTheSavedDeviceOnlyWhenTheScanSeesIt() {
        DeviceSettings.setDeviceName("Turntable-Z");
        DeviceSettings.setDeviceNumber(Z);
        StandInTurntable turntable = new StandInTurntable("Turntable-A", A);
        driver.launchReady();
        driver.click(R.id.layoutCurDevice);
        driver.run(1000);
        // The saved Z is never seen by the scan, so My Devices stays hidden.
        assertEquals(View.GONE, driver.view(R.id.layoutMyDevice).getVisibility());

        ((RecyclerView) driver.view(R.id.rvScanedDevice)).getChildAt(0).performClick();
        // Connecting to A saves it in place of Z and brings the operate screen back.
        driver.run(2000);
        driver.click(R.id.layoutCurDevice);
        driver.run(1000);
        assertTrue(turntable.isConnected());
        // Reopened, the scan sees the now saved A and lists it under My Devices, with its status
        // and info icon.
        assertEquals(View.VISIBLE, driver.view(R.id.layoutMyDevice).getVisibility());
        assertEquals(singletonList("Turntable-A " + A), AppDriver.rows(driver.view(R.id.rvMyDevice)));
        assertEquals(View.VISIBLE, myDeviceRow().findViewById(R.id.tvConnStatus).getVisibility());
        assertEquals(View.VISIBLE, myDeviceRow().findViewById(R.id.ivDeviceInfo).getVisibility());
    }

    @Test
    public void atStartTheAppConnectsToTheSavedDeviceAlone() {
        DeviceSettings.setDeviceName("Turntable-B");
        DeviceSettings.setDeviceNumber(B);
        StandInTurntable a = new StandInTurntable("Turntable-A", A);
        StandInTurntable b = new StandInTurntable("Turntable-B", B);
        driver.launchReady();
        // No screen is opened: within 2 s the app finds and connects the saved B by itself and
        // leaves A alone.
        driver.run(2000);

        assertTrue(b.isConnected());
        assertFalse(a.isConnected());
        assertEquals("Turntable-B", text(R.id.tvName));
        assertEquals(B, text(R.id.tvMac));
        assertTrue(driver.view(R.id.btnStart).isEnabled());
    }

    @Test
    public void infoShowsTheDeviceAndLeavesItConnected() {
        StandInTurntable turntable = connectAndReopenScan();
        openInfo();
        assertEquals("Turntable-A", text(R.id.tvName));
        assertEquals(A, text(R.id.tvMac));
        // While connected, the version field stays empty.
        assertEquals("", text(R.id.tvDeviceVersion));
        assertTrue(turntable.isConnected());
        assertEquals(A, BleManager.getInstance().getConnectedDevice().info.getMac());

        // Back returns to the scan screen; after the drop its My Devices row is still there, so
        // info can open again.
        driver.click(R.id.btnBack);
        turntable.dropConnection();
        driver.run(500);
        openInfo();
        // Without a connection, the version field shows the no-device text.
        assertEquals(driver.app.getString(R.string.ble_no_connect), text(R.id.tvDeviceVersion));
    }

    @Test
    public void forgettingTheDeviceClosesInfoAndDropsItFromMyDevices() {
        connectAndReopenScan();
        openInfo();
        // Forgetting runs to its end within the click's run(0), with no time passing.
        driver.click(R.id.btnDisconnect);

        // The last dialog shown is the loading dialog, already closed by now.
        Dialog loading = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
        assertTrue(loading instanceof LoadingDialog);
        assertFalse(loading.isShowing());
        // The saved number is cleared, so no device is remembered any more.
        assertNull(DeviceSettings.getDeviceNumber());
        assertTrue(shown() instanceof BleScanFragment);
        assertEquals(View.GONE, driver.view(R.id.layoutMyDevice).getVisibility());
        assertEquals(0, ((RecyclerView) driver.view(R.id.rvMyDevice)).getAdapter().getItemCount());

        driver.click(R.id.btnBack);
        assertTrue(driver.top() instanceof NewActivity);
        // The operate screen also shows no device.
        assertEquals(driver.app.getString(R.string.ble_no_connect), text(R.id.tvName));
    }
}
