/*
 * Checks that leaving a connected cube's home screen by the toolbar power icon, by the drawer's
 * seventh entry, or by the cube going away always ends with the link to the cube closed. Every
 * test starts from the fields built at construction: a cube with readings for three sensors,
 * opened and left partway through its download. The two user paths end in
 * backOnTheListWithTheLinkClosed, which performs by hand the result hand-off and lifecycle steps
 * that follow finish(). A lost cube must instead start the list as a new, cleared task.
 */
package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.calnolio.hectorlibrary.HectorService;
import com.calnolio.hectorlibrary.cube.CubeStandIn;
import com.milelia.hector.R;
import com.milelia.hector.event.PartialDownloadEvent;

import java.time.Duration;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {
    /**
     * JUnit makes a new instance for each test method, so each test opens its own cube; home reads
     * c, so c must be declared first.
     */
    private final ConnectedCube c = openWhileDownloading();
    private final HomeActivity home = c.home.get();

    @Test
    public void powerIconGoesBackToTheListWhichClosesTheLink() {
        home.findViewById(R.id.toolbarPowerOffHectorIV).performClick();
        backOnTheListWithTheLinkClosed();
    }

    @Test
    public void drawerDisconnectLeavesForTheListWhichClosesTheLink() {
        // Position 6 is the drawer's seventh entry, the disconnect entry the test's name refers
        // to.
        shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(6);
        backOnTheListWithTheLinkClosed();
    }

    @Test
    public void cubeGoingAwayShowsTheList() {
        c.cube.goAway();
        // Runs the work queued by goAway before the connection and the started intent are checked.
        ConnectedCube.idle();
        assertFalse(c.cube.isConnected());
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(HectorListActivity.class.getName(), list.getComponent().getClassName());
        // assertEquals compares the whole flag word, so exactly these two flags must be set and no
        // others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, list.getFlags());
    }

    /**
     * A cube with a day of history: its home screen while the download runs, once a graph's period
     * is in and the graphs are to be redrawn a second later.
     */
    private static ConnectedCube openWhileDownloading() {
        // Sticky events outlive a test on the default bus, and a PartialDownloadEvent left behind
        // would end the wait loop below at once.
        EventBus.getDefault().removeAllStickyEvents();
        ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME);
        CubeStandIn cube = new CubeStandIn(ConnectedCube.MAC, ConnectedCube.NAME);
        cube.setHistory(HectorService.SensorType.Temperature, Collections.nCopies(24, 21.5));
        cube.setHistory(HectorService.SensorType.Humidity, Collections.nCopies(24, 45));
        cube.setHistory(HectorService.SensorType.Pressure, Collections.nCopies(24, 1013));
        ConnectedCube c = ConnectedCube.open(cube);
        // Advances the main looper in 5 ms steps until a PartialDownloadEvent is sticky, giving up
        // after 1000 steps (5 seconds of looper time); running out of steps does not fail the
        // test.
        for (int i = 0; i < 1000 && EventBus.getDefault().getStickyEvent(PartialDownloadEvent.class) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        return c;
    }

    /**
     * Android hands the home screen's result to the list, which then comes back to the front,
     * and ends the home screen; the graphs' redraws due within the second don't run.
     */
    private void backOnTheListWithTheLinkClosed() {
        ShadowActivity shadowHome = shadowOf(home);
        // The screen must already have finished with RESULT_OK; the following lines only replay
        // what the system does next.
        assertTrue(home.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowHome.getResultCode());
        c.home.pause();
        // Delivers the home screen's result to the list, using the home screen's intent as the
        // request.
        shadowOf(c.list.get()).receiveResult(c.home.getIntent(), shadowHome.getResultCode(), shadowHome.getResultIntent());
        c.list.restart().resume();
        // The order follows a normal return: home pauses, the list restarts and resumes, and only
        // then does home stop and get destroyed.
        c.home.stop().destroy();
        // A full second of looper time covers the redraws scheduled a second ahead, so any still
        // queued after destroy would run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(c.cube.isConnected());
    }
}
