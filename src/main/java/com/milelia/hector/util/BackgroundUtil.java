/*
 * Static checks for the device's location and Bluetooth state, plus a helper that asks the user to
 * switch Bluetooth on.
 */
package com.milelia.hector.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

public class BackgroundUtil {
    private static final String TAG = "BackgroundUtil";

    private static boolean isLocationSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Returns true when either the GPS or the network provider is enabled. Each check runs in its
     * own try, so a failure in one is logged and counts as disabled without hiding the other.
     */
    public static boolean locationServicesEnabled(Context context) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Log.e(TAG, "Exception gps_enabled");
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Log.e(TAG, "Exception network_enabled");
        }

        return gps_enabled || network_enabled;
    }

    public static void enableBluetooth(final Activity activity, final int requestCode){
        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

        // The user's answer arrives in the activity's onActivityResult with the same requestCode.
        activity.startActivityForResult(enableBluetoothIntent, requestCode);
    }

    private static boolean isSupportBle(Context context){
        // Evaluates in order: a null context or a missing BLE feature returns false before the
        // Bluetooth service is queried, and a device with no adapter also counts as unsupported.
        return context != null &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
                ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()!=null;
    }

    public static boolean isBleEnable(Context context){
        if (!isSupportBle(context))
            return false;

        // isSupportBle has already confirmed that an adapter exists before this second lookup
        // reads its enabled state.
        return ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled();
    }
}
