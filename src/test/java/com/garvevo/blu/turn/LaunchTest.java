package com.garvevo.blu.turn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void startsOnTheOperateScreenWithNoDevice() {
        assertEquals(APP.class, RuntimeEnvironment.getApplication().getClass());
        driver.launch();

        TextView name = driver.view(R.id.tvName);
        assertEquals(driver.app.getString(R.string.ble_no_connect), name.getText().toString());
        assertFalse(driver.view(R.id.btnStart).isEnabled());
        assertFalse(driver.view(R.id.btnReset).isEnabled());
    }
}
