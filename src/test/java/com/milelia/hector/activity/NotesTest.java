/*
 * Drives the notes screens through user actions against a Room database that the NotesDatabase
 * rule replaces for each test. openMyNotes prepares the shared Documents folder the CSV goes to,
 * seeds two folders and three notes off the main thread, then opens the list. Each action goes
 * through a helper that performs it and then settles, draining the AsyncTask executor and the main
 * looper, so assertions see finished database work. Shared text and CSV files are read from the
 * chooser intent the screen started; CSV content is read from the file itself.
 */
package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.milelia.hector.R;
import com.milelia.hector.room.Category;
import com.milelia.hector.room.DaoAccess;
import com.milelia.hector.room.DatabaseClient;
import com.milelia.hector.room.Task;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * My notes: the list, the folders grid, a folder's screen and a note's detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * The export writes to this fixed path; the expected content URI serves it under the
     * provider's documents root.
     */
    private static final File CSV = new File("/storage/emulated/0/Documents/hector_notes.csv");
    /**
     * Columns are separated by semicolons, and exported() compares the header exactly.
     */
    private static final String HEADER = "Category;Date;Temperature (°C);Pressure (hPa);Humidity (%);Description";

    @Rule
    public final NotesDatabase db = new NotesDatabase();
    private EnregistrementsActivity notes;

    /**
     * The device's shared storage and the storage permission granted, two folders holding three
     * notes, then the My notes screen.
     */
    @Before
    public void openMyNotes() throws Exception {
        // Where the app writes its CSV; FileProvider keeps the roots it first read for the run.
        new File("/storage/emulated/0/Documents").mkdirs();
        // Removes an earlier test's file so that an old CSV cannot pass exported().
        CSV.delete();
        // Points shared storage at the same folder the CSV path uses.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Runs through onDatabase because Room rejects queries on the main thread.
        onDatabase(() -> {
            DaoAccess dao = dao();
            // The notes below refer to these folders as 1 and 2 in insertion order, which depends
            // on the new database numbering them from 1.
            for (String label : new String[]{"My notes", "Garden"}) {
                Category category = new Category();
                category.setCatlabel(label);
                dao.insertCategory(category);
            }
            dao.insertTask(task(1, 10, "21.5°C", "45%", "1013 hPa", "Kitchen"));
            dao.insertTask(task(1, 11, "19.0°C", "50%", "1002 hPa", "Bedroom"));
            dao.insertTask(task(2, 12, "12.5°C", "70%", "998 hPa", "Window"));
            return null;
        });
        notes = Robolectric.buildActivity(EnregistrementsActivity.class).setup().get();
        // Lets the screen's first load finish before any test looks at the list.
        db.settle();
    }

    @Test
    public void listSearchShareCsvMoveDelete() throws Exception {
        RecyclerView list = notes.findViewById(R.id.recycler_enregistrements);
        assertEquals(3, list.getAdapter().getItemCount());
        // "bed" matches only Bedroom, so the filter ignores case.
        search(R.id.editTextSearchFromListe, "bed");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bedroom", text(list.getChildAt(0), R.id.note_task_desc));
        search(R.id.editTextSearchFromListe, "");
        assertEquals(3, list.getAdapter().getItemCount());

        // Without a selection: everything, as text and as CSV; delete only tells how to select.
        click(R.id.ivShareFromEnregistrements);
        // With nothing selected, every note is shared, in seeded order, each with its own trailing
        // blank line.
        assertEquals(share("My notes", 10, "21.5°C", "45%", "1013 hPa") + share("My notes", 11, "19.0°C", "50%", "1002 hPa")
                + share("Garden", 12, "12.5°C", "70%", "998 hPa"), sharedText());
        click(R.id.ivCsvExport);
        // Units are stripped in the CSV: 21.5°C becomes 21.5, 45% becomes 45 and "1013 hPa"
        // becomes "1013 " with its trailing space kept.
        assertEquals(Arrays.asList(HEADER, "My notes;01/05/2024 10:30;21.5;1013 ;45;Kitchen",
                "My notes;01/05/2024 11:30;19.0;1002 ;50;Bedroom", "Garden;01/05/2024 12:30;12.5;998 ;70;Window"), exported());
        click(R.id.ivdeleteFromEnregistrements);
        assertEquals(notes.getString(R.string.delete_button_toast), ShadowToast.getTextOfLatestToast());

        // A long press selects; the actions then take the selection.
        longPress(list, 1);
        click(R.id.ivCsvExport);
        assertEquals(Arrays.asList(HEADER, "My notes;01/05/2024 11:30;19.0;1002 ;50;Bedroom"), exported());
        longPress(list, 0);
        click(R.id.ivMoveFromEnregistrements);
        // Folder 2 ends with two notes, so item 1 is the Garden folder and exactly one note was
        // moved.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, onDatabase(() -> dao().getCount(2)).intValue());
        longPress(list, 0);
        click(R.id.ivdeleteFromEnregistrements);
        // The neutral button confirms the delete here: the list goes from 3 to 2 notes.
        button(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, list.getAdapter().getItemCount());
        longPress(list, 0);
        click(R.id.ivShareFromEnregistrements);
        // After the delete, position 0 holds the Bedroom note, the only one shared.
        assertEquals(share("My notes", 11, "19.0°C", "50%", "1002 hPa"), sharedText());
        // Sharing ends the selection: the next long press starts a new one.
        longPress(list, 0);
        click(R.id.ivMoveFromEnregistrements);
        // The move dialog's title shows that this long press made a new selection for the action
        // to use.
        assertEquals(notes.getString(R.string.move_selection_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void foldersCreateSearchOpenSelectShareCsvDelete() throws Exception {
        // Switches the screen to the folders grid.
        click(R.id.linearlayoutDossier);
        GridView grid = notes.findViewById(R.id.lstView);
        click(R.id.ivNouveauDossierFromFolderView);
        // Confirming with an empty name only shows a warning; the later count of 3 shows that no
        // folder was made.
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(notes.getString(R.string.dialog_empty_category_warning), ShadowToast.getTextOfLatestToast());
        click(R.id.ivNouveauDossierFromFolderView);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Cellar");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Cellar", text(grid.getChildAt(2), R.id.note_category_label));
        // A new folder shows its count in the plural, even for zero.
        assertEquals("0 notes", text(grid.getChildAt(2), R.id.note_category_count));

        // "gar" keeps only Garden, again regardless of case.
        search(R.id.editTextSearch, "gar");
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = shadowOf(notes).getNextStartedActivity();
        // The opened folder arrives as a serialized Category under the INTENT_CATEGORY key.
        assertEquals("Garden", ((Category) open.getSerializableExtra("INTENT_CATEGORY")).getCatlabel());
        search(R.id.editTextSearch, "");

        // The "×" button leaves the selection with no folder still selected.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        // After the × button, the next long press starts from an empty selection.
        click(R.id.fabLeaveSelectedMode);

        // Selected folders: their notes are shared, exported, then deleted with them.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        click(R.id.ivShareFromFolderView);
        assertEquals(share("Garden", 12, "12.5°C", "70%", "998 hPa"), sharedText());
        click(R.id.ivCSVfromFolderView);
        assertEquals(Arrays.asList(HEADER, "Garden;01/05/2024 12:30;12.5;998 ;70;Window"), exported());
        // In selection mode a click adds My notes to the selection instead of opening it, so both
        // seeded folders are deleted and only Cellar is left.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        click(R.id.ivdeleteCategoryFromFolderView);
        button(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Cellar", text(grid.getChildAt(0), R.id.note_category_label));
        // All three notes went with their folders.
        assertEquals(0, onDatabase(() -> dao().getAll()).size());

        // One folder at least stays, however the folders were selected.
        click(R.id.ivNouveauDossierFromFolderView);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Attic");
        button(DialogInterface.BUTTON_POSITIVE);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        // Both remaining folders are selected, so the delete would leave none.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        click(R.id.ivdeleteCategoryFromFolderView);
        button(DialogInterface.BUTTON_NEUTRAL);
        // Deleting every folder is refused with a toast, and both folders stay in the database.
        assertEquals(notes.getString(R.string.toast_prevent_deletion_of_all_categories), ShadowToast.getTextOfLatestToast());
        assertEquals(2, onDatabase(() -> dao().getAllCategories()).size());
    }

    @Test
    public void folderScreenRenameShareCsvDeleteSelected() throws Exception {
        click(R.id.linearlayoutDossier);
        GridView grid = notes.findViewById(R.id.lstView);
        // Opens the first folder, My notes, whose notes belong to folder 1.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // A description with the separator and quotes, which the CSV quotes.
        onDatabase(() -> {
            // The first note of folder 1 is the Kitchen note.
            Task kitchen = dao().getCategory(1).get(0);
            kitchen.setDesc("Kitchen; \"big\" table");
            dao().updateTask(kitchen);
            return null;
        });
        // Built after the edit, so the folder screen loads the changed description.
        EnregistrementsByCategoryActivity folder = Robolectric.buildActivity(EnregistrementsByCategoryActivity.class,
                shadowOf(notes).getNextStartedActivity()).setup().get();
        db.settle();
        RecyclerView list = folder.findViewById(R.id.rc_category_notes);
        // Folder 1 holds the two seeded notes.
        assertEquals(2, list.getAdapter().getItemCount());

        folder.findViewById(R.id.ivEditTitle).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Home");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Home", ((TextView) folder.findViewById(R.id.textView3)).getText().toString());
        folder.findViewById(R.id.ivShareFromCategory).performClick();
        db.settle();
        // The shared text already uses the new name, Home.
        assertEquals(share("Home", 10, "21.5°C", "45%", "1013 hPa") + share("Home", 11, "19.0°C", "50%", "1002 hPa"),
                sharedText(folder));

        longPress(list, 0);
        folder.findViewById(R.id.ivCSVFromCategory).performClick();
        db.settle();
        // The field holding ; and quotes is wrapped in quotes with each inner quote doubled:
        // Kitchen; "big" table becomes "Kitchen; ""big"" table".
        assertEquals(Arrays.asList(HEADER, "Home;01/05/2024 10:30;21.5;1013 ;45;\"Kitchen; \"\"big\"\" table\""), exported(folder));
        longPress(list, 1);
        folder.findViewById(R.id.ivShareFromCategory).performClick();
        db.settle();
        // Only the Bedroom note is shared, so the CSV export ended the earlier selection.
        assertEquals(share("Home", 11, "19.0°C", "50%", "1002 hPa"), sharedText(folder));
        longPress(list, 1);
        folder.findViewById(R.id.ivDeleteCategory).performClick();
        button(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, list.getAdapter().getItemCount());
        // The list shows the description as typed; CSV quoting applies only to the file.
        assertEquals("Kitchen; \"big\" table", text(list.getChildAt(0), R.id.note_task_desc));
    }

    @Test
    public void noteDetailEditShareChangeFolderDelete() throws Exception {
        RecyclerView list = notes.findViewById(R.id.recycler_enregistrements);
        // The first row is the Kitchen note.
        list.getChildAt(0).performClick();
        EnregistrementDetailActivity detail = Robolectric.buildActivity(EnregistrementDetailActivity.class,
                shadowOf(notes).getNextStartedActivity()).setup().get();
        db.settle();
        assertEquals("My notes", text(detail, R.id.tvDetailFolder));
        // The detail screen puts the time on its own line below the date.
        assertEquals("01/05/2024\n10:30", text(detail, R.id.tvDetailDate));
        assertEquals("21.5°C 45% 1013 hPa Kitchen", text(detail, R.id.tvDetailTemp) + " " + text(detail, R.id.tvDetailHum)
                + " " + text(detail, R.id.tvDetailPress) + " " + text(detail, R.id.tvDetailNote));

        detail.findViewById(R.id.ivShare).performClick();
        // Detail sharing has its own format: "My Note" as the label, the date and time on two
        // lines, no description and no trailing blank line.
        assertEquals("My Note : My notes\nDate : 01/05/2024\n10:30\nTemperature : 21.5°C\nHumidity : 45%\nPressure : 1013 hPa",
                sharedText(detail));
        detail.findViewById(R.id.ivEditNote).performClick();
        EditText edit = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The edit dialog opens with the current description filled in.
        assertEquals("Kitchen", edit.getText().toString());
        edit.setText("Kitchen table");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Kitchen table", text(detail, R.id.tvDetailNote));
        detail.findViewById(R.id.ivChangeFolder).performClick();
        // Item 1 moves the note to folder 2, which then holds two notes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        button(DialogInterface.BUTTON_POSITIVE);
        List<Task> garden = onDatabase(() -> dao().getCategory(2));
        assertEquals(2, garden.size());
        // The moved note keeps its edited description.
        assertEquals("Kitchen table", garden.get(0).getDesc());

        detail.findViewById(R.id.ivDelete).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, onDatabase(() -> dao().getAll()).size());
        // After the delete, the detail screen starts the notes list.
        assertEquals(EnregistrementsActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    private static Task task(int folder, int hour, String temp, String hum, String press, String desc) {
        Task task = new Task();
        task.setIdCategory(folder);
        // Calendar months count from zero, so month index 4 is the fifth month, written 05 in the
        // expected strings; every note is at minute 30.
        task.setDate(new GregorianCalendar(2024, 4, 1, hour, 30).getTime());
        task.setTemp(temp);
        task.setHum(hum);
        task.setPress(press);
        task.setDesc(desc);
        return task;
    }

    /** One note as the share text gives it; all seeded notes are dated 01/05/2024 at half past the hour. */
    private static String share(String folder, int hour, String temp, String hum, String press) {
        // Each note ends with a blank line, so the texts of several notes are joined with plain
        // concatenation.
        return "Note : " + folder + "\nDate : 01/05/2024 " + hour + ":30\nTemperature : " + temp + "\nHumidity : " + hum
                + "\nPressure : " + press + "\n\n";
    }

    private String sharedText() {
        return sharedText(notes);
    }

    private static String sharedText(Activity activity) {
        // The share goes through a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private List<String> exported() throws Exception {
        return exported(notes);
    }

    /** The CSV file's lines, after checking that the chooser offers it through the FileProvider. */
    private static List<String> exported(Activity activity) throws Exception {
        // Each call takes one started activity, so every call must match exactly one export.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        // The documents segment is the provider's root for the Documents folder that CSV lives in.
        assertEquals(Uri.parse("content://com.milelia.hector.provider/documents/hector_notes.csv"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // readAllLines decodes UTF-8, which the ° signs in the header need in order to match.
        return Files.readAllLines(CSV.toPath());
    }

    private void click(int id) {
        notes.findViewById(id).performClick();
        // Settles after each click so database work started by the click is done before the next
        // step.
        db.settle();
    }

    private void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        db.settle();
    }

    private void longPress(RecyclerView list, int position) {
        list.getChildAt(position).performLongClick();
        db.settle();
    }

    /** Types into a search field; the filter runs on its own thread. */
    private void search(int id, String text) {
        ((EditText) notes.findViewById(id)).setText(text);
        // Copies the loopers before iterating and skips the main one, since settle() idles it; the
        // filter's thread runs first so that settle() can deliver the results it posts.
        for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        db.settle();
    }

    private static String text(Object parent, int id) {
        // Takes an activity or a view, so the same helper reads screen fields and list rows.
        TextView view = parent instanceof Activity ? ((Activity) parent).findViewById(id)
                : ((View) parent).findViewById(id);
        return view.getText().toString();
    }

    private static DaoAccess dao() {
        return DatabaseClient.getInstance(RuntimeEnvironment.getApplication()).getAppDatabase().daoAccess();
    }

    /** Runs a query off the main thread, as Room requires. */
    private <T> T onDatabase(Callable<T> query) throws Exception {
        // The paused executor only queues the query, runAll then runs it along with any other
        // queued background work, so get() never waits.
        Future<T> result = db.background.submit(query);
        db.background.runAll();
        return result.get();
    }
}
