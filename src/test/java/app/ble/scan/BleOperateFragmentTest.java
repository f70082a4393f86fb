/*
 * Drives the operate screen against a StandInTurntable through AppDriver and checks both sides:
 * what the screen shows and saves in DeviceSettings, and the exact command strings the turntable
 * received. Most tests start with connect(), which clears the range queries sent on connecting, so
 * each list of received commands holds only what that test's own taps, drags and resets caused.
 * Replies and follow-up commands arrive only while driver.run advances the clock, so an assertion
 * made straight after a click sees the state before any reply.
 */
package app.ble.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ble.ui.dialog.ConfirmDialog;
import app.util.DeviceSettings;

import com.garvevo.blu.turn.AppDriver;
import com.garvevo.blu.turn.R;
import com.garvevo.blu.turn.widget.CustomSeekBar;
import com.garvevo.blu.turn.widget.PitchAngleView;
import com.garvevo.common.base.activity.AgentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTurntable;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleOperateFragmentTest {
    private static final String A = "AA:BB:CC:DD:EE:01";

    @Rule
    public final AppDriver driver = new AppDriver();

    /**
     * Set by connect() and read by the tests that call it; the first test builds its own local one
     * instead.
     */
    private StandInTurntable turntable;

    /**
     * Connects the stand-in (speed 10..60 s/turn) and forgets what it received so far.
     */
    private void connect() {
        // Made before launch so that the scan started by connectFirstFound can find it.
        turntable = new StandInTurntable("Turntable-A", A);
        driver.launchReady();
        driver.connectFirstFound();
        // Drops the two range queries sent after connecting, so later assertions list only
        // commands the test itself caused.
        turntable.received().clear();
    }

    private CustomSeekBar speedBar() {
        return driver.view(R.id.sbTurnSpeed);
    }

    private PitchAngleView pitchView() {
        return driver.view(R.id.sbPitchAngle);
    }

    private String text(int id) {
        return ((TextView) driver.view(id)).getText().toString();
    }

    /**
     * Dispatches straight to the view, so x and y must be in that view's own coordinates, not the
     * window's. Down time and event time share one timestamp, and the event goes back to the pool
     * once the synchronous dispatch returns.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Drags the tilt view's thumb sideways by dx pixels and lets go.
     */
    private void dragThumb(float dx) {
        PitchAngleView view = pitchView();
        // The thumb image's centre, taken from its layout bounds; each drag starts where the
        // previous one left the thumb, so drags add up.
        float x = view.seekbarImage.getLeft() + view.seekbarImage.getWidth() / 2f;
        float y = view.seekbarImage.getTop() + view.seekbarImage.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y);
        touch(view, MotionEvent.ACTION_UP, x + dx, y);
        // Gives the turntable time to receive the command and the app time to save the angle
        // before the test checks.
        driver.run(500);
    }

    @Test
    public void connectedShowsTheDeviceSavesItAndTakesTheRanges() {
        DeviceSettings.setRotationSpeed("20");
        DeviceSettings.setPitchAngle("12");
        StandInTurntable turntable = new StandInTurntable("Turntable-A", A);
        driver.launchReady();
        driver.click(R.id.layoutCurDevice);
        // Lets the scan find the turntable so the list has a row to tap.
        driver.run(1000);
        ((androidx.recyclerview.widget.RecyclerView) driver.view(R.id.rvScanedDevice)).getChildAt(0).performClick();
        // 200 ms is enough to connect and show the device, but not for the range queries, which
        // are asserted empty below.
        driver.run(200);
        assertEquals("Turntable-A", text(R.id.tvName));
        assertEquals(A, text(R.id.tvMac));
        assertTrue(driver.view(R.id.btnStart).isEnabled());
        assertTrue(driver.view(R.id.btnReset).isEnabled());
        assertEquals("Turntable-A", DeviceSettings.getDeviceName());
        assertEquals(A, DeviceSettings.getDeviceNumber());
        assertTrue(turntable.received().isEmpty());

        // Only after this further wait are the speed and tilt queries sent, speed first; their
        // replies set the bar's range.
        driver.run(1000);
        assertEquals(Arrays.asList("+QT,TURNSPEED;", "+QR,TILTANGLE;"), turntable.received());
        assertEquals(10, speedBar().minValue);
        assertEquals(60, speedBar().maxValue);
        // Progress 20 is the saved speed, used because it lies inside the 10..60 range the
        // turntable reported.
        assertEquals(20, speedBar().getProgress());
        assertTrue(speedBar().isEnabled());
        // The saved tilt is in the turntable's sign, the view's is the opposite.
        assertEquals(-12, pitchView().getAngle());
        assertTrue(pitchView().isEnabled());
    }

    @Test
    public void releasingTheSpeedBarSendsTheInvertedValueAndSavesIt() {
        connect();
        // The saved speed ("0" until set) is outside 10..60, so the bar starts at the midpoint.
        assertEquals(35, speedBar().getProgress());
        SeekBar seekBar = speedBar().seekBar;
        int[] bar = new int[2];
        int[] root = new int[2];
        seekBar.getLocationInWindow(bar);
        // Both positions are in window coordinates; their difference places the SeekBar inside
        // speedBar, which is the view that receives the touches.
        speedBar().getLocationInWindow(root);
        // Width of the track alone, since the SeekBar maps touches only between its paddings.
        int available = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        // A fifth of the way along: raw progress 10 of 50, which is 60 - 10 = 50 s/turn.
        float x = bar[0] - root[0] + seekBar.getPaddingLeft() + available * 0.2f;
        float y = bar[1] - root[1] + seekBar.getHeight() / 2f;
        touch(speedBar(), MotionEvent.ACTION_DOWN, x, y);
        // No MOVE is sent: a press and release at one point is enough to set and send the value.
        touch(speedBar(), MotionEvent.ACTION_UP, x, y);
        driver.run(500);

        assertEquals(List.of("+CT,TURNSPEED=50;"), turntable.received());
        assertEquals("50", DeviceSettings.getRotationSpeed());
        // The turntable reports 50 back through speed(), so the command was applied and not only
        // sent.
        assertEquals(50, turntable.speed());
        assertEquals("50 s/turn", speedBar().progressText.getText().toString());
        // The label follows the finger: 10dp (10 px here) to its left.
        assertEquals((int) x - 10, ((FrameLayout.LayoutParams) speedBar().progressText.getLayoutParams()).leftMargin);
    }

    @Test
    public void draggingTheTiltThumbSendsMinusItsAngleClampedAndSavesIt() {
        connect();
        // 60 px on a 230 dp (230 px here) radius is asin(60 / 230), 15 degrees.
        dragThumb(60);
        // The view shows the angle in its own sign, while the saved value and the command carry
        // the opposite one.
        assertEquals(15, pitchView().getAngle());
        assertEquals("-15", DeviceSettings.getPitchAngle());
        // A further 120 px is asin(180 / 230), 51 degrees, clamped to 30.
        dragThumb(120);
        assertEquals(30, pitchView().getAngle());
        // Past the arc's end (115 + 150 px beyond the 230 px radius) it stays at 30.
        dragThumb(150);
        assertEquals(30, pitchView().getAngle());
        // Each release sends a command, even the third, whose clamped angle did not change.
        assertEquals(List.of("+CR,TILTVALUE=-15;", "+CR,TILTVALUE=-30;", "+CR,TILTVALUE=-30;"), turntable.received());
        assertEquals("-30", DeviceSettings.getPitchAngle());
    }

    @Test
    public void startThenStopTogglesTheButtonAndAPressWhileWaitingDoesNothing() {
        connect();
        TextView start = driver.view(R.id.btnStart);
        // The label switches to stop at once, before any reply arrives.
        driver.click(R.id.btnStart);
        assertEquals(driver.app.getString(R.string.stop), start.getText().toString());
        assertEquals(R.drawable.bg_btn_stop, shadowOf(start.getBackground()).getCreatedFromResId());
        // A press while the reply is awaited leaves the button as it is.
        driver.click(R.id.btnStart);
        assertEquals(driver.app.getString(R.string.stop), start.getText().toString());
        // Only now does the single command reach the turntable; the second press sent nothing.
        driver.run(500);
        assertEquals(List.of("+CT,TURNCONTINUE=-1;"), turntable.received());

        driver.click(R.id.btnStart);
        driver.run(500);
        // Stop sends STOP and, once its reply time has passed, puts back the start label and
        // background.
        assertEquals(List.of("+CT,TURNCONTINUE=-1;", "+CT,STOP;"), turntable.received());
        assertEquals(driver.app.getString(R.string.start), start.getText().toString());
        assertEquals(R.drawable.bg_btn_start, shadowOf(start.getBackground()).getCreatedFromResId());
    }

    @Test
    public void resetSendsTheMiddleSpeedThenTiltOneThenZero() {
        DeviceSettings.setRotationSpeed("20");
        DeviceSettings.setPitchAngle("12");
        connect();
        // The saved 20 and 12 play no part: reset sends the midpoint of 10..60, (10 + 60) / 2 =
        // 35, and tilt 1 at once, because click only idles the looper and does not move the clock.
        driver.click(R.id.btnReset);
        assertEquals(List.of("+CT,TURNSPEED=35;", "+CR,TILTVALUE=1;"), turntable.received());
        driver.run(300);
        // Tilt 0 follows once 300 ms have passed, so reset goes through angle 1 before settling at
        // 0.
        assertEquals(List.of("+CT,TURNSPEED=35;", "+CR,TILTVALUE=1;", "+CR,TILTVALUE=0;"), turntable.received());
        assertEquals(35, speedBar().getProgress());
        assertEquals(0, pitchView().getAngle());
    }

    @Test
    public void aDroppedConnectionShowsSoResetsTheControlsAndConfirmOpensTheScan() {
        connect();
        turntable.dropConnection();
        // The loss is noticed within 500 ms, and the whole screen falls back to its no-device
        // state.
        driver.run(500);
        Dialog dialog = AppDriver.dialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        assertEquals(driver.app.getString(R.string.tip_disconnect), AppDriver.dialogTitle(dialog));
        assertEquals(driver.app.getString(R.string.ble_no_connect), text(R.id.tvName));
        assertFalse(driver.view(R.id.btnStart).isEnabled());
        assertFalse(driver.view(R.id.btnReset).isEnabled());
        assertFalse(speedBar().isEnabled());
        assertFalse(pitchView().isEnabled());

        dialog.findViewById(R.id.btnPositive).performClick();
        // run(0) lets the driver push the activity that the confirm button started.
        driver.run(0);
        assertTrue(driver.top() instanceof AgentActivity);
        assertTrue(((AgentActivity) driver.top()).getSupportFragmentManager().getFragments().get(0) instanceof BleScanFragment);
    }

    @Test
    public void anErrReplyLeavesTheSpeedAsItWas() {
        connect();
        // The bar keeps the 10..60 range it got on connecting; only the turntable's own range and
        // current speed change.
        turntable.setSpeedRange(10, 30, 20);
        // Sends the bar's midpoint, 35, which lies outside the turntable's new 10..30, so the
        // turntable stays at 20.
        speedBar().setDefaultProgress();
        driver.run(500);
        assertEquals(List.of("+CT,TURNSPEED=35;"), turntable.received());
        assertEquals(20, turntable.speed());
        assertEquals("Turntable-A", text(R.id.tvName));
        // The last dialog is still the one shown while connecting, now closed, so no failure or
        // disconnect dialog followed.
        assertFalse(AppDriver.dialog().isShowing());
    }
}
