/*
 * Runs a timed BLE scan on the Lollipop-and-later callback. scan() either starts a scan through
 * the NewHectorService or stops it, depending on the isScan flag set beforehand. When starting
 * with a positive timeout, a stop task is posted to a main-thread handler; it later clears
 * isScanning, stops the scan and calls scanTimeout(). Each result whose advertisement is
 * recognised as a Hector and passes the RSSI threshold is handed to the subclass through
 * onDeviceFound.
 */
package com.milelia.hector.service.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calnolio.hectorlibrary.Hector;
import com.milelia.hector.service.NewHectorService;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class PeriodLScanCallback extends ScanCallback {
    /**
     * Bound to the main looper, so the timeout task runs on the main thread whichever thread
     * called scan().
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private NewHectorService hectorService;

    /**
     * 单位:ms
     */
    private int scanTimeout = 10 * 1000;
    private boolean isScan = true;
    private boolean isScanning = false;
    /**
     * <p>扫描筛选</p>
     */
    private List<ScanFilter> filters;
    private ScanSettings settings;
    /**
     * Zero turns RSSI filtering off; any other value is the minimum signal strength in dBm.
     */
    private int rssiThreshold = 0;

    public NewHectorService getBleManager() {
        return hectorService;
    }

    public PeriodLScanCallback setBleManager(NewHectorService hectorService) {
        this.hectorService = hectorService;
        return this;
    }

    public PeriodLScanCallback setScan(boolean scan) {
        isScan = scan;
        return this;
    }

    public PeriodLScanCallback setSettings(ScanSettings settings) {
        this.settings = settings;
        return this;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public int getScanTimeout() {
        return scanTimeout;
    }

    public PeriodLScanCallback setScanTimeout(int scanTimeoutMillis) {
        this.scanTimeout = scanTimeoutMillis;
        return this;
    }

    public PeriodLScanCallback setRssiThreshold(int rssiThreshold) {
        this.rssiThreshold = rssiThreshold;

        return this;
    }

    public int getRssiThreshold() {
        return rssiThreshold;
    }

    public List<ScanFilter> getFilters() {
        return filters;
    }

    public PeriodLScanCallback setFilters(List<ScanFilter> filters) {
        this.filters = filters;
        return this;
    }

    public void scan() {
        if (isScan) {
            // A second scan() while already scanning returns early, so no duplicate timeout task
            // is posted and the scan is not restarted.
            if (isScanning) {
                return;
            }
            // With a zero or negative timeout no stop task is posted, and the scan runs until
            // setScan(false) is followed by scan().
            if (scanTimeout > 0) {
                // 预先定义停止蓝牙扫描的时间
                handler.postDelayed(() -> {
                    isScanning = false;
                    if (hectorService != null) {
                        hectorService.stopLeScan(PeriodLScanCallback.this);
                    }
                    scanTimeout();
                }, scanTimeout);
            }

            // 调用系统api开始扫描蓝牙
            isScanning = true;
            if (hectorService != null) {
                // Filters and settings are passed only when a filter list was set; otherwise the
                // unfiltered start is used and any settings are not passed.
                if (filters != null) {
                    hectorService.startLeScan(filters, settings, PeriodLScanCallback.this);
                } else {
                    hectorService.startLeScan(PeriodLScanCallback.this);
                }
            }
        } else {
            // 调用系统api开始停止扫描蓝牙
            isScanning = false;
            if (hectorService != null) {
                hectorService.stopLeScan(PeriodLScanCallback.this);
            }
        }
    }

    /**
     * <p>如果手动调用 stopLeScan, 就要移除下面即将执行的代码.</p>
     */
    public PeriodLScanCallback removeHandlerMsg() {
        // Clears every pending task on this handler, including the timeout stop, so scanTimeout()
        // is not called later.
        handler.removeCallbacksAndMessages(null);
        return this;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (result == null) {
            return;
        }
        // An empty record stands in when the result has no scan record, so isAnHector always
        // receives a non-null array.
        byte[] scanRecord = new byte[0];
        Log.d("ble", "onScanResult: name" + result.getDevice().getName());
        if (result.getScanRecord() != null) {
            scanRecord = result.getScanRecord().getBytes();
        }
        if (!Hector.isAnHector(scanRecord)) {
            return;
        }
        // Example: with a threshold of -70, a result at -65 is reported and one at -80 is dropped.
        if (rssiThreshold != 0) {
            if (result.getRssi() >= rssiThreshold) {
                onDeviceFound(new Hector(result.getDevice(), scanRecord, result.getRssi()));
            }
        } else {
            onDeviceFound(new Hector(result.getDevice(), scanRecord, result.getRssi()));
        }
    }

    public abstract void onDeviceFound(Hector hector);

    /**
     * 蓝牙扫描超时
     */
    public abstract void scanTimeout();
}
