/*
 * Guards the export behind WRITE_EXTERNAL_STORAGE. If the permission is held, loadListPDForCSV
 * runs at once; otherwise it is requested with code 0. The activity forwards the answer here, and
 * the export runs only when that code returns with all results granted.
 */
package com.milelia.hector.activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ExportActivityPermissionsDispatcher {
  /**
   * Any other request code reaching onRequestPermissionsResult is ignored.
   */
  private static final int REQUEST_LOADLISTPDFORCSV = 0;

  private static final String[] PERMISSION_LOADLISTPDFORCSV = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private ExportActivityPermissionsDispatcher() {
  }

  static void loadListPDForCSVWithPermissionCheck(@NonNull ExportActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LOADLISTPDFORCSV)) {
      target.loadListPDForCSV();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_LOADLISTPDFORCSV, REQUEST_LOADLISTPDFORCSV);
    }
  }

  static void onRequestPermissionsResult(@NonNull ExportActivity target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_LOADLISTPDFORCSV:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.loadListPDForCSV();
      }
      break;
      default:
      break;
    }
  }
}
