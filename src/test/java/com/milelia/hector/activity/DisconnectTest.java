package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.milelia.hector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {
    private final ConnectedCube c = ConnectedCube.open();
    private final HomeActivity home = c.home.get();

    @Test
    public void powerIconGoesBackToTheListWhichClosesTheLink() {
        home.findViewById(R.id.toolbarPowerOffHectorIV).performClick();
        backOnTheListWithTheLinkClosed();
    }

    @Test
    public void drawerDisconnectLeavesForTheListWhichClosesTheLink() {
        shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(6);
        backOnTheListWithTheLinkClosed();
    }

    @Test
    public void cubeGoingAwayShowsTheList() {
        c.cube.goAway();
        ConnectedCube.idle();
        assertFalse(c.cube.isConnected());
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(HectorListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, list.getFlags());
    }

    /** Android hands the home screen's result to the list, which then comes back to the front. */
    private void backOnTheListWithTheLinkClosed() {
        ShadowActivity shadowHome = shadowOf(home);
        assertTrue(home.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowHome.getResultCode());
        shadowOf(c.list.get()).receiveResult(c.home.getIntent(), shadowHome.getResultCode(), shadowHome.getResultIntent());
        c.list.restart().resume();
        ConnectedCube.idle();
        assertFalse(c.cube.isConnected());
    }
}
