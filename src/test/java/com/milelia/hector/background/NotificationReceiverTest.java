package com.milelia.hector.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.calnolio.hectorlibrary.cube.CubeStandIn;
import com.milelia.hector.R;
import com.milelia.hector.activity.ConnectedCube;
import com.milelia.hector.util.PrefManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @Test
    public void homeStartsTheHalfHourlyRunsThatRemindThenScanInTheBackgroundForCubesInAlert() {
        Application app = RuntimeEnvironment.getApplication();
        // The app was last opened 31 days ago (SplashActivity keeps the date).
        new PrefManager(app).setLastOpenedApp(DateTime.now().minusDays(31).getMillis());
        ConnectedCube c = ConnectedCube.open();
        ConnectedCube.idle();

        // The home screen's broadcast: the 7-day reminder and the next run in 30 min; no scan,
        // the app being in the foreground.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.no_launch_since_7_days), text(notifications));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(30 * 60000, alarm.triggerAtTime - System.currentTimeMillis(), 60000);
        assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // The user leaves the app; a stored cube in temperature alert and an unknown one in
        // humidity alert advertise while the alarm's run scans.
        c.home.pause().stop();
        c.cube.setAlert(0b0001);
        CubeStandIn stranger = new CubeStandIn("C0:FF:EE:00:00:02", "Hector 2");
        stranger.setAlert(0b0010);
        ConnectedCube.store("C0:FF:EE:00:00:03", "Hector 3");
        CubeStandIn third = new CubeStandIn("C0:FF:EE:00:00:03", "Hector 3");
        third.setAlert(0b0010);
        shadowOf(alarms).fireAlarm(alarm);
        ConnectedCube.idle();
        assertEquals(app.getString(R.string.no_launch_since_30_days), text(notifications));
        c.cube.advertise();
        stranger.advertise();
        third.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Each stored cube in alert keeps its own notification, beside the reminder.
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertEquals(3, texts.size());
        assertTrue(texts.containsAll(Arrays.asList(app.getString(R.string.no_launch_since_30_days),
                ConnectedCube.NAME + ": " + app.getString(R.string.temp_excess),
                "Hector 3: " + app.getString(R.string.humidity_excess))));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    /** The text of the reminder the receiver posts (id 2). */
    private static String text(NotificationManager notifications) {
        Notification notification = shadowOf(notifications).getNotification(2);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
