/*
 * Opens the settings screen from the connected cube's home drawer and checks what saving, leaving
 * with or without changes, and the Fahrenheit switch write to the cube and to the stored row.
 * openSettings keeps the drawer's intent in settingsIntent so a test can rebuild the screen after
 * one has finished. answer checks the leave-confirmation dialog and presses one of its buttons,
 * and reload reads the row back from the database. Each test calls openSettings first, because the
 * other helpers use the fields it sets.
 */
package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.google.android.material.tabs.TabLayout;
import com.kyleduo.switchbutton.SwitchButton;
import com.milelia.hector.HectorApplication;
import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.util.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by openSettings and read by reload and the tests, so openSettings must run first.
     */
    private ConnectedCube c;
    /**
     * The drawer's intent for the settings screen, reused to build a new SettingsActivity after
     * the previous one has finished.
     */
    private Intent settingsIntent;

    @Test
    public void saveWritesNameAndThresholdsToTheCubeAndTheDatabase() {
        SettingsActivity settings = openSettings();
        EditText name = settings.findViewById(R.id.editHectorNameSettings);
        CrystalRangeSeekbar temperature = settings.findViewById(R.id.seekbarTemperature);
        assertEquals(ConnectedCube.NAME, name.getText().toString());
        // These are the defaults before any change: the temperature range starts at 15 and its
        // right label reads +30°.
        assertEquals(15, temperature.getSelectedMinValue().intValue());
        assertEquals("+30°", ((TextView) settings.findViewById(R.id.tvTempRight)).getText().toString());

        name.setText("Salon du premier!");
        // The field keeps 16 characters, so the 17-character text loses its final !.
        assertEquals("16 characters at most", "Salon du premier", name.getText().toString());
        name.setText("Salon");
        temperature.setMinStartValue(12).setMaxStartValue(28).apply();
        ((CrystalRangeSeekbar) settings.findViewById(R.id.seekbarHumidity)).setMinStartValue(35).setMaxStartValue(65).apply();
        ((CrystalSeekbar) settings.findViewById(R.id.seekbarAltitudeSettings)).setMinStartValue(300).apply();
        ((SwitchButton) settings.findViewById(R.id.settingsToggleButton)).setChecked(true);
        // Saving writes to the cube, checked through its getters, and to the database, checked
        // after reload.
        settings.findViewById(R.id.saveIvSettings).performClick();
        ConnectedCube.idle();

        assertEquals(settings.getString(R.string.settings_params_good_message), ShadowToast.getTextOfLatestToast());
        // The cube's name is compared after trim, so padding around the saved name is allowed.
        assertEquals("Salon", c.cube.getName().trim());
        assertEquals(12, c.cube.getMinTemperature(), 0);
        assertEquals(28, c.cube.getMaxTemperature(), 0);
        assertEquals(35, c.cube.getMinHumidity(), 0);
        assertEquals(65, c.cube.getMaxHumidity(), 0);
        Hector stored = reload(settings);
        assertEquals("Salon", stored.getName());
        assertEquals(12, (int) stored.getTemp_min());
        assertEquals(28, (int) stored.getTemp_max());
        assertEquals(35, (int) stored.getHygro_min());
        assertEquals(65, (int) stored.getHygro_max());
        // The altitude is checked only in the stored row, not on the cube.
        assertEquals(300, (int) stored.getAltitude());
        // The settings toggle checked above is stored as notifications disabled.
        assertTrue(new PrefManager(settings).isDisabledNotif());
    }

    @Test
    public void leavingWithChangesAsksToSaveAndFahrenheitIsSavedInCelsius() {
        SettingsActivity settings = openSettings();
        settings.onBackPressed();
        assertTrue("no change: closes at once", settings.isFinishing());

        // A new screen is built from the same intent, and only the altitude changes, to 800.
        settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ((CrystalSeekbar) settings.findViewById(R.id.seekbarAltitudeSettings)).setMinStartValue(800).apply();
        settings.findViewById(R.id.closeIVSettings).performClick();
        // Answering negative on the leave dialog finishes without saving, so the stored altitude
        // stays at 0.
        answer(settings, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(settings.isFinishing());
        assertEquals(0, (int) reload(settings).getAltitude());

        // The last reading, 29 °C, is within the range about to be saved in °F.
        ConnectedCube.storeReadings(c.hector.getId(), System.currentTimeMillis(), 29, 50, 1013);
        settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ((SwitchButton) settings.findViewById(R.id.settingsDegreeToggleButton)).setChecked(false);
        CrystalRangeSeekbar temperature = settings.findViewById(R.id.seekbarTemperature);
        // Unchecking the degree switch shows the range in °F, so the 15 °C minimum reads 59 (15 ×
        // 9/5 + 32).
        assertEquals(59, temperature.getSelectedMinValue().intValue());
        // The range 50–86 °F is saved as 10–30 °C: (50 - 32) × 5/9 = 10 and (86 - 32) × 5/9 = 30.
        temperature.setMinStartValue(50).setMaxStartValue(86).apply();
        settings.onBackPressed();
        answer(settings, AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        assertEquals(10, c.cube.getMinTemperature(), 0);
        assertEquals(30, c.cube.getMaxTemperature(), 0);
        Hector stored = reload(settings);
        // The row keeps the Fahrenheit mode while its thresholds are held in Celsius.
        assertFalse(stored.getCelsiusMode());
        assertEquals(10, (int) stored.getTemp_min());
        assertEquals(30, (int) stored.getTemp_max());
        TabLayout tabs = c.home.get().findViewById(R.id.tabLayout);
        // The temperature tab's badge stays hidden because 29 °C lies inside 10–30 °C.
        assertEquals(View.INVISIBLE, tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_badge).getVisibility());
    }

    @Test
    public void thresholdsNeverStoredOpenInFahrenheitAndLeavingAsksToSave() {
        // This call is made only for the fields it sets; the screen it returns is replaced by one
        // built after the row changes.
        openSettings();
        c.hector.setCelsiusMode(false);
        c.hector.setTemp_min(null);
        c.hector.setTemp_max(null);
        c.hector.setHygro_min(null);
        HectorManager.insertOrReplace(c.home.get(), c.hector);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        // With Fahrenheit on and the temperature thresholds and humidity minimum null, the
        // temperature range opens at 32, which is 0 °C in Fahrenheit.
        assertEquals(32, ((CrystalRangeSeekbar) settings.findViewById(R.id.seekbarTemperature)).getSelectedMinValue().intValue());
        // Back here asks to save even though the user changed nothing, and answer asserts the
        // confirmation text.
        settings.onBackPressed();
        answer(settings, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(settings.isFinishing());
    }

    /** The connected cube's home screen, then its drawer's "Settings". */
    private SettingsActivity openSettings() {
        c = ConnectedCube.open();
        HomeActivity home = c.home.get();
        // Drawer position 0 is Settings. The started intent must name SettingsActivity before it
        // is replayed.
        shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(0);
        settingsIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ConnectedCube.idle();
        return settings;
    }

    private static void answer(SettingsActivity settings, int button) {
        // The latest dialog must be an AlertDialog showing the back-confirmation message, or the
        // cast or the assert fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.settings_message_confirm_back),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        ConnectedCube.idle();
    }

    /** The row as the database holds it, not the session's cached copy. */
    private Hector reload(SettingsActivity settings) {
        ((HectorApplication) settings.getApplication()).getDaoSession().getHectorDao().detachAll();
        // Because detachAll has run, this find reads the row from the database rather than
        // returning the object the screen changed in memory. Without it, the asserts could pass
        // even if nothing was written.
        return HectorManager.findById(settings, c.hector.getId());
    }
}
