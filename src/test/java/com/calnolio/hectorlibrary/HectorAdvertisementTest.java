/*
 * Checks, under Robolectric, how Hector reads raw advertisement records. isAnHector must accept
 * records with the expected UUID list and reject the others, and the constructor must expose the
 * id, the temperature and the alert flags from service or manufacturer data.
 */
package com.calnolio.hectorlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HectorAdvertisementTest {
    /**
     * Shared device whose address is what getId is expected to return.
     */
    private static final BluetoothDevice DEVICE =
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");

    /**
     * Lets tests write bytes as ints, so values above 0x7F need no casts; the cast keeps only the
     * low eight bits.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void cubeWithServiceDataGivesAlertAndTemperature() {
        // flags, the A4 71 UUID list, the alert record (temperature and humidity alerts), then 27.1 °C; zero padding
        byte[] record = bytes(2, 0x01, 0x06, 3, 0x02, 0xA4, 0x71,
                4, 0x16, 0xA4, 0x71, 0x03, 5, 0x16, 0xA4, 0x71, 0x01, 0x0F, 0, 0, 0);

        assertTrue(Hector.isAnHector(record));
        Hector hector = new Hector(DEVICE, record, -50);
        assertEquals("11:22:33:44:55:66", hector.getId());
        // The delta absorbs float rounding of the decoded value.
        assertEquals(27.1f, hector.getTemperature(), 0.001f);
        assertTrue(hector.isAlertTemperature());
        assertTrue(hector.isAlertHumidity());
        assertFalse(hector.isAlertPressure());
    }

    @Test
    public void cubeWithManufacturerDataReadsItsFirstByteAsAlert() {
        byte[] record = bytes(3, 0x02, 0xA4, 0x71, 2, 0xFF, 0x0C);

        assertTrue(Hector.isAnHector(record));
        Hector hector = new Hector(DEVICE, record, -70);
        // The single manufacturer byte must set the pressure and hour alerts and leave the
        // temperature alert clear.
        assertTrue(hector.isAlertPressure());
        assertTrue(hector.isAlertHour());
        assertFalse(hector.isAlertTemperature());
    }

    @Test
    public void otherDevicesAndBrokenRecordsAreNoCube() {
        // A record whose UUID list differs must not count as a cube.
        assertFalse(Hector.isAnHector(bytes(3, 0x02, 0x0F, 0x18, 2, 0x01, 0x06)));
        // An empty record must be rejected rather than throw.
        assertFalse(Hector.isAnHector(new byte[0]));
        // the UUID structure runs past the end, so it is not read
        assertFalse(Hector.isAnHector(bytes(2, 0x01, 0x06, 5, 0x02, 0xA4, 0x71)));
        // a zero length ends the record before the UUID list
        assertFalse(Hector.isAnHector(bytes(0, 3, 0x02, 0xA4, 0x71)));
    }
}
