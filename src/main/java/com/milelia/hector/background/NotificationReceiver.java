package com.milelia.hector.background;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.calnolio.hectorlibrary.Hector;
import com.milelia.hector.HectorApplication;
import com.milelia.hector.R;
import com.milelia.hector.activity.SplashActivity;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.service.NewHectorService;
import com.milelia.hector.service.bluetooth.HectorStore;
import com.milelia.hector.service.bluetooth.PeriodLScanCallback;
import com.milelia.hector.service.bluetooth.PeriodScanCallback;
import com.milelia.hector.util.BackgroundUtil;
import com.milelia.hector.util.PrefManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationReceiver";
    /**
     * 1000 × 60 × 30 = 1,800,000 ms, so the next broadcast comes 30 minutes later.
     */
    private static final long REPEAT_TIME = 1000 * 60 * 30;
    /** Alert message per notification id: the registered cube's stored id plus 2, so never the reminders' 2. */
    private LinkedHashMap<Integer, String> sensorMessages = new LinkedHashMap<>();
    /**
     * Set at the start of each onReceive and read later by the scan callbacks.
     */
    private Context mContext;
    private HectorStore hectorStore;

    /**
     * Fetched from the application only once the scan prerequisites pass. While it is null,
     * startScan and stopScan do nothing.
     */
    private NewHectorService mService;
    private PeriodScanCallback periodScanCallback;
    private PeriodLScanCallback periodLScanCallback;

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, NotificationReceiver.class);
        // The alarm targets this receiver again with request code 0, so each run sets the next
        // run. Because the PendingIntent is equal each time, the new alarm replaces any pending
        // one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();

        PrefManager prefManager = new PrefManager(context);

        // From Android M, the alarm can fire during Doze. KitKat to L uses setExact. Below KitKat
        // no alarm is set, so the chain stops after this run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + REPEAT_TIME, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mgr.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + REPEAT_TIME, pi);
        }

        // A stored value of 0 or less means no launch time was recorded, so both reminders are
        // skipped.
        long lastOpened = prefManager.getLastOpenedApp();

        if (lastOpened > 0) {
            DateTime dateTime = new DateTime(lastOpened);
            DateTime today = new DateTime();
            // Whole days between the last launch and now. For example, 8 days and some hours count
            // as 8.
            Days days = Days.daysBetween(dateTime, today);
            int numberOfDays = days.getDays();

            // The 7-day check runs first. With 35 days and neither flag set, this run sends the
            // 7-day reminder and a later run sends the 30-day one. Both reminders reuse id 2.
            if (numberOfDays >= 7 && !prefManager.is7DaysNoLaunchNotif()) {
                prefManager.set7DaysNoLaunchNotif(true);
                String message = context.getResources().getString(R.string.no_launch_since_7_days);
                sendNotification(context, SplashActivity.class, context.getResources().getString(R.string.app_name), message, 2);
            } else if (numberOfDays >= 30 && !prefManager.is30DayshNoLaunchNotif()) {
                prefManager.set30DaysNoLaunchNotif(true);
                String message = context.getResources().getString(R.string.no_launch_since_30_days);
                sendNotification(context, SplashActivity.class, context.getResources().getString(R.string.app_name), message, 2);
            }
        }

        if (!prefManager.isDisabledNotif()) {
            Log.d(TAG, "isDisabledNotif(): non disabled");
            // The scan runs only when LifecycleHandler reports the app is in the background.
            if (LifecycleHandler.get(mContext).isBackground()) {
                Log.d(TAG, "isPassedInBackground(): ");
                scanBluetooth();
            }
        }

    }

    private void sendNotification(Context context, Class classToActivate, String title, String message, int id) {

        Intent intent = new Intent(context, classToActivate);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Every notification shares request code 1 and opens SplashActivity in a fresh task that
        // replaces any existing one.
        PendingIntent pIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(context)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.small_icon_notif)
                .setContentIntent(pIntent)
                .setAutoCancel(true).build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A notification replaces the previous one with the same id: the reminders share id 2,
        // each cube's alerts keep their own id.
        notificationManager.notify(id, n);
    }


    /**
     * Returns true when the device is outside its alert hour and has a temperature or a humidity
     * alert. The three branches differ only in their log line, and an alert hour suppresses all of
     * them.
     */
    private boolean raisedAlertForBackground(Hector hector) {

        if (!hector.isAlertHour()) {
            if (hector.isAlertTemperature()
                    && hector.isAlertHumidity()) {
                Log.d(TAG, "raisedAlertForBackground:  les 2");
                return true;
            } else if (hector.isAlertTemperature()) {
                Log.d(TAG, "raisedAlertForBackground:  temp");
                return true;
            } else if (hector.isAlertHumidity()) {
                Log.d(TAG, "raisedAlertForBackground:  humi");
                return true;
            }
        }

        return false;
    }

    /**
     * Picks the combined, temperature or humidity text and prefixes the device name. For example,
     * a device named Cave with both alerts gets "Cave: " plus the combined text.
     */
    private String getMessageForNotification(Context context, Hector currentHector) {
        String messageTextTempAndHumi = context.getResources().getString(R.string.temp_and_humidity_excess);
        String messageTextTemp = context.getResources().getString(R.string.temp_excess);
        String messageTextHumi = context.getResources().getString(R.string.humidity_excess);

        String text = "";

        if (currentHector.isAlertTemperature()
                && currentHector.isAlertHumidity()) {
            Log.d(TAG, "getMessageForNotification:  les 2");
            text = messageTextTempAndHumi;

        } else if (currentHector.isAlertTemperature()) {
            Log.d(TAG, "getMessageForNotification:  temp");
            text = messageTextTemp;

        } else if (currentHector.isAlertHumidity()) {
            Log.d(TAG, "getMessageForNotification:  humi");
            text = messageTextHumi;
        }

        return currentHector.getName() + ": " + text;
    }

    /**
     * Clearing the store and the collected messages means only devices seen in this scan produce
     * notifications.
     */
    private void startScan() {
        if (hectorStore != null) {
            hectorStore.clear();
        }

        if (sensorMessages != null) {
            sensorMessages.clear();
        }

        if (mService != null) {
            // From Android O the scan uses low-latency settings and a single empty filter, which
            // matches every device. Older versions use the callback-only overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ScanSettings.Builder builder = new ScanSettings.Builder();
                builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                ScanSettings settings = builder.build();

                ScanFilter scanFilter = new ScanFilter.Builder().build();

                List<ScanFilter> filters = new ArrayList<>();
                filters.add(scanFilter);

                mService.startScan(filters, settings, periodLScanCallback);
            } else {
                mService.startScan(periodScanCallback);
            }
        }

    }

    public void stopScan() {
        if (mService != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mService.stopScan(periodLScanCallback);
            } else {
                mService.stopScan(periodScanCallback);
            }
        }
    }

    private void initCallback() {
        periodScanCallback = new PeriodScanCallback() {
            @Override
            public void onDeviceFound(Hector hector) {

                // Devices whose id matches no stored MAC address are ignored and never stored or
                // alerted.
                String macAddress = hector.getId();
                com.milelia.hector.database.model.Hector registered = HectorManager.findByMacAddress(mContext, macAddress);

                if (hectorStore != null && registered != null) {
                    hectorStore.addDevice(hector);

                    if (raisedAlertForBackground(hector)) {
                        // Keys repeat when the same device is seen again, so its newer message
                        // overwrites the older one.
                        sensorMessages.put(registered.getId().intValue() + 2, getMessageForNotification(mContext, hector));
                    }
                }
            }

            @Override
            public void scanTimeout() {

                // One notification per collected message, under its cube's id.
                for (Map.Entry<Integer, String> message : sensorMessages.entrySet()) {
                    sendNotification(mContext, SplashActivity.class, mContext.getResources().getString(R.string.app_name), message.getValue(), message.getKey());
                }
            }
        };

        // The O-and-later callback repeats the same lookup and message collection, and it also
        // receives the low-latency settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            periodLScanCallback = new PeriodLScanCallback() {
                @Override
                public void onDeviceFound(Hector hector) {

                    String macAddress = hector.getId();
                    com.milelia.hector.database.model.Hector registered = HectorManager.findByMacAddress(mContext, macAddress);

                    if (hectorStore != null && registered != null) {
                        hectorStore.addDevice(hector);

                        if (raisedAlertForBackground(hector)) {
                            sensorMessages.put(registered.getId().intValue() + 2, getMessageForNotification(mContext, hector));
                        }
                    }
                }

                @Override
                public void scanTimeout() {
                    for (Map.Entry<Integer, String> message : sensorMessages.entrySet()) {
                        sendNotification(mContext, SplashActivity.class, mContext.getResources().getString(R.string.app_name), message.getValue(), message.getKey());
                    }
                }
            };

            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            ScanSettings settings = builder.build();
            periodLScanCallback.setSettings(settings);
        }
    }

    /**
     * From Android M a scan needs fine location granted, location services on and Bluetooth LE on.
     * Below M only Bluetooth LE must be enabled.
     */
    private void scanBluetooth() {
        boolean scanFromM = false;
        boolean scanBelowM = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && BackgroundUtil.locationServicesEnabled(mContext)
                && BackgroundUtil.isBleEnable(mContext)) {
            scanFromM = true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                && BackgroundUtil.isBleEnable(mContext)) {
            scanBelowM = true;
        }

        if (scanFromM || scanBelowM) {
            // The order matters, because startScan uses the service, the new store and the
            // callbacks built just before it.
            mService = ((HectorApplication) mContext.getApplicationContext()).getNewHectorService();
            hectorStore = new HectorStore();
            initCallback();
            startScan();
        }

    }

}
