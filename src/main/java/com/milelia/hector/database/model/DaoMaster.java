/*
 * Ties the four entity DAOs to one greenDAO schema at version 3. The static helpers create or drop
 * every table, and the constructor registers each DAO class so the base class builds a config for
 * it. newSession passes that config map to a DaoSession. The nested OpenHelper creates all tables
 * when a database file is first created. A new entity has to be added to the create, drop and
 * register lists together.
 */
package com.milelia.hector.database.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 3): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the base class and the open helper. Raising it makes the helper treat
     * existing databases as needing an upgrade.
     */
    public static final int SCHEMA_VERSION = 3;

    /** Creates underlying database tables using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        HectorDao.createTable(db, ifNotExists);
        HumidityDao.createTable(db, ifNotExists);
        PressureDao.createTable(db, ifNotExists);
        TemperatureDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database tables using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        HectorDao.dropTable(db, ifExists);
        HumidityDao.dropTable(db, ifExists);
        PressureDao.dropTable(db, ifExists);
        TemperatureDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration adds a DaoConfig under the DAO class in the base class's map.
        // DaoSession looks configs up there, so a DAO left out here makes session construction
        // fail.
        registerDaoClass(HectorDao.class);
        registerDaoClass(HumidityDao.class);
        registerDaoClass(PressureDao.class);
        registerDaoClass(TemperatureDao.class);
    }

    public DaoSession newSession() {
        // The Session scope caches loaded entities per session, so loading the same key twice
        // returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates all tables on a fresh database; upgrades are left to subclasses.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            // Both constructors fix the version to SCHEMA_VERSION, so a caller cannot open the
            // database at another version.
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // Passing false means a plain CREATE TABLE, which fails if the table already exists.
            // Here it runs only on a brand-new database.
            createAllTables(db, false);
        }
    }
}
