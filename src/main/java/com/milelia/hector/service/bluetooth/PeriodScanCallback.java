/*
 * Runs the same timed scan as the Lollipop variant, but on the legacy LeScanCallback. scan()
 * starts or stops the scan through NewHectorService according to isScan. A positive timeout posts
 * a main-thread task that stops the scan and calls scanTimeout(). Each advertisement recognised as
 * a Hector and passing the RSSI threshold reaches onDeviceFound.
 */
package com.milelia.hector.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calnolio.hectorlibrary.Hector;
import com.milelia.hector.service.NewHectorService;

public abstract class PeriodScanCallback implements BluetoothAdapter.LeScanCallback {
    private Handler handler = new Handler(Looper.getMainLooper());

    private NewHectorService hectorService;

    /**
     * 单位:ms
     */
    private int scanTimeout = 10 * 1000;
    private boolean isScan = true;
    private boolean isScanning = false;
    /**
     * Left at its default of zero, which disables the signal-strength filter.
     */
    private int rssiThreshold;

    public NewHectorService getBleManager() {
        return hectorService;
    }

    public PeriodScanCallback setBleManager(NewHectorService hectorService) {
        this.hectorService = hectorService;

        return this;
    }

    public PeriodScanCallback setScan(boolean scan) {
        isScan = scan;

        return this;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public int getScanTimeout() {
        return scanTimeout;
    }

    public PeriodScanCallback setScanTimeout(int scanTimeoutMillis) {
        this.scanTimeout = scanTimeoutMillis;

        return this;
    }

    public int getRssiThreshold() {
        return rssiThreshold;
    }

    public PeriodScanCallback setRssiThreshold(int rssiThreshold) {
        this.rssiThreshold = rssiThreshold;

        return this;
    }

    public void scan() {
        if (isScan) {
            // Guards against starting twice, so a repeated call posts no extra timeout task.
            if (isScanning) {
                return;
            }
            // A zero or negative timeout means the scan only stops through setScan(false) followed
            // by scan().
            if (scanTimeout > 0) {
                // 预先定义停止蓝牙扫描的时间
                handler.postDelayed(() -> {
                    isScanning = false;
                    if (hectorService != null) {
                        hectorService.stopLeScan(PeriodScanCallback.this);
                    }
                    scanTimeout();
                }, scanTimeout);
            }

            // 调用系统api开始扫描蓝牙
            isScanning = true;
            if (hectorService != null) {
                hectorService.startLeScan(PeriodScanCallback.this);
            }
        } else {
            // 调用系统api开始停止扫描蓝牙
            isScanning = false;
            if (hectorService != null) {
                hectorService.stopLeScan(PeriodScanCallback.this);
            }
        }
    }

    /**
     * <p>如果手动调用 stopLeScan, 就要移除下面即将执行的代码.</p>
     */
    public PeriodScanCallback removeHandlerMsg() {
        // Drops all pending handler tasks, including the timeout stop; call it after stopping
        // manually so that scanTimeout() does not fire later.
        handler.removeCallbacksAndMessages(null);

        return this;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.d("ble", "onScanResult: name" + device.getName());
        // Here the raw advertisement bytes come straight from the callback, with no wrapping
        // ScanResult to unpack.
        if (!Hector.isAnHector(scanRecord)) {
            return;
        }
        if (rssiThreshold != 0) {

            // Only signals at or above the threshold pass; with a threshold of -70, a reading of
            // -75 is dropped.
            if (rssi >= rssiThreshold) {
                onDeviceFound(new Hector(device, scanRecord, rssi));
            }
        } else {
            onDeviceFound(new Hector(device, scanRecord, rssi));
        }
    }

    public abstract void onDeviceFound(Hector hector);

    /**
     * 蓝牙扫描超时
     */
    public abstract void scanTimeout();
}
