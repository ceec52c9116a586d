/*
 * Bridges app screens and a BLE library service that talks to the sensor cube: it binds that
 * service, forwards scan, connect, read and setting calls to it, and handles its GATT broadcasts.
 * onCreate binds the library service and registers the receiver, and connect records which device
 * and address the later broadcast handlers work on. History arrives in pages of 96 values and is
 * chained temperature, then humidity, then pressure, each page saved with hourly timestamps before
 * the next is asked for. The paging fields, the database record and the thresholds are shared
 * across these broadcasts, and ACTION_HISTORY_COMPLETE marks the end of a download. Live readings
 * and connection changes are rebroadcast under this service's own action names.
 */
package com.milelia.hector.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.calnolio.hectorlibrary.Hector;
import com.calnolio.hectorlibrary.HectorService;
import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.manager.HumidityManager;
import com.milelia.hector.database.manager.PressureManager;
import com.milelia.hector.database.manager.TemperatureManager;
import com.milelia.hector.database.model.Humidity;
import com.milelia.hector.database.model.Pressure;
import com.milelia.hector.database.model.Temperature;
import com.milelia.hector.event.HistoryNoDataEvent;
import com.milelia.hector.event.TabBarEvent;
import com.milelia.hector.service.bluetooth.PeriodLScanCallback;
import com.milelia.hector.service.bluetooth.PeriodScanCallback;
import com.milelia.hector.util.PrefManager;
import com.milelia.hector.util.ReceiverManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class NewHectorService extends Service {
    /**
     * Actions this service broadcasts; each intent carries the action string under EXTRA_UUID and
     * the value under EXTRA_DATA.
     */
    public static final String ACTION_PRESSURE_DID_READ = "com.milelia.hector.ACTION_PRESSURE_DID_READ";
    public static final String ACTION_TEMPERATURE_DID_READ = "com.milelia.hector.ACTION_TEMPERATURE_DID_READ";
    public static final String ACTION_HUMIDITY_DID_READ = "com.milelia.hector.ACTION_HUMIDITY_DID_READ";
    public static final String ACTION_SCAN_DID_STOP = "com.milelia.hector.ACTION_SCAN_DID_STOP";
    public static final String ACTION_HECTOR_SEND = "com.milelia.hector.HECTOR_SEND";
    public static final String ACTION_DEVICE_DID_CONNECTED = "com.milelia.hector.ACTION_DEVICE_DID_CONNECTED";
    public static final String ACTION_DEVICE_DID_DISCONNECTED = "com.milelia.hector.ACTION_DEVICE_DID_DISCONNECTED";
    /**
     * Sent after the last pressure page, or at once when the device reports no history.
     */
    public static final String ACTION_HISTORY_COMPLETE = "com.milelia.hector.ACTION_HISTORY_COMPLETE";
    public static final String ACTION_HISTORY_SINGLE_RX = "com.milelia.hector.ACTION_HISTORY_SINGLE_RX";
    private static final String TAG = NewHectorService.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set only when the binding completes in mServiceConnection, so every call forwarded to it
     * needs the binding to be up first.
     */
    private HectorService mHectorService;
    /**
     * Stored by connect and read on GATT_CONNECTED to look up the matching database record.
     */
    private String address;
    /**
     * Device object given to connect; SERVICES_READY reads its alert-hour setting.
     */
    private Hector hector;
    /**
     * Database record for the connected device, loaded on GATT_CONNECTED; saved rows use its id,
     * and threshold and battery values are written onto it.
     */
    private com.milelia.hector.database.model.Hector hectorBDD;
    private ReceiverManager receiverManager;
    /**
     * Handed to each period scan callback through setScanTimeout.
     */
    private int scanTimeout = 20000;
    /**
     * One event object reused for both alerts, so once a flag is set it stays set on later posts.
     */
    private TabBarEvent barEvent = new TabBarEvent();

    private EventBus bus = EventBus.getDefault();
    /**
     * 1-based page index for history; page p covers hours (p - 1) * 96 onward from the current
     * hour.
     */
    private int currentPage;
    /**
     * dlValues counts values asked for so far, 96 per page; storedValues is the device's entry
     * count, capped at 480. With storedValues 200: after page 1 dlValues is 96 < 200, page 2 gives
     * 192 < 200, page 3 gives 288, so three pages per sensor.
     */
    private int dlValues, storedValues;
    /**
     * Alert thresholds from the device, null until read; a null bound is skipped in the history
     * checks.
     */
    private Double temp_max, temp_min, humi_max, humi_min;


    public final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder must be the library's LocalBinder; the cast throws otherwise.
            mHectorService = ((HectorService.LocalBinder) iBinder).getService();
            // If the library service cannot initialise, this service stops itself.
            if (!mHectorService.initialize()) {
                stopSelf();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Cleared when the library process goes away, so calls after this point have no
            // service.
            mHectorService = null;
        }

    };

    private PrefManager prefManager;


    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All GATT broadcasts go through one handler, gattDidUpdate.
            NewHectorService.this.gattDidUpdate(intent);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients get this instance through LocalBinder.getServerInstance.
        return mBinder;
    }

    IBinder mBinder = new NewHectorService.LocalBinder();

    public class LocalBinder extends Binder {
        public NewHectorService getServerInstance() {
            return NewHectorService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefManager = new PrefManager(this);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter stays null when no Bluetooth manager exists; the scan methods then do
        // nothing.
        mBluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        Intent gattServiceIntent = new Intent(this, HectorService.class);
        // Binding is asynchronous: mHectorService is still null when onCreate returns.
        bindService(gattServiceIntent, mServiceConnection,BIND_AUTO_CREATE);
        receiverManager = ReceiverManager.init(this);
        // Registration goes through ReceiverManager, and onDestroy unregisters through it too.
        receiverManager.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
         // Unregisters the receiver and unbinds the service bound in onCreate.
         receiverManager.unregisterReceiver(mGattUpdateReceiver);
         unbindService(mServiceConnection);
         Log.e(TAG, "onDestroy: stop service");
    }

    private IntentFilter makeGattUpdateIntentFilter() {

        // Only the actions added here reach gattDidUpdate, so a new case there also needs its
        // action added here.
        IntentFilter gattFilter = new IntentFilter();

        // Actions du Gatt
        gattFilter.addAction("com.bluetooth.le.ACTION_GATT_CONNECTED");
        gattFilter.addAction("com.bluetooth.le.ACTION_GATT_DISCONNECTED");

        // Actions du GattService

        gattFilter.addAction("com.bluetooth.le.ACTION_SERVICES_READY");
        gattFilter.addAction("com.bluetooth.le.ACTION_SERVICES_ERROR");

        // Actions HectorService broadcast

        gattFilter.addAction("com.bluetooth.le.ACTION_HISTORY_DID_READ_NB_OF_ENTRIES");
        gattFilter.addAction("com.bluetooth.le.ACTION_BATTERY_DID_READ");

        gattFilter.addAction("com.bluetooth.le.ACTION_HISTORY_PRESSURE_LOADED");
        gattFilter.addAction("com.bluetooth.le.ACTION_HISTORY_TEMPERATURE_LOADED");

        gattFilter.addAction("com.bluetooth.le.ACTION_HUMIDITY_UPDATE");
        gattFilter.addAction("com.bluetooth.le.ACTION_TEMPERATURE_UPDATE");
        gattFilter.addAction("com.bluetooth.le.ACTION_PRESSURE_UPDATE");

        gattFilter.addAction("com.bluetooth.le.ACTION_HISTORY_HUMIDITY_LOADED");

        gattFilter.addAction("com.bluetooth.le.ACTION_HUMIDITY_MIN_DID_READ");
        gattFilter.addAction("com.bluetooth.le.ACTION_HUMIDITY_MAX_DID_READ");
        gattFilter.addAction("com.bluetooth.le.ACTION_TEMPERATURE_MIN_DID_READ");
        gattFilter.addAction("com.bluetooth.le.ACTION_TEMPERATURE_MAX_DID_READ");

        gattFilter.addAction("com.bluetooth.le.ACTION_HISTORY_DID_READ_NB_OF_ENTRIES");
        gattFilter.addAction("com.bluetooth.le.ACTION_HISTORY_SINGLE_RECEIVED");
        gattFilter.addAction("com.bluetooth.le.ACTION_HISTORY_NO_DATA");
        gattFilter.addAction("com.bluetooth.le.ACTION_HISTORY_ERROR_BUFFER_VALUE");
        gattFilter.addAction("com.bluetooth.le.ACTION_RSSI_UPDATE");
        gattFilter.addAction("com.bluetooth.le.ACTION_ZERO_CHARACTERISTICS_COUNT_ERROR");
        return gattFilter;

    }

    // SCAN BLE part :
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startLeScan(final ScanCallback callback)
    {
        // The LE scanner is null when Bluetooth is off; the call then returns without scanning or
        // reporting.
        if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            mBluetoothAdapter.getBluetoothLeScanner().startScan(callback);
            return;
        }

    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startLeScan(final List<ScanFilter> filters, final ScanSettings settings,
                            final ScanCallback callback)
    {
        if(mBluetoothAdapter != null&& mBluetoothAdapter.getBluetoothLeScanner() != null) {
            mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, callback);
            return;
        }
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public  void stopLeScan(final ScanCallback callback){
        if(mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
            return;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startScan(final List<ScanFilter> filters, final ScanSettings settings,  final PeriodLScanCallback callback) {
        if(callback != null){
            // The callback gets this service, the scan flag, the timeout, filters and settings,
            // then runs scan(); a null callback throws.
            callback.setBleManager(this).setScan(true).setScanTimeout(scanTimeout).setFilters(filters).setSettings(settings).scan();
        }else{
            throw new IllegalArgumentException("this PeriodScanCallback is Null!");
        }

    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScan(final PeriodLScanCallback callback) {
        if(callback != null) {
            // Same callback path as starting, with the scan flag false and removeHandlerMsg called
            // before scan().
            callback.setBleManager(this).setScan(false).removeHandlerMsg().scan();
        }else{
            throw new IllegalArgumentException("this PeriodScanCallback is Null!");
        }

    }



    /**
     * Pre-Lollipop scan API on the adapter itself, for BluetoothAdapter.LeScanCallback callers.
     */
    public void startLeScan(BluetoothAdapter.LeScanCallback callback)
    {
       if(mBluetoothAdapter != null){
           mBluetoothAdapter.startLeScan(callback);
        }
    }

    public  void stopLeScan(BluetoothAdapter.LeScanCallback callback){
        if(mBluetoothAdapter != null ) {
            mBluetoothAdapter.stopLeScan(callback);
        }
    }


    public void startScan(final PeriodScanCallback callback) {
        if(callback != null){
            // Same setup as the Lollipop overload, without filters or settings.
            callback.setBleManager(this).setScan(true).setScanTimeout(scanTimeout).scan();
        }else{
            throw new IllegalArgumentException("this PeriodScanCallback is Null!");
        }

    }
    public void stopScan(final PeriodScanCallback callback) {
        if(callback != null) {
            callback.setBleManager(this).setScan(false).removeHandlerMsg().scan();
        }else{
            throw new IllegalArgumentException("this PeriodScanCallback is Null!");
        }

    }

    //scan BLE part end



    // CONNECTION AND DATA BLUETOOTH PART :

    public void connect(String address, Hector hector) {
        // Address and device are stored before connecting because the GATT_CONNECTED and
        // SERVICES_READY handlers read them.
        Log.e(TAG, "connect: " + address );
        this.address = address;
        this.hector = hector;
        mHectorService.connect(address);
    }

    public void getHistory() {
        // Starts the chain at temperature page 1; humidity and pressure follow from the broadcast
        // handlers. storedValues comes from the entry-count broadcast; if it is still 0, each
        // sensor gets one page.
        currentPage = 1;
        mHectorService.getHistory(HectorService.SensorType.Temperature, currentPage);
    }

    public void disconnect(){
        mHectorService.disconnect();
    }
    private void enableNotifTempAndHumi() {
        // Only temperature and humidity notifications are turned on; pressure is only read on
        // request.
        mHectorService.setNotificationEnable(HectorService.SensorType.Temperature, true);
        mHectorService.setNotificationEnable(HectorService.SensorType.Humidity, true);
    }
    public void readAllValuesOneTime() {

        // Three separate reads; no value is returned here.
        mHectorService.readHumidity();
        mHectorService.readPressure();
        mHectorService.readTemperature();

    }
    /**
     * Name is passed to the device as raw bytes.
     */
    public void setName(byte[] name) {
        mHectorService.setName(name);
    }
    /**
     * Threshold setters pass the int straight to the library service.
     */
    public void setMinHumidity( int value){
        mHectorService.setMinHumidity(value);
    }
    public void setMaxHumidity( int value){
        mHectorService.setMaxHumidity(value);
    }
    public void setMinTemperature( int value){
        mHectorService.setMinTemperature(value);
    }
    public void setMaxTemperature( int value){
        mHectorService.setMaxTemperature(value);
    }


    public void readRssi(){
        mHectorService.readRSSI();
    }

     //*-* All the Gatt Come here *-*
    private void gattDidUpdate(Intent intent) {

        // Actions with no case here are ignored, as is an intent with no action.
        final String action = intent.getAction();
        Log.d(TAG, "gattDidUpdate: "+ action);
        if (action != null) {

            switch (action) {
                case "com.bluetooth.le.ACTION_GATT_CONNECTED":

                    // Later history, threshold and battery cases use this record's id and fields.
                    hectorBDD = HectorManager.findByMacAddress(NewHectorService.this, address);
                    break;


                case "com.bluetooth.le.ACTION_GATT_DISCONNECTED":

                    broadcastBoolean(ACTION_DEVICE_DID_DISCONNECTED,true);
                    break;

                case "com.bluetooth.le.ACTION_SERVICES_READY":

                        // The alert hour is set on the device only when the stored device enables
                        // it.
                        if(hector.isAlertHour()) {
                            mHectorService.setHourHector();
                        }
                        enableNotifTempAndHumi();
                    // NB_OF_ENTRIES and NO_DATA set this flag back to false, so it stays true only
                    // until history information arrives.
                    prefManager.setIsFirstTimeFragmentLaunch(true);
                        // The connected broadcast goes out 1000 ms later, on a Handler bound to
                        // the current thread's looper.
                        new Handler().postDelayed(() -> broadcastBoolean(ACTION_DEVICE_DID_CONNECTED,true),1000);
                    break;

                case "com.bluetooth.le.ACTION_SERVICES_ERROR":

                    // A service discovery error shows a toast and then drops the connection.
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.error_read_value_cube), Toast.LENGTH_LONG).show();
                    disconnect();
                    break;

                case "com.bluetooth.le.ACTION_HISTORY_ERROR_BUFFER_VALUE":

                    // A bad history buffer only shows a toast; paging is not reset.
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.error_read_value_cube), Toast.LENGTH_LONG).show();
                    break;
                case "com.bluetooth.le.ACTION_HISTORY_DID_READ_NB_OF_ENTRIES":

                    // Default 0 if the extra is missing; the cap of 480 is five pages of 96.
                    storedValues = intent.getIntExtra("com.calnolio.le.EXTRA_DATA", 0);
                    if (storedValues > 480) {
                        storedValues = 480;
                    }
                    prefManager.setIsFirstTimeFragmentLaunch(false);
                    break;

                case "com.bluetooth.le.ACTION_HISTORY_NO_DATA":
                    prefManager.setIsFirstTimeFragmentLaunch(false);
                    broadcastBoolean(ACTION_HISTORY_COMPLETE,true);
                    // Posted sticky so a subscriber registering later still gets it.
                    EventBus.getDefault().postSticky(new HistoryNoDataEvent());
                    break;
                case "com.bluetooth.le.ACTION_HISTORY_PRESSURE_LOADED":
                    ArrayList pressureList = intent.getParcelableArrayListExtra("com.calnolio.le.EXTRA_DATA");
                    DateTime now = new DateTime();
                    // Drops only the minutes: at 14:37:12 the base is 14:00:12, with seconds and
                    // millis kept.
                    DateTime dateStart = now.minusMinutes(now.getMinuteOfHour());
                    long timeStamp;
                    // Page 2 starts 96 hours back, so item i on page p is stamped i + (p - 1) * 96
                    // hours before the base; index 0 is the newest.
                    int offset = (currentPage - 1) * 96;
                    List<Pressure> pressure = new ArrayList<>(pressureList.size());
                    for (int i = 0; i < pressureList.size(); i++) {
                        // Each element must be a Number, or the cast throws; pressure is stored as
                        // a truncated int.
                        Number item = Number.class.cast(pressureList.get(i));
                        timeStamp = dateStart.minusHours(i + offset).getMillis();
                        Pressure pressureItem = new Pressure();
                        pressureItem.setHectorId(hectorBDD.getId());
                        pressureItem.setValue(item.intValue());
                        pressureItem.setTimestamp(timeStamp);
                        pressure.add(i,pressureItem);
                    }
                    // The whole page is written in one transaction, replacing rows with the same
                    // key.
                    PressureManager.insertOrReplaceInTx(NewHectorService.this, pressure);

                    // Adds a full 96 even when the page is shorter, so the count is of values
                    // asked for, not received.
                    dlValues = dlValues + 96;
                    currentPage++;
                    // More pages go on with pressure; otherwise pressure is the last sensor and
                    // the download is complete.
                    if (dlValues < storedValues) {
                        mHectorService.getHistory(HectorService.SensorType.Pressure, currentPage);
                    } else {
                        // Paging is reset so the next download starts at page 1.
                        currentPage = 1;
                        dlValues = 0;
                        broadcastBoolean(ACTION_HISTORY_COMPLETE,true);

                    }

                    break;
                case "com.bluetooth.le.ACTION_HISTORY_HUMIDITY_LOADED":
                    ArrayList humidArrayList = intent.getParcelableArrayListExtra("com.calnolio.le.EXTRA_DATA");
                    DateTime nowHumi = new DateTime();
                    DateTime dateStartHumi = nowHumi.minusMinutes(nowHumi.getMinuteOfHour());
                    long timeStampHumi;
                    int offsetHumi = (currentPage - 1) * 96;
                    List<com.milelia.hector.database.model.Humidity> humidity = new ArrayList<>(humidArrayList.size());
                    for (int i = 0; i < humidArrayList.size(); i++) {
                        Number item = Number.class.cast(humidArrayList.get(i));
                        // Same hourly stamping as pressure: humidity item 5 on page 1 is five
                        // hours before the base.
                        timeStampHumi = dateStartHumi.minusHours(i + offsetHumi).getMillis();
                        Humidity humidityItemBdd = new Humidity();
                        humidityItemBdd.setHectorId(hectorBDD.getId());
                        humidityItemBdd.setValue(item.intValue());
                        humidityItemBdd.setTimestamp(timeStampHumi);
                        humidity.add(i,humidityItemBdd);
                    }
                    HumidityManager.insertOrReplaceInTx(NewHectorService.this, humidity);

                    dlValues = dlValues + 96;
                    currentPage++;
                    if (dlValues < storedValues) {
                        mHectorService.getHistory(HectorService.SensorType.Humidity, currentPage);
                    } else {
                        // After the last humidity page, the latest stored humidity is checked
                        // against the thresholds; a null bound is skipped.
                        Integer hum = HumidityManager.getLastHumidity(this,hectorBDD.getId());
                        if(hum != null) {
                            if (((humi_min != null) && (hum < humi_min)) || ((humi_max != null) && (hum > humi_max))) {
                                barEvent.setHumiUpdate(true);
                                bus.postSticky(barEvent);
                            }
                        }
                        currentPage = 1;
                        dlValues = 0;
                        // Humidity is done, so the chain moves on to pressure page 1.
                        mHectorService.getHistory(HectorService.SensorType.Pressure, currentPage);
                    }

                    break;
                case "com.bluetooth.le.ACTION_HISTORY_TEMPERATURE_LOADED":
                    ArrayList temperatureList = intent.getParcelableArrayListExtra("com.calnolio.le.EXTRA_DATA");
                    DateTime nowT = new DateTime();
                    DateTime dateStartT = nowT.minusMinutes(nowT.getMinuteOfHour());
                    long timeStampTemperature;

                    int offsetT = (currentPage - 1) * 96;
                    List<Temperature> temp = new ArrayList<>(temperatureList.size());
                    for (int i = 0; i < temperatureList.size(); i++) {
                        Number item = Number.class.cast(temperatureList.get(i));
                        timeStampTemperature = dateStartT.minusHours(i + offsetT).getMillis();
                        Temperature temperatureItem = new Temperature();
                        temperatureItem.setHectorId(hectorBDD.getId());
                        // Temperature keeps decimals, unlike humidity and pressure.
                        temperatureItem.setValue(item.doubleValue());
                        temperatureItem.setTimestamp(timeStampTemperature);
                        temp.add(i,temperatureItem);
                    }
                    TemperatureManager.insertOrReplaceInTx(NewHectorService.this, temp);
                    dlValues = dlValues + 96;
                    currentPage++;
                    if (dlValues < storedValues) {
                        mHectorService.getHistory(HectorService.SensorType.Temperature, currentPage);
                    } else {
                        // Same check as humidity, using the latest stored temperature.
                        Double t = TemperatureManager.getLastTemp(this, hectorBDD.getId());
                        if(t != null) {
                            if (((temp_min != null) && (t < temp_min)) || ((temp_max != null) && (t > temp_max))) {
                                barEvent.setTempUpdate(true);
                                bus.postSticky(barEvent);
                            }
                        }
                        currentPage = 1;
                        dlValues = 0;
                        // Temperature is done, so the chain moves on to humidity page 1.
                        mHectorService.getHistory(HectorService.SensorType.Humidity, currentPage);
                    }
                    break;
                case "com.bluetooth.le.ACTION_HUMIDITY_MIN_DID_READ":
                    // The double is kept for history checks; the record gets it truncated, so 40.9
                    // becomes 40.
                    humi_min = intent.getDoubleExtra("com.calnolio.le.EXTRA_DATA", 0);
                    hectorBDD.setHygro_min(humi_min.intValue());
                    break;
                case "com.bluetooth.le.ACTION_HUMIDITY_MAX_DID_READ":
                    humi_max = intent.getDoubleExtra("com.calnolio.le.EXTRA_DATA", 0);
                    hectorBDD.setHygro_max(humi_max.intValue());
                    break;
                case "com.bluetooth.le.ACTION_TEMPERATURE_MIN_DID_READ":
                    temp_min = intent.getDoubleExtra("com.calnolio.le.EXTRA_DATA", 0);
                    hectorBDD.setTemp_min(temp_min.intValue());
                    break;
                case "com.bluetooth.le.ACTION_TEMPERATURE_MAX_DID_READ":
                    temp_max = intent.getDoubleExtra("com.calnolio.le.EXTRA_DATA", 0);
                    hectorBDD.setTemp_max(temp_max.intValue());
                    // Only this case saves the record, so the min, max and battery values set in
                    // the other cases reach the database only when this one runs after them.
                    HectorManager.insertOrReplace(NewHectorService.this, hectorBDD);
                    break;
                case "com.bluetooth.le.ACTION_BATTERY_DID_READ":
                    double battery = intent.getDoubleExtra("com.calnolio.le.EXTRA_DATA", 0);
                    // Set on the in-memory record only; it is saved by the next TEMPERATURE_MAX
                    // insert.
                    hectorBDD.setBatteryLevel(battery);
                    break;
                case "com.bluetooth.le.ACTION_HUMIDITY_UPDATE":
                    // Truncated to int before rebroadcast: 45.8 becomes 45.
                    Integer humidityUpdate = Double.valueOf(intent.getDoubleExtra("com.calnolio.le.EXTRA_DATA", 0)).intValue();
                    broadcastInteger(ACTION_HUMIDITY_DID_READ,humidityUpdate);
                    break;
                case "com.bluetooth.le.ACTION_TEMPERATURE_UPDATE":
                    double tempUpdate = intent.getDoubleExtra("com.calnolio.le.EXTRA_DATA", 0);
                    // Temperature is rebroadcast as a double, with no rounding.
                    broadcastDouble(ACTION_TEMPERATURE_DID_READ,tempUpdate);

                    break;
                case "com.bluetooth.le.ACTION_PRESSURE_UPDATE":
                    // Truncated the same way as humidity.
                    Integer pressureUpdate = Double.valueOf(intent.getDoubleExtra("com.calnolio.le.EXTRA_DATA", 0)).intValue();
                    broadcastInteger(ACTION_PRESSURE_DID_READ,pressureUpdate);
                    break;
                case "com.bluetooth.le.ACTION_HISTORY_SINGLE_RECEIVED":

                    // Relays each single history record as a boolean signal only.
                    broadcastBoolean(ACTION_HISTORY_SINGLE_RX,true);

                    break;

                case "com.bluetooth.le.ACTION_RSSI_UPDATE":
                    final int rssi = intent.getIntExtra("com.calnolio.le.EXTRA_RSSI", 0);
                    break;

                case "com.bluetooth.le.ACTION_ZERO_CHARACTERISTICS_COUNT_ERROR":
                    // the device exposed no characteristics
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.error_read_charac_cube), Toast.LENGTH_LONG).show();
                    // After the toast the link is dropped, as for a services error.
                    disconnect();
                    break;
            }
        }
    }
    /*
    Broadcast part
     */
    private void broadcastHector(final String action, final Hector hector) {
        // Every helper has the same layout: the action under EXTRA_UUID and the value under
        // EXTRA_DATA, sent as a normal app-wide broadcast.
        final Intent intent = new Intent(action);
        intent.putExtra("com.calnolio.le.EXTRA_UUID", action);
        intent.putExtra("com.calnolio.le.EXTRA_DATA", hector);
        sendBroadcast(intent);
    }
    private void broadcastBoolean(final String action, final boolean bool) {
        // Used for connect, disconnect, history-complete and single-record signals, always with
        // true.
        final Intent intent = new Intent(action);
        intent.putExtra("com.calnolio.le.EXTRA_UUID", action);
        intent.putExtra("com.calnolio.le.EXTRA_DATA", bool);
        sendBroadcast(intent);
    }
    private void broadcastDouble(final String action, final double doubleValue) {
        // Carries live temperature readings.
        final Intent intent = new Intent(action);
        intent.putExtra("com.calnolio.le.EXTRA_UUID", action);
        intent.putExtra("com.calnolio.le.EXTRA_DATA", doubleValue);
        sendBroadcast(intent);
    }
    private void broadcastInteger(final String action, final int intValue) {
        // Carries the truncated humidity and pressure readings.
        final Intent intent = new Intent(action);
        intent.putExtra("com.calnolio.le.EXTRA_UUID", action);
        intent.putExtra("com.calnolio.le.EXTRA_DATA", intValue);
        sendBroadcast(intent);
    }
/*
End broadcast part
 */

}
