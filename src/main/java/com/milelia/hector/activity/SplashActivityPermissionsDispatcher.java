/*
 * Routes the splash screen's launch through a fine location permission check. If the permission is
 * already held, the launch runs at once. Otherwise, a pending request holding weak references is
 * stored in a static field and the system prompt is requested with code 3. The activity forwards
 * the result here, which grants the pending request only when verifyPermissions accepts the
 * results, then clears it.
 */
package com.milelia.hector.activity;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class SplashActivityPermissionsDispatcher {
  /**
   * Request code that ties the system result back to this pending launch; other codes are ignored.
   */
  private static final int REQUEST_LAUNCHNEXTACTIVITYORREQUESTPERMISSION = 3;

  /**
   * Holds at most one request; a second check before a result replaces the first.
   */
  private static GrantableRequest PENDING_LAUNCHNEXTACTIVITYORREQUESTPERMISSION;

  private static final String[] PERMISSION_LAUNCHNEXTACTIVITYORREQUESTPERMISSION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private SplashActivityPermissionsDispatcher() {
  }

  static void launchNextActivityOrRequestPermissionWithPermissionCheck(
      @NonNull SplashActivity target, Activity mActivity) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LAUNCHNEXTACTIVITYORREQUESTPERMISSION)) {
      target.launchNextActivityOrRequestPermission(mActivity);
    } else {
      PENDING_LAUNCHNEXTACTIVITYORREQUESTPERMISSION = new SplashActivityLaunchNextActivityOrRequestPermissionPermissionRequest(target, mActivity);
      ActivityCompat.requestPermissions(target, PERMISSION_LAUNCHNEXTACTIVITYORREQUESTPERMISSION, REQUEST_LAUNCHNEXTACTIVITYORREQUESTPERMISSION);
    }
  }

  static void onRequestPermissionsResult(@NonNull SplashActivity target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_LAUNCHNEXTACTIVITYORREQUESTPERMISSION:
      // When the results are not all granted, grant is skipped and the request is just dropped
      // below, so no launch is posted.
      if(PermissionUtils.verifyPermissions(grantResults)) {
        if(PENDING_LAUNCHNEXTACTIVITYORREQUESTPERMISSION != null) {
          PENDING_LAUNCHNEXTACTIVITYORREQUESTPERMISSION.grant();
        }
      }
      // Cleared for both outcomes so a stale request cannot be granted by a later result.
      PENDING_LAUNCHNEXTACTIVITYORREQUESTPERMISSION = null;
        break;
      default:
        break;
    }
  }

  private static final class SplashActivityLaunchNextActivityOrRequestPermissionPermissionRequest implements GrantableRequest {
    /**
     * The static pending request must not keep the activity alive, hence the weak references.
     */
    private final WeakReference<SplashActivity> weakTarget;

    private final WeakReference<Activity> activity;


    private SplashActivityLaunchNextActivityOrRequestPermissionPermissionRequest(
        @NonNull SplashActivity target, Activity mActivity) {
      this.weakTarget = new WeakReference<SplashActivity>(target);

      this.activity = new WeakReference<Activity>(mActivity);

    }

    /**
     * Asks the system again with the same permission and code, returning quietly if the activity
     * is gone.
     */
    @Override
    public void proceed() {
      SplashActivity target = weakTarget.get();
      if(target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_LAUNCHNEXTACTIVITYORREQUESTPERMISSION, REQUEST_LAUNCHNEXTACTIVITYORREQUESTPERMISSION);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void grant() {
      SplashActivity target = weakTarget.get();
      if(target == null) return;
      // The activity here may be null if it was collected; the runnable then wraps null, and its
      // run finds nothing to start.
      target.launchNextActivityOrRequestPermission(this.activity.get());
    }
  }
}
