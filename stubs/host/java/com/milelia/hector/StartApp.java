package com.milelia.hector;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.calnolio.hectorlibrary.cube.CubeStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Host stand-in, not app code: the start command (README, "Start the app"). Robolectric plays the
 * phone: Bluetooth and location on, one cube stand-in in range that advertises while scans run.
 * It opens the manifest's MAIN/LAUNCHER activity and does what a first-time user does (OK on the
 * "Permissions" dialog, allow location, swipe the tutorial, tap its button, add the cube from the
 * list, tap it once the list finds it, and look at its home screen), plays the system's part
 * between screens, opening each activity the app starts as soon as it is started, as Android does
 * within a frame, prints each activity's name and saves a PNG of each screen into
 * target/screens/. Its name keeps it out of surefire's default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    private final File screens = new File("target/screens");
    private CubeStandIn cube;
    private int shot;

    @Test
    public void start() throws Exception {
        // Frames come with the clock, as on a phone, not at once: else an animation that never
        // ends on its own (the list's scan) runs the clock to its end on every idle.
        ShadowChoreographer.setPaused(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        cube = new CubeStandIn("C0:FF:EE:00:00:01", "Hector");
        // What the cube measures, unlike the gauges' defaults (18 °C, 50 %, 1015 hPa); its
        // battery half full.
        cube.setTemperature(22.8);
        cube.setHumidity(61);
        cube.setPressure(1008.4);
        cube.setBatteryVoltage(2.5);
        screens.mkdirs();
        pass(0);

        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(0);
        // The system's location prompt, started as an activity and played here: the user allows it.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertNotNull("no location request", request);
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Activity tutorial = open(started(5));
        swipeLeft(tutorial.findViewById(R.id.view_pager_tuto));
        pass(1);
        save(tutorial);
        tutorial.findViewById(R.id.buttonTuto).performClick();

        // No cube is stored yet: the user adds the one in range from the list's add tile; after
        // the 20 s search the list opens with it, and its own scan finds it.
        GridView grid = open(started(1)).findViewById(R.id.gridViewHectorList);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        open(started(1));
        Activity list = open(started(25));
        pass(3);
        save(list);

        // The user taps the cube: the connecting dialog shows until the list, connected, reads
        // the cube's values once and starts its home screen, which gets them.
        shadowOf((GridView) list.findViewById(R.id.gridViewHectorList)).performItemClick(1);
        pass(0);
        save(list);
        Intent intent = started(10);
        // Frames come at once from here on, as the tests have them on the home screen: the list's
        // scan has stopped, and a layout pass waiting for the clock would hold the cube's answers
        // back until the end of each idle.
        ShadowChoreographer.setPaused(false);
        Activity home = open(intent);
        pass(1);
        save(home);
    }

    /**
     * Lets time pass in 5 ms steps, the cube advertising once a second, until the app starts an
     * activity, at most the given seconds; its intent, to open as Android does within a frame.
     */
    private Intent started(int seconds) {
        for (int i = 0; i < seconds * 200 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            if (i % 200 == 0) {
                cube.advertise();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the activity of an intent as Android would: the one below stops, CLEAR_TASK ends the task. */
    private Activity open(Intent intent) throws Exception {
        assertNotNull("no activity started", intent);
        shadowOf(app).clearNextStartedActivities();
        if (!task.isEmpty()) {
            task.get(task.size() - 1).pause().stop();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : task) {
                controller.destroy();
            }
            task.clear();
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Activity: " + type.getName());
        task.add(Robolectric.buildActivity(type, intent).setup());
        pass(0);
        save(task.get(task.size() - 1).get());
        return task.get(task.size() - 1).get();
    }

    /** Lets time pass on the main looper, the cube advertising once a second. */
    private void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < seconds; i++) {
            cube.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float from = view.getWidth() * 0.8f;
        float to = view.getWidth() * 0.2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** The activity's window, and a dialog showing over it, drawn into target/screens/NN-Name.png. */
    private void save(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && owner != activity) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        if (owner == activity && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File(screens, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
