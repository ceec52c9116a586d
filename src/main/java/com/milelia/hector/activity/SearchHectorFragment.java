/*
 * Searches over Bluetooth LE for nearby Hector devices and registers the one with the strongest
 * signal. The host SearchHectorActivity supplies the scanning service. On each resume, and
 * whenever the Bluetooth state or the location providers change, the fragment asks the activity's
 * permission dispatcher to verify Bluetooth permission. scanBluetooth checks location services
 * (API 23+) and Bluetooth before starting a scan. During the scan, the callbacks fill hectorStore.
 * On timeout, resultStopScan either saves the best device and opens the device list, or tells the
 * activity to show the not-found fragment.
 */
package com.milelia.hector.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calnolio.hectorlibrary.Hector;
import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.service.NewHectorService;
import com.milelia.hector.service.bluetooth.HectorStore;
import com.milelia.hector.service.bluetooth.PeriodLScanCallback;
import com.milelia.hector.service.bluetooth.PeriodScanCallback;
import com.milelia.hector.util.BackgroundUtil;
import com.milelia.hector.util.IntentUtil;
import com.milelia.hector.util.PrefManager;
import com.milelia.hector.util.ReceiverManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchHectorFragment extends Fragment {

    /**
     * Passed to both scan callbacks through setRssiThreshold, so both API branches use the same
     * threshold.
     */
    private static final int RSSI_THRESHOLD = -60;

    /**
     * Holds the devices found in the current scan. startScan clears it and resultStopScan reads
     * it.
     */
    private HectorStore hectorStore;

    private TextView messageSearchPageTv;

    /**
     * Below API 26 only periodScanCallback is used. From API 26 only periodLScanCallback is used,
     * and it stays null on older versions because initCallback creates it only there.
     */
    private PeriodScanCallback periodScanCallback;
    private PeriodLScanCallback periodLScanCallback;

    /**
     * May be null, so startScan and stopScan skip the service calls rather than fail.
     */
    private NewHectorService mService;

    private PrefManager prefManager;
    private ReceiverManager receiverManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ajout_principal, container, false);

        messageSearchPageTv = view.findViewById(R.id.messageSearchPageTv);

        // The cast assumes the host is SearchHectorActivity; any other host throws
        // ClassCastException here.
        mService = ((SearchHectorActivity)getActivity()).getService();
        hectorStore = new HectorStore();
        receiverManager = ReceiverManager.init(getActivity());
        prefManager = new PrefManager(getActivity());

        // Must run before onResume, because startScan and stopScan pass these callbacks to the
        // service.
        initCallback();

        return view;
    }

    private void initCallback() {

        periodScanCallback = new PeriodScanCallback() {
            @Override
            public void scanTimeout() {
                resultStopScan();
            }

            @Override
            public void onDeviceFound(Hector device) {
                if (hectorStore != null) {
                    hectorStore.addDevice(device);
                }
            }
        };
        // Set here because a scan can start through either callback.
        periodScanCallback.setRssiThreshold(RSSI_THRESHOLD);

        // Built only on API 26+, matching the version branches in startScan and stopScan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            periodLScanCallback = new PeriodLScanCallback() {
                @Override
                public void scanTimeout() {
                    resultStopScan();
                }

                @Override
                public void onDeviceFound(Hector device) {
                    if (hectorStore != null) {
                        hectorStore.addDevice(device);
                    }
                }
            };

            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            ScanSettings settings = builder.build();
            periodLScanCallback.setSettings(settings);
            periodLScanCallback.setRssiThreshold(RSSI_THRESHOLD);
        }
    }


    /**
     * From API 23, statusCheck also requires location services. Below that, only the Bluetooth
     * state matters. If Bluetooth is off, it asks to enable it with request code 1 and stops any
     * running scan.
     */
    public void scanBluetooth(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            statusCheck();
        } else {
            if (BackgroundUtil.isBleEnable(getActivity())){
                startScan();
            } else {
                BackgroundUtil.enableBluetooth(getActivity(), 1);
                stopScan();
            }
        }
    }

    /**
     * Checks location first, so the GPS dialog wins even when Bluetooth is also off; a scan starts
     * only when both are enabled.
     */
    public void statusCheck() {
        if (!BackgroundUtil.locationServicesEnabled(getActivity())){
            buildAlertMessageNoGps();
        } else if (BackgroundUtil.isBleEnable(getActivity())) {
            startScan();
        } else {
            BackgroundUtil.enableBluetooth(getActivity(), 1);
            stopScan();
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. "Yes" opens the system location
     * settings, and "No" just closes the dialog, leaving no scan running.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, id) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("No", (dialog, id) -> dialog.cancel());
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Clears earlier results so that devices from a previous scan cannot win the RSSI comparison
     * in resultStopScan.
     */
    private void startScan(){
        if (hectorStore != null) {
            hectorStore.clear();
        }
        if (mService != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ScanSettings.Builder builder = new ScanSettings.Builder();
                builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                ScanSettings settings = builder.build();
                // A ScanFilter with no criteria matches every advertisement, so the list places no
                // restriction on results.
                ScanFilter filter = new ScanFilter.Builder().build();
                List<ScanFilter> filters = new ArrayList<>();
                filters.add(filter);
                mService.startScan(filters, settings, periodLScanCallback);
            } else {
                mService.startScan(periodScanCallback);
            }
        }
        // Shown even when mService is null and no scan was started.
        messageSearchPageTv.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the same callback that startScan used for this API level, so the service can match it.
     */
    public void stopScan(){
        if (mService != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mService.stopScan(periodLScanCallback);
            } else {
                mService.stopScan(periodScanCallback);
            }
        }
    }

    /**
     * Re-runs the permission check only when Bluetooth has fully turned off or on; the two
     * transitional states are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        SearchHectorActivityPermissionsDispatcher.verifyBluetoothPermissionWithPermissionCheck((SearchHectorActivity) getActivity());
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        SearchHectorActivityPermissionsDispatcher.verifyBluetoothPermissionWithPermissionCheck((SearchHectorActivity)getActivity());
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };

    /**
     * Fires when location providers change, for example after the user returns from the settings
     * opened by the GPS dialog.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                SearchHectorActivityPermissionsDispatcher.verifyBluetoothPermissionWithPermissionCheck((SearchHectorActivity)getActivity());
            }
        }
    };

    /**
     * Receivers are registered here and unregistered in onPause, so they are active only while the
     * fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        receiverManager.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        receiverManager.registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        SearchHectorActivityPermissionsDispatcher.verifyBluetoothPermissionWithPermissionCheck((SearchHectorActivity) getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops scanning first so that no scan keeps running after the fragment leaves the
        // foreground.
        stopScan();
        receiverManager.unregisterReceiver(mReceiver);
        receiverManager.unregisterReceiver(locationReceiver);
    }

    /**
     * Called on scan timeout. It picks the device with the highest RSSI, or shows the not-found
     * screen when nothing was found.
     */
    public void resultStopScan(){
        // Starting at Integer.MIN_VALUE lets the first device win. The strict < keeps the earlier
        // entry on ties. For example, with RSSI -70, -55 and -55 in iteration order, the first -55
        // device is picked.
        int max = Integer.MIN_VALUE;
        Hector maxDevice = null;

        if (hectorStore.getDeviceMap().size() > 0) {
            // Keep the device with the strongest signal
            for (Map.Entry<String, Hector> entry : hectorStore.getDeviceMap().entrySet()) {
                Hector device = entry.getValue();
                if (max < device.getRSSI()) {
                    maxDevice = device;
                    max = device.getRSSI();
                }
            }
            if (maxDevice != null) {
                // Outside the first launch, a device whose id already has a database record is
                // rejected: the not-found screen is shown with a toast naming it. On the first
                // launch this lookup is skipped.
                if (!prefManager.isFirstTimeLaunch()) {
                    com.milelia.hector.database.model.Hector hectorTmp = HectorManager.findByMacAddress(getActivity(), maxDevice.getId());
                    if (hectorTmp != null) {
                        setFragment(SearchHectorActivity.FRAGMENT_NOT_FIND);
                        String message = String.format(getResources().getString(R.string.search_hector_already_exists), maxDevice.getName());
                        Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    } else {
                        selectCube(maxDevice);
                    }
                } else {
                    selectCube(maxDevice);
                }
            } else {
                setFragment(SearchHectorActivity.FRAGMENT_NOT_FIND);
                messageSearchPageTv.setVisibility(View.INVISIBLE);
            }
        } else {
            setFragment(SearchHectorActivity.FRAGMENT_NOT_FIND);
            messageSearchPageTv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Delegates to the host activity, which owns the fragment switching.
     */
    private void setFragment(int fragNumb){
        ((SearchHectorActivity)getActivity()).setFragment(fragNumb);
    }

    /**
     * Does nothing if the name or id is null, so no screen change follows in that case. Otherwise
     * it saves a record with default values (Celsius mode, last_sync 0, state true, altitude 0).
     * It then opens HectorListActivity in a cleared task, so Back cannot return to the search
     * screens.
     */
    private void selectCube(Hector hector) {
        if (hector.getName() != null && hector.getId() != null) {
            com.milelia.hector.database.model.Hector hectorTmp = new com.milelia.hector.database.model.Hector();
            hectorTmp.setCelsiusMode(true);
            hectorTmp.setName(hector.getName());
            hectorTmp.setMac_address(hector.getId());
            hectorTmp.setLast_sync(0L);
            hectorTmp.setState(true);
            hectorTmp.setAltitude(0);
            HectorManager.insertOrReplace(getActivity(), hectorTmp);
            IntentUtil.goIntentWithFlags(getActivity(), HectorListActivity.class, ((Intent.FLAG_ACTIVITY_NEW_TASK) | (Intent.FLAG_ACTIVITY_CLEAR_TASK)));
        }
    }

}
