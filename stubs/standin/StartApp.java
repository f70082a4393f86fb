/*
 * LAUNCHER, not a test: starts the app under Robolectric as the Android launcher does, with one
 * stand-in turntable advertising, and prints what the screen shows. Run it with
 * mvn test -Dtest=StartApp
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import app.ble.BleManager;
import app.ble.model.ScannedDevice;

import com.garvevo.blu.turn.NewActivity;
import com.garvevo.blu.turn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Phone.bluetoothOn(app);
        Phone.grantPermissions(app);
        new StandInTurntable("Turntable-A1", "AA:BB:CC:DD:EE:01");

        NewActivity activity = Robolectric.buildActivity(NewActivity.class).setup().get();
        for (int second = 1; second <= 3; second++) {
            // idleFor advances Robolectric's clock without waiting in real time, so each pass runs
            // ten advertisement rounds and every delayed reply at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("after " + second + " s:");
            TextView name = activity.findViewById(R.id.tvName);
            TextView mac = activity.findViewById(R.id.tvMac);
            TextView start = activity.findViewById(R.id.btnStart);
            TextView reset = activity.findViewById(R.id.btnReset);
            System.out.println("  device line: " + name.getText() + (mac.isShown() ? " " + mac.getText() : ""));
            System.out.println("  buttons: [" + start.getText() + "] " + (start.isEnabled() ? "enabled" : "disabled")
                    + ", [" + reset.getText() + "] " + (reset.isEnabled() ? "enabled" : "disabled"));
            System.out.println("  scan " + (BleManager.getInstance().scanning ? "running" : "stopped") + ", found:");
            for (ScannedDevice device : BleManager.getInstance().scannedDevices) {
                System.out.println("    " + device.info.getName() + " " + device.info.getMac());
            }
        }
    }
}
