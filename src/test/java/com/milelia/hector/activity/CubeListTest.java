/*
 * Covers the cube list's scan. A stored cube that advertises is marked found, shown as a blue cell
 * with its state text hidden. Others stay not found. The refresh control only appears once the
 * 20-second scan ends, and using it clears the found marks and starts a new scan. A tap on a
 * not-found cube opens its home screen for result. With Bluetooth off the list asks to enable it,
 * and with location off it shows a dialog leading to the location settings.
 */
package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.calnolio.hectorlibrary.cube.CubeStandIn;
import com.milelia.hector.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CubeListTest {
    /**
     * AWAY is stored but never advertises, so it must stay not found.
     */
    private static final String AWAY = "C0:FF:EE:00:00:02";

    @Test
    public void scanMarksStoredCubesInRangeFoundAndOthersNotAndRefreshRestartsIt() {
        ConnectedCube.hostReady();
        CubeStandIn cube = new CubeStandIn(ConnectedCube.MAC, ConnectedCube.NAME);
        ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME);
        ConnectedCube.store(AWAY, "Cave");
        ActivityController<HectorListActivity> list = ConnectedCube.showList();
        HectorListActivity activity = list.get();
        GridView grid = activity.findViewById(R.id.gridViewHectorList);
        View label = activity.findViewById(R.id.labelRefreshTv);
        // Three cells: the add tile and the two stored cubes.
        assertEquals(3, grid.getCount());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.addHectorGridViewItem).getVisibility());
        // The refresh label stays hidden while the scan runs.
        assertEquals(View.GONE, label.getVisibility());

        cube.advertise();
        ConnectedCube.idle();
        assertFound(grid, 1, true);
        assertFound(grid, 2, false);

        // Twenty seconds end the scan, which shows the refresh label and makes refresh clickable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.VISIBLE, label.getVisibility());
        assertTrue(activity.findViewById(R.id.refreshRl).isClickable());
        // An advertisement after the scan has ended still leaves the cube's found mark in place.
        cube.advertise();
        ConnectedCube.idle();
        assertFound(grid, 1, true);

        // Refresh: a new scan, the found state cleared until the cube advertises again.
        activity.findViewById(R.id.refreshRl).performClick();
        ConnectedCube.idle();
        assertEquals(View.GONE, label.getVisibility());
        // Refresh cleared the found mark, and it stays cleared until the cube advertises again.
        assertFound(grid, 1, false);
        cube.advertise();
        ConnectedCube.idle();
        assertFound(grid, 1, true);

        // A cube not found opens its home screen offline.
        shadowOf(grid).performItemClick(2);
        ShadowActivity.IntentForResult home = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HomeActivity.class.getName(), home.intent.getComponent().getClassName());
        // Home is started with the list's request code, so the result comes back to the list.
        assertEquals(HectorListActivity.REQUEST_HOME_FROM_LIST, home.requestCode);

        // The add tile's cell, recycled for a cube, shows the cube's name.
        View recycled = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        // Reusing the add tile's view for position 1 must show the name view the add tile hides.
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.hectorNameGridViewItem).getVisibility());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndLocationOffShowsTheGpsDialog() {
        ConnectedCube.hostReady();
        // Bluetooth is switched off after hostReady turned it on, so only this check fails.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME);
        ActivityController<HectorListActivity> list = ConnectedCube.showList();
        Intent enable = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both location providers off, the list shows its GPS dialog after the next idle.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ConnectedCube.idle();
        AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gps.isShowing());
        gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ConnectedCube.idle();
        // The dialog's positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(list.get()).getNextStartedActivity().getAction());
    }

    /** Found is the blue cell with its state text hidden; not found the grey one with it shown. */
    private static void assertFound(GridView grid, int position, boolean found) {
        ConnectedCube.idle();
        // The cube's state flag is what the found mark sets.
        assertEquals(found, ((com.milelia.hector.database.model.Hector) grid.getItemAtPosition(position)).getState());
        View state = grid.getChildAt(position).findViewById(R.id.hectorStateGridViewItem);
        // A found cell hides its state text as INVISIBLE, not GONE, so the cell keeps its layout.
        assertEquals(found ? View.INVISIBLE : View.VISIBLE, state.getVisibility());
    }
}
