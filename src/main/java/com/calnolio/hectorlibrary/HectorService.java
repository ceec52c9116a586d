/*
 * Manages a Bluetooth Low Energy link to one sensor device from a bound Android service: a client
 * binds, calls initialize and then connect, and every result comes back as a broadcast Intent
 * built from the ACTION_ and EXTRA_ constants. After connection the GATT callback discovers
 * services, processServices stores each known characteristic in a field, and readInformation
 * queues the first reads and notification enables. Every read, write and descriptor write goes
 * through queueCharacteristics one at a time: the public methods append a command, and the read,
 * write and descriptor callbacks remove the head and start the next. A history page is fetched by
 * writing a type, reading the entry count and writing a start offset. Notified buffers then
 * collect in listHistoryUnityLoading until a status notification commits or re-requests them.
 */
package com.calnolio.hectorlibrary;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.joda.time.LocalDateTime;

/**
 * Holds at most one BluetoothGatt at a time in mBluetoothGatt; close sets it to null, and while it
 * is null the three enqueue methods drop any command offered to them.
 */
public class HectorService extends Service {

    /**
     * Selects the data characteristic in setNotificationEnable and the type byte written by
     * readNumberEntries (Temperature 0, Humidity 1, Pressure 2); its toString name is also sent as
     * EXTRA_TYPE with entry counts.
     */
    public enum SensorType {
        Temperature, Humidity, Pressure
    }

    /**
     * Intent actions sent with sendBroadcast. Receivers tell results apart by action alone, since
     * broadcastUpdateDouble and broadcastUpdateString put the action itself, not a characteristic
     * UUID, under EXTRA_UUID.
     */
    public final static String ACTION_SERVICES_ERROR = "com.bluetooth.le.ACTION_SERVICES_ERROR";
    public final static String ACTION_GATT_CONNECTED = "com.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";

    public final static String ACTION_SERVICES_READY = "com.bluetooth.le.ACTION_SERVICES_READY";
    public final static String ACTION_ZERO_CHARACTERISTICS_COUNT_ERROR = "com.bluetooth.le.ACTION_ZERO_CHARACTERISTICS_COUNT_ERROR";

    public final static String ACTION_CHARACTERISTIC_NOTIFY = "com.bluetooth.le.ACTION_CHARACTERISTIC_NOTIFY";
    public final static String ACTION_CHARACTERISTIC_WRITE = "com.bluetooth.le.ACTION_CHARACTERISTIC_WRITE";
    public final static String ACTION_CHARACTERISTIC_READ = "com.bluetooth.le.ACTION_CHARACTERISTIC_READ";

    public final static String ACTION_TEMPERATURE_UPDATE = "com.bluetooth.le.ACTION_TEMPERATURE_UPDATE";
    public final static String ACTION_HUMIDITY_UPDATE = "com.bluetooth.le.ACTION_HUMIDITY_UPDATE";
    public final static String ACTION_PRESSURE_UPDATE = "com.bluetooth.le.ACTION_PRESSURE_UPDATE";

    public final static String ACTION_HUMIDITY_MIN_DID_READ = "com.bluetooth.le.ACTION_HUMIDITY_MIN_DID_READ";
    public final static String ACTION_HUMIDITY_MAX_DID_READ = "com.bluetooth.le.ACTION_HUMIDITY_MAX_DID_READ";
    public final static String ACTION_TEMPERATURE_MIN_DID_READ = "com.bluetooth.le.ACTION_TEMPERATURE_MIN_DID_READ";
    public final static String ACTION_TEMPERATURE_MAX_DID_READ = "com.bluetooth.le.ACTION_TEMPERATURE_MAX_DID_READ";
    public final static String ACTION_NAME_DID_READ = "com.bluetooth.le.ACTION_NAME_DID_READ";
    public final static String ACTION_HISTORY_DID_READ_NB_OF_ENTRIES = "com.bluetooth.le.ACTION_HISTORY_DID_READ_NB_OF_ENTRIES";
    public final static String ACTION_HISTORY_NO_DATA = "com.bluetooth.le.ACTION_HISTORY_NO_DATA";
    public final static String ACTION_HUMIDITY_PIC_VALUE_DID_READ = "com.bluetooth.le.ACTION_HUMIDITY_PIC_VALUE_DID_READ";
    public final static String ACTION_HUMIDITY_PIC_ACTIVE_DID_READ = "com.bluetooth.le.ACTION_HUMIDITY_PIC_ACTIVE_DID_READ";

    public final static String ACTION_HISTORY_HUMIDITY_LOADED = "com.bluetooth.le.ACTION_HISTORY_HUMIDITY_LOADED";
    public final static String ACTION_HISTORY_TEMPERATURE_LOADED = "com.bluetooth.le.ACTION_HISTORY_TEMPERATURE_LOADED";
    public final static String ACTION_HISTORY_PRESSURE_LOADED = "com.bluetooth.le.ACTION_HISTORY_PRESSURE_LOADED";
    public final static String ACTION_HISTORY_SINGLE_RECEIVED = "com.bluetooth.le.ACTION_HISTORY_SINGLE_RECEIVED";

    public final static String ACTION_RSSI_UPDATE = "com.bluetooth.le.ACTION_RSSI_UPDATE";

    public final static String ACTION_BATTERY_DID_READ = "com.bluetooth.le.ACTION_BATTERY_DID_READ";

    public final static String ACTION_HISTORY_ERROR_BUFFER_VALUE = "com.bluetooth.le.ACTION_HISTORY_ERROR_BUFFER_VALUE";

    /**
     * EXTRA_DATA carries a double, an int, a String or an ArrayList of Number depending on the
     * action, so a receiver must read it with the getter that matches the action it registered
     * for.
     */
    public final static String EXTRA_DATA = "com.calnolio.le.EXTRA_DATA";
    public final static String EXTRA_UUID = "com.calnolio.le.EXTRA_UUID";
    public final static String EXTRA_TYPE = "com.calnolio.le.EXTRA_TYPE";

    public final static String EXTRA_RSSI = "com.calnolio.le.EXTRA_RSSI";

    /**
     * Set while a history buffer is parsed if any raw value is out of range, then checked and
     * cleared on the next WAIT_ACK status. The counter below counts consecutive rejected buffers
     * and goes back to 0 whenever a buffer is accepted or a page completes.
     */
    private boolean errorOnBufferValue;
    private int countErrorOnBufferValue;
    /**
     * Characteristic objects found by processServices and handed out by
     * giveMeCharacteristicByUUID. processWritingQueue calls setValue on these same objects, so
     * historyTypeCharacteristic.getValue() later returns the type byte last written, and
     * historyEntriesCharacteristic holds the count from its last read; the history handlers depend
     * on both.
     */
    BluetoothGattCharacteristic hwRevCharacteristic;
    BluetoothGattCharacteristic swRevCharacteristic;
    BluetoothGattCharacteristic generalAlertCharacteristic;
    BluetoothGattCharacteristic generalConfCharacteristic;
    BluetoothGattCharacteristic periodCharacteristic;
    BluetoothGattCharacteristic timeCharacteristic;
    BluetoothGattCharacteristic batteryCharacteristic;
    BluetoothGattCharacteristic historyTypeCharacteristic;
    BluetoothGattCharacteristic historyEntriesCharacteristic;
    BluetoothGattCharacteristic historyStartCharacteristic;
    BluetoothGattCharacteristic tempDataCharacteristic;
    BluetoothGattCharacteristic tempMinCharacteristic;
    BluetoothGattCharacteristic tempMaxCharacteristic;
    BluetoothGattCharacteristic humidityDataCharacteristic;
    BluetoothGattCharacteristic humidityMinCharacteristic;
    BluetoothGattCharacteristic humidityMaxCharacteristic;
    BluetoothGattCharacteristic pressureDataCharacteristic;
    BluetoothGattCharacteristic pressureMinCharacteristic;
    BluetoothGattCharacteristic pressureMaxCharacteristic;
    BluetoothGattCharacteristic nameDataCharacteristic;
    BluetoothGattCharacteristic uploadTxBufferCharacteristic;
    BluetoothGattCharacteristic uploadTxStatusCharacteristic;
    BluetoothGattCharacteristic uploadRxStatusCharacteristic;
    BluetoothGattCharacteristic humidityPicActiveCharacteristic;
    BluetoothGattCharacteristic humidityPicValueCharacteristic;
    private boolean isLoading;
    /**
     * Set to true when a temperature page is committed in the WAIT_ACK handler; the humidity and
     * pressure flags below are set the same way for their types.
     */
    private boolean listHistoryTemperatureLoaded;

    private boolean getListHistoryTemperatureLoaded() {
        return listHistoryTemperatureLoaded;
    }

    private boolean listHistoryHumidityLoaded;

    private boolean getListHistoryHumidityLoaded() {
        return listHistoryHumidityLoaded;
    }

    private boolean listHistoryPressureLoaded;

    private boolean getListHistoryPressureLoaded() {
        return listHistoryPressureLoaded;
    }

    /**
     * 1-based index of the page being transferred; (currentPageHistory - 1) * 96 is the position
     * of the page's first entry, e.g. page 3 starts at 192. initialize and cleanUp reset it to 1.
     */
    private int currentPageHistory;
    /**
     * Committed values of the current page only, in the order the device sent them. getHistory
     * clears all three lists, and the whole list is attached to the matching history-loaded
     * broadcast.
     */
    public ArrayList<Number> listHistoryUnityTemperature = new ArrayList<>();
    public ArrayList<Number> listHistoryUnityHumidity = new ArrayList<>();
    public ArrayList<Number> listHistoryUnityPressure = new ArrayList<>();
    /**
     * Values parsed from TX buffer notifications since the last acknowledgement; on the next
     * WAIT_ACK status they are either appended to one committed list or discarded.
     */
    private ArrayList<Number> listHistoryUnityLoading = new ArrayList<>();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothManager mBluetoothManager;
    /**
     * Holds this class's own STATE_ values, not the BluetoothProfile constants; readRSSI is the
     * only method that checks it before using the GATT.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Matched against getUuid().toString(), which Java renders in lowercase hex, so these
     * constants must stay lowercase for the switch statements to find them.
     */
    private static final String DEVICE_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String DEVICE_HARDWARE_REVISION_CHARACTERISTIC = "00002a27-0000-1000-8000-00805f9b34fb";
    private static final String DEVICE_SOFTWARE_REVISION_CHARACTERISTIC = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String NAME_SERVICE = "000008e0-0000-1000-8000-00805f9b34fb";
    private static final String NAME_DATA_CHARACTERISTIC = "000008e1-0000-1000-8000-00805f9b34fb";
    private static final String GENERAL_SERVICE = "000071a4-0000-1000-8000-00805f9b34fb";
    private static final String GENERAL_ALERT_CHARACTERISTIC = "000071a5-0000-1000-8000-00805f9b34fb";
    private static final String GENERAL_CONFIGURATION_CHARACTERISTIC = "000071a6-0000-1000-8000-00805f9b34fb";
    private static final String GENERAL_PERIOD_CHARACTERISTIC = "000071a7-0000-1000-8000-00805f9b34fb";
    private static final String GENERAL_TIME_CHARACTERISTIC = "000071a8-0000-1000-8000-00805f9b34fb";
    private static final String GENERAL_BATTERY_CHARACTERISTIC = "000071a9-0000-1000-8000-00805f9b34fb";
    private static final String HISTORY_SERVICE = "00000810-0000-1000-8000-00805f9b34fb";
    /**
     * Compared with the first byte held in historyTypeCharacteristic, which is the byte
     * readNumberEntries writes.
     */
    private static final int HISTORY_TYPE_TEMPERATURE = 0;
    private static final int HISTORY_TYPE_HUMIDITY = 1;
    private static final int HISTORY_TYPE_PRESSURE = 2;
    private static final String HISTORY_TYPE_CHARACTERISTIC = "00000811-0000-1000-8000-00805f9b34fb";
    private static final String HISTORY_ENTRIES_CHARACTERISTIC = "00000812-0000-1000-8000-00805f9b34fb";
    private static final String HISTORY_START_CHARACTERISTIC = "00000813-0000-1000-8000-00805f9b34fb";
    private static final String TEMP_SERVICE = "00003c80-0000-1000-8000-00805f9b34fb";
    private static final String TEMP_DATA_CHARACTERISTIC = "00003c81-0000-1000-8000-00805f9b34fb";
    private static final String TEMP_MIN_CHARACTERISTIC = "00003c82-0000-1000-8000-00805f9b34fb";
    private static final String TEMP_MAX_CHARACTERISTIC = "00003c83-0000-1000-8000-00805f9b34fb";
    private static final String HUMIDITY_SERVICE = "0000af50-0000-1000-8000-00805f9b34fb";
    private static final String HUMIDITY_DATA_CHARACTERISTIC = "0000af51-0000-1000-8000-00805f9b34fb";
    private static final String HUMIDITY_MIN_CHARACTERISTIC = "0000af52-0000-1000-8000-00805f9b34fb";
    private static final String HUMIDITY_MAX_CHARACTERISTIC = "0000af53-0000-1000-8000-00805f9b34fb";
    private static final String PRESSURE_SERVICE = "0000fc40-0000-1000-8000-00805f9b34fb";
    private static final String PRESSURE_DATA_CHARACTERISTIC = "0000fc41-0000-1000-8000-00805f9b34fb";
    private static final String PRESSURE_MIN_CHARACTERISTIC = "0000fc42-0000-1000-8000-00805f9b34fb";
    private static final String PRESSURE_MAX_CHARACTERISTIC = "0000fc43-0000-1000-8000-00805f9b34fb";
    private static final String HISTORY_UPLOAD_SERVICE = "00000910-0000-1000-8000-00805f9b34fb";
    private static final String HISTORY_UPLOAD_TX_BUFFER = "00000911-0000-1000-8000-00805f9b34fb";
    private static final String HISTORY_UPLOAD_TX_STATUS = "00000912-0000-1000-8000-00805f9b34fb";
    private static final String HISTORY_UPLOAD_RX_STATUS = "00000913-0000-1000-8000-00805f9b34fb";
    private static final String HUMIDITY_PIC_SERVICE = "0000af60-0000-1000-8000-00805f9b34fb";
    private static final String HUMIDITY_PIC_ACTIVE_CHARACTERISTIC = "0000af61-0000-1000-8000-00805f9b34fb";
    private static final String HUMIDITY_PIC_VALUE_CHARACTERISTIC = "0000af62-0000-1000-8000-00805f9b34fb";
    /**
     * Standard Client Characteristic Configuration descriptor. Writing ENABLE_ or
     * DISABLE_NOTIFICATION_VALUE to it switches the device's notifications;
     * setCharacteristicNotification on its own only routes them locally.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String TAG = HectorService.class.getSimpleName();
    /**
     * Status byte in a TX status notification at which buffered history values are checked and
     * then acknowledged, committed or re-requested.
     */
    private static final int HISTORY_UPLOAD_TX_STATUS_WAIT_ACK = 2;
    /**
     * Counts pic value reads so that only the third of each group of three is broadcast. Starting
     * at 1, three reads see 1, 2 and then 3; the third broadcasts and sets 0, and the increment
     * after it brings the counter back to 1.
     */
    private int thirdTimePicValue = 1;
    /**
     * Entries per history page. A page completes after this many entries, or earlier when the
     * device's total count is reached.
     */
    private static final int K_NUMBER_OF_ITEM_PER_PAGE = 96;
    /**
     * Set by getHistory so that the next entry-count read also writes the page start offset. A
     * plain readNumberEntries call leaves it false, and then only the count is broadcast.
     */
    private boolean readNumberEntriesToStart;
    /**
     * Main-looper handler created in initialize; connect, service discovery, processServices and
     * readRSSI run their GATT work through it.
     */
    private Handler handler;

    /**
     * FIFO of pending GATT operations. The head stays in the list while its operation is in flight
     * and is removed only by a read, write or descriptor-write callback, so a newly added command
     * starts right away only when it is the sole entry.
     */
    private ArrayList<CommandQueue> queueCharacteristics;

    /**
     * Binder for in-process clients; getService returns this service instance, so callers invoke
     * its public methods directly.
     */
    public class LocalBinder extends Binder {
        public HectorService getService() {
            return HectorService.this;
        }
    }

    /**
     * Refreshes the cache before close because refreshDeviceCache reads mBluetoothGatt and close
     * sets it to null; in the other order the refresh would throw, catch the exception and return
     * false.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        refreshDeviceCache();
        close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Must run before connect and before any command is queued, because it creates the handler and
     * the queue they use. Returns false when the Bluetooth system service or adapter is
     * unavailable. Calling it again replaces the queue with an empty one and resets the page to 1.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        handler = new Handler(this.getMainLooper());
        queueCharacteristics = new ArrayList<>();
        currentPageHistory = 1;
        return true;
    }

    /**
     * Returns true once the connection attempt is posted, not once connected; the outcome arrives
     * later as ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED. Commands issued before the
     * posted task assigns mBluetoothGatt are dropped by the enqueue guards.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found. Unable to connect.");
            return false;
        }
        // Posted to the main looper, so mBluetoothGatt and mConnectionState are set on the same
        // thread that later runs discovery and processServices.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mConnectionState = STATE_CONNECTING;
                // We want to directly connect to the device, so we are setting the autoConnect
                // parameter to false.
                mBluetoothGatt = connectCompat(mGattCallback, device, false);
            }
        });
        return true;

    }

    /**
     * From API 23 (M) the four-argument overload forces the LE transport; older versions use the
     * three-argument form and leave the transport to the stack.
     */
    private BluetoothGatt connectCompat(BluetoothGattCallback gattCallback, BluetoothDevice device, boolean autoConnect) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return device.connectGatt(this, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            return device.connectGatt(this, autoConnect, gattCallback);
        }
    }

    /**
     * Only requests the disconnect. Resources are released when STATE_DISCONNECTED reaches
     * onConnectionStateChange, which refreshes the cache and calls close.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Sends the phone's local time as three bytes, e.g. 14:05:30 becomes {14, 5, 30}, then the
     * period and configuration bytes. The three writes are queued and reach the device in this
     * order.
     */
    public void setHourHector() {
        byte[] value = new byte[3];
        LocalDateTime now = LocalDateTime.now();
        value[0] = (byte) now.getHourOfDay();
        value[1] = (byte) now.getMinuteOfHour();
        value[2] = (byte) now.getSecondOfMinute();
        writeCharacteristic(new WriteCommandQueue(GENERAL_TIME_CHARACTERISTIC, value));
        writeCharacteristic(new WriteCommandQueue(GENERAL_PERIOD_CHARACTERISTIC, new byte[]{0x01}));
        writeCharacteristic(new WriteCommandQueue(GENERAL_CONFIGURATION_CHARACTERISTIC, new byte[]{0x07}));
    }


    /**
     * Each read method only queues the read; onCharacteristicRead later converts the value and
     * broadcasts it under the matching ACTION_ constant.
     */
    public void readTemperature() {
        readCharacteristic(new ReadCommandQueue(TEMP_DATA_CHARACTERISTIC));
    }

    public void readHumidity() {
        readCharacteristic(new ReadCommandQueue(HUMIDITY_DATA_CHARACTERISTIC));
    }

    public void readPressure() {
        readCharacteristic(new ReadCommandQueue(PRESSURE_DATA_CHARACTERISTIC));
    }

    public void readMaxTemperature() {
        readCharacteristic(new ReadCommandQueue(TEMP_MAX_CHARACTERISTIC));
    }

    public void readMinTemperature() {
        readCharacteristic(new ReadCommandQueue(TEMP_MIN_CHARACTERISTIC));
    }

    public void readMaxHumidity() {
        readCharacteristic(new ReadCommandQueue(HUMIDITY_MAX_CHARACTERISTIC));
    }

    public void readMinHumidity() {
        readCharacteristic(new ReadCommandQueue(HUMIDITY_MIN_CHARACTERISTIC));
    }

    public void readName() {
        readCharacteristic(new ReadCommandQueue(NAME_DATA_CHARACTERISTIC));
    }

    /**
     * Returns without queuing anything when discovery did not find this characteristic, which
     * processServices treats as optional.
     */
    public void readPicActiveHumidity() {
        if (humidityPicActiveCharacteristic == null) return;
        readCharacteristic(new ReadCommandQueue(HUMIDITY_PIC_ACTIVE_CHARACTERISTIC));
    }

    /**
     * Queues the same command object three times. With thirdTimePicValue at 1, only the third
     * completed read is converted and broadcast; if an earlier read left the counter elsewhere,
     * the broadcast falls on a different read.
     */
    public void readPicValueHumidity() {
        if (humidityPicValueCharacteristic == null) return;
        CommandQueue cmd = new ReadCommandQueue(HUMIDITY_PIC_VALUE_CHARACTERISTIC);
        readCharacteristic(cmd);
        readCharacteristic(cmd);
        readCharacteristic(cmd);
    }

    /**
     * Queues a descriptor write whose completion only dequeues it in onDescriptorWrite; the values
     * that follow arrive through onCharacteristicChanged as the ACTION_ update broadcasts.
     */
    public void setNotificationEnable(SensorType sensorType, boolean enabled) {
        CommandQueue cmd = new CommandQueue();
        if (enabled) {
            cmd.setType(CommandQueue.NOTIFY_ENABLE);
        } else
            cmd.setType(CommandQueue.NOTIFY_DISABLE);
        // Then we set uuid
        if (sensorType == SensorType.Temperature) {
            cmd.setUuid(TEMP_DATA_CHARACTERISTIC);
        } else if (sensorType == SensorType.Humidity) {
            cmd.setUuid(HUMIDITY_DATA_CHARACTERISTIC);
        } else if (sensorType == SensorType.Pressure) {
            cmd.setUuid(PRESSURE_DATA_CHARACTERISTIC);
        }
        setCharacteristicNotification(cmd);
    }

    /**
     * Thresholds are sent in tenths, e.g. 25 becomes 250, as the two bytes built by
     * Tools.intToByteTabTwo; the other three threshold setters scale the same way.
     */
    public void setMinTemperature(int newTemperature) {
        byte[] value = Tools.intToByteTabTwo(newTemperature * 10);
        writeCharacteristic(new WriteCommandQueue(TEMP_MIN_CHARACTERISTIC, value));
    }

    public void setMaxTemperature(int newTemperature) {
        byte[] value = Tools.intToByteTabTwo(newTemperature * 10);
        writeCharacteristic(new WriteCommandQueue(TEMP_MAX_CHARACTERISTIC, value));
    }

    public void setMinHumidity(int newHumidity) {
        byte[] value = Tools.intToByteTabTwo(newHumidity * 10);
        writeCharacteristic(new WriteCommandQueue(HUMIDITY_MIN_CHARACTERISTIC, value));
    }

    public void setMaxHumidity(int newHumidity) {
        byte[] value = Tools.intToByteTabTwo(newHumidity * 10);
        writeCharacteristic(new WriteCommandQueue(HUMIDITY_MAX_CHARACTERISTIC, value));
    }

    /**
     * The bytes are written exactly as given; no length limit or encoding is applied here.
     */
    public void setName(byte[] newName) {
        writeCharacteristic(new WriteCommandQueue(NAME_DATA_CHARACTERISTIC, newName));
    }

    /**
     * Only discovery and processServices are moved onto the main-looper handler. Reads,
     * notification parsing and queue advancing run on whatever thread the stack calls these
     * methods on, and they share queueCharacteristics and the history lists with main-thread
     * callers.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // ACTION_GATT_CONNECTED is sent before the status is checked, so a failed connection
            // produces a connected broadcast followed at once by a disconnected one.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);

                // A non-success status closes the link at once even though the new state says
                // connected; close nulls mBluetoothGatt, so the discovery task posted below does
                // nothing.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.i(TAG, "Status different of GATT_SUCCESS");
                    mConnectionState = STATE_DISCONNECTED;
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                    close();
                }
                Log.i(TAG, "Connected to GATT server.");

                // Attempts to discover services after successful connection.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.discoverServices();
                        }
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Every disconnect, requested or not, clears the device cache and goes through
                // close, which also empties the queue and resets the history state.
                mConnectionState = STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
                refreshDeviceCache();
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // processServices runs on the main looper after the discovered broadcast. A failed
            // discovery is only logged, so neither a ready nor an error broadcast follows it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "Services discovered");
                        broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                        processServices();
                    }
                });
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value;
            String characteristicUUID;
            // A failed read skips conversion but still reaches the dequeue at the end, so the
            // queue keeps moving.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                characteristicUUID = characteristic.getUuid().toString();
                value = characteristic.getValue();
                // Values come from the characteristic object the stack passes in, except in the
                // name and history-entries cases, which read the cached fields instead.
                switch (characteristicUUID) {
                    case TEMP_DATA_CHARACTERISTIC:
                        float temperatureFloat = Tools.extractAmbientTemperature(value);
                        broadcastUpdateDouble(ACTION_TEMPERATURE_UPDATE, temperatureFloat);
                        break;
                    case HUMIDITY_DATA_CHARACTERISTIC:
                        // The int cast truncates fractional humidity, then the value is clamped to
                        // 0..100, e.g. 57.9 becomes 57 and 104 becomes 100. The min and max reads
                        // below are broadcast without truncation or clamping.
                        int humidityPercent = (int) Tools.extractHumidity(value);
                        if (humidityPercent < 0) humidityPercent = 0;
                        else if (humidityPercent > 100) humidityPercent = 100;
                        broadcastUpdateDouble(ACTION_HUMIDITY_UPDATE, humidityPercent);
                        break;
                    case PRESSURE_DATA_CHARACTERISTIC:
                        double pressureDouble = Tools.extractPressure(value);
                        broadcastUpdateDouble(ACTION_PRESSURE_UPDATE, pressureDouble);
                        break;
                    case HUMIDITY_MIN_CHARACTERISTIC:
                        double humidityMin = Tools.extractHumidity(value);
                        broadcastUpdateDouble(ACTION_HUMIDITY_MIN_DID_READ, humidityMin);
                        break;
                    case HUMIDITY_MAX_CHARACTERISTIC:
                        double humidityMax = Tools.extractHumidity(value);
                        broadcastUpdateDouble(ACTION_HUMIDITY_MAX_DID_READ, humidityMax);
                        break;
                    case TEMP_MIN_CHARACTERISTIC:
                        double TempMin = Tools.extractAmbientTemperature(value);
                        broadcastUpdateDouble(ACTION_TEMPERATURE_MIN_DID_READ, TempMin);
                        break;
                    case TEMP_MAX_CHARACTERISTIC:
                        double TempMax = Tools.extractAmbientTemperature(value);
                        broadcastUpdateDouble(ACTION_TEMPERATURE_MAX_DID_READ, TempMax);
                        break;
                    case NAME_DATA_CHARACTERISTIC:
                        // The name bytes are decoded with the platform's default charset.
                        String strName = new String(nameDataCharacteristic.getValue());
                        broadcastUpdateString(ACTION_NAME_DID_READ, strName);
                        break;
                    case HUMIDITY_PIC_ACTIVE_CHARACTERISTIC:
                        // Sent as a double even though it comes from an integer conversion, so
                        // receivers read it as a double.
                        double doublePicActive = Tools.byteToInt(value);
                        broadcastUpdateDouble(ACTION_HUMIDITY_PIC_ACTIVE_DID_READ, doublePicActive);
                        break;
                    case HUMIDITY_PIC_VALUE_CHARACTERISTIC:

                        // Only every third read of the pic value is converted and broadcast
                        if (thirdTimePicValue == 3) {
                            thirdTimePicValue = 0;
                            float picValue = Tools.extractPicHumidity(value);
                            float humidityResult;

                            // The cubic applies only strictly between 2 and 37; a value of exactly
                            // 2 falls through to the step table below.
                            if (picValue > 2 && picValue < 37) {
                                humidityResult = (float) (+0.000888673 * Math.pow(picValue, 3) - 0.0287921 * Math.pow(picValue, 2) + 0.541522 * picValue + 14.5715);

                            } else if (picValue >= 37) {
                                // From 37 the conversion is linear. For example, 42 gives 40 +
                                // (4200 - 3700) / 5 = 140.
                                humidityResult = (float) (40 + (100 * picValue - 3700) / 5);

                            } else if (2 >= picValue && picValue > 0.6) {
                                // Values above 0.6 up to 2 map to fixed steps, e.g. 1.0 gives 15
                                // and 0.4 gives 13; anything at or below 0.1, negatives included,
                                // gives 10.
                                humidityResult = 15;
                            } else if (0.6 >= picValue && 0.5 < picValue) {
                                humidityResult = 14;
                            } else if (0.5 >= picValue && 0.3 < picValue) {
                                humidityResult = 13;
                            } else if (0.3 >= picValue && 0.2 < picValue) {
                                humidityResult = 12;
                            } else if (0.2 >= picValue && 0.1 < picValue) {
                                humidityResult = 11;
                            } else {
                                humidityResult = 10;
                            }
                            broadcastUpdateDouble(ACTION_HUMIDITY_PIC_VALUE_DID_READ, humidityResult);
                        }
                        // After a broadcast, the counter is set to 0 and then incremented here, so
                        // it stands at 1 again. The counter is kept across calls and across connections.
                        thirdTimePicValue += 1;
                        break;
                    // Reached by the entries read that onCharacteristicWrite queues after every
                    // type write.
                    case HISTORY_ENTRIES_CHARACTERISTIC:


                        // The type is the byte last written to the type characteristic, held
                        // locally because processWritingQueue set it on this same object.
                        int historyTypeIndex = historyTypeCharacteristic.getValue()[0];
                        value = historyEntriesCharacteristic.getValue();
                        // Two bytes, big-endian and unsigned, e.g. {0x01, 0x2C} gives 256 + 44 =
                        // 300.
                        int history_entries = (value[0] << 8) & 0xFF00 | value[1] & 0xFF;
                        // A zero count sends ACTION_HISTORY_NO_DATA; a nonzero count with a type
                        // byte outside 0..2 sends nothing. Either way the start write below still
                        // follows when getHistory asked for it.
                        if (history_entries == 0) {
                            broadcastUpdate(ACTION_HISTORY_NO_DATA);
                        } else {
                            if (historyTypeIndex == HISTORY_TYPE_TEMPERATURE) {
                                broadcastUpdateNbEntries(ACTION_HISTORY_DID_READ_NB_OF_ENTRIES, history_entries, SensorType.Temperature);
                            } else if (historyTypeIndex == HISTORY_TYPE_HUMIDITY) {
                                broadcastUpdateNbEntries(ACTION_HISTORY_DID_READ_NB_OF_ENTRIES, history_entries, SensorType.Humidity);
                            } else if (historyTypeIndex == HISTORY_TYPE_PRESSURE) {
                                broadcastUpdateNbEntries(ACTION_HISTORY_DID_READ_NB_OF_ENTRIES, history_entries, SensorType.Pressure);
                            }
                        }
                        if (readNumberEntriesToStart) {
                            readNumberEntriesToStart = false;
                            // Position of the first entry of the requested page, e.g. page 3 gives
                            // (3 - 1) * 96 = 192, and page 1 gives 0.
                            int calculatedTotal = (currentPageHistory - 1) * K_NUMBER_OF_ITEM_PER_PAGE;
                            WriteCommandQueue cmd = new WriteCommandQueue(HISTORY_START_CHARACTERISTIC, Tools.intToByteTabTwo(calculatedTotal));
                            writeCharacteristic(cmd);
                        }
                        break;
                    case GENERAL_BATTERY_CHARACTERISTIC:
                        double batteryLevelDouble = Tools.extractBatteryLevel(value);
                        broadcastUpdateDouble(ACTION_BATTERY_DID_READ, batteryLevelDouble);
                        break;
                    default:
                        break;
                }
            }

            // Runs after every read completion, successful or not: it drops the finished head and
            // starts the next command if one is waiting.
            if (queueCharacteristics.size() > 0)
                queueCharacteristics.remove(0);
            if (queueCharacteristics.size() > 0)
                processWritingQueue();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            String characteristicUUID = characteristic.getUuid().toString();
            int index, length;
            // Same page offset as in the entries read; it caps how many entries a buffer may still
            // add.
            int currentTotal = (currentPageHistory - 1) * K_NUMBER_OF_ITEM_PER_PAGE;

            // Maps the UUID to a small code for the second switch; unknown UUIDs get -1 and fall
            // to the default branch, which ignores them.
            int _type = 0;
            switch (characteristicUUID) {
                case TEMP_DATA_CHARACTERISTIC:
                    _type = 0;
                    break;
                case HUMIDITY_DATA_CHARACTERISTIC:
                    _type = 1;
                    break;
                case PRESSURE_DATA_CHARACTERISTIC:
                    _type = 2;
                    break;

                case HISTORY_UPLOAD_TX_BUFFER:
                    _type = 3;
                    break;

                case HISTORY_UPLOAD_TX_STATUS:
                    _type = 4;
                    break;

                default:
                    _type = -1;
            }


            int history_entries;

            switch (_type) {
                case 0: // TEMP_DATA_CHARACTERISTIC
                    float temperatureFloat = Tools.extractAmbientTemperature(value);
                    broadcastUpdateDouble(ACTION_TEMPERATURE_UPDATE, temperatureFloat);
                    break;
                case 1: // HUMIDITY_DATA_CHARACTERISTIC
                    int humidityPercent = (int) Tools.extractHumidity(value);
                    if (humidityPercent < 0) humidityPercent = 0;
                    else if (humidityPercent > 100) humidityPercent = 100;
                    broadcastUpdateDouble(ACTION_HUMIDITY_UPDATE, humidityPercent);
                    break;
                case 2: // PRESSURE_DATA_CHARACTERISTIC
                    double pressureDouble = Tools.extractPressure(value);
                    broadcastUpdateDouble(ACTION_PRESSURE_UPDATE, pressureDouble);
                    break;
                case 3: // HISTORY_UPLOAD_TX_BUFFER

                    // Both values are the locally held ones from the last type write and entries
                    // read, so the count must already have been read before buffers arrive.
                    int historyTypeIndex = historyTypeCharacteristic.getValue()[0];
                    byte[] entriesValue = historyEntriesCharacteristic.getValue();
                    history_entries = ((entriesValue[0] << 8) & 0xFF00) | (entriesValue[1] & 0xFF);
                    if (historyTypeIndex == HISTORY_TYPE_TEMPERATURE) {
                        // At most 8 two-byte entries per notification, and never more than the
                        // page still lacks. Example: 300 entries on page 4 (offset 288) with 8
                        // already committed leaves 300 - 8 - 0 - 288 = 4, so only 4 values are
                        // taken even if the packet holds 8.
                        length = Math.min(8, (history_entries - listHistoryUnityTemperature.size() - listHistoryUnityLoading.size() - currentTotal));
                        // Entries start at byte 2, so an 18-byte packet holds (18 - 2) / 2 = 8
                        // values; a packet shorter than 4 bytes gives a length of 0 or less and
                        // adds nothing.
                        length = Math.min(length, (value.length - 2) / 2);

                        for (int i = 0; i < length; i++) {
                            index = 2 + i * 2;
                            // Signed big-endian 16-bit value in tenths, e.g. {0xFF, 0x38} is -200
                            // and is stored as -20.0. A value beyond ±3000 is still stored but
                            // marks the buffer for a resend.
                            short ref = (short) (((value[index] << 8) & 0xFF00) | (value[index + 1] & 0xFF));
                            if (Math.abs(ref) > 3000) errorOnBufferValue = true;
                            listHistoryUnityLoading.add(ref / 10.0);
                            broadcastUpdate(ACTION_HISTORY_SINGLE_RECEIVED);
                        }
                    } else if (historyTypeIndex == HISTORY_TYPE_HUMIDITY) {
                        length = Math.min(8, (history_entries - listHistoryUnityHumidity.size() - listHistoryUnityLoading.size() - currentTotal));
                        length = Math.min(length, (value.length - 2) / 2);
                        for (int i = 0; i < length; i++) {
                            index = 2 + i * 2;
                            // Humidity is flagged only above 3000, not below -3000, then cut to a
                            // whole number by integer division (655 becomes 65) and clamped to
                            // 0..100 before it is stored as an Integer.
                            int ref = (short) (((value[index] << 8) & 0xFF00) | (value[index + 1] & 0xFF));
                            if (ref > 3000) errorOnBufferValue = true;
                            ref /= 10;
                            Log.d(TAG, "onCharacteristicChanged: " + ref);
                            if (ref < 0) ref = 0;
                            else if (ref > 100) ref = 100;
                            listHistoryUnityLoading.add(ref);
                            broadcastUpdate(ACTION_HISTORY_SINGLE_RECEIVED);
                        }
                    } else if (historyTypeIndex == HISTORY_TYPE_PRESSURE) {
                        // Pressure entries are four bytes wide, so at most 4 fit per notification
                        // and a packet yields (length - 2) / 4 of them.
                        length = Math.min(4, (history_entries - listHistoryUnityPressure.size() - listHistoryUnityLoading.size() - currentTotal));
                        length = Math.min(length, (value.length - 2) / 4);
                        for (int i = 0; i < length; i++) {
                            index = 2 + i * 4;

                            int pressureValue = 0;
                            // Big-endian 32-bit value, e.g. {0x00, 0x01, 0x88, 0x94} is 100500 and
                            // is stored as 1005 after integer division by 100; values above 200000
                            // flag the buffer.
                            pressureValue = ((value[index] << 24) & 0xFF000000) | ((value[index + 1] << 16) & 0xFF0000) | ((value[index + 2] << 8) & 0xFF00) | (value[index + 3] & 0xFF);
                            if (pressureValue > 200000) errorOnBufferValue = true;
                            listHistoryUnityLoading.add(pressureValue / 100);
                            broadcastUpdate(ACTION_HISTORY_SINGLE_RECEIVED);
                        }
                    }

                    break;
                case 4: // HISTORY_UPLOAD_TX_STATUS

                    // Reuses value for the entry count; the status byte itself is read from
                    // uploadTxStatusCharacteristic.
                    value = historyEntriesCharacteristic.getValue();
                    history_entries = ((value[0] << 8) & 0xFF00) | (value[1] & 0xFF);
                    historyTypeIndex = historyTypeCharacteristic.getValue()[0];
                    int statusResult = uploadTxStatusCharacteristic.getValue()[0];
                    // Any other status byte is ignored, so nothing is acknowledged, committed or
                    // discarded for it.
                    if (statusResult == HISTORY_UPLOAD_TX_STATUS_WAIT_ACK) {
                        if (errorOnBufferValue) {
                            // Ask the device to resend the buffer, up to three times
                            errorOnBufferValue = false;
                            listHistoryUnityLoading.clear();
                            countErrorOnBufferValue++;
                            // Up to three consecutive rejected buffers are re-requested. The
                            // fourth only broadcasts ACTION_HISTORY_ERROR_BUFFER_VALUE and writes
                            // nothing; the counter then stays above 3 until a buffer is accepted.
                            if (countErrorOnBufferValue <= 3) {
                                WriteCommandQueue cmd = new WriteCommandQueue(HISTORY_UPLOAD_RX_STATUS, new byte[]{0x03});
                                writeCharacteristic(cmd);
                            } else {
                                broadcastUpdate(ACTION_HISTORY_ERROR_BUFFER_VALUE);
                            }
                        } else {
                            // A page is complete when committed plus pending values reach min(96,
                            // total), or when offset plus committed plus pending reaches the
                            // total. With 300 entries, page 1 completes at 96 values, and page 4
                            // (offset 288) completes at 12, since 288 + 12 = 300.
                            if (historyTypeIndex == HISTORY_TYPE_TEMPERATURE && (listHistoryUnityTemperature.size() + listHistoryUnityLoading.size() >= Math.min(K_NUMBER_OF_ITEM_PER_PAGE, history_entries) || (listHistoryUnityTemperature.size() + currentTotal + listHistoryUnityLoading.size() >= history_entries))) {
                                errorOnBufferValue = false;
                                countErrorOnBufferValue = 0;
                                // The final acknowledgement is queued before the pending values
                                // are committed and the whole list is broadcast.
                                WriteCommandQueue cmd = new WriteCommandQueue(HISTORY_UPLOAD_RX_STATUS, new byte[]{0x04});
                                writeCharacteristic(cmd);
                                listHistoryUnityTemperature.addAll(listHistoryUnityLoading);
                                listHistoryUnityLoading.clear();
                                listHistoryTemperatureLoaded = true;
                                broadcastUpdate(ACTION_HISTORY_TEMPERATURE_LOADED);
                            } else if (historyTypeIndex == HISTORY_TYPE_HUMIDITY && (listHistoryUnityHumidity.size() + listHistoryUnityLoading.size() >= Math.min(K_NUMBER_OF_ITEM_PER_PAGE, history_entries) || (listHistoryUnityHumidity.size() + currentTotal + listHistoryUnityLoading.size() >= history_entries))) {
                                errorOnBufferValue = false;
                                countErrorOnBufferValue = 0;
                                WriteCommandQueue cmd = new WriteCommandQueue(HISTORY_UPLOAD_RX_STATUS, new byte[]{0x04});
                                writeCharacteristic(cmd);
                                listHistoryUnityHumidity.addAll(listHistoryUnityLoading);
                                listHistoryUnityLoading.clear();
                                listHistoryHumidityLoaded = true;
                                broadcastUpdate(ACTION_HISTORY_HUMIDITY_LOADED);
                            } else if (historyTypeIndex == HISTORY_TYPE_PRESSURE && (listHistoryUnityPressure.size() + listHistoryUnityLoading.size() >= Math.min(K_NUMBER_OF_ITEM_PER_PAGE, history_entries) || (currentTotal + listHistoryUnityPressure.size() + listHistoryUnityLoading.size() >= history_entries))) {
                                errorOnBufferValue = false;
                                countErrorOnBufferValue = 0;
                                WriteCommandQueue cmd = new WriteCommandQueue(HISTORY_UPLOAD_RX_STATUS, new byte[]{0x04});
                                writeCharacteristic(cmd);
                                listHistoryUnityPressure.addAll(listHistoryUnityLoading);
                                listHistoryUnityLoading.clear();
                                listHistoryPressureLoaded = true;
                                broadcastUpdate(ACTION_HISTORY_PRESSURE_LOADED);
                            } else {
                                errorOnBufferValue = false;
                                countErrorOnBufferValue = 0;
                                if (historyTypeIndex == HISTORY_TYPE_TEMPERATURE) {
                                    if (listHistoryUnityLoading.size() % 8 == 0) {
                                        listHistoryUnityTemperature.addAll(listHistoryUnityLoading);
                                        listHistoryUnityLoading.clear();
                                        WriteCommandQueue cmd = new WriteCommandQueue(HISTORY_UPLOAD_RX_STATUS, new byte[]{0x02});
                                        writeCharacteristic(cmd);
                                    } else {
                                        listHistoryUnityLoading.clear();
                                        WriteCommandQueue cmd = new WriteCommandQueue(HISTORY_UPLOAD_RX_STATUS, new byte[]{0x03});
                                        writeCharacteristic(cmd);
                                    }
                                } else if (historyTypeIndex == HISTORY_TYPE_HUMIDITY) {
                                    if (listHistoryUnityLoading.size() % 8 == 0) {
                                        listHistoryUnityHumidity.addAll(listHistoryUnityLoading);
                                        listHistoryUnityLoading.clear();
                                        WriteCommandQueue cmd = new WriteCommandQueue(HISTORY_UPLOAD_RX_STATUS, new byte[]{0x02});
                                        writeCharacteristic(cmd);
                                    } else {
                                        listHistoryUnityLoading.clear();
                                        WriteCommandQueue cmd = new WriteCommandQueue(HISTORY_UPLOAD_RX_STATUS, new byte[]{0x03});
                                        writeCharacteristic(cmd);
                                    }
                                } else if (historyTypeIndex == HISTORY_TYPE_PRESSURE) {
                                    if (listHistoryUnityLoading.size() % 4 == 0) {
                                        listHistoryUnityPressure.addAll(listHistoryUnityLoading);
                                        listHistoryUnityLoading.clear();
                                        WriteCommandQueue cmd = new WriteCommandQueue(HISTORY_UPLOAD_RX_STATUS, new byte[]{0x02});
                                        writeCharacteristic(cmd);
                                    } else {
                                        listHistoryUnityLoading.clear();
                                        WriteCommandQueue cmd = new WriteCommandQueue(HISTORY_UPLOAD_RX_STATUS, new byte[]{0x03});
                                        writeCharacteristic(cmd);
                                    }
                                }
                            }
                        }
                    }

                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Runs whether or not the write succeeded; the status is not checked.
            String uuidWrite = characteristic.getUuid().toString();
            ReadCommandQueue cmd;
            // The entries read is appended while the finished write is still the head, so it
            // cannot start early. It starts once the head is removed below, or later if other
            // commands were already waiting.
            if (uuidWrite.equals(HISTORY_TYPE_CHARACTERISTIC)) {
                cmd = new ReadCommandQueue(HISTORY_ENTRIES_CHARACTERISTIC);
                readCharacteristic(cmd);
            }

            if (queueCharacteristics.size() > 0)
                queueCharacteristics.remove(0);
            if (queueCharacteristics.size() > 0)
                processWritingQueue();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            // Enabling TX status notifications is the last command readInformation queues, so its
            // completion serves as the ready signal; a disable of the same characteristic would
            // send the signal too.
            if (TextUtils.equals(descriptor.getCharacteristic().getUuid().toString(), HISTORY_UPLOAD_TX_STATUS)) {
                broadcastUpdate(ACTION_SERVICES_READY);
            }

            if (queueCharacteristics.size() > 0)
                queueCharacteristics.remove(0);
            if (queueCharacteristics.size() > 0)
                processWritingQueue();
        }

        // RSSI reads do not go through the queue, so this callback dequeues nothing.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            broadcastRssi(rssi);
        }
    };

    /**
     * Skips the read unless connected; the value arrives as ACTION_RSSI_UPDATE under EXTRA_RSSI.
     */
    public void readRSSI() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt != null && mConnectionState == STATE_CONNECTED) {
                    mBluetoothGatt.readRemoteRssi();
                }
            }
        });
    }

    /**
     * Returns at once while isLoading is set. readNumberEntries clears the flag as soon as the
     * type write is queued, so the flag does not cover the page transfer. The three committed
     * lists and the pending listHistoryUnityLoading are cleared here.
     */
    public void getHistory(SensorType historyType, int nPage) {
        if (isLoading) return;
        isLoading = true;
        listHistoryUnityTemperature.clear();
        listHistoryUnityHumidity.clear();
        listHistoryUnityPressure.clear();
        listHistoryUnityLoading.clear();
        // Pages are 1-based; nPage 1 starts at entry 0.
        currentPageHistory = nPage;
        readNumberEntriesToStart = true;

        // Starts the chain: the type write, then the entries read queued from
        // onCharacteristicWrite, then the start write queued from onCharacteristicRead.
        readNumberEntries(historyType);
    }

    /**
     * Can be called alone; readNumberEntriesToStart then stays false, so only the count broadcast
     * follows. Any type other than Temperature or Humidity, null included, writes 0x02.
     */
    public void readNumberEntries(SensorType historyType) {
        WriteCommandQueue cmd = new WriteCommandQueue(HISTORY_TYPE_CHARACTERISTIC);
        if (historyType == SensorType.Temperature) {
            cmd.setValue(new byte[]{0x00});
        } else if (historyType == SensorType.Humidity) {
            cmd.setValue(new byte[]{0x01});
        } else { // historyType == SensorType.Pressure
            cmd.setValue(new byte[]{0x02});
        }
        // Write Type ( Temperature := 0 , Humidity := 1 , Pressure := 2 )
        writeCharacteristic(cmd);
        isLoading = false;
    }

    /**
     * Releases the GATT, empties the queue and resets the history state. mBluetoothGatt is set to
     * null in the finally block even if close throws, but cleanUp is skipped in that case.
     */
    private void close() {
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.close();
                // Runs only if mBluetoothGatt.close() returned without throwing.
                cleanUp();
            } catch (Exception e) {
                Log.d("Hector Lib", "close ignoring: " + e);
            } finally {
                mBluetoothGatt = null;
            }
        }
    }

    /**
     * Leaves listHistoryUnityLoading, the loaded flags and the characteristic fields as they are;
     * processServices reassigns those fields for each characteristic it finds on the next
     * connection.
     */
    private void cleanUp() {
        queueCharacteristics.clear();
        currentPageHistory = 1;
        listHistoryUnityHumidity.clear();
        listHistoryUnityTemperature.clear();
        listHistoryUnityPressure.clear();
        errorOnBufferValue = false;
        countErrorOnBufferValue = 0;
    }

    /**
     * Drops the command with only a log when there is no adapter or connection. Otherwise the
     * command starts at once only if the queue was empty; if not, it waits for the callbacks to
     * reach it.
     */
    private void writeCharacteristic(CommandQueue cmd) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        queueCharacteristics.add(cmd);
        if (queueCharacteristics.size() == 1) {
            processWritingQueue();
        }
    }

    /**
     * Same steps as writeCharacteristic. The command's own type, not which method queued it,
     * decides the GATT call in processWritingQueue.
     */
    private void readCharacteristic(CommandQueue cmd) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        queueCharacteristics.add(cmd);
        if (queueCharacteristics.size() == 1) {
            processWritingQueue();
        }

    }

    /**
     * Same queuing as the two methods above; used for NOTIFY_ENABLE and NOTIFY_DISABLE commands.
     */
    private void setCharacteristicNotification(CommandQueue cmd) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        queueCharacteristics.add(cmd);
        if (queueCharacteristics.size() == 1) {
            processWritingQueue();
        }

    }

    private void broadcastRssi(int rssi) {
        final Intent intent = new Intent(ACTION_RSSI_UPDATE);
        intent.putExtra(EXTRA_RSSI, rssi);
        sendBroadcast(intent);
    }

    /**
     * For the three history-loaded actions the current committed list is attached as a
     * Serializable extra; every other action is sent without extras.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        switch (action) {
            case ACTION_HISTORY_HUMIDITY_LOADED:
                intent.putExtra(EXTRA_DATA, listHistoryUnityHumidity);
                break;
            case ACTION_HISTORY_TEMPERATURE_LOADED:
                intent.putExtra(EXTRA_DATA, listHistoryUnityTemperature);
                break;
            case ACTION_HISTORY_PRESSURE_LOADED:
                intent.putExtra(EXTRA_DATA, listHistoryUnityPressure);
                break;
        }
        sendBroadcast(intent);
    }

    /**
     * EXTRA_UUID carries the action string here, not a characteristic UUID.
     */
    private void broadcastUpdateString(final String action, String string) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UUID, action);
        intent.putExtra(EXTRA_DATA, string);
        sendBroadcast(intent);
    }

    private void broadcastUpdateDouble(final String action, double value) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UUID, action);
        intent.putExtra(EXTRA_DATA, value);
        sendBroadcast(intent);
    }

    /**
     * Sends the raw bytes with the real characteristic UUID; EXTRA_DATA is left out when the value
     * is null or empty.
     */
    private void broadcastUpdateCharacteristic(final String action, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        byte[] data = characteristic.getValue();
        String uuid = characteristic.getUuid().toString();
        if ((data != null) && (data.length > 0)) {
            intent.putExtra(EXTRA_DATA, data);
        }
        intent.putExtra(EXTRA_UUID, uuid);
        sendBroadcast(intent);
    }

    /**
     * Sends the entry count as an int under EXTRA_DATA and the sensor type name, e.g. Temperature,
     * under EXTRA_TYPE.
     */
    private void broadcastUpdateNbEntries(final String action, int value, SensorType sensorType) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UUID, action);
        intent.putExtra(EXTRA_DATA, value);
        intent.putExtra(EXTRA_TYPE, sensorType.toString());
        sendBroadcast(intent);
    }

    // Runs the command at the head of the queue; the GATT callbacks dequeue it and start the next one
    private void processWritingQueue() {
        Log.d(TAG, "processWritingQueue: queueCharacteristics.size() : " + queueCharacteristics.size());
        // Reads the head without removing it, since the matching callback removes it. The queue
        // must not be empty here; every caller checks its size first.
        CommandQueue cmd = queueCharacteristics.get(0);
        Log.i(TAG, "processWritingQueue: getUuid " + cmd.getUuid() + " type " + cmd.getType());
        switch (cmd.getType()) {
            case CommandQueue.READ:
                BluetoothGattCharacteristic characteristic = giveMeCharacteristicByUUID(cmd.getUuid());
                mBluetoothGatt.readCharacteristic(characteristic);
                break;
            case CommandQueue.WRITE:
                Log.i(TAG, "processWritingQueue: getValue " + Arrays.asList(cmd.getValue()));
                characteristic = giveMeCharacteristicByUUID(cmd.getUuid());
                // setValue changes the cached characteristic object, and later code reads that
                // value back, e.g. the history type byte.
                characteristic.setValue(cmd.getValue());
                mBluetoothGatt.writeCharacteristic(characteristic);
                break;
            case CommandQueue.NOTIFY_ENABLE:
                characteristic = giveMeCharacteristicByUUID(cmd.getUuid());
                mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                // The descriptor is looked up on each call. The write's completion comes back
                // through onDescriptorWrite, which dequeues the command.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
                break;
            case CommandQueue.NOTIFY_DISABLE:
                characteristic = giveMeCharacteristicByUUID(cmd.getUuid());
                mBluetoothGatt.setCharacteristicNotification(characteristic, false);
                descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID));
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
                break;
            default:
                break;
        }
    }


    /**
     * Scans every discovered service and characteristic, stores the known ones and counts every
     * characteristic, known or not.
     */
    private void processServices() {
        if (mBluetoothGatt == null) {
            return;
        }
        List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
        List<BluetoothGattCharacteristic> gattCharacteristics;
        String uuid;
        int counter = 0;
        for (BluetoothGattService gattService : gattServices) {
            gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuid = gattCharacteristic.getUuid().toString();
                counter += 1;
                switch (uuid) {
                    case DEVICE_HARDWARE_REVISION_CHARACTERISTIC:
                        hwRevCharacteristic = gattCharacteristic;
                        break;
                    case DEVICE_SOFTWARE_REVISION_CHARACTERISTIC:
                        swRevCharacteristic = gattCharacteristic;
                        break;
                    case GENERAL_ALERT_CHARACTERISTIC:
                        generalAlertCharacteristic = gattCharacteristic;
                        break;
                    case GENERAL_CONFIGURATION_CHARACTERISTIC:
                        generalConfCharacteristic = gattCharacteristic;
                        break;
                    case GENERAL_PERIOD_CHARACTERISTIC:
                        periodCharacteristic = gattCharacteristic;
                        break;
                    case GENERAL_TIME_CHARACTERISTIC:
                        timeCharacteristic = gattCharacteristic;
                        break;
                    case GENERAL_BATTERY_CHARACTERISTIC:
                        batteryCharacteristic = gattCharacteristic;
                        break;
                    case HISTORY_TYPE_CHARACTERISTIC:
                        historyTypeCharacteristic = gattCharacteristic;
                        break;
                    case HISTORY_ENTRIES_CHARACTERISTIC:
                        historyEntriesCharacteristic = gattCharacteristic;
                        break;
                    case HISTORY_START_CHARACTERISTIC:
                        historyStartCharacteristic = gattCharacteristic;
                        break;
                    case TEMP_DATA_CHARACTERISTIC:
                        tempDataCharacteristic = gattCharacteristic;
                        break;
                    case TEMP_MIN_CHARACTERISTIC:
                        tempMinCharacteristic = gattCharacteristic;
                        break;
                    case TEMP_MAX_CHARACTERISTIC:
                        tempMaxCharacteristic = gattCharacteristic;
                        break;
                    case HUMIDITY_DATA_CHARACTERISTIC:
                        humidityDataCharacteristic = gattCharacteristic;
                        break;
                    case HUMIDITY_MIN_CHARACTERISTIC:
                        humidityMinCharacteristic = gattCharacteristic;
                        break;
                    case HUMIDITY_MAX_CHARACTERISTIC:
                        humidityMaxCharacteristic = gattCharacteristic;
                        break;
                    case PRESSURE_DATA_CHARACTERISTIC:
                        pressureDataCharacteristic = gattCharacteristic;
                        break;

                    case PRESSURE_MIN_CHARACTERISTIC:
                        pressureMinCharacteristic = gattCharacteristic;
                        break;

                    case PRESSURE_MAX_CHARACTERISTIC:
                        pressureMaxCharacteristic = gattCharacteristic;
                        break;

                    case NAME_DATA_CHARACTERISTIC:
                        nameDataCharacteristic = gattCharacteristic;
                        break;
                    case HISTORY_UPLOAD_TX_BUFFER:
                        uploadTxBufferCharacteristic = gattCharacteristic;
                        break;
                    case HISTORY_UPLOAD_TX_STATUS:
                        uploadTxStatusCharacteristic = gattCharacteristic;
                        break;
                    case HISTORY_UPLOAD_RX_STATUS:
                        uploadRxStatusCharacteristic = gattCharacteristic;
                        break;
                    case HUMIDITY_PIC_ACTIVE_CHARACTERISTIC:
                        humidityPicActiveCharacteristic = gattCharacteristic;
                        break;
                    case HUMIDITY_PIC_VALUE_CHARACTERISTIC:
                        humidityPicValueCharacteristic = gattCharacteristic;
                        break;
                    default:
                        break;
                }
            }
        }
        Log.i(TAG, "COUNT CHARACTERISTICS " + counter);
        // A device with no characteristics at all gets its own error broadcast, separate from the
        // partial-match error below.
        if (counter == 0) {
            // We didn't find any characteristics
            broadcastUpdate(ACTION_ZERO_CHARACTERISTICS_COUNT_ERROR);
            return;
        }
        // Every characteristic is required except the two humidity pic ones. If one is missing
        // this path stops before readInformation, so no reads or notification enables are queued
        // and ACTION_SERVICES_READY is not sent from here.
        if (
                (hwRevCharacteristic == null)
                        || (swRevCharacteristic == null)
                        || (generalAlertCharacteristic == null)
                        || (generalConfCharacteristic == null)
                        || (periodCharacteristic == null)
                        || (timeCharacteristic == null)
                        || (batteryCharacteristic == null)
                        || (historyTypeCharacteristic == null)
                        || (historyEntriesCharacteristic == null)
                        || (historyStartCharacteristic == null)
                        || (tempDataCharacteristic == null)
                        || (tempMinCharacteristic == null)
                        || (tempMaxCharacteristic == null)
                        || (humidityDataCharacteristic == null)
                        || (humidityMinCharacteristic == null)
                        || (humidityMaxCharacteristic == null)
                        || (nameDataCharacteristic == null)
                        || (pressureDataCharacteristic == null)
                        || (pressureMinCharacteristic == null)
                        || (pressureMaxCharacteristic == null)
                        || (uploadTxBufferCharacteristic == null)
                        || (uploadTxStatusCharacteristic == null)
                        || (uploadRxStatusCharacteristic == null)
                ) {
            // Some required characteristic is missing
            broadcastUpdate(ACTION_SERVICES_ERROR);
            return;
        }
        // Reached only when every required characteristic is present.
        readInformation();

    }

    /**
     * Queues four writes in the order min and max temperature, then min and max humidity, each
     * scaled by ten.
     */
    public void configureHector(int minTemperature, int maxTemperature, int minHumidity, int maxHumidity) {
        setMinTemperature(minTemperature);
        setMaxTemperature(maxTemperature);
        setMinHumidity(minHumidity);
        setMaxHumidity(maxHumidity);
    }

    /**
     * Queues six reads and then two notification enables; each read's result is broadcast as the
     * queue reaches it, and completion of the last enable sends ACTION_SERVICES_READY.
     */
    private void readInformation() {
        ReadCommandQueue readCommand;

        readCommand = new ReadCommandQueue(GENERAL_ALERT_CHARACTERISTIC);
        readCharacteristic(readCommand);

        readCommand = new ReadCommandQueue(GENERAL_BATTERY_CHARACTERISTIC);
        readCharacteristic(readCommand);

        // We can read the display values here
        readCommand = new ReadCommandQueue(HUMIDITY_MIN_CHARACTERISTIC);
        readCharacteristic(readCommand);
        readCommand = new ReadCommandQueue(HUMIDITY_MAX_CHARACTERISTIC);
        readCharacteristic(readCommand);
        readCommand = new ReadCommandQueue(TEMP_MIN_CHARACTERISTIC);
        readCharacteristic(readCommand);
        readCommand = new ReadCommandQueue(TEMP_MAX_CHARACTERISTIC);
        readCharacteristic(readCommand);

        // Next we enable notifications on the history upload buffer & status
        CommandQueue notifyEnable = new CommandQueue(CommandQueue.NOTIFY_ENABLE, HISTORY_UPLOAD_TX_BUFFER);
        // Queued after the six reads, so the ready broadcast from the second enable comes after
        // their results.
        setCharacteristicNotification(notifyEnable);
        notifyEnable = new CommandQueue(CommandQueue.NOTIFY_ENABLE, HISTORY_UPLOAD_TX_STATUS);
        setCharacteristicNotification(notifyEnable);

    }

    /**
     * Maps a UUID string back to the field filled by processServices; returns null for an unknown
     * UUID or for a characteristic the device did not expose.
     */
    private BluetoothGattCharacteristic giveMeCharacteristicByUUID(String uuid) {
        BluetoothGattCharacteristic foundCharacteristic;
        switch (uuid) {
            case DEVICE_HARDWARE_REVISION_CHARACTERISTIC:
                foundCharacteristic = hwRevCharacteristic;
                break;
            case DEVICE_SOFTWARE_REVISION_CHARACTERISTIC:
                foundCharacteristic = swRevCharacteristic;
                break;
            case GENERAL_ALERT_CHARACTERISTIC:
                foundCharacteristic = generalAlertCharacteristic;
                break;
            case GENERAL_CONFIGURATION_CHARACTERISTIC:
                foundCharacteristic = generalConfCharacteristic;
                break;
            case GENERAL_PERIOD_CHARACTERISTIC:
                foundCharacteristic = periodCharacteristic;
                break;
            case GENERAL_TIME_CHARACTERISTIC:
                foundCharacteristic = timeCharacteristic;
                break;
            case GENERAL_BATTERY_CHARACTERISTIC:
                foundCharacteristic = batteryCharacteristic;
                break;
            case HISTORY_TYPE_CHARACTERISTIC:
                foundCharacteristic = historyTypeCharacteristic;
                break;
            case HISTORY_ENTRIES_CHARACTERISTIC:
                foundCharacteristic = historyEntriesCharacteristic;
                break;
            case HISTORY_START_CHARACTERISTIC:
                foundCharacteristic = historyStartCharacteristic;
                break;
            case TEMP_DATA_CHARACTERISTIC:
                foundCharacteristic = tempDataCharacteristic;
                break;
            case TEMP_MIN_CHARACTERISTIC:
                foundCharacteristic = tempMinCharacteristic;
                break;
            case TEMP_MAX_CHARACTERISTIC:
                foundCharacteristic = tempMaxCharacteristic;
                break;
            case HUMIDITY_DATA_CHARACTERISTIC:
                foundCharacteristic = humidityDataCharacteristic;
                break;
            case HUMIDITY_MIN_CHARACTERISTIC:
                foundCharacteristic = humidityMinCharacteristic;
                break;

            case HUMIDITY_MAX_CHARACTERISTIC:
                foundCharacteristic = humidityMaxCharacteristic;
                break;
            case PRESSURE_DATA_CHARACTERISTIC:
                foundCharacteristic = pressureDataCharacteristic;
                break;

            case PRESSURE_MIN_CHARACTERISTIC:
                foundCharacteristic = pressureMinCharacteristic;
                break;

            case PRESSURE_MAX_CHARACTERISTIC:
                foundCharacteristic = pressureMaxCharacteristic;
                break;
            case NAME_DATA_CHARACTERISTIC:
                foundCharacteristic = nameDataCharacteristic;
                break;
            case HISTORY_UPLOAD_TX_BUFFER:
                foundCharacteristic = uploadTxBufferCharacteristic;
                break;
            case HISTORY_UPLOAD_TX_STATUS:
                foundCharacteristic = uploadTxStatusCharacteristic;
                break;
            case HISTORY_UPLOAD_RX_STATUS:
                foundCharacteristic = uploadRxStatusCharacteristic;
                break;
            case HUMIDITY_PIC_ACTIVE_CHARACTERISTIC:
                foundCharacteristic = humidityPicActiveCharacteristic;
                break;
            case HUMIDITY_PIC_VALUE_CHARACTERISTIC:
                foundCharacteristic = humidityPicValueCharacteristic;
                break;
            default:
                foundCharacteristic = null;
                break;
        }
        return foundCharacteristic;
    }

    /**
     * Clears the device GATT cache through the hidden BluetoothGatt.refresh method.
     */
    private boolean refreshDeviceCache() {
        // Uses reflection because refresh is not part of the public BluetoothGatt API. Any
        // failure, a null mBluetoothGatt included, is caught and reported as false.
        try {
            BluetoothGatt gatt = mBluetoothGatt;
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                return ((Boolean) refreshMethod.invoke(gatt)).booleanValue();
            }
            Log.e(TAG, "Unable to wipe the GATT Cache");
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }

}
