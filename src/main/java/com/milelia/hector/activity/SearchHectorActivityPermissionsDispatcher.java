/*
 * Runs verifyBluetoothPermission on SearchHectorActivity once fine location is held: at once if it
 * is already granted, otherwise after a request whose result the activity passes back here.
 */
package com.milelia.hector.activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SearchHectorActivityPermissionsDispatcher {
    /**
     * Request code that ties the permission request to its result.
     */
    private static final int REQUEST_VERIFYBLUETOOTHPERMISSION = 2;

    private static final String[] PERMISSION_VERIFYBLUETOOTHPERMISSION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

    private SearchHectorActivityPermissionsDispatcher() {
    }

    static void verifyBluetoothPermissionWithPermissionCheck(@NonNull SearchHectorActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_VERIFYBLUETOOTHPERMISSION)) {
            target.verifyBluetoothPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_VERIFYBLUETOOTHPERMISSION, REQUEST_VERIFYBLUETOOTHPERMISSION);
        }
    }

    static void onRequestPermissionsResult(@NonNull SearchHectorActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_VERIFYBLUETOOTHPERMISSION:
                // A denial does nothing; the scan simply never starts.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.verifyBluetoothPermission();
                }
                break;
            default:
                break;
        }
    }
}
