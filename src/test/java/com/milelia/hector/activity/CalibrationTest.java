/*
 * Checks that calibration offsets saved from the screen opened by the home drawer land in the
 * OFFSET preferences. It also checks that they shift the values the home gauges and the pressure
 * graph show. One reading of each measure is stored for an offline cube. The home screen is paused
 * while calibration is in front and resumed after it, as Android does. Worked numbers: 20.0 °C + 2
 * gives 22.0 °C, 1000 hPa + 5 gives 1005 hPa, and 50 % − 3 gives 47 %.
 */
package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.milelia.hector.R;
import com.milelia.hector.fragment.PressureFragment;

import it.sephiroth.android.library.numberpicker.NumberPicker;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    @After
    public void tearDown() {
        // Sticky EventBus events outlive the test's activities, so they are cleared before the
        // next test starts.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void savedOffsetsShowOnTheGaugesAndThePressureGraph() {
        Application app = RuntimeEnvironment.getApplication();
        // A cube the scan does not find, with one reading of each measure from now.
        long cube = ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME).getId();
        // The reading is stamped now so that it falls inside the one-day period picked later.
        ConnectedCube.storeReadings(cube, System.currentTimeMillis(), 20.0, 50, 1000);
        ActivityController<HomeActivity> home = ConnectedCube.open(null).home;

        ListView drawer = home.get().findViewById(R.id.left_drawer);
        // Drawer item 2 opens calibration.
        shadowOf(drawer).performItemClick(2);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(CalibrationActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing home here and resuming it after calibration closes is what makes home show the
        // new offsets.
        home.pause();
        CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class, intent).setup().get();
        ((NumberPicker) calibration.findViewById(R.id.numberpickerTemp)).setProgress(2);
        ((NumberPicker) calibration.findViewById(R.id.numberpickerPress)).setProgress(5);
        ((NumberPicker) calibration.findViewById(R.id.numberpickerHum)).setProgress(-3);
        calibration.findViewById(R.id.ivCalibrationSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs what the dialog's button posted, so the offsets are written before they are read
        // back.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences offsets = app.getSharedPreferences("OFFSET", 0);
        assertEquals(2, offsets.getInt("pickerTemp", 0));
        assertEquals(5, offsets.getInt("pickerPress", 0));
        assertEquals(-3, offsets.getInt("pickerHum", 0));

        calibration.findViewById(R.id.ivCalibrationBack).performClick();
        home.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored 20.0 plus the saved 2 gives 22.0.
        assertEquals("22.0°C", text(home.get().findViewById(R.id.tempRightBottomTv)));
        assertEquals("1005 hPa", text(home.get().findViewById(R.id.pressureRightBottomTv)));
        assertEquals("47%", text(home.get().findViewById(R.id.humiLeftBottomTv)));

        // The pressure graph reads its offset again when a period is picked.
        View pressurePage = null;
        // The tab fragments were created when ConnectedCube.open laid out the home screen.
        for (Fragment fragment : home.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PressureFragment) {
                pressurePage = fragment.getView();
            }
        }
        pressurePage.findViewById(R.id.oneDay).performClick();
        // The graph applies the pressure offset on its own: 1000 + 5 = 1005.
        assertEquals("1005 hPa", text(pressurePage.findViewById(R.id.valueBottomBlockTv)));
        // Tears the home screen down so that it stops listening before the next test.
        home.pause().stop().destroy();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
