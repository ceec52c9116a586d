/*
 * Checks the CSV export screen: choosing a measure and a period, then sending the file through the
 * share chooser or saving it to external storage. Each test writes readings straight through the
 * database managers, posts the sticky HectorEvent the screen takes its cube from, and sets the
 * month-download flags in PrefManager before the activity is built. tearDown removes sticky events
 * so no test sees another's cube. Expected CSV rows are built with hour(), which formats in the
 * JVM's time zone, so the checks hold in any zone the tests run in.
 */
package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.manager.PressureManager;
import com.milelia.hector.database.manager.TemperatureManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.database.model.Pressure;
import com.milelia.hector.database.model.Temperature;
import com.milelia.hector.event.HectorEvent;
import com.milelia.hector.util.PrefManager;
import com.milelia.hector.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    private static final long HOUR = 3600000L;

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void sendsThenSavesTheChosenReadingsAsCsv() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Granted first so the save path can run; the screen's behaviour without the permission is
        // not tested here.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long now = System.currentTimeMillis();
        // The day's lower bound: a reading stamped exactly at this time is exported and one an
        // hour earlier is not, so the bound is inclusive.
        long today = Tools.chooseTimePeriod(Tools.TimeChooser.DAY);
        long cube = ConnectedCube.store(ConnectedCube.MAC, "Salon").getId();
        storeTemperature(app, cube, now, 21.5);
        storeTemperature(app, cube, today, 20.5);
        storeTemperature(app, cube, today - HOUR, 19.5);
        storePressure(app, cube, now, 1002);
        // Pressures 3 and 9 days old: the one-week period must keep the first and drop the second.
        storePressure(app, cube, now - 3 * 24 * HOUR, 1001);
        storePressure(app, cube, now - 9 * 24 * HOUR, 1000);
        // What the home screen leaves for its drawer's screens: the cube and a finished download.
        EventBus.getDefault().postSticky(new HectorEvent(cube));
        PrefManager prefManager = new PrefManager(app);
        // Temperature and pressure are the two measures exported below, so only their month flags
        // are set.
        prefManager.setIsTempMonthOk(true);
        prefManager.setIsPressureMonthOk(true);
        ActivityController<ExportActivity> controller = Robolectric.buildActivity(ExportActivity.class).setup();
        ExportActivity export = controller.get();

        // Temperature of today, sent.
        export.findViewById(R.id.tvTempExport).performClick();
        export.findViewById(R.id.buttonExportCsv).performClick();
        // In the export dialog the positive button sends the file; the second export uses the
        // negative one to save it.
        clickOnLatestDialog(AlertDialog.BUTTON_POSITIVE);
        // The started activity is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.milelia.hector.provider", uri.getAuthority());
        // The provider's "files" path is the app's files folder.
        assertEquals("files", uri.getPathSegments().get(0));
        // Rows come oldest first under a semicolon-separated header: 20.5 at the start of today,
        // then 21.5 now; the 19.5 reading from an hour before today is left out.
        assertEquals("hectorName;date;temperature\n"
                        + "Salon;" + hour(today) + ";20.5\n"
                        + "Salon;" + hour(now) + ";21.5\n",
                read(new FileInputStream(new File(app.getFilesDir(), uri.getLastPathSegment()))));

        // Pressure of the last week, saved in the folder picked in the storage chooser.
        export.findViewById(R.id.tvPressureExport).performClick();
        export.findViewById(R.id.oneWeek).performClick();
        export.findViewById(R.id.buttonExportCsv).performClick();
        // The negative button opens the storage chooser, and the positive one then picks its
        // folder.
        clickOnLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        clickOnLatestDialog(AlertDialog.BUTTON_POSITIVE);
        File folder = Environment.getExternalStorageDirectory();
        // Only the start and end of the file name are matched, because the middle part varies from
        // run to run.
        File[] saved = folder.listFiles((dir, name) -> name.startsWith("HectorData_PRESSURE_") && name.endsWith(".csv"));
        assertEquals(1, saved.length);
        assertEquals("hectorName;date;pressure\n"
                        + "Salon;" + hour(now - 3 * 24 * HOUR) + ";1001\n"
                        + "Salon;" + hour(now) + ";1002\n",
                read(new FileInputStream(saved[0])));
        TextView snackbar = export.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("File saved in " + folder.getAbsolutePath(), snackbar.getText().toString());
        // The snackbar's action copies the folder's path to the clipboard.
        export.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(folder.getAbsolutePath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Takes the activity through the rest of its lifecycle before the test ends.
        controller.pause().stop().destroy();
    }

    private static void clickOnLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles the main looper so work posted by the click, such as the next dialog, exists
        // before the next getLatestDialog call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void storeTemperature(Application app, long cube, long timestamp, double value) {
        Temperature temperature = new Temperature();
        temperature.setHectorId(cube);
        temperature.setValue(value);
        temperature.setTimestamp(timestamp);
        TemperatureManager.insertOrReplace(app, temperature);
    }

    private static void storePressure(Application app, long cube, long timestamp, int value) {
        Pressure pressure = new Pressure();
        pressure.setHectorId(cube);
        pressure.setValue(value);
        pressure.setTimestamp(timestamp);
        PressureManager.insertOrReplace(app, pressure);
    }

    /** The CSV's date: the reading's hour. */
    private static String hour(long timestamp) {
        // Digits are not pattern letters, so the minutes are always written as 00: a reading at
        // 14:37 becomes 14:00, in the JVM's default time zone.
        return new SimpleDateFormat("dd/MM/yyyy HH:00").format(new Date(timestamp));
    }

    private static String read(InputStream in) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream;
        // an empty stream would make next() throw.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.next();
        }
    }

    /** A cube that is not active (no download service), before any month download. */
    @Test
    public void inactiveCubeKeepsTheExportButtonOnEachMeasure() {
        Hector cube = ConnectedCube.store(ConnectedCube.MAC, "Salon");
        // Saving the cube again with its state set to false makes it the inactive cube the test
        // needs.
        cube.setState(false);
        HectorManager.insertOrReplace(RuntimeEnvironment.getApplication(), cube);
        EventBus.getDefault().postSticky(new HectorEvent(cube.getId()));
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // The button must stay visible for all three measures even though no month-download flag
        // is set.
        for (int measure : new int[]{R.id.tvTempExport, R.id.tvHumiExport, R.id.tvPressureExport}) {
            export.findViewById(measure).performClick();
            assertEquals(View.VISIBLE, export.findViewById(R.id.buttonExportCsv).getVisibility());
        }
    }

    @Test
    public void aFolderThatCannotBeWrittenIsNotReportedSaved() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long cube = ConnectedCube.store(ConnectedCube.MAC, "Salon").getId();
        storePressure(app, cube, System.currentTimeMillis(), 1002);
        EventBus.getDefault().postSticky(new HectorEvent(cube));
        new PrefManager(app).setIsPressureMonthOk(true);
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        export.findViewById(R.id.tvPressureExport).performClick();
        export.findViewById(R.id.buttonExportCsv).performClick();
        // The storage opened in the chooser is gone (unmounted) when its folder is picked.
        clickOnLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        File folder = Environment.getExternalStorageDirectory();
        // File.delete removes a directory only when it is empty, so this also checks that nothing
        // was saved there before the pick.
        assertTrue(folder.delete());
        clickOnLatestDialog(AlertDialog.BUTTON_POSITIVE);
        TextView snackbar = export.findViewById(com.google.android.material.R.id.snackbar_text);
        // The write into the removed folder must produce the not-saved message instead of the
        // "File saved in" one.
        assertEquals(app.getString(R.string.export_file_not_saved), snackbar.getText().toString());
    }
}
