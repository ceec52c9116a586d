package com.milelia.hector.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

/**
 * Room database of the notes and their folders, apart from the greenDAO database of readings.
 */
@Database(entities = {Task.class, Category.class}, version = 1, exportSchema = false)
@TypeConverters({DateConverter.class})
public abstract class AppDatabase extends RoomDatabase {

    public abstract DaoAccess daoAccess();
}
