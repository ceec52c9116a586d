/*
 * Drives the home screen of a stored cube under Robolectric to save notes from the home tab's
 * bookmark and from each graph tab's save button, then reads them back in My notes and in a folder
 * page. Each test first stores a cube and its readings, marks the first fragment launch as done
 * and opens the home screen, calling db.settle() after each step that saves or loads. The helpers
 * saveNote, fragment, text and assertNote look views up by id in the latest dialog, in the home
 * screen's fragments or in a list row.
 */
package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.fragment.HomeFragment;
import com.milelia.hector.fragment.HumidityFragment;
import com.milelia.hector.fragment.PressureFragment;
import com.milelia.hector.fragment.TemperatureFragment;
import com.milelia.hector.room.Category;
import com.milelia.hector.room.DatabaseClient;
import com.milelia.hector.util.PrefManager;
import com.milelia.hector.util.Tools;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A note saved from the home tab's bookmark and from the temperature graph's save button
 * is listed in My notes with its date, values, description and folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveNoteTest {

    /**
     * JUnit builds a new SaveNoteTest for each test method, so each test gets a fresh rule
     * instance.
     */
    @Rule
    public final NotesDatabase db = new NotesDatabase();

    @Test
    public void notesSavedFromHomeAndGraphAreInMyNotes() {
        // A stored cube the scan did not find, with readings an earlier connection stored (today,
        // 00:00): the cube list opens the home screen for it without connecting.
        long time = Tools.chooseTimePeriod(Tools.TimeChooser.DAY);
        // The values 21.5, 45 and 1013 are what the dialogs later show as 21.5°C, 45% and 1013
        // hPa. The same time is formatted later to match the graph note's date.
        ConnectedCube.storeReadings(ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME).getId(), time, 21.5, 45, 1013);
        // As the history download of an earlier connection leaves it.
        new PrefManager(RuntimeEnvironment.getApplication()).setIsFirstTimeFragmentLaunch(false);

        HomeActivity home = ConnectedCube.open(null).home.get();
        db.settle();
        // A second folder besides the default one, for the graph's note.
        db.background.execute(() -> {
            Category garden = new Category();
            garden.setCatlabel("Garden");
            // This uses the home activity as its Context, so the home screen has to be open first.
            // The db.settle() after it comes before the bookmark click, so the dialog's folder
            // list is read after the insert.
            DatabaseClient.getInstance(home).getAppDatabase().daoAccess().insertCategory(garden);
        });
        db.settle();

        // The bookmark on the home tab opens the save dialog that saveNote fills; it shows the
        // temperature with the °C unit.
        fragment(home, HomeFragment.class).getView().findViewById(R.id.ivBookMark).performClick();
        // Folder index 0 is the default folder, which the folder grid later lists as My notes
        // holding 1 note.
        Dialog dialog = saveNote("Kitchen", 0);
        assertEquals("Temperature: 21.5°C", text(dialog, R.id.note_save_temp));
        assertEquals("Humidity: 45%", text(dialog, R.id.note_save_hum));
        assertEquals("Pressure: 1013 hPa", text(dialog, R.id.note_save_press));
        // The date is kept to check the Kitchen row in the list later, instead of computing an
        // expected value.
        String now = text(dialog, R.id.note_save_date);

        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tab index 1 holds the temperature graph, found by its type among the home screen's
        // fragments after the select.
        View graphTab = fragment(home, TemperatureFragment.class).getView();
        db.settle();
        // Dragging the graph picks the point under the centre, and its date.
        View scroll = graphTab.findViewById(R.id.horiScrollViewTemp);
        // The down at x=10 and the move to x=5 make a 5 px drag to the left at y=10. Both events
        // use downTime 0.
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 5, 10, 0));
        graphTab.findViewById(R.id.ivSaveFromGraph).performClick();
        // Only one reading is stored, so the picked point is the one at time, and its date in
        // dd/MM/yyyy HH:mm is what the dialog must show.
        String pointDate = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(time));
        // Folder index 1 is the Garden folder inserted above, index 0 being the default.
        assertEquals(pointDate, text(saveNote("Window", 1), R.id.note_save_date));

        // Drawer "My notes".
        ListView drawer = home.findViewById(R.id.left_drawer);
        // Drawer position 1 is My notes. The adapter builds the row view passed to the click, and
        // the intent it starts is replayed into a new EnregistrementsActivity.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        Intent intent = shadowOf(home).getNextStartedActivity();
        EnregistrementsActivity notes = Robolectric.buildActivity(EnregistrementsActivity.class, intent).setup().get();
        db.settle();
        RecyclerView list = notes.findViewById(R.id.recycler_enregistrements);
        // The two notes are listed in the order they were saved, the bookmark note first.
        assertEquals(2, list.getAdapter().getItemCount());
        assertNote(list.getChildAt(0), now, "21.5°C   45%   1013 hPa", "Kitchen");
        // The home tab's note writes °C after the temperature, while the graph's note writes only
        // °. In both, the values are separated by three spaces.
        assertNote(list.getChildAt(1), pointDate, "21.5°   45%   1013 hPa", "Window");

        // Folder tab: each note went to the folder picked in its dialog.
        notes.findViewById(R.id.linearlayoutDossier).performClick();
        db.settle();
        GridView folders = notes.findViewById(R.id.lstView);
        // The default folder comes first and holds only the Kitchen note, since the Window note
        // went to Garden.
        assertEquals("My notes", text(folders.getChildAt(0), R.id.note_category_label));
        assertEquals("1 note", text(folders.getChildAt(0), R.id.note_category_count));
        // Grid position 1 is Garden; its page title and its single note confirm the folder chosen
        // in the second dialog.
        folders.performItemClick(folders.getChildAt(1), 1, 1);
        EnregistrementsByCategoryActivity garden = Robolectric.buildActivity(EnregistrementsByCategoryActivity.class,
                shadowOf(notes).getNextStartedActivity()).setup().get();
        db.settle();
        assertEquals("Garden", text(garden.getWindow().getDecorView(), R.id.textView3));
        RecyclerView gardenNotes = garden.findViewById(R.id.rc_category_notes);
        assertEquals(1, gardenNotes.getAdapter().getItemCount());
        assertNote(gardenNotes.getChildAt(0), pointDate, "21.5°   45%   1013 hPa", "Window");
    }

    /**
     * The two readings are 60000 ms apart, and every graph tab saves the later one, at time +
     * 60000 with 23.0, 50 and 1000, without any drag.
     */
    @Test
    public void eachGraphTabSavesThePointItShowsWithoutADrag() {
        // Two readings today; each tab shows the newest one under the centre.
        long time = Tools.chooseTimePeriod(Tools.TimeChooser.DAY);
        long hectorId = ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME).getId();
        ConnectedCube.storeReadings(hectorId, time, 21.5, 45, 1013);
        ConnectedCube.storeReadings(hectorId, time + 60000, 23.0, 50, 1000);
        new PrefManager(RuntimeEnvironment.getApplication()).setIsFirstTimeFragmentLaunch(false);
        HomeActivity home = ConnectedCube.open(null).home.get();
        db.settle();

        String newest = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(time + 60000));
        List<Class<? extends Fragment>> tabs = Arrays.asList(TemperatureFragment.class, HumidityFragment.class, PressureFragment.class);
        // Tabs 1 to 3 map to list entries 0 to 2 through tab - 1.
        for (int tab = 1; tab <= 3; tab++) {
            ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(tab).select();
            fragment(home, tabs.get(tab - 1)).getView().findViewById(R.id.ivSaveFromGraph).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(newest, text(dialog, R.id.note_save_date));
            // The three fields are joined with commas so one assert covers them all. A graph note
            // shows the temperature with ° only.
            assertEquals("Temperature: 23.0°, Humidity: 50%, Pressure: 1000 hPa", text(dialog, R.id.note_save_temp)
                    + ", " + text(dialog, R.id.note_save_hum) + ", " + text(dialog, R.id.note_save_press));
            // The dialog is closed without saving, so the next tab's click opens a new latest
            // dialog and no note is stored.
            dialog.dismiss();
            db.settle();
        }
    }

    /**
     * The offsets and altitude apply the same way on every tab: 23.0 + 1 = 24.0°, 50 - 2 = 48% and
     * 1000 + 3 + 20 = 1023 hPa.
     */
    @Test
    public void eachGraphTabSavesTheValuesWithOffsetsAndAltitudeAsTheTabsShowThem() {
        // Offsets as Calibration saves them: +1 °C, -2 %, +3 hPa; the cube stands at 170 m (+20 hPa).
        RuntimeEnvironment.getApplication().getSharedPreferences("OFFSET", Context.MODE_PRIVATE).edit()
                .putInt("pickerTemp", 1).putInt("pickerHum", -2).putInt("pickerPress", 3).apply();
        Hector hector = ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME);
        hector.setAltitude(170);
        // The altitude is set on the stored row and written back before the reading is added under
        // the same id.
        HectorManager.insertOrReplace(RuntimeEnvironment.getApplication(), hector);
        ConnectedCube.storeReadings(hector.getId(), Tools.chooseTimePeriod(Tools.TimeChooser.DAY), 23.0, 50, 1000);
        new PrefManager(RuntimeEnvironment.getApplication()).setIsFirstTimeFragmentLaunch(false);
        HomeActivity home = ConnectedCube.open(null).home.get();
        db.settle();

        List<Class<? extends Fragment>> tabs = Arrays.asList(TemperatureFragment.class, HumidityFragment.class, PressureFragment.class);
        // This is each tab's bottom value for its own quantity, in tab order.
        String[] shown = {"24.0°", "48%", "1023 hPa"};
        for (int tab = 1; tab <= 3; tab++) {
            ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(tab).select();
            View page = fragment(home, tabs.get(tab - 1)).getView();
            // The page must already show the adjusted value, so the dialog's fields are compared
            // with what the tabs display.
            assertEquals(shown[tab - 1], text(page, R.id.valueBottomBlockTv));
            page.findViewById(R.id.ivSaveFromGraph).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Temperature: 24.0°, Humidity: 48%, Pressure: 1023 hPa", text(dialog, R.id.note_save_temp)
                    + ", " + text(dialog, R.id.note_save_hum) + ", " + text(dialog, R.id.note_save_press));
            dialog.dismiss();
            db.settle();
        }
    }

    /**
     * In the dialog just opened: waits for its folders, types the description, picks the folder
     * and saves.
     */
    private Dialog saveNote(String description, int folder) {
        // This takes the latest dialog, so the caller must have just clicked the button that opens
        // it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        db.settle();
        ((EditText) dialog.findViewById(R.id.note_save_desc)).setText(description);
        ((Spinner) dialog.findViewById(R.id.note_save_folder)).setSelection(folder);
        // The dialog is returned after saving so callers can still read its date field.
        dialog.findViewById(R.id.note_save_button).performClick();
        db.settle();
        return dialog;
    }

    /**
     * Checks one row of a notes list, reading its date, its joined values and its description,
     * each by its own view id.
     */
    private static void assertNote(View item, String date, String values, String description) {
        assertEquals(date, text(item, R.id.note_task_date));
        assertEquals(values, text(item, R.id.note_task_values));
        assertEquals(description, text(item, R.id.note_task_desc));
    }

    /**
     * Returns the first fragment of the requested type among the home screen's fragments, and
     * fails with the type's simple name when none is attached.
     */
    private static <T extends Fragment> T fragment(HomeActivity home, Class<T> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * Accepts a Dialog or a View as parent because a Dialog is not a View. Any other parent type,
     * or a view that is not a TextView, throws ClassCastException.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
