/*
 * Runs verifyBluetoothPermission only with ACCESS_FINE_LOCATION held: if already granted it calls
 * it at once, otherwise it requests the permission with code 1, and onRequestPermissionsResult
 * calls it when all results for that code are granted.
 */
package com.milelia.hector.activity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class HectorListActivityPermissionsDispatcher {
    private static final int REQUEST_VERIFYBLUETOOTHPERMISSION = 1;

    private HectorListActivityPermissionsDispatcher() {
    }

    private static final String[] PERMISSION_VERIFYBLUETOOTHPERMISSION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

    static void verifyBluetoothPermissionWithPermissionCheck(HectorListActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_VERIFYBLUETOOTHPERMISSION)) {
            target.verifyBluetoothPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_VERIFYBLUETOOTHPERMISSION, REQUEST_VERIFYBLUETOOTHPERMISSION);
        }
    }

    static void onRequestPermissionsResult(HectorListActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_VERIFYBLUETOOTHPERMISSION:
                // A denial does nothing, so no scan starts.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.verifyBluetoothPermission();
                }
                break;
            default:
                break;
        }
    }
}
