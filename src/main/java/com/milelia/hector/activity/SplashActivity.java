/*
 * Shows the splash layout, checks fine location permission through the generated dispatcher, then
 * waits 2000 ms and opens either the tutorial or the list screen. On a first run, a dialog that
 * cannot be cancelled explains the permissions, and only its OK button starts the check; after
 * that, onCreate starts the check directly. Permission results come back through
 * onRequestPermissionsResult to the dispatcher, which calls launchNextActivityOrRequestPermission
 * once permission is granted. That method posts a runnable on a main-looper handler, and onDestroy
 * clears the handler so a delayed launch is dropped when the activity goes away.
 */
package com.milelia.hector.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.util.IntentUtil;
import com.milelia.hector.util.PrefManager;

import java.lang.ref.WeakReference;
import java.util.List;

import org.joda.time.DateTime;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class SplashActivity extends AppCompatActivity {

    private PrefManager prefManager;
    /**
     * Delay in milliseconds between the permission being available and the next screen starting.
     */
    private final int SPLASH_DISPLAY_LENGTH = 2000;
    /**
     * Bound to the main looper so the delayed runnable runs on the UI thread; it is set to null in
     * onDestroy.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        prefManager = new PrefManager(this);

        // The flag stays true until the dialog's OK button clears it, so the explanation appears
        // on each launch until it is accepted.
        if (prefManager.isOneTimeDialogSplash()) {

            // From API 23, the message joins the location text and the storage text with a blank
            // line; below that, only the storage text is shown.
            String mGeolocalisationText = getResources().getString(R.string.location_text_dialog) + "\n\n" + getResources().getString(R.string.stockage_text_dialog);
            String mStockageText = getResources().getString(R.string.stockage_text_dialog);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                dialogPermissions(this, mGeolocalisationText);
            } else {
                dialogPermissions(this, mStockageText);
            }
        } else {
            SplashActivityPermissionsDispatcher.launchNextActivityOrRequestPermissionWithPermissionCheck(this, this);
        }
    }

    /**
     * Builds a one-button dialog that back presses and outside taps cannot dismiss, so the
     * permission check starts only from OK.
     */
    public void dialogPermissions(Context context, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Permissions");
        builder.setMessage(message);
        builder.setCancelable(false);



        builder.setPositiveButton("OK", (dialog, which) -> {

            // Clearing the flag before continuing makes later launches skip this dialog and go
            // straight to the check.
            prefManager.setIsOneTimeDialogSplash(false);
            dialog.dismiss();

            SplashActivityPermissionsDispatcher.launchNextActivityOrRequestPermissionWithPermissionCheck(this, (Activity) context);
        });

        AlertDialog dialog = builder.create();

        // The positive button exists only after show, so its layout params are read afterwards to
        // stretch it to full width.
        dialog.show();

        final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) button.getLayoutParams();

        positiveButtonLL.width = LinearLayout.LayoutParams.MATCH_PARENT;

        button.setLayoutParams(positiveButtonLL);
    }

    /***
     * Next activity is Tutorial Activity if first application launch
     * Otherwise, the next one is Hector List Activity
     *
     * @param mActivity the current activity context
     */
    @NeedsPermission({
            android.Manifest.permission.ACCESS_FINE_LOCATION

    })
    void launchNextActivityOrRequestPermission(Activity mActivity) {
        // The runnable holds the activity weakly, so the pending 2000 ms wait does not keep a
        // finished activity in memory.
        mHandler.postDelayed(new StartMainActivityRunnable(mActivity), SPLASH_DISPLAY_LENGTH);
    }

    /*****************
     * SplashActivityPermissionsDispatcher
     *****************/
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forwards the result so the dispatcher can match request code 3 and run the pending
        // launch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SplashActivityPermissionsDispatcher
                .onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback, so a launch still inside its 2000 ms delay
        // never runs.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;

        super.onDestroy();
    }

    private static class StartMainActivityRunnable implements Runnable {
        private WeakReference<Activity> mActivity;

        private StartMainActivityRunnable(Activity activity) {
            this.mActivity = new WeakReference<>(activity);

        }

        @Override
        public void run() {
            // If the activity was collected while waiting, nothing happens.
            if (mActivity.get() != null) {
                Activity mActivity = this.mActivity.get();
                PrefManager prefManager = new PrefManager(mActivity.getApplicationContext());
                List<Hector> listHector = HectorManager.loadAll(mActivity);
                // The open time is stored on each run, before the target screen is chosen.
                prefManager.setLastOpenedApp(DateTime.now().getMillis());
                // With no stored Hector entries, the first-launch flag is forced on, so an empty
                // list always leads to the tutorial, even after it was completed once.
                if (listHector.size() == 0) {
                    prefManager.setFirstTimeLaunch(true);
                }
                if (prefManager.isFirstTimeLaunch()) {
                    // NEW_TASK with CLEAR_TASK drops the splash from the back stack, so back
                    // cannot return to it.
                    IntentUtil.goIntentWithFlags(mActivity, TutorialActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    IntentUtil.goIntentWithFlags(mActivity, HectorListActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }
        }
    }

}
