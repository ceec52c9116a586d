package com.calnolio.hectorlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.calnolio.hectorlibrary.cube.CubeStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HectorServiceTest {
    private static final String MAC = "C0:FF:EE:00:00:01";
    private CubeStandIn cube;
    private HectorService service;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        cube = new CubeStandIn(MAC, "Hector 1");
        service = Robolectric.buildService(HectorService.class).create().get();
        assertTrue(service.initialize());
    }

    @Test
    public void historyPagesArriveOverTheUploadProtocol() {
        connect();
        List<Double> temperatures = new ArrayList<>();
        // There are 100 readings in 0.1 steps, from 20.0 (i = 0) up to 29.9 (i = 99), which is
        // more than one page holds.
        for (int i = 0; i < 100; i++) temperatures.add((200 + i) / 10.0);
        cube.setHistory(HectorService.SensorType.Temperature, temperatures);
        cube.setHistory(HectorService.SensorType.Pressure, Arrays.asList(1013.25, 998.5, 1001.0));

        service.getHistory(HectorService.SensorType.Temperature, 1);
        idle();
        // The count broadcast reports all 100 entries, while page 1 carries only the first 96 of
        // them.
        assertEquals(100, last(HectorService.ACTION_HISTORY_DID_READ_NB_OF_ENTRIES).getIntExtra(HectorService.EXTRA_DATA, 0));
        assertEquals(temperatures.subList(0, 96), loaded(HectorService.ACTION_HISTORY_TEMPERATURE_LOADED));

        service.getHistory(HectorService.SensorType.Temperature, 2);
        idle();
        // Page 2 carries the remaining 4 readings, indexes 96 to 99.
        assertEquals(temperatures.subList(96, 100), loaded(HectorService.ACTION_HISTORY_TEMPERATURE_LOADED));

        service.getHistory(HectorService.SensorType.Pressure, 1);
        idle();
        // Pressure comes back as whole numbers cut toward zero: 1013.25 gives 1013 and 998.5 gives
        // 998, not 999.
        assertEquals(Arrays.asList(1013, 998, 1001), loaded(HectorService.ACTION_HISTORY_PRESSURE_LOADED));
    }

    private void connect() {
        assertTrue(service.connect(MAC));
        idle();
    }

    /** Lets the cube's answers in, each a link delay after its request. */
    private static void idle() {
        // Two seconds of looper time cover the link delay of every reply to one request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Keeps the order in which the broadcasts were sent, so the last element is the most recent
     * one.
     */
    private static List<Intent> sent(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) intents.add(intent);
        }
        return intents;
    }

    private static Intent last(String action) {
        List<Intent> intents = sent(action);
        // Fails with the action's name, instead of an index error, when nothing with that action
        // was broadcast.
        assertFalse(action + " was not sent", intents.isEmpty());
        return intents.get(intents.size() - 1);
    }

    /** A copy, as the service sends its live list and clears it on the next page. */
    private static List<Object> loaded(String action) {
        return new ArrayList<>((List<?>) last(action).getSerializableExtra(HectorService.EXTRA_DATA));
    }
}
