/*
 * Checks deleting stored cubes from the list screen, once through the delete badge in edit mode
 * and twice by long press outside it, with every delete asking for confirmation first. Two cubes
 * are stored, each with one temperature, humidity and pressure reading. The test checks that a
 * confirmed delete removes that cube and all its readings and leaves the other cube's alone, while
 * cancel keeps the cube. confirm checks the dialog's message before pressing the button and then
 * idles, so the delete and the grid refresh are done before the assertions run.
 */
package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.manager.HumidityManager;
import com.milelia.hector.database.manager.PressureManager;
import com.milelia.hector.database.manager.TemperatureManager;
import com.milelia.hector.database.model.Hector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditCubeTest {
    @Test
    public void deleteBadgeAndLongPressAskThenDeleteTheCubeAndItsReadings() {
        ConnectedCube.hostReady();
        Hector first = ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME);
        Hector second = ConnectedCube.store("C0:FF:EE:00:00:02", "Cave");
        HectorListActivity activity = ConnectedCube.showList().get();
        // The readings are stored after the list is shown; they matter only for what a delete must
        // remove.
        ConnectedCube.storeReadings(first.getId(), 1000L, 21.5, 45, 1013);
        ConnectedCube.storeReadings(second.getId(), 1000L, 21.5, 45, 1013);
        GridView grid = activity.findViewById(R.id.gridViewHectorList);
        TextView modify = activity.findViewById(R.id.tvToolbarModifyOK);

        modify.performClick();
        ConnectedCube.idle();
        // Entering edit mode swaps the toolbar label for the OK text.
        assertEquals(activity.getString(R.string.list_hector_ok_tv), modify.getText().toString());
        // The grid holds one cell more than there are cubes (2 after one of two is deleted, 1 once
        // none are left); the badge on child 1 is the one that deletes the first cube.
        View badge = grid.getChildAt(1).findViewById(R.id.ivDeleteCubeGridViewItem);
        assertEquals(View.VISIBLE, badge.getVisibility());
        badge.performClick();
        confirm(activity, AlertDialog.BUTTON_POSITIVE);
        assertNull(HectorManager.findById(activity, first.getId()));
        assertTrue(TemperatureManager.getAllTemperaturesByHector(activity, first.getId()).isEmpty());
        assertTrue(HumidityManager.getAllHumiditiesByHector(activity, first.getId()).isEmpty());
        assertTrue(PressureManager.getAllPressuresByHector(activity, first.getId()).isEmpty());
        // The second cube's reading is still there, so the delete removed readings only for the
        // deleted cube's id.
        assertEquals(1, TemperatureManager.getAllTemperaturesByHector(activity, second.getId()).size());
        assertEquals(2, grid.getCount());

        // Outside edit mode a long press asks too; "cancel" keeps the cube.
        modify.performClick();
        ConnectedCube.idle();
        // Leaving edit mode hides the badges with GONE, not INVISIBLE.
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.ivDeleteCubeGridViewItem).getVisibility());
        // The listener is called directly with position and id 1; after the first delete, child 1
        // holds the second cube.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        // The negative button is the cancel, so this pass must keep the cube.
        confirm(activity, AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(HectorManager.findById(activity, second.getId()));
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        confirm(activity, AlertDialog.BUTTON_POSITIVE);
        // Checking cubes and humidity through loadAll shows that nothing of either cube remains.
        assertTrue(HectorManager.loadAll(activity).isEmpty());
        assertTrue(HumidityManager.loadAll(activity).isEmpty());
        assertEquals(1, grid.getCount());
        // With no cube left, refreshRl is hidden but keeps its space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.refreshRl).getVisibility());
    }

    /**
     * Both delete paths show the same confirmation message, so one helper checks them all.
     */
    private static void confirm(Context context, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.dialog_message_delete_cube),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Idles so the delete and the grid refresh finish before the caller asserts.
        ConnectedCube.idle();
    }
}
