package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.calnolio.hectorlibrary.cube.CubeStandIn;
import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.util.PrefManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddCubeTest {
    private static final String NEAR = "C0:FF:EE:00:00:03";
    private static final String WEAK = "C0:FF:EE:00:00:04";
    private final PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());

    @Before
    public void pastTheTutorial() {
        // Gives the host Bluetooth, location and the location permission, and pauses frames so
        // that long idles advance the clock in steps.
        ConnectedCube.hostReady();
        // Marks the first launch as done before any activity is built.
        prefs.setFirstTimeLaunch(false);
    }

    @Test
    public void addTileScansThenStoresTheStrongestNewCubeAndOpensTheList() {
        CubeStandIn far = new CubeStandIn(ConnectedCube.MAC, ConnectedCube.NAME);
        CubeStandIn near = new CubeStandIn(NEAR, "Salon");
        far.setRssi(-58);
        near.setRssi(-45);
        HectorListActivity listActivity = ConnectedCube.showList().get();
        // Position 0 is the add tile; stored cubes follow it.
        shadowOf((GridView) listActivity.findViewById(R.id.gridViewHectorList)).performItemClick(0);
        Intent search = shadowOf(listActivity).getNextStartedActivity();
        assertEquals(SearchHectorActivity.class.getName(), search.getComponent().getClassName());

        SearchHectorActivity activity = Robolectric.buildActivity(SearchHectorActivity.class, search).setup().get();
        // Lets the search screen start its scan before either cube advertises, so both
        // advertisements are heard.
        ConnectedCube.idle();
        far.advertise();
        near.advertise();
        // Twenty seconds run the whole scan window, after which the search decides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        // Both cubes are new, and the stronger one wins: -45 for near beats -58 for far, so only
        // NEAR is stored.
        Hector stored = HectorManager.findByMacAddress(activity, NEAR);
        assertEquals("Salon", stored.getName());
        // The new cube is stored switched on and in Celsius, as ConnectedCube.store mirrors.
        assertTrue(stored.getState() && stored.getCelsiusMode());
        assertNull(HectorManager.findByMacAddress(activity, ConnectedCube.MAC));
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(HectorListActivity.class.getName(), list.getComponent().getClassName());
        // New task plus clear task makes the reopened list replace the whole back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, list.getFlags());
        GridView newGrid = Robolectric.buildActivity(HectorListActivity.class, list).setup().get().findViewById(R.id.gridViewHectorList);
        // The two items are the add tile and the new cube at position 1.
        assertEquals(2, newGrid.getCount());
        assertEquals(NEAR, ((Hector) newGrid.getItemAtPosition(1)).getMac_address());
    }

    @Test
    public void storedOrWeakCubesShowTheNotFoundScreenWhoseButtonsRescanOrGoHome() {
        // Opens the search as from the navigation menu, with no intent from the list.
        prefs.setFromNavMenu(true);
        CubeStandIn stored = new CubeStandIn(ConnectedCube.MAC, ConnectedCube.NAME);
        CubeStandIn weak = new CubeStandIn(WEAK, "Grenier");
        weak.setRssi(-61);
        // Only the cube with ConnectedCube.MAC is stored beforehand, so hearing it again is a
        // duplicate.
        ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME);
        SearchHectorActivity activity = Robolectric.buildActivity(SearchHectorActivity.class).setup().get();
        ConnectedCube.idle();
        stored.advertise();
        weak.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNotFoundScreen(activity);
        // The toast names the stored cube; the weak cube at -61 is not taken as new.
        assertEquals(String.format(activity.getString(R.string.search_hector_already_exists), ConnectedCube.NAME),
                ShadowToast.getTextOfLatestToast());

        // Back rescans; only the weak cube is heard this time.
        activity.findViewById(R.id.buttonBackHectorNotFind).performClick();
        ConnectedCube.idle();
        // The search message shows again, so the back button started a new scan instead of
        // leaving.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.messageSearchPageTv).getVisibility());
        weak.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNotFoundScreen(activity);
        // The count stays at one because the second scan heard no stored cube and so raised no
        // duplicate toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // The weak cube is still not stored after hearing it alone.
        assertNull(HectorManager.findByMacAddress(activity, WEAK));

        activity.findViewById(R.id.buttonHomeHectorNotFind).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(HectorListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, list.getFlags());
    }

    private static void assertNotFoundScreen(SearchHectorActivity activity) {
        ConnectedCube.idle();
        // The not-found fragment is looked up by the tag it is added with, which is its class
        // name.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SearchHectorFragmentNotFind.class.getName()));
        assertTrue(activity.findViewById(R.id.buttonHomeHectorNotFind).isShown());
    }
}
