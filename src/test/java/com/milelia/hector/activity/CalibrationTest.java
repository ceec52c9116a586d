package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.manager.HumidityManager;
import com.milelia.hector.database.manager.PressureManager;
import com.milelia.hector.database.manager.TemperatureManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.database.model.Humidity;
import com.milelia.hector.database.model.Pressure;
import com.milelia.hector.database.model.Temperature;
import com.milelia.hector.fragment.PressureFragment;
import com.milelia.hector.util.PrefManager;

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
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void savedOffsetsShowOnTheGaugesAndThePressureGraph() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        long cube = storeOfflineCubeWithReadings(app);
        new PrefManager(app).setLastHectorSelected(cube);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        ListView drawer = home.get().findViewById(R.id.left_drawer);
        shadowOf(drawer).performItemClick(2);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(CalibrationActivity.class.getName(), intent.getComponent().getClassName());
        home.pause();
        CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class, intent).setup().get();
        ((NumberPicker) calibration.findViewById(R.id.numberpickerTemp)).setProgress(2);
        ((NumberPicker) calibration.findViewById(R.id.numberpickerPress)).setProgress(5);
        ((NumberPicker) calibration.findViewById(R.id.numberpickerHum)).setProgress(-3);
        calibration.findViewById(R.id.ivCalibrationSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences offsets = app.getSharedPreferences("OFFSET", 0);
        assertEquals(2, offsets.getInt("pickerTemp", 0));
        assertEquals(5, offsets.getInt("pickerPress", 0));
        assertEquals(-3, offsets.getInt("pickerHum", 0));

        calibration.findViewById(R.id.ivCalibrationBack).performClick();
        home.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("22.0°C", text(home.get().findViewById(R.id.tempRightBottomTv)));
        assertEquals("1005 hPa", text(home.get().findViewById(R.id.pressureRightBottomTv)));
        assertEquals("47%", text(home.get().findViewById(R.id.humiLeftBottomTv)));

        // The pressure graph reads its offset again when a period is picked.
        View pressurePage = null;
        for (Fragment fragment : home.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PressureFragment) {
                pressurePage = fragment.getView();
            }
        }
        pressurePage.findViewById(R.id.oneDay).performClick();
        assertEquals("1005 hPa", text(pressurePage.findViewById(R.id.valueBottomBlockTv)));
        home.pause().stop().destroy();
    }

    /** A cube stored by the search, seen offline, with one reading of each measure from now. */
    private static long storeOfflineCubeWithReadings(Application app) {
        Hector hector = new Hector();
        hector.setCelsiusMode(true);
        hector.setName("Salon");
        hector.setMac_address("C0:FF:EE:00:00:01");
        hector.setLast_sync(0L);
        hector.setState(false);
        hector.setAltitude(0);
        long cube = HectorManager.insertOrReplace(app, hector);
        long now = System.currentTimeMillis();
        Temperature temperature = new Temperature();
        temperature.setHectorId(cube);
        temperature.setValue(20.0);
        temperature.setTimestamp(now);
        TemperatureManager.insertOrReplace(app, temperature);
        Humidity humidity = new Humidity();
        humidity.setHectorId(cube);
        humidity.setValue(50);
        humidity.setTimestamp(now);
        HumidityManager.insertOrReplace(app, humidity);
        Pressure pressure = new Pressure();
        pressure.setHectorId(cube);
        pressure.setValue(1000);
        pressure.setTimestamp(now);
        PressureManager.insertOrReplace(app, pressure);
        return cube;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
