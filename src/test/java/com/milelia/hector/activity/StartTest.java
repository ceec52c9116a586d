/*
 * Launches the splash screen with the main looper's clock advanced by hand and checks where it
 * leads on a first run and on later runs. allowLocation plays the system's answer to the location
 * request and clears the activities started so far, so the asserts that follow see only what the
 * splash starts afterwards. idleFor moves the clock to reach the splash's delay.
 */
package com.milelia.hector.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.util.PrefManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The Robolectric application, used for preferences, permissions, the database and the
     * activities the splash starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunAsksLocationAfterTheDialogThenOpensTheTutorial() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissions", shadowOf(dialog).getTitle());
        // Location is requested after this click; allowLocation fails if no request was made.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A zero-millisecond idle still runs the tasks already due on the main looper.
        idleFor(0);
        allowLocation(splash);
        // Nothing has started 1900 ms after the grant, and 100 ms more, 2000 in all, opens the
        // tutorial.
        idleFor(1900);
        assertNull(shadowOf(app).getNextStartedActivity());
        idleFor(100);
        assertEquals(TutorialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterRunsAskLocationThenOpenTheListOnlyWithAStoredCube() {
        PrefManager prefs = new PrefManager(app);
        prefs.setIsOneTimeDialogSplash(false);
        // With the dialog already shown and the first launch done, the splash shows no dialog and,
        // without a stored cube, still opens the tutorial.
        prefs.setFirstTimeLaunch(false);
        allowLocation(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertNull(ShadowDialog.getLatestDialog());
        idleFor(2000);
        assertEquals(TutorialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Hector hector = new Hector();
        hector.setName("Hector");
        hector.setMac_address("C0:FF:EE:00:00:01");
        HectorManager.insertOrReplace(app, hector);
        // This is set again before the second launch, so the stored cube is the only difference
        // from the first run.
        prefs.setFirstTimeLaunch(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        idleFor(2000);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HectorListActivity.class.getName(), next.getComponent().getClassName());
        // The list starts as a new task that clears the old one, so back does not return to the
        // splash.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    /** The system's part: the location request must have been made; the user allows it. */
    private void allowLocation(Activity splash) {
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertNotNull("no location request", request);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Both steps are needed: the grant makes later permission checks pass, and the callback
        // passes the result to the splash.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Clears the activities started before this point, so later asserts see only those started
        // afterwards.
        shadowOf(app).clearNextStartedActivities();
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock by millis and runs each task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
