package com.milelia.hector.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.calnolio.hectorlibrary.HectorService;
import com.calnolio.hectorlibrary.cube.CubeStandIn;
import com.google.android.material.tabs.TabLayout;
import com.milelia.hector.R;
import com.milelia.hector.activity.ConnectedCube;
import com.milelia.hector.activity.HomeActivity;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.manager.HumidityManager;
import com.milelia.hector.database.manager.PressureManager;
import com.milelia.hector.database.manager.TemperatureManager;
import com.milelia.hector.database.model.Humidity;
import com.milelia.hector.database.model.Pressure;
import com.milelia.hector.database.model.Temperature;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * LoadingDownloadService is one per process and registers its receiver when first used, so the
 * download, whose progress bars it drives, runs first in this class.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistoryDownloadTest {
    /** The app's clock (Joda); history stamps count back from 14:00:12. */
    private static final DateTime NOW = new DateTime(2026, 6, 15, 14, 37, 12);
    private static final int HOURS = 480;

    @Before
    public void setUp() {
        // The bus is the process's: sticky events left by other tests are not this run's (the
        // app clears them when the home screen is left).
        EventBus.getDefault().removeAllStickyEvents();
        DateTimeUtils.setCurrentMillisFixed(NOW.getMillis());
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void downloadStoresTheThreeHistoriesHourlyPageByPageAndFlagsTheTemperatureAlert() {
        // 480 hours (five pages) of each measure, newest first: the newest temperature, 31.5 °C,
        // is over the cube's 30 °C maximum; the newest humidity, 45 %, within 30-70 %.
        List<Double> temperatures = new ArrayList<>();
        List<Integer> humidities = new ArrayList<>();
        List<Integer> pressures = new ArrayList<>();
        for (int i = 0; i < HOURS; i++) {
            temperatures.add(i == 0 ? 31.5 : (200 + i % 50) / 10.0);
            humidities.add(45 + i % 20);
            pressures.add(1000 + i % 30);
        }
        ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME);
        CubeStandIn cube = new CubeStandIn(ConnectedCube.MAC, ConnectedCube.NAME);
        cube.setHistory(HectorService.SensorType.Temperature, temperatures);
        cube.setHistory(HectorService.SensorType.Humidity, humidities);
        cube.setHistory(HectorService.SensorType.Pressure, pressures);
        ConnectedCube connected = ConnectedCube.open(cube);
        HomeActivity home = connected.home.get();
        // The download runs: 15 pages and 240 buffers, each answer of the cube a link delay
        // after the request, some 12 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        Application app = RuntimeEnvironment.getApplication();
        long id = HectorManager.findByMacAddress(app, ConnectedCube.MAC).getId();
        List<Temperature> storedTemperatures = TemperatureManager.getAllTemperaturesByHector(app, id);
        List<Humidity> storedHumidities = HumidityManager.getAllHumiditiesByHector(app, id);
        List<Pressure> storedPressures = PressureManager.getAllPressuresByHector(app, id);
        assertEquals(HOURS, storedTemperatures.size());
        assertEquals(HOURS, storedHumidities.size());
        assertEquals(HOURS, storedPressures.size());
        // Oldest first in the database; the cube's i-th value is stamped i hours before 14:00:12.
        for (int k = 0; k < HOURS; k++) {
            int i = HOURS - 1 - k;
            long stamp = NOW.minusMinutes(37).minusHours(i).getMillis();
            assertEquals(temperatures.get(i), storedTemperatures.get(k).getValue(), 1e-9);
            assertEquals(humidities.get(i), storedHumidities.get(k).getValue());
            assertEquals(pressures.get(i), storedPressures.get(k).getValue());
            assertEquals(stamp, (long) storedTemperatures.get(k).getTimestamp());
            assertEquals(stamp, (long) storedHumidities.get(k).getTimestamp());
            assertEquals(stamp, (long) storedPressures.get(k).getTimestamp());
        }

        List<Fragment> pages = home.getSupportFragmentManager().getFragments();
        for (int tab = 1; tab <= 3; tab++) {
            assertEquals(100, ((ProgressBar) pages.get(tab).getView().findViewById(R.id.progressDowload)).getProgress());
        }
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        assertEquals(View.VISIBLE, tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_badge).getVisibility());
        assertEquals(View.INVISIBLE, tabs.getTabAt(2).getCustomView().findViewById(R.id.tab_badge).getVisibility());
        assertEquals(View.VISIBLE, pages.get(1).getView().findViewById(R.id.alertTvTemperature).getVisibility());
        assertEquals(View.INVISIBLE, pages.get(2).getView().findViewById(R.id.alertTvHumi).getVisibility());

        ProgressBar bar = pages.get(1).getView().findViewById(R.id.progressDowload);
        int progress = bar.getProgress();
        // The home screen closed, its bars no longer follow a new download.
        connected.home.pause().stop().destroy();
        app.sendBroadcast(new Intent(HectorService.ACTION_HISTORY_DID_READ_NB_OF_ENTRIES).putExtra("com.calnolio.le.EXTRA_DATA", HOURS));
        ConnectedCube.idle();
        LoadingDownloadService.getInstance().displayTempDaily();
        app.sendBroadcast(new Intent(NewHectorService.ACTION_HISTORY_SINGLE_RX));
        app.sendBroadcast(new Intent(NewHectorService.ACTION_HISTORY_COMPLETE));
        ConnectedCube.idle();
        assertEquals(progress, bar.getProgress());
    }

    @Test
    public void resentBadBufferShowsTheReadErrorAfterThreeTries() {
        // Eight hours, one buffer, at 400 °C, out of the sensor's range: each of the three
        // resends is as bad, then HectorService gives up with ACTION_HISTORY_ERROR_BUFFER_VALUE.
        ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME);
        CubeStandIn cube = new CubeStandIn(ConnectedCube.MAC, ConnectedCube.NAME);
        cube.setHistory(HectorService.SensorType.Temperature, Collections.nCopies(8, 400.0));
        HomeActivity home = ConnectedCube.open(cube).home.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(home.getString(R.string.error_read_value_cube), ShadowToast.getTextOfLatestToast());
        assertTrue(TemperatureManager.loadAll(home).isEmpty());
    }
}
