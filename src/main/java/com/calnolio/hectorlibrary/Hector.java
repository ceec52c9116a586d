/*
 * Builds a snapshot of one advertising device from a single Bluetooth LE scan result. The
 * constructor stores the address as the id, the name without trailing whitespace, the RSSI and the
 * raw scan record. It then parses the record into a temperature and an alert code. setAlertCode
 * turns the lowest four bits of that code into four boolean flags, so the flags are set only while
 * constructing. isAnHector is a static check on a raw scan record and needs no instance.
 */
package com.calnolio.hectorlibrary;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class Hector implements Serializable
{
    private static final String TAG = Hector.class.getSimpleName();
    private String id;
    private String name;
    private float temperature;

    // code (int) : [ 0 0 0 0 ] where each digit represents an alert
    // [ Hour alert- Pressure Alert - Humidity Alert - Temperature Alert ]
    private int alertCode;
    private boolean alertTemperature;
    private boolean alertHumidity;
    private boolean alertPressure;
    private boolean alertHour;

    private int RSSI;
    private byte[] scanRecord;


    public Hector(BluetoothDevice device, byte[] scanRecord, int RSSI) {
        this.setId(device.getAddress());
        if (device.getName() != null) {
            this.setName(device.getName().replaceAll("\\s+$", ""));
        }
        this.setRSSI(RSSI);
        this.setScanRecord(scanRecord);

        // These defaults are kept when the record holds no recognised data. An alert of 0 clears
        // all four flags, and the temperature stays 0.
        int alert = 0;
        float temperature = 0;


        Map<Integer, Object> advertisedData = AdRecord.parseScanRecordAsMap(scanRecord);

        // parse the temperature advertising
        if (advertisedData.containsKey(22)) {
            Object adRecord = advertisedData.get(22);

            // Only a list value for type 22 is parsed. Any other value type leaves both defaults
            // in place.
            if (adRecord.getClass() == ArrayList.class) {
                ArrayList adRecordList = (ArrayList) adRecord;

                // both the alert record and the temperature record are needed
                if (adRecordList.size() > 1) {
                    // The first record carries the alert and the second the temperature. Any
                    // further records are ignored.
                    AdRecord alertRecord = (AdRecord) adRecordList.get(0);
                    AdRecord temperatureRecord = (AdRecord) adRecordList.get(1);

                    byte[] alertBytes = alertRecord.getData();
                    byte[] temperatureBytes = temperatureRecord.getData();

                    // The alert is read only from a record of exactly three data bytes, taken from
                    // index 2.
                    if (alertBytes.length == 3) {
                        alert = alertBytes[2] & 0xff;
                    }
                    if (temperatureBytes.length >= 4) {
                        // Bytes 2 and 3 form an unsigned big-endian value in tenths of a degree.
                        // For example, 0x00 0xEB gives 235, which is 23.5. The masks stop sign
                        // extension, so the range is 0 to 6553.5.
                        temperature = (((temperatureBytes[2] << 8) & 0xff00) + (temperatureBytes[3] & 0xff)) / (float) 10.0;

                        this.setTemperature(temperature);
                    }
                }
            }


        } else if (advertisedData.containsKey(255)) {
            // When there is no type 22 entry, the first byte of the type 255 record is the alert
            // code. An empty record leaves the alert at 0.
            AdRecord adRecord = (AdRecord) advertisedData.get(255);
            byte[] alertData = adRecord.getData();
            if (alertData.length > 0) {
                alert = alertData[0] & 0xff;
            }
        }

        // This runs even when nothing was parsed, so the four flags are always assigned, and they
        // are false by default.
        this.setAlertCode(alert);
    }
    @Override
    public String toString() {
        // Uses the last parsed temperature. For example, a device named Sensor reading 23.5 prints
        // "Sensor - 23.5°C". A device with no name prints null as its name.
        return getName() + " - " + this.temperature + "°C";
    }


    /**
     * Takes the data of the type 2 record, printed as uppercase hex in received order, and accepts
     * only an exact match with A471. A missing record, another length or other content returns
     * false.
     */
    public static boolean isAnHector(byte[] scanRecord) {
        Map<Integer, Object> advertisedData = AdRecord.parseScanRecordAsMap(scanRecord);

        if (!advertisedData.containsKey(2)) return false;

        byte[] incompleteUUID = ((AdRecord) advertisedData.get(2)).getData();

        if (!Tools.bytesToHex(incompleteUUID).equals("A471")) return false;

        return true;
    }

    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public float getTemperature() {
        return temperature;
    }

    private void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    private int getAlertCode() {
        return alertCode;
    }

    private void setAlertCode(int alertCode) {
        this.alertCode = alertCode;

        // Builds a four-character bit string from the lowest four bits, most significant first,
        // and drops any higher bits. For 5 the loop yields 0101, which sets the temperature and
        // pressure flags and clears humidity and hour.
        String binary="";
        for(int i=0;i<4;i++) {
            if ((alertCode & 1) == 1) {
                binary = "1" + binary;
            } else {
                binary = "0" + binary;
            }
            alertCode >>= 1;
        }

        Log.d(TAG, "setAlertCode: " + binary + " name " + getName());

        // Character 3 holds bit 0, so the flags map from right to left onto the layout described
        // in the field comment.
        this.setAlertTemperature((binary.substring(3, 4)).equals("1"));
        this.setAlertHumidity(binary.substring(2, 3).equals("1"));
        this.setAlertPressure(binary.substring(1, 2).equals("1"));
        this.setAlertHour(binary.substring(0, 1).equals("1"));
    }

    public boolean isAlertHumidity() {
        return alertHumidity;
    }

    private void setAlertHumidity(boolean alertHumidity) {
        this.alertHumidity = alertHumidity;
    }

    public boolean isAlertTemperature() {
        return alertTemperature;
    }

    private void setAlertTemperature(boolean alertTemperature) {
        this.alertTemperature = alertTemperature;
    }

    public boolean isAlertPressure() {
        return alertPressure;
    }

    private void setAlertPressure(boolean alertPressure) {
        this.alertPressure = alertPressure;
    }

    public boolean isAlertHour() {
        return alertHour;
    }

    private void setAlertHour(boolean alertHour) {
        this.alertHour = alertHour;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    /**
     * Neither this setter nor setRSSI re-runs the parsing, so the temperature and alert flags keep
     * the values from the constructor.
     */
    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }
}
