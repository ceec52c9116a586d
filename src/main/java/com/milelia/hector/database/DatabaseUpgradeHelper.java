/*
 * Runs schema migrations when greenDAO reports a database version change. onUpgrade builds the
 * migration list, sorted by ascending target version, and applies in that order each migration
 * whose version exceeds the stored old version. Each migration pairs a version number with the SQL
 * it executes on the open database.
 */
package com.milelia.hector.database;

import android.content.Context;

import com.milelia.hector.database.model.DaoMaster;
import com.milelia.hector.database.model.HectorDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.greendao.database.Database;

public class DatabaseUpgradeHelper extends DaoMaster.OpenHelper {

    /**
     * Constructor.
     *
     * @param context  The context.
     * @param filename The database filename.
     */
    public DatabaseUpgradeHelper(Context context, String filename) {
        super(context, filename);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        List<Migration> migrationList = getMigrations();

        for (Migration migration : migrationList) {
            // A migration runs when the old version is below its target, so upgrading from 2 runs
            // MigrationV3 while upgrading from 3 or later skips it; newVersion is not consulted.
            if (oldVersion < migration.getVersion()) {
                migration.runMigration(db);
            }
        }
    }

    private List<Migration> getMigrations() {
        List<Migration> migrationList = new ArrayList<>();
        migrationList.add(new MigrationV3());

        // sort migrations
        Collections.sort(migrationList, new Comparator<Migration>() {
            @Override
            public int compare(Migration m1, Migration m2) {
                // Ascending order of the boxed versions puts older migrations before newer ones,
                // so a later ALTER can rely on columns added earlier.
                return m1.getVersion().compareTo(m2.getVersion());
            }
        });

        return migrationList;
    }

    private static interface Migration {
        Integer getVersion();
        void runMigration(Database db);
    }

    private static class MigrationV3 implements Migration {

        @Override
        public Integer getVersion() {
            return 3;
        }

        @Override
        public void runMigration(Database db) {
            // Adds the column named by the DAO's CelsiusMode property as INTEGER; existing rows
            // get NULL in it.
            db.execSQL("ALTER TABLE HECTOR ADD COLUMN " + HectorDao.Properties.CelsiusMode.columnName + " INTEGER");
        }
    }
}
