/*
 * Checks the app's Application class, that recreating the operate activity keeps a single
 * fragment, and that a plain launch, with neither Bluetooth on nor permissions granted, shows no
 * device and disables start and reset.
 */
package com.garvevo.blu.turn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void startsOnTheOperateScreenWithNoDevice() {
        assertEquals(APP.class, RuntimeEnvironment.getApplication().getClass());
        // Rotated, the screen keeps one operate fragment, the one it tracks.
        ActivityController<NewActivity> rotated = Robolectric.buildActivity(NewActivity.class).setup().recreate();
        List<Fragment> fragments = rotated.get().getSupportFragmentManager().getFragments();
        assertEquals(List.of(rotated.get().fragment), fragments);
        // Built outside the driver, so it is torn down here; after() only closes what is on the
        // driver's stack.
        rotated.pause().stop().destroy();

        // No Bluetooth or permissions are set here, unlike launchReady().
        driver.launch();

        TextView name = driver.view(R.id.tvName);
        assertEquals(driver.app.getString(R.string.ble_no_connect), name.getText().toString());
        assertFalse(driver.view(R.id.btnStart).isEnabled());
        assertFalse(driver.view(R.id.btnReset).isEnabled());
    }
}
