/*
 * Builds a version-2 HECTOR table by hand with one row, then opens the same file through
 * DatabaseUpgradeHelper and checks, through greenDAO's Database, that the table gained a
 * CELSIUS_MODE column and still holds its row.
 */
package com.milelia.hector.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.Database;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeHelperTest {

    @Test
    public void version2DatabaseGainsCelsiusModeAndKeepsItsCubes() {
        Context context = RuntimeEnvironment.getApplication();
        // Taking the path from getDatabasePath puts the file where a helper opened with the name
        // v2-db looks for it.
        SQLiteDatabase v2 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("v2-db"), null);
        // The version-2 schema has no CELSIUS_MODE column, so finding one later shows that the
        // upgrade added it.
        v2.execSQL("CREATE TABLE \"HECTOR\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, \"NAME\" TEXT,"
                + " \"MAC_ADDRESS\" TEXT, \"LAST_SYNC\" INTEGER, \"STATE\" INTEGER NOT NULL, \"ALTITUDE\" INTEGER,"
                + " \"TEMP_MIN\" INTEGER, \"TEMP_MAX\" INTEGER, \"HYGRO_MIN\" INTEGER, \"HYGRO_MAX\" INTEGER,"
                + " \"BATTERY_LEVEL\" REAL)");
        v2.execSQL("INSERT INTO HECTOR (NAME, MAC_ADDRESS, STATE) VALUES (?, ?, ?)", new Object[]{"Salon", "C0:FF:EE:00:00:01", 0});
        // The stored version 2 is what the helper sees as the old version, and closing frees the
        // file before the helper opens it.
        v2.setVersion(2);
        v2.close();

        Database db = new DatabaseUpgradeHelper(context, "v2-db").getWritableDb();

        List<String> columns = new ArrayList<>();
        Cursor info = db.rawQuery("PRAGMA table_info(HECTOR)", null);
        while (info.moveToNext()) {
            columns.add(info.getString(info.getColumnIndex("name")));
        }
        info.close();
        assertTrue(columns.toString(), columns.contains("CELSIUS_MODE"));
        Cursor rows = db.rawQuery("SELECT NAME FROM HECTOR", null);
        assertTrue(rows.moveToFirst());
        assertEquals("Salon", rows.getString(0));
        rows.close();
    }
}
