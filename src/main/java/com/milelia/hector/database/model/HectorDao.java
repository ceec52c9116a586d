/*
 * Maps Hector objects to and from the twelve-column HECTOR table for greenDAO. The Properties
 * ordinals, the CREATE TABLE column order, the bind indexes and the cursor offsets must all agree:
 * column n is bound at index n+1 and read at offset+n. The base class calls bindValues for inserts
 * and updates, readEntity when loading rows, and updateKeyAfterInsert to copy the new row id back.
 * Changing a column means editing all four places together.
 */
package com.milelia.hector.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "HECTOR".
 */
public class HectorDao extends AbstractDao<Hector, Long> {

    /**
     * Same name that createTable and dropTable write into their SQL.
     */
    public static final String TABLENAME = "HECTOR";

    /**
     * Properties of entity Hector. The ordinals are the column order of every statement.
     */
    public static class Properties {
        /**
         * Only Id is flagged as the primary key; its column is named "_id" rather than "ID".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Mac_address = new Property(2, String.class, "mac_address", false, "MAC_ADDRESS");
        public final static Property Last_sync = new Property(3, Long.class, "last_sync", false, "LAST_SYNC");
        public final static Property State = new Property(4, boolean.class, "state", false, "STATE");
        public final static Property Altitude = new Property(5, Integer.class, "altitude", false, "ALTITUDE");
        public final static Property Temp_min = new Property(6, Integer.class, "temp_min", false, "TEMP_MIN");
        public final static Property Temp_max = new Property(7, Integer.class, "temp_max", false, "TEMP_MAX");
        public final static Property Hygro_min = new Property(8, Integer.class, "hygro_min", false, "HYGRO_MIN");
        public final static Property Hygro_max = new Property(9, Integer.class, "hygro_max", false, "HYGRO_MAX");
        public final static Property BatteryLevel = new Property(10, Double.class, "batteryLevel", false, "BATTERY_LEVEL");
        /** Added at schema version 3 (see DatabaseUpgradeHelper). */
        public final static Property CelsiusMode = new Property(11, Boolean.class, "celsiusMode", false, "CELSIUS_MODE");
    }

    public HectorDao(DaoConfig config) {
        super(config);
    }

    public HectorDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table is already there. Without it,
        // an existing table makes execSQL fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows. STATE is the only NOT
        // NULL column, matching the primitive boolean field.
        db.execSQL("CREATE TABLE " + constraint + "\"HECTOR\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"MAC_ADDRESS\" TEXT," + // 2: mac_address
                "\"LAST_SYNC\" INTEGER," + // 3: last_sync
                "\"STATE\" INTEGER NOT NULL ," + // 4: state
                "\"ALTITUDE\" INTEGER," + // 5: altitude
                "\"TEMP_MIN\" INTEGER," + // 6: temp_min
                "\"TEMP_MAX\" INTEGER," + // 7: temp_max
                "\"HYGRO_MIN\" INTEGER," + // 8: hygro_min
                "\"HYGRO_MAX\" INTEGER," + // 9: hygro_max
                "\"BATTERY_LEVEL\" REAL," + // 10: batteryLevel
                "\"CELSIUS_MODE\" INTEGER);"); // 11: celsiusMode
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists, dropping a table that is not there makes execSQL fail.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HECTOR\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Hector entity) {
        // A statement can be reused for many rows, so old bindings are cleared first. A null field
        // then stays unbound, and SQLite treats an unbound parameter as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 as NULL, and an INTEGER PRIMARY KEY column turns that into a
            // fresh row id on insert.
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String mac_address = entity.getMac_address();
        if (mac_address != null) {
            stmt.bindString(3, mac_address);
        }
        Long last_sync = entity.getLast_sync();
        if (last_sync != null) {
            stmt.bindLong(4, last_sync);
        }
        // The boolean is stored as 1 or 0 and is always bound, because its column is NOT NULL.
        stmt.bindLong(5, entity.getState() ? 1L : 0L);
        Integer altitude = entity.getAltitude();
        if (altitude != null) {
            stmt.bindLong(6, altitude);
        }
        Integer temp_min = entity.getTemp_min();
        if (temp_min != null) {
            stmt.bindLong(7, temp_min);
        }
        Integer temp_max = entity.getTemp_max();
        if (temp_max != null) {
            stmt.bindLong(8, temp_max);
        }
        Integer hygro_min = entity.getHygro_min();
        if (hygro_min != null) {
            stmt.bindLong(9, hygro_min);
        }
        Integer hygro_max = entity.getHygro_max();
        if (hygro_max != null) {
            stmt.bindLong(10, hygro_max);
        }
        Double batteryLevel = entity.getBatteryLevel();
        if (batteryLevel != null) {
            stmt.bindDouble(11, batteryLevel);
        }
        Boolean celsiusMode = entity.getCelsiusMode();
        if (celsiusMode != null) {
            // Tri-state column: true binds 1, false binds 0, and null leaves the column NULL.
            stmt.bindLong(12, celsiusMode ? 1L : 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Hector entity) {
        // Wraps the raw Android statement so both overloads share one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the key sits at offset + 0
        // even when other columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Hector readEntity(Cursor cursor, int offset) {
        Hector entity = new Hector();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Hector entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMac_address(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLast_sync(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        // There is no null check because the column is NOT NULL. Any nonzero value reads as true.
        entity.setState(cursor.getShort(offset + 4) != 0);
        entity.setAltitude(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setTemp_min(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setTemp_max(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setHygro_min(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setHygro_max(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setBatteryLevel(cursor.isNull(offset + 10) ? null : cursor.getDouble(offset + 10));
        // Checking for NULL first keeps older rows as null instead of false. For example, a stored
        // 0 gives false and a NULL gives null.
        entity.setCelsiusMode(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(Hector entity, long rowId) {
        // Writes the SQLite row id into the entity so later updates and deletes hit the same row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Hector entity) {
        // Returns null for a null entity as well as for one that has not been inserted.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Hector entity) {
        // Unlike getKey, this throws when given a null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Tells the base class that rows of this table may be updated in place as well as
        // inserted.
        return true;
    }
}
