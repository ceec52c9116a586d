/*
 * Maps Temperature readings to and from the four-column TEMPERATURE table for greenDAO: id, hector
 * id, a floating-point value and a timestamp. Column n is bound at index n+1 in bindValues and
 * read at offset+n in readEntity, and the Properties ordinals give the same order, so all three
 * change together. The base class binds on insert and update, reads on load, and writes the key
 * back after insert.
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
 * DAO for table "TEMPERATURE".
 */
public class TemperatureDao extends AbstractDao<Temperature, Long> {

    public static final String TABLENAME = "TEMPERATURE";

    /**
     * Properties of entity Temperature. The ordinals are the column order of every statement.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property HectorId = new Property(1, Long.class, "hectorId", false, "HECTOR_ID");
        public final static Property Value = new Property(2, Double.class, "value", false, "VALUE");
        public final static Property Timestamp = new Property(3, Long.class, "timestamp", false, "TIMESTAMP");
    }

    public TemperatureDao(DaoConfig config) {
        super(config);
    }

    public TemperatureDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // VALUE is REAL here, unlike the INTEGER value columns of humidity and pressure, so
        // fractional degrees are kept.
        db.execSQL("CREATE TABLE " + constraint + "\"TEMPERATURE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"HECTOR_ID\" INTEGER," + // 1: hectorId
                "\"VALUE\" REAL," + // 2: value
                "\"TIMESTAMP\" INTEGER);"); // 3: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TEMPERATURE\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Temperature entity) {
        // Clearing old bindings means a null field binds as NULL instead of a value left from the
        // previous row.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // An unbound id lets SQLite choose the next row id on insert.
            stmt.bindLong(1, id);
        }
        Long hectorId = entity.getHectorId();
        if (hectorId != null) {
            stmt.bindLong(2, hectorId);
        }
        Double value = entity.getValue();
        if (value != null) {
            // Bound as a double to match the REAL column; readEntity reads it back with getDouble.
            stmt.bindDouble(3, value);
        }
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(4, timestamp);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Temperature entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key, at the start of this entity's columns in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Temperature readEntity(Cursor cursor, int offset) {
        Temperature entity = new Temperature();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Temperature entity, int offset) {
        // Each field becomes null when its column is NULL, so a missing reading is not mistaken
        // for 0.0.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHectorId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setTimestamp(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(Temperature entity, long rowId) {
        // Stores the new row id on the entity so later updates and deletes find that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Temperature entity) {
        // Null when the entity is null or has not been inserted.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Temperature entity) {
        // False until the entity has an id; it throws on a null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update calls for this entity type.
        return true;
    }
}
