/*
 * Covers connecting to a found cube from the list. A successful tap shows a progress dialog,
 * connects, stores the setup reads and enables notifications, which then arrive as broadcasts. If
 * the link drops mid-connect, the dialog closes and an error toast shows. A list paused during the
 * connect still starts the home screen exactly once. A home screen created with Bluetooth off
 * finishes and returns RESULT_OK.
 */
package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.GridView;

import com.calnolio.hectorlibrary.cube.CubeStandIn;
import com.milelia.hector.HectorApplication;
import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.util.PrefManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final HectorApplication app = (HectorApplication) RuntimeEnvironment.getApplication();

    @Test
    public void tapOnAFoundCubeConnectsThenOpensItsHomeScreen() {
        ConnectedCube c = ConnectedCube.open();

        ProgressDialog connecting = connectingDialog();
        assertEquals(app.getString(R.string.hector_list_message_progress_dialog), shadowOf(connecting).getMessage());
        // The dialog exists but is closed once the connection has finished.
        assertFalse(connecting.isShowing());
        assertTrue(c.cube.isConnected());
        assertFalse(c.home.get().isFinishing());

        // The setup reads are in the database, not only in the cached row.
        app.getDaoSession().getHectorDao().detachAll();
        Hector stored = HectorManager.findById(app, c.hector.getId());
        assertEquals(15, (int) stored.getTemp_min());
        assertEquals(30, (int) stored.getTemp_max());
        assertEquals(30, (int) stored.getHygro_min());
        assertEquals(70, (int) stored.getHygro_max());
        // The battery level is compared within a 0.01 tolerance because it is a double.
        assertEquals(3.0, stored.getBatteryLevel(), 0.01);

        // Notifications are on: new values reach the app without a read.
        c.cube.setTemperature(23.4);
        c.cube.setHumidity(51);
        ConnectedCube.idle();
        // A pushed value arrives as a broadcast carrying it as a double extra; nothing was read
        // explicitly.
        assertEquals(23.4, last("com.milelia.hector.ACTION_TEMPERATURE_DID_READ").getDoubleExtra("com.calnolio.le.EXTRA_DATA", 0), 0.001);
        assertEquals(51, last("com.milelia.hector.ACTION_HUMIDITY_DID_READ").getIntExtra("com.calnolio.le.EXTRA_DATA", 0));
    }

    @Test
    public void linkLostWhileConnectingClosesTheDialogWithAnError() {
        ConnectedCube.hostReady();
        CubeStandIn cube = new CubeStandIn(ConnectedCube.MAC, ConnectedCube.NAME);
        tapFoundCube(cube);
        // Idles in 100 ms steps, at most 20 of them (2 s), and stops once the cube reports a
        // connection.
        for (int i = 0; i < 20 && !cube.isConnected(); i++) {
            ConnectedCube.idle();
        }
        // The dialog is still up because the connected broadcast comes only after the setup work.
        assertTrue(connectingDialog().isShowing());

        // Drops the link before the connect completes.
        cube.goAway();
        ConnectedCube.idle();
        assertFalse(connectingDialog().isShowing());
        assertEquals(app.getString(R.string.error_read_value_cube), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenLockedWhileConnectingStillOpensTheHomeScreenOnce() {
        ConnectedCube.hostReady();
        ActivityController<HectorListActivity> list = tapFoundCube(new CubeStandIn(ConnectedCube.MAC, ConnectedCube.NAME));
        list.pause();
        // Forty idles of 100 ms give 4 s of looper time while the list is paused.
        for (int i = 0; i < 40; i++) {
            ConnectedCube.idle();
        }
        assertFalse(connectingDialog().isShowing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(list.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        list.resume();
        ConnectedCube.idle();
        // Nothing is started a second time after resume, so the one start made while paused was
        // the only one.
        assertNull(shadowOf(list.get()).getNextStartedActivityForResult());
    }

    @Test
    public void homeScreenStartedWithBluetoothOffGoesBackToTheList() {
        ConnectedCube.hostReady();
        // The stored cube is marked as last selected, so the home screen has a cube to show.
        new PrefManager(app).setLastHectorSelected(ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME).getId());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Only create runs, because the activity already finishes within onCreate when Bluetooth
        // is off.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).create();
        assertTrue(home.get().isFinishing());
        // RESULT_OK is what the list receives back from the home screen.
        assertEquals(Activity.RESULT_OK, shadowOf(home.get()).getResultCode());
        home.destroy();
    }

    /** The stored cube found by the list's scan, and a tap on it. */
    private static ActivityController<HectorListActivity> tapFoundCube(CubeStandIn cube) {
        ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME);
        ActivityController<HectorListActivity> list = ConnectedCube.showList();
        cube.advertise();
        ConnectedCube.idle();
        // Position 1 is the stored cube's cell, right after the add tile.
        shadowOf((GridView) list.get().findViewById(R.id.gridViewHectorList)).performItemClick(1);
        return list;
    }

    private static ProgressDialog connectingDialog() {
        // Returns the first ProgressDialog among the shown dialogs and ignores dialogs of other
        // kinds.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return (ProgressDialog) dialog;
            }
        }
        throw new AssertionError("no connecting dialog");
    }

    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the end, so the most recent broadcast with the action is returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError(action + " was not sent");
    }
}
