package com.milelia.hector.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ProgressBar;

import com.milelia.hector.HectorApplication;
import com.milelia.hector.event.PartialDownloadEvent;
import com.milelia.hector.util.ReceiverManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Class managing the history loading bar
 */
public class LoadingDownloadService {


    private final int MAX_DAILY_VALUES = 96;
    private final int MAX_WEEKLY_VALUES = 192;
    private final int MAX_MONTHLY_VALUES = 480;

    private int finalValue; // Number of entries that stands for a full loading bar
    private int maxDay;
    private int maxWeek;
    private int maxMonth;
    private EventBus bus;
    private int count;
    private boolean isDownloading;
    private ArrayList<ProgressBar> barArray;

    private LoadingDownloadService() {
        bus = EventBus.getDefault();
        Context context = HectorApplication.getAppContext();
        count = 0;
        isDownloading = false;
        // maxMonth is still 0 here, so this sets finalValue to 0. makeGattUpdateIntentFilter,
        // called below, then sets it again with the maximums in place.
        displayPressMonthly(); // Initialize on the last download


        barArray = new ArrayList<>();

        ReceiverManager.init(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hectorDidUpdate(intent);
            }
        }, makeGattUpdateIntentFilter());

    }


    /**
     * Getter
     * @return the unique instance
     */
    public static LoadingDownloadService getInstance() {
        return LoadingDownloadServiceHolder.instance;
    }


    /**
     * Getter of isDownloading
     *
     * @return isDownloading
     */
    public boolean isDownloading() {

        return isDownloading;

    }

    /**
     * IntentFilter to
     * Update the loading bar during progress or when over
     *
     * @return the filter of the history download actions
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.milelia.hector.ACTION_HISTORY_SINGLE_RX");
        intentFilter.addAction("com.bluetooth.le.ACTION_HISTORY_DID_READ_NB_OF_ENTRIES");
        intentFilter.addAction("com.milelia.hector.ACTION_HISTORY_COMPLETE");
        maxDay = MAX_DAILY_VALUES;
        maxWeek = MAX_WEEKLY_VALUES;
        maxMonth = MAX_MONTHLY_VALUES;
        // The last download's span until a display method picks one.
        displayPressMonthly();
        return intentFilter;
    }

    /**
     * Use the different intents
     * Choose which loading bar to display
     *
     * @param intent
     */
    private void hectorDidUpdate(Intent intent) {
        final String action = intent.getAction();
        switch (action) {

            case "com.milelia.hector.ACTION_HISTORY_SINGLE_RX":
                count += 1;
                isDownloading = true;
                onProgressUpdate();
                break;

            case "com.milelia.hector.ACTION_HISTORY_COMPLETE":
                // count returns to 0 only here.
                count = 0;
                isDownloading = false;
                // All nine are posted so every view is released even if a threshold was never
                // reached. Sticky posts also reach subscribers that register afterwards.
                bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.TEMP_DAY));
                bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.TEMP_WEEK));
                bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.TEMP_MONTH));
                bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.HUMI_DAY));
                bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.HUMI_WEEK));
                bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.HUMI_MONTH));
                bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.PRESS_DAY));
                bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.PRESS_WEEK));
                bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.PRESS_MONTH));
                break;

            case "com.bluetooth.le.ACTION_HISTORY_DID_READ_NB_OF_ENTRIES":
                // Defaults to 0 when the extra is absent. All limits are then 0 and, since count
                // is at least 1 when checked, no threshold event fires before completion.
                final int nb = intent.getIntExtra("com.calnolio.le.EXTRA_DATA", 0);
                // Each limit is capped at its own maximum but never exceeds nb. So with 96 entries
                // or fewer, all three limits are equal and the day, week and month events fire on
                // the same entry.
                if (nb <= MAX_DAILY_VALUES) {
                    maxDay = nb;
                    maxWeek = nb;
                    maxMonth = nb;
                } else if (nb <= MAX_WEEKLY_VALUES) {
                    maxDay = MAX_DAILY_VALUES;
                    maxWeek = nb;
                    maxMonth = nb;
                } else if (nb <= MAX_MONTHLY_VALUES) {
                    maxDay = MAX_DAILY_VALUES;
                    maxWeek = MAX_WEEKLY_VALUES;
                    maxMonth = nb;
                } else {
                    maxDay = MAX_DAILY_VALUES;
                    maxWeek = MAX_WEEKLY_VALUES;
                    maxMonth = MAX_MONTHLY_VALUES;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Add the loading bar to the array list
     *
     * @param progressBar
     */
    public void addProgressBar(ProgressBar progressBar) {
        barArray.add(progressBar);
    }

    /**
     * Remove the loading bar of a screen being destroyed
     *
     * @param progressBar
     */
    public void removeProgressBar(ProgressBar progressBar) {
        barArray.remove(progressBar);
    }

    /**
     * How to use the loading bar when actualized
     */
    private void onProgressUpdate() {
        for (ProgressBar bar : barArray) {
            // Integer percentage of the selected span, e.g. 48 entries with finalValue 96 gives
            // 50. A span of 0 (no entries announced) divides by 1, which fills the bar.
            bar.setProgress(count * 100 / Math.max(finalValue, 1));
        }
        // Exact equality makes each event fire once, on the entry that reaches its threshold.
        if (count == maxDay) {
            bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.TEMP_DAY));
        }
        if (count == maxWeek) {
            bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.TEMP_WEEK));
        }
        if (count == maxMonth) {
            bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.TEMP_MONTH));
        }
        // Entries are counted as one run of maxMonth temperature values, then humidity, then
        // pressure. With nb = 300 (limits 96, 192, 300), HUMI_DAY fires at entry 396, PRESS_WEEK
        // at 792 and PRESS_MONTH at 900.
        if (count == maxMonth + maxDay) {
            bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.HUMI_DAY));
        }
        if (count == maxMonth + maxWeek) {
            bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.HUMI_WEEK));
        }
        if (count == 2 * maxMonth) {
            bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.HUMI_MONTH));
        }
        if (count == 2 * maxMonth + maxDay) {
            bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.PRESS_DAY));
        }
        if (count == 2 * maxMonth + maxWeek) {
            bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.PRESS_WEEK));
        }
        if (count == 3 * maxMonth) {
            bus.postSticky(new PartialDownloadEvent(PartialDownloadEvent.ProgressChooser.PRESS_MONTH));
        }

    }

    /**
     * Use the final value to display the required value
     */
    public void displayTempDaily() {
        finalValue = maxDay;
    }

    public void displayTempWeekly() {
        finalValue = maxWeek;
    }

    public void displayTempMonthly() {
        finalValue = maxMonth;
    }

    public void displayHumiDaily() {
        finalValue = maxMonth + maxDay;
    }

    public void displayHumiWeekly() {
        finalValue = maxMonth + maxWeek;
    }

    public void displayHumiMonthly() {
        finalValue = 2 * maxMonth;
    }

    public void displayPressDaily() {
        finalValue = 2 * maxMonth + maxDay;
    }

    public void displayPressWeekly() {
        finalValue = 2 * maxMonth + maxWeek;
    }

    public void displayPressMonthly() {
        finalValue = 3 * maxMonth;
    }


    /**
     * Holder for the lazy, thread-safe creation of the Singleton
     */
    private static class LoadingDownloadServiceHolder {
        /**
         * Created on the first getInstance call, so the application context must already be
         * available then.
         */
        private final static LoadingDownloadService instance = new LoadingDownloadService();
    }
}
