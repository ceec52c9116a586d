/*
 * Shows the saved cubes in a grid whose first cell opens the search screen, and runs a Bluetooth
 * scan that marks which saved cubes are in range. Scans here start from the permission
 * dispatcher's check, which calls verifyBluetoothPermission once fine location is granted; that
 * method and statusCheck then check location services and the Bluetooth adapter before startScan
 * hands a scan callback to the shared service. Found devices whose id matches a saved MAC address
 * are kept in hectorStore, and tapping a cube looks it up there, connects through the service and
 * waits behind a progress dialog for the broadcast that hectorDidUpdate handles. Receivers are
 * registered in onResume and removed in onPause or onDestroy.
 */
package com.milelia.hector.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.milelia.hector.HectorApplication;
import com.milelia.hector.R;
import com.milelia.hector.adapter.HectorAdapter;
import com.milelia.hector.animation.ProgressBarAnimation;
import com.milelia.hector.background.LifecycleHandler;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.manager.HumidityManager;
import com.milelia.hector.database.manager.PressureManager;
import com.milelia.hector.database.manager.TemperatureManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.service.NewHectorService;
import com.milelia.hector.service.bluetooth.HectorStore;
import com.milelia.hector.service.bluetooth.PeriodLScanCallback;
import com.milelia.hector.service.bluetooth.PeriodScanCallback;
import com.milelia.hector.util.BackgroundUtil;
import com.milelia.hector.util.IntentUtil;
import com.milelia.hector.util.PrefManager;
import com.milelia.hector.util.ReceiverManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class HectorListActivity extends AppCompatActivity {

    /**
     * Request code for HomeActivity opened from this list; onActivityResult disconnects the
     * service when Home returns RESULT_OK with this code.
     */
    public static final int REQUEST_HOME_FROM_LIST = 500;

    private GridView gridViewHectorList;
    private ImageView pictoRefreshIv;
    private TextView labelRefreshTv;
    private ProgressBar progressBarHectorList;
    private TextView tvToolbarModifyOK;
    /**
     * Modal dialog that cannot be cancelled by the user, shown while a tapped cube connects;
     * hectorDidUpdate dismisses it, and onPause reads isShowing to decide whether
     * mNewHectorReceiver stays registered.
     */
    private ProgressDialog mProgressDialog;
    private RelativeLayout refreshRl;
    /**
     * Toggled by the toolbar button; while true, taps on cube cells do nothing and the adapter is
     * in editing mode.
     */
    private boolean editing;

    /**
     * Taken from the application object rather than created here; scans, stops and disconnects are
     * skipped when it is null.
     */
    private NewHectorService mService;
    /**
     * Holds the devices found in the current scan whose id matches a saved cube, keyed by MAC
     * address; a tap connects only to a cube present here.
     */
    private HectorStore hectorStore;
    private HectorAdapter gridAdapter;
    /**
     * Used below Android O; periodLScanCallback is used on O and above, and stopScan must pass the
     * same callback that startScan used.
     */
    private PeriodScanCallback periodScanCallback;
    private PeriodLScanCallback periodLScanCallback;
    private ReceiverManager receiverManager;
    private PrefManager prefManager;

    /**
     * Registered in onResume and unregistered in onPause, so service broadcasts are only handled
     * while the list is visible, or while a tapped cube is still connecting.
     */
    private final BroadcastReceiver mNewHectorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hectorDidUpdate(intent);
        }
    };

    /**
     * Both Bluetooth on and off re-run the permission check: turning it on restarts a scan,
     * turning it off leads (with saved cubes and location on) to the enable-Bluetooth request and
     * stopScan.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which matches neither case and does nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        HectorListActivityPermissionsDispatcher.verifyBluetoothPermissionWithPermissionCheck(HectorListActivity.this);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        HectorListActivityPermissionsDispatcher.verifyBluetoothPermissionWithPermissionCheck(HectorListActivity.this);
                        break;
                }
            }
        }
    };

    /**
     * Any change of location providers re-runs the check, so turning location on restarts a scan
     * and turning it off shows the GPS dialog again on API 23 and above when cubes are saved.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HectorListActivityPermissionsDispatcher.verifyBluetoothPermissionWithPermissionCheck(HectorListActivity.this);
        }
    };

    /**
     * Only the connected and disconnected actions are acted on in hectorDidUpdate; the other two
     * fall to its default branch.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.milelia.hector.HECTOR_SEND");
        intentFilter.addAction("com.milelia.hector.ACTION_SCAN_DID_STOP");
        intentFilter.addAction("com.milelia.hector.ACTION_DEVICE_DID_CONNECTED");
        intentFilter.addAction("com.milelia.hector.ACTION_DEVICE_DID_DISCONNECTED");
        return intentFilter;
    }

    /**
     * Time of the last back press in milliseconds; it starts at 0, so the first press always shows
     * the toast.
     */
    private long back_pressed;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hector_list);

        receiverManager = ReceiverManager.init(this);
        prefManager = new PrefManager(this);

        // The cast requires the application class to be HectorApplication.
        mService = ((HectorApplication) getApplicationContext()).getNewHectorService();
        hectorStore = new HectorStore();

        pictoRefreshIv = findViewById(R.id.pictoRefreshIv);
        labelRefreshTv = findViewById(R.id.labelRefreshTv);
        progressBarHectorList = findViewById(R.id.progressBarHectorList);
        gridViewHectorList = findViewById(R.id.gridViewHectorList);
        refreshRl = findViewById(R.id.refreshRl);
        tvToolbarModifyOK = findViewById(R.id.tvToolbarModifyOK);

        ImageView ivHelp = findViewById(R.id.ivHelpHectorList);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.hector_list_message_progress_dialog));

        refreshRl.setOnClickListener(view -> HectorListActivityPermissionsDispatcher.verifyBluetoothPermissionWithPermissionCheck(HectorListActivity.this));

        ivHelp.setOnClickListener(v -> IntentUtil.goIntent(HectorListActivity.this, HelpHectorListActivity.class));

        List<Hector> hectorArrayList = HectorManager.loadAll(this);

        // With no saved cube the refresh row and progress bar are hidden, leaving only the add
        // cell.
        if (hectorArrayList.size() == 0) {
            refreshRl.setVisibility(View.INVISIBLE);
            progressBarHectorList.setVisibility(View.INVISIBLE);
        }

        // First cell of the grid is the "add a cube" entry
        final Hector hector = new Hector();
        hector.setFirstItemInList(true);
        // Inserted at index 0, so grid position 0 is the add cell and cube positions start at 1;
        // the click and long-click handlers rely on this.
        hectorArrayList.add(0, hector);

        gridAdapter = new HectorAdapter(this, hectorArrayList, prefManager);
        gridAdapter.setMyHectorGridViewAdapterListener((sender, item) -> {
            // The item's index in hectorArrayList counts the add cell at 0, matching the position
            // form that dialogConfirmDelete expects.
            int indexOfDeleted = hectorArrayList.indexOf(item);
            dialogConfirmDelete(indexOfDeleted);
        });
        gridViewHectorList.setAdapter(gridAdapter);

        gridAdapter.cleanState();

        tvToolbarModifyOK.setOnClickListener(view -> {
            // Flips between the modify and OK labels and pushes the mode to the adapter.
            editing = !editing;
            if (editing) {
                tvToolbarModifyOK.setText(getResources().getString(R.string.list_hector_ok_tv));
            } else {
                tvToolbarModifyOK.setText(getResources().getString(R.string.list_hector_modify_tv));
            }
            gridAdapter.setEditingMode(editing);
        });

        gridViewHectorList.setOnItemClickListener((parent, view, position, id) -> {
                    // Every handled tap stops the running scan first, before opening the search
                    // screen or connecting.
                    if (position == 0) {
                        stopScan();
                        IntentUtil.goIntent(HectorListActivity.this, SearchHectorActivity.class);
                    } else if (!editing) {
                        stopScan();
                        Hector selectedHector = gridAdapter.getItem(position);

                        // Stored before any connection attempt, so the selection is kept even if
                        // connecting fails.
                        prefManager.setLastHectorSelected(selectedHector.getId());

                        // When getState is true the cube is connected before Home opens; otherwise
                        // HomeActivity opens directly with no connection.
                        if (selectedHector.getState()) {
                            // Stored humidity, temperature and pressure readings are removed and
                            // reInitToFalseBoolSharedPref clears the per-period flags before the
                            // new cube connects.
                            HumidityManager.removeAll(this);
                            TemperatureManager.removeAll(this);
                            PressureManager.removeAll(this);

                            // A missing altitude is set to 0 and saved back.
                            if (null == selectedHector.getAltitude()) {
                                selectedHector.setAltitude(0);
                                HectorManager.insertOrReplace(this, selectedHector);
                            }

                            reInitToFalseBoolSharedPref();

                            // Connects only when the scan found this cube's MAC with a non-null
                            // device; otherwise no dialog is shown and no connection is attempted.
                            for (Map.Entry<String, com.calnolio.hectorlibrary.Hector> entry : hectorStore.getDeviceMap().entrySet()) {
                                String key = entry.getKey();
                                com.calnolio.hectorlibrary.Hector value = entry.getValue();

                                if (null != value && TextUtils.equals(key, selectedHector.getMac_address())) {
                                    mProgressDialog.show();
                                    mService.connect(selectedHector.getMac_address(), value);
                                }
                            }
                        } else {
                            IntentUtil.goIntentForResult(this, HomeActivity.class, REQUEST_HOME_FROM_LIST);
                        }
                    }
                }

        );

        // Long-pressing a cube cell asks to delete it; position 0 is excluded, and returning true
        // consumes the event so no click follows.
        gridViewHectorList.setOnItemLongClickListener((parent, view, position, id) -> {
            if (position > 0) {
                dialogConfirmDelete(position);
            }
            return true;
        });

        initCallback();
    }

    /**
     * Builds two callbacks with the same behaviour; periodLScanCallback is only created on Android
     * O and above and stays null below. Adapter updates go through runOnUiThread, which runs them
     * directly on the main thread and posts them otherwise.
     */
    private void initCallback() {
        periodScanCallback = new PeriodScanCallback() {
            @Override
            public void scanTimeout() {
                stopScanVisual();
            }

            @Override
            public void onDeviceFound(final com.calnolio.hectorlibrary.Hector hector) {
                // Only devices matching a saved cube's MAC enter hectorStore, but every found
                // device is passed to the adapter.
                Hector hectorTmp = HectorManager.findByMacAddress(HectorListActivity.this, hector.getId());

                if (null != hectorStore && hectorTmp != null) {
                    hectorStore.addDevice(hector);
                }

                runOnUiThread(() -> gridAdapter.updateHectorFound(hector));
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            periodLScanCallback = new PeriodLScanCallback() {
                @Override
                public void scanTimeout() {
                    stopScanVisual();
                }

                @Override
                public void onDeviceFound(final com.calnolio.hectorlibrary.Hector hector) {
                    Hector hectorTmp = HectorManager.findByMacAddress(HectorListActivity.this, hector.getId());

                    if (null != hectorStore && hectorTmp != null) {
                        hectorStore.addDevice(hector);
                    }

                    runOnUiThread(() -> gridAdapter.updateHectorFound(hector));
                }
            };
        }
    }

    /**
     * Clears nine flags: day, week and month for temperature, humidity and pressure.
     */
    private void reInitToFalseBoolSharedPref() {
        prefManager.setIsTempDayOk(false);
        prefManager.setIsTempWeekOk(false);
        prefManager.setIsTempMonthOk(false);
        prefManager.setIsHumiDayOk(false);
        prefManager.setIsHumiWeekOk(false);
        prefManager.setIsHumiMonthOk(false);
        prefManager.setIsPressureDayOk(false);
        prefManager.setIsPressureWeekOk(false);
        prefManager.setIsPressureMonthOk(false);
    }

    /**
     * position is a grid position, with the add cell at 0. On confirm the adapter removes the cube
     * and the scan stops, then the database is reloaded to decide whether to hide the refresh row
     * and progress bar.
     */
    private void dialogConfirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(HectorListActivity.this);
        builder.setMessage(getResources().getString(R.string.dialog_message_delete_cube));
        builder.setPositiveButton(getResources().getString(R.string.settings_positive_confirm_back),
                (dialog, which) -> {
                    gridAdapter.removeHector(position);

                    stopScan();

                    List<Hector> hectorListTmp = HectorManager.loadAll(HectorListActivity.this);

                    if (hectorListTmp.size() == 0) {
                        refreshRl.setVisibility(View.INVISIBLE);
                        progressBarHectorList.setVisibility(View.INVISIBLE);
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.settings_negative_confirm_back),
                (dialog, which) -> dialog.dismiss());
        AlertDialog mExistingAlertDialog = builder.create();
        mExistingAlertDialog.setCanceledOnTouchOutside(false);
        mExistingAlertDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        receiverManager.registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        receiverManager.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // mNewHectorReceiver may still be registered from a pause during a connection; it is
        // registered once.
        receiverManager.unregisterReceiver(mNewHectorReceiver);
        receiverManager.registerReceiver(mNewHectorReceiver, makeGattUpdateIntentFilter());
        // Each resume re-runs the permission check, which starts a new scan when cubes are saved.
        HectorListActivityPermissionsDispatcher.verifyBluetoothPermissionWithPermissionCheck(HectorListActivity.this);

        // When LifecycleHandler reports the app in the foreground, the adapter state is reset and
        // the devices from the previous scan are dropped.
        if (LifecycleHandler.get(this).isForeground()) {
            gridAdapter.cleanState();
            hectorStore.getDeviceMap().clear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scan is stopped whenever the screen leaves the foreground.
        stopScan();
        receiverManager.unregisterReceiver(mReceiver);
        receiverManager.unregisterReceiver(locationReceiver);
        // A tapped cube still connecting (dialog up) keeps its receiver, so the connected or
        // disconnected broadcast still ends the dialog and opens the home screen while paused.
        if (!mProgressDialog.isShowing()) {
            receiverManager.unregisterReceiver(mNewHectorReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes mNewHectorReceiver, which onPause may have left registered while a connection
        // was pending.
        receiverManager.unregisterReceiver(mNewHectorReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Exit needs two presses within 2000 ms: a press at 10000 stores that time, a press at
        // 11500 exits since 12000 > 11500, but a press at 12500 shows the toast again and restarts
        // the window.
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            finish();
            IntentUtil.backAnimation(this);
        } else {
            Toast.makeText(getBaseContext(), getResources().getText(R.string.back_message),
                    Toast.LENGTH_SHORT).show();
            back_pressed = System.currentTimeMillis();
        }
    }

    /**
     * Undoes startScan's visual changes: stops both animations, shows the label, resets progress
     * to 0 and makes the refresh row tappable again. Runs on scan timeout and from stopScan.
     */
    private void stopScanVisual() {
        pictoRefreshIv.clearAnimation();
        labelRefreshTv.setVisibility(View.VISIBLE);
        progressBarHectorList.clearAnimation();
        progressBarHectorList.setProgress(0);
        refreshRl.setClickable(true);
        refreshRl.setFocusable(true);
    }

    /**
     * On connect, the dialog closes, the service reads all values once and Home opens for a
     * result. On disconnect, the error toast shows only if the dialog was up, meaning a connection
     * started here ended; disconnects at other times are ignored.
     */
    private void hectorDidUpdate(final Intent intent) {
        final String action = intent.getAction();

        if (null != action) {
            switch (action) {
                case "com.milelia.hector.ACTION_DEVICE_DID_CONNECTED":
                    mProgressDialog.dismiss();
                    mService.readAllValuesOneTime();
                    IntentUtil.goIntentForResult(this, HomeActivity.class, REQUEST_HOME_FROM_LIST);
                    break;
                case "com.milelia.hector.ACTION_DEVICE_DID_DISCONNECTED":
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        Toast.makeText(
                                getApplicationContext(),
                                getResources()
                                        .getString(R.string.error_read_value_cube),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK from this request disconnects; other results leave the connection as it
        // is.
        if (REQUEST_HOME_FROM_LIST == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (mService != null) {
                    mService.disconnect();
                }
            }
        }
    }

    /**
     * Package-private so the dispatcher can call it. With no saved cubes it hides the refresh row
     * and progress bar; otherwise it shows them and scans.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void verifyBluetoothPermission() {
        List<Hector> hectorListTmp = HectorManager.loadAll(HectorListActivity.this);

        if (hectorListTmp.size() == 0) {
            refreshRl.setVisibility(View.INVISIBLE);
            progressBarHectorList.setVisibility(View.INVISIBLE);
        } else {
            progressBarHectorList.setVisibility(View.VISIBLE);
            refreshRl.setVisibility(View.VISIBLE);
            scanBluetooth();
        }
    }

    /**
     * On API 23 and above statusCheck also requires location services; below that, only Bluetooth
     * must be on. When Bluetooth is off, enabling is requested with code 1 and stopScan resets the
     * visuals.
     */
    private void scanBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            statusCheck();
        } else {
            if (BackgroundUtil.isBleEnable(this)) {
                startScan();
            } else {
                BackgroundUtil.enableBluetooth(this, 1);
                stopScan();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so a granted request reaches verifyBluetoothPermission.
        HectorListActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Location services off shows the GPS dialog and stops the scan instead of scanning.
     */
    public void statusCheck() {
        if (!BackgroundUtil.locationServicesEnabled(this)) {
            buildAlertMessageNoGps();
            stopScan();
        } else {
            if (BackgroundUtil.isBleEnable(this)) {
                startScan();
            } else {
                BackgroundUtil.enableBluetooth(this, 1);
                stopScan();
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back; Yes opens the system location settings, and the
     * locationReceiver re-runs the check once providers change.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", (dialog, id) -> dialog.cancel());

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Order matters: the store and adapter state are cleared, the refresh row is made untappable
     * so a scan is not restarted mid-run, then animations start before the service scan. On O and
     * above it uses low-latency mode with one empty ScanFilter, which matches any device.
     */
    private void startScan() {
        if (null != hectorStore) {
            hectorStore.clear();
        }

        gridAdapter.cleanState();

        refreshRl.setClickable(false);
        refreshRl.setFocusable(false);

        labelRefreshTv.setVisibility(View.GONE);
        gridViewHectorList.setVisibility(View.VISIBLE);

        updateProgressBar();

        if (mService != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ScanSettings.Builder builder = new ScanSettings.Builder();
                builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                ScanSettings settings = builder.build();
                ScanFilter filter = new ScanFilter.Builder()
                        .build();
                List<ScanFilter> filters = new ArrayList<>();
                filters.add(filter);

                mService.startScan(filters, settings, periodLScanCallback);
            } else {
                mService.startScan(periodScanCallback);
            }
        }
    }

    /**
     * Animates progress from 0 to 10000 over 20000 ms alongside the rotating icon; the Handler is
     * bound to the calling thread's looper, so both animations start on that thread's next message
     * pass.
     */
    private void updateProgressBar() {
        AnimationSet grow = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.rotate_loader);

        ProgressBarAnimation anim = new ProgressBarAnimation(progressBarHectorList, 0, 10000);
        anim.setDuration(20000);

        Handler handler = new Handler();//create new Handler and post the code
        handler.post(() -> {
            pictoRefreshIv.startAnimation(grow);
            progressBarHectorList.startAnimation(anim);
        });
    }

    /**
     * Passes the callback matching the API level used by startScan; visuals are reset only when
     * the service exists.
     */
    public void stopScan() {
        if (mService != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mService.stopScan(periodLScanCallback);
            } else {
                mService.stopScan(periodScanCallback);
            }
            stopScanVisual();
        }
    }

    /**
     * Wrapping the base context lets ViewPump interceptors act on views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
