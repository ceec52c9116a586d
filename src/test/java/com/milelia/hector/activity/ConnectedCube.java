package com.milelia.hector.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.GridView;

import com.calnolio.hectorlibrary.cube.CubeStandIn;
import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.manager.HumidityManager;
import com.milelia.hector.database.manager.PressureManager;
import com.milelia.hector.database.manager.TemperatureManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.database.model.Humidity;
import com.milelia.hector.database.model.Pressure;
import com.milelia.hector.database.model.Temperature;
import com.milelia.hector.util.PrefManager;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Test support: brings the app to the home screen of a connected cube as a user does, through
 * the app's own code: the cube is stored, the list's scan finds it, a tap connects, and the home
 * screen is built from the intent the list started for result. A cube the scan does not find
 * opens offline the same way.
 */
public class ConnectedCube {
    public static final String MAC = "C0:FF:EE:00:00:01";
    public static final String NAME = "Hector 1";

    public final CubeStandIn cube;
    public final ActivityController<HectorListActivity> list;
    public final ActivityController<HomeActivity> home;
    public final Hector hector;

    private ConnectedCube(CubeStandIn cube, ActivityController<HectorListActivity> list,
                          ActivityController<HomeActivity> home, Hector hector) {
        this.cube = cube;
        this.list = list;
        this.home = home;
        this.hector = hector;
    }

    /** The host as a user has it: Bluetooth and location on, fine location granted. */
    public static void hostReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Frames wait for the clock, or a scan's animations would run it past the scan's 20 s in
        // one idle; idle() below lets the clock reach the next frame.
        ShadowChoreographer.setPaused(true);
        // The application's bindings to its services arrive on the main looper.
        idle();
    }

    /** A cube stored as SearchHectorFragment stores a new one. */
    public static Hector store(String mac, String name) {
        Hector hector = new Hector();
        hector.setCelsiusMode(true);
        hector.setName(name);
        hector.setMac_address(mac);
        hector.setLast_sync(0L);
        hector.setState(true);
        hector.setAltitude(0);
        HectorManager.insertOrReplace(RuntimeEnvironment.getApplication(), hector);
        return hector;
    }

    /** The host ready, the cube stored and advertising, then its home screen as open(cube) gives it. */
    public static ConnectedCube open() {
        store(MAC, NAME);
        return open(new CubeStandIn(MAC, NAME));
    }

    /**
     * The host ready, the list scanning, the cube advertising, a tap on the stored cube's cell,
     * then the home screen, opened as soon as the list starts it, as Android does within a frame,
     * so that it is listening when the answers to the list's one-time reads arrive. The test
     * stores the cube and sets its stand-in up first; with no stand-in (null) the scan finds
     * nothing and the home screen opens offline.
     */
    public static ConnectedCube open(CubeStandIn cube) {
        hostReady();
        ActivityController<HectorListActivity> list = showList();
        if (cube != null) {
            cube.advertise();
            idle();
        }
        GridView grid = list.get().findViewById(R.id.gridViewHectorList);
        shadowOf(grid).performItemClick(1);
        // GATT connect, services, setup reads, notifications, then the connected broadcast 1 s
        // later; the looper runs in 5 ms steps until the list starts the home screen.
        for (int i = 0; i < 2000 && shadowOf(list.get()).peekNextStartedActivityForResult() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        Intent intent = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        list.pause();
        ShadowChoreographer.setPaused(false);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        list.stop();
        // Lays the home screen out, which creates its tab fragments.
        idle();
        Hector hector = HectorManager.findById(list.get(), new PrefManager(list.get()).getLastHectorSelected());
        return new ConnectedCube(cube, list, home, hector);
    }

    /** Readings of the three measures at one time, as the history download stores them. */
    public static void storeReadings(long hectorId, long timestamp, double temperature, int humidity, int pressure) {
        Application app = RuntimeEnvironment.getApplication();
        Temperature t = new Temperature();
        t.setHectorId(hectorId);
        t.setTimestamp(timestamp);
        t.setValue(temperature);
        TemperatureManager.insertOrReplace(app, t);
        Humidity h = new Humidity();
        h.setHectorId(hectorId);
        h.setTimestamp(timestamp);
        h.setValue(humidity);
        HumidityManager.insertOrReplace(app, h);
        Pressure p = new Pressure();
        p.setHectorId(hectorId);
        p.setTimestamp(timestamp);
        p.setValue(pressure);
        PressureManager.insertOrReplace(app, p);
    }

    /** The cube list opened, its scan started. */
    public static ActivityController<HectorListActivity> showList() {
        ActivityController<HectorListActivity> list = Robolectric.buildActivity(HectorListActivity.class).setup();
        idle();
        return list;
    }

    /** Runs the main looper over a few frames, as a paused Choreographer holds it between frames. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
