/*
 * Opens the home screen against a simulated cube and checks what the gauges and bottom buttons
 * show. Values are corrected by the calibration offsets in the OFFSET preferences and, for
 * pressure, by the cube's altitude. They come first from the one-time reads, then from the stored
 * history, then from notifications, and temperature switches to °F when the cube's record turns
 * Celsius mode off. The class also checks the low-battery dialog and icon, which gauge each bottom
 * button brings up, and that a cube the scan does not find opens offline with its last stored
 * readings.
 */
package com.milelia.hector.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calnolio.hectorlibrary.HectorService;
import com.calnolio.hectorlibrary.cube.CubeStandIn;
import com.milelia.hector.R;
import com.milelia.hector.activity.ConnectedCube;
import com.milelia.hector.activity.HomeActivity;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.model.Hector;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class LiveValuesTest {

    @Test
    public void cubeReadingsShowOnTheGaugesWithOffsetsAltitudeAndUnitAndTheButtonsSwitchThem() {
        Application app = RuntimeEnvironment.getApplication();
        // Offsets as Calibration saves them: +1 °C, -2 %, +3 hPa; the cube stands at 170 m (+20 hPa).
        app.getSharedPreferences("OFFSET", Context.MODE_PRIVATE).edit()
                .putInt("pickerTemp", 1).putInt("pickerHum", -2).putInt("pickerPress", 3).apply();
        // The altitude goes into the stored record before the screen opens; 170 m is what adds the
        // 20 hPa.
        Hector hector = ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME);
        hector.setAltitude(170);
        HectorManager.insertOrReplace(app, hector);
        CubeStandIn cube = new CubeStandIn(ConnectedCube.MAC, ConnectedCube.NAME);
        // 2.1 V brings up the low-battery dialog and the empty battery icon checked below.
        cube.setBatteryVoltage(2.1);
        cube.setHistory(HectorService.SensorType.Temperature, Collections.singletonList(21.0));
        cube.setHistory(HectorService.SensorType.Humidity, Collections.singletonList(40));
        cube.setHistory(HectorService.SensorType.Pressure, Collections.singletonList(1000));
        ActivityController<HomeActivity> home = ConnectedCube.open(cube).home;
        ConnectedCube.idle();

        // Right after connecting, with no notification: the answers to the list's one-time reads
        // of 21.5 °C, 45 % and 1013.25 hPa, corrected.
        assertEquals("22.5°C", text(home, R.id.tempRightBottomTv));
        assertEquals("43%", text(home, R.id.humiLeftBottomTv));
        // 1013.25 + 3 + 20 = 1036.25, drawn as 1036hPa.
        assertEquals(Collections.singletonList("1036hPa"), drawnTexts(home, R.id.pressureView));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.low_battery_title), shadowOf(dialog).getTitle().toString());
        // Confirming the dialog closes it and leaves the state line reading online.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ConnectedCube.idle();
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.state_cube_online), text(home, R.id.tvStateCube));
        assertEquals(R.drawable.battery_empty, shadowOf(((ImageView) home.get().findViewById(R.id.ivBattery)).getDrawable()).getCreatedFromResId());

        // Back on the screen after the history came in: the stored readings, pressure's only
        // source after the one-time read, corrected; then what the cube notifies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Pausing and resuming makes the screen read again, now from the stored history: pressure
        // 1000 + 3 + 20 = 1023, temperature 21.0 + 1 = 22.0, humidity 40 - 2 = 38.
        home.pause().resume();
        assertEquals(Collections.singletonList("1023hPa"), drawnTexts(home, R.id.pressureView));
        assertEquals("22.0°C", text(home, R.id.tempRightBottomTv));
        assertEquals("38%", text(home, R.id.humiLeftBottomTv));
        cube.setTemperature(23.4);
        cube.setHumidity(51.5);
        // Running the looper delivers the notifications: 23.4 + 1 = 24.4 °C, and 51.5 - 2 = 49.5
        // %, shown as 49.
        ConnectedCube.idle();
        assertEquals("24.4°C", text(home, R.id.tempRightBottomTv));
        // The gauge draws its two limit labels, 15° and 30°, before the value.
        assertEquals(Arrays.asList("15°", "30°", "24.4°C"), drawnTexts(home, R.id.tempView));
        assertEquals("49%", text(home, R.id.humiLeftBottomTv));
        // Humidity draws the upper limit, then the lower limit, then the number and the unit as
        // separate texts.
        assertEquals(Arrays.asList("70%", "30%", "49", "%"), drawnTexts(home, R.id.humidityView));
        // °F, as Settings switches it on the cube's record.
        hector.setCelsiusMode(false);
        HectorManager.insertOrReplace(app, hector);
        cube.setTemperature(20.0);
        ConnectedCube.idle();
        assertEquals("69.8°F", text(home, R.id.tempRightBottomTv));

        // Pressure first; the right button brings temperature, then the left one humidity.
        assertShown(home, R.id.homePressureViewRl, R.id.humiLeftBottomRl, R.id.tempRightBottomRl);
        home.get().findViewById(R.id.tempRightBottomRl).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShown(home, R.id.homeTemperatureViewRl, R.id.humiLeftBottomRl, R.id.pressureRightBottomRl);
        home.get().findViewById(R.id.humiLeftBottomRl).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShown(home, R.id.homeHumidityViewRl, R.id.pressureLeftBottomRL, R.id.tempRightBottomRl);
    }

    @Test
    public void cubeNotFoundByTheScanOpensOfflineWithItsLastReadings() {
        Application app = RuntimeEnvironment.getApplication();
        Hector hector = ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME);
        ConnectedCube.storeReadings(hector.getId(), 1000L, 19.5, 55, 1000);
        // Opening with null connects no cube, so the screen has only the database to show.
        ActivityController<HomeActivity> home = ConnectedCube.open(null).home;
        ConnectedCube.idle();

        TextView state = home.get().findViewById(R.id.tvStateCube);
        assertEquals(app.getString(R.string.state_cube_offline), state.getText().toString());
        // Offline, the state text is drawn in the red battery colour and the battery icon is
        // removed from the layout.
        assertEquals(ContextCompat.getColor(app, R.color.battery_color_red), state.getCurrentTextColor());
        assertEquals(View.GONE, home.get().findViewById(R.id.ivBattery).getVisibility());
        // The stored 19.5 °C and 55 % are shown as stored, since no offsets were saved in this
        // test.
        assertEquals("19.5°C", text(home, R.id.tempRightBottomTv));
        assertEquals("55%", text(home, R.id.humiLeftBottomTv));
    }

    private static String text(ActivityController<HomeActivity> home, int id) {
        return ((TextView) home.get().findViewById(id)).getText().toString();
    }

    /** The texts a gauge draws. */
    private static List<String> drawnTexts(ActivityController<HomeActivity> home, int id) {
        View gauge = home.get().findViewById(id);
        // The canvas is sized to the view's laid-out bounds so the gauge draws as it does on
        // screen; the shadow records each drawText in call order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888));
        gauge.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** The gauge on screen and the two buttons offered; their alternatives hidden. */
    private static void assertShown(ActivityController<HomeActivity> home, int gauge, int left, int right) {
        // Covers every gauge and bottom-button container: the three named must be VISIBLE and each
        // of the others INVISIBLE, not GONE.
        int[] all = {R.id.homeTemperatureViewRl, R.id.homeHumidityViewRl, R.id.homePressureViewRl,
                R.id.humiLeftBottomRl, R.id.pressureLeftBottomRL, R.id.tempRightBottomRl, R.id.pressureRightBottomRl};
        for (int id : all) {
            boolean shown = id == gauge || id == left || id == right;
            assertEquals(shown ? View.VISIBLE : View.INVISIBLE, home.get().findViewById(id).getVisibility());
        }
    }
}
