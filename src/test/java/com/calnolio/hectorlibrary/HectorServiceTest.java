package com.calnolio.hectorlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.calnolio.hectorlibrary.cube.CubeStandIn;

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
    public void advertisesThenConnectReadsTheSetupAndKeepsWrites() {
        final List<Hector> found = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.getBluetoothLeScanner().startScan(new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                byte[] record = result.getScanRecord().getBytes();
                if (Hector.isAnHector(record)) found.add(new Hector(result.getDevice(), record, result.getRssi()));
            }
        });
        adapter.startLeScan((device, rssi, record) -> found.add(new Hector(device, record, rssi)));
        cube.setAlert(0b1001);
        cube.advertise();
        assertEquals(2, found.size());
        assertEquals(MAC, found.get(0).getId());
        assertEquals("Hector 1", found.get(1).getName());
        assertEquals(21.5f, found.get(1).getTemperature(), 0.001f);
        assertTrue(found.get(0).isAlertTemperature() && found.get(0).isAlertHour());
        assertFalse(found.get(0).isAlertHumidity());

        connect();
        assertTrue(cube.isConnected());
        assertEquals(1, sent(HectorService.ACTION_GATT_CONNECTED).size());
        assertEquals(1, sent(HectorService.ACTION_SERVICES_READY).size());
        assertEquals(3.0, value(HectorService.ACTION_BATTERY_DID_READ), 0.001);
        assertEquals(15.0, value(HectorService.ACTION_TEMPERATURE_MIN_DID_READ), 0.001);
        assertEquals(30.0, value(HectorService.ACTION_TEMPERATURE_MAX_DID_READ), 0.001);
        assertEquals(30.0, value(HectorService.ACTION_HUMIDITY_MIN_DID_READ), 0.001);
        assertEquals(70.0, value(HectorService.ACTION_HUMIDITY_MAX_DID_READ), 0.001);

        service.setMinTemperature(12);
        service.setName("Salon".getBytes());
        service.readMinTemperature();
        idle();
        assertEquals(12.0, cube.getMinTemperature(), 0.001);
        assertEquals("Salon", cube.getName());
        assertEquals(12.0, value(HectorService.ACTION_TEMPERATURE_MIN_DID_READ), 0.001);
    }

    @Test
    public void liveValuesThenTheCubeGoesAway() {
        connect();
        service.setNotificationEnable(HectorService.SensorType.Temperature, true);
        service.readPressure();
        idle();
        cube.setTemperature(23.4);
        cube.setHumidity(51.5);
        idle();
        assertEquals(23.4, value(HectorService.ACTION_TEMPERATURE_UPDATE), 0.001);
        assertEquals(1013.25, value(HectorService.ACTION_PRESSURE_UPDATE), 0.001);
        assertTrue("humidity notifications are off", sent(HectorService.ACTION_HUMIDITY_UPDATE).isEmpty());

        cube.goAway();
        idle();
        assertFalse(cube.isConnected());
        assertEquals(1, sent(HectorService.ACTION_GATT_DISCONNECTED).size());
    }

    @Test
    public void historyPagesArriveOverTheUploadProtocol() {
        connect();
        List<Double> temperatures = new ArrayList<>();
        for (int i = 0; i < 100; i++) temperatures.add((200 + i) / 10.0);
        cube.setHistory(HectorService.SensorType.Temperature, temperatures);
        cube.setHistory(HectorService.SensorType.Pressure, Arrays.asList(1013.25, 998.5, 1001.0));

        service.getHistory(HectorService.SensorType.Temperature, 1);
        idle();
        assertEquals(100, last(HectorService.ACTION_HISTORY_DID_READ_NB_OF_ENTRIES).getIntExtra(HectorService.EXTRA_DATA, 0));
        assertEquals(temperatures.subList(0, 96), loaded(HectorService.ACTION_HISTORY_TEMPERATURE_LOADED));

        service.getHistory(HectorService.SensorType.Temperature, 2);
        idle();
        assertEquals(temperatures.subList(96, 100), loaded(HectorService.ACTION_HISTORY_TEMPERATURE_LOADED));

        service.getHistory(HectorService.SensorType.Pressure, 1);
        idle();
        assertEquals(Arrays.asList(1013, 998, 1001), loaded(HectorService.ACTION_HISTORY_PRESSURE_LOADED));
    }

    private void connect() {
        assertTrue(service.connect(MAC));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Intent> sent(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) intents.add(intent);
        }
        return intents;
    }

    private static Intent last(String action) {
        List<Intent> intents = sent(action);
        assertFalse(action + " was not sent", intents.isEmpty());
        return intents.get(intents.size() - 1);
    }

    private static double value(String action) {
        return last(action).getDoubleExtra(HectorService.EXTRA_DATA, Double.NaN);
    }

    /** A copy, as the service sends its live list and clears it on the next page. */
    private static List<Object> loaded(String action) {
        return new ArrayList<>((List<?>) last(action).getSerializableExtra(HectorService.EXTRA_DATA));
    }
}
