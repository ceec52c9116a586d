package com.calnolio.hectorlibrary.cube;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.calnolio.hectorlibrary.HectorService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the sensor cube device, the Bluetooth LE peripheral the app talks to. Under
 * Robolectric it plays the cube at the other end: it advertises to the running scans, and once the
 * app connects it serves the GATT services HectorService looks for, keeps what the app writes,
 * answers the history upload protocol and notifies live values. Values are in the app's units
 * (°C, %, hPa, volts). What a test asks of it happens at once, and so do its notifications; but
 * like a cube over a real link, it answers each GATT request (connection, discovery, reads,
 * writes, descriptor writes, RSSI, disconnection) a link delay later (LINK_DELAY_MS, about a BLE
 * connection interval), in order, on the main looper, and a history buffer follows its request by
 * as much; so tests idle that looper long enough. A closed connection gets no more answers.
 */
public class CubeStandIn {
    private static final UUID CCCD = uuid("2902");
    private static final int PROPERTIES = BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int PERMISSIONS = BluetoothGattCharacteristic.PERMISSION_READ
            | BluetoothGattCharacteristic.PERMISSION_WRITE;
    /** Each row is a service's 16-bit UUID followed by its characteristics'. */
    private static final String[][] SERVICES = {
            {"180a", "2a27", "2a28"},               // device information: hardware, software revision
            {"08e0", "08e1"},                       // name
            {"71a4", "71a5", "71a6", "71a7", "71a8", "71a9"}, // alert, configuration, period, time, battery
            {"0810", "0811", "0812", "0813"},       // history: type, entries, start offset
            {"3c80", "3c81", "3c82", "3c83"},       // temperature: value, min, max
            {"af50", "af51", "af52", "af53"},       // humidity: value, min, max
            {"fc40", "fc41", "fc42", "fc43"},       // pressure: value, min, max
            {"0910", "0911", "0912", "0913"},       // history upload: TX buffer, TX status, RX status
            {"af60", "af61", "af62"}};              // humidity pic: active, value
    private static final List<String> NOTIFYING = Arrays.asList("3c81", "af51", "fc41", "0911", "0912");
    private static final int TX_STATUS_WAIT_ACK = 2;
    private static final int RX_NEXT = 2;
    private static final int RX_RESEND = 3;
    /** The time from the app's request to the cube's answer, as one connection interval takes. */
    private static final long LINK_DELAY_MS = 40;

    private final String address;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final List<List<? extends Number>> history = new ArrayList<>(Collections.nCopies(3, Collections.<Number>emptyList()));
    private int rssi = -50;
    private int alert;
    private double temperature;
    /** The connection in use and the app's callback behind it; null before the first connect. */
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    /** History transfer: the type last written, the next value to send and the count last sent. */
    private int historyType;
    private int position;
    private int sent;

    /**
     * The cube with the given MAC address and advertised name. It answers connections to the
     * adapter's device of that address from now on.
     */
    public CubeStandIn(String address, String name) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        for (String[] row : SERVICES) {
            BluetoothGattService service = new BluetoothGattService(uuid(row[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < row.length; i++) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(row[i]), PROPERTIES, PERMISSIONS);
                if (NOTIFYING.contains(row[i])) {
                    characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, PERMISSIONS));
                }
                characteristic.setValue(new byte[2]);
                service.addCharacteristic(characteristic);
                characteristics.put(row[i], characteristic);
            }
            services.add(service);
        }
        find("2a27").setValue("1.0");
        find("2a28").setValue("1.0");
        find("0811").setValue(new byte[]{0});
        setName(name);
        setAlert(0);
        setBatteryVoltage(3.0);
        setTemperatureThresholds(15, 30);
        setHumidityThresholds(30, 70);
        setTemperature(21.5);
        setHumidity(45);
        setPressure(1013.25);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * The advertisement: flags, the 16-bit UUID A4 71, then the alert and the temperature (tenths)
     * as service data, zero-padded to 62 bytes as Android hands it to a LeScanCallback.
     */
    private byte[] scanRecord() {
        int tenths = (int) Math.round(temperature * 10);
        byte[] record = {2, 0x01, 0x06, 3, 0x02, (byte) 0xA4, 0x71,
                4, 0x16, (byte) 0xA4, 0x71, (byte) alert,
                5, 0x16, (byte) 0xA4, 0x71, (byte) (tenths >> 8), (byte) tenths};
        return Arrays.copyOf(record, 62);
    }

    /** Delivers one advertisement to every running scan, the LE scanner's and the adapter's LeScanCallbacks. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] record = scanRecord();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The cube goes away: the app sees the link drop (STATE_DISCONNECTED). */
    public void goAway() {
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) {
            shadowOf(gatt).setRssi(rssi);
        }
    }

    /** Bit 0 temperature, 1 humidity, 2 pressure, 3 hour. */
    public void setAlert(int alert) {
        this.alert = alert;
        find("71a5").setValue(new byte[]{(byte) alert});
    }

    public void setName(String name) {
        shadowOf(device).setName(name);
        find("08e1").setValue(name.getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return new String(find("08e1").getValue(), StandardCharsets.UTF_8);
    }

    public void setBatteryVoltage(double volts) {
        find("71a9").setValue(bigEndian(Math.round(volts / 0.00051029), 2));
    }

    /** Sets the value and notifies it when the app enabled its notifications. */
    public void setTemperature(double celsius) {
        temperature = celsius;
        change("3c81", bigEndian(Math.round(celsius * 10), 2));
    }

    public void setHumidity(double percent) {
        change("af51", bigEndian(Math.round(percent * 10), 2));
    }

    public void setPressure(double hectopascals) {
        change("fc41", bigEndian(Math.round(hectopascals * 100), 4));
    }

    private void setTemperatureThresholds(double min, double max) {
        find("3c82").setValue(bigEndian(Math.round(min * 10), 2));
        find("3c83").setValue(bigEndian(Math.round(max * 10), 2));
    }

    private void setHumidityThresholds(double min, double max) {
        find("af52").setValue(bigEndian(Math.round(min * 10), 2));
        find("af53").setValue(bigEndian(Math.round(max * 10), 2));
    }

    /** The thresholds as last set or written by the app. */
    public double getMinTemperature() {
        return tenths("3c82");
    }

    public double getMaxTemperature() {
        return tenths("3c83");
    }

    public double getMinHumidity() {
        return tenths("af52");
    }

    public double getMaxHumidity() {
        return tenths("af53");
    }

    /** The stored hourly values of one sensor, newest first, in °C, % or hPa. */
    public void setHistory(HectorService.SensorType type, List<? extends Number> values) {
        history.set(type.ordinal(), values);
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        shadow.setRssi(rssi);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
                if (characteristic.getDescriptor(CCCD) != null) {
                    characteristic.getDescriptor(CCCD).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
            }
        }
        handler.post(() -> shadow.notifyConnection(address));
    }

    private void change(String code, byte[] value) {
        BluetoothGattCharacteristic characteristic = find(code);
        characteristic.setValue(value);
        if (isConnected() && Arrays.equals(characteristic.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            app.onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    /**
     * One TX buffer from the current position: a 2-byte header (the index of its first value),
     * then up to eight 2-byte values, or four 4-byte values for pressure; then TX status 2.
     */
    private void sendBuffer() {
        List<? extends Number> values = history.get(historyType);
        int size = historyType == 2 ? 4 : 2;
        int scale = historyType == 2 ? 100 : 10;
        sent = Math.min(16 / size, values.size() - position);
        if (sent <= 0) {
            return;
        }
        byte[] buffer = new byte[2 + sent * size];
        System.arraycopy(bigEndian(position, 2), 0, buffer, 0, 2);
        for (int i = 0; i < sent; i++) {
            byte[] item = bigEndian(Math.round(values.get(position + i).doubleValue() * scale), size);
            System.arraycopy(item, 0, buffer, 2 + i * size, size);
        }
        change("0911", buffer);
        change("0912", new byte[]{TX_STATUS_WAIT_ACK});
    }

    private BluetoothGattCharacteristic find(String code) {
        return characteristics.get(code);
    }

    private double tenths(String code) {
        byte[] value = find(code).getValue();
        return (short) (((value[0] & 0xFF) << 8) | (value[1] & 0xFF)) / 10.0;
    }

    private static byte[] bigEndian(long value, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (value >> (8 * (size - 1 - i)));
        }
        return bytes;
    }

    private static UUID uuid(String code) {
        return UUID.fromString("0000" + code + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * An answer over the link: it reaches the app LINK_DELAY_MS later, after the answers sent
     * before it, unless the app closed that connection meanwhile.
     */
    private void answer(BluetoothGatt g, Runnable callback) {
        handler.postDelayed(() -> {
            if (!shadowOf(g).isClosed()) {
                callback.run();
            }
        }, LINK_DELAY_MS);
    }

    /**
     * Sits between the shadow GATT, which calls it at once from each request, and the app's
     * callback: it passes every callback on over the link and, on the app's writes, plays the
     * cube's side of the history protocol.
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            answer(g, () -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            answer(g, () -> app.onServicesDiscovered(g, status));
        }

        /** The value read is the one the cube holds when its answer leaves. */
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            answer(g, () -> app.onCharacteristicRead(g, characteristic, characteristic.getValue(), status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            answer(g, () -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            answer(g, () -> app.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            String code = characteristic.getUuid().toString().substring(4, 8);
            byte[] value = characteristic.getValue();
            if (code.equals("0811")) {
                // The entry count the app reads next is the written type's.
                historyType = value[0];
                find("0812").setValue(bigEndian(history.get(historyType).size(), 2));
            } else if (code.equals("08e1")) {
                shadowOf(device).setName(getName());
            }
            answer(g, () -> app.onCharacteristicWrite(g, characteristic, status));
            if (code.equals("0813")) {
                position = ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
                answer(g, CubeStandIn.this::sendBuffer);
            } else if (code.equals("0913") && value[0] == RX_NEXT) {
                position += sent;
                answer(g, CubeStandIn.this::sendBuffer);
            } else if (code.equals("0913") && value[0] == RX_RESEND) {
                answer(g, CubeStandIn.this::sendBuffer);
            }
            // RX status 4: the page is done, and the cube waits for the next start offset.
        }
    }
}
