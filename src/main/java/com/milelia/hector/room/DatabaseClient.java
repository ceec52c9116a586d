/*
 * Lazily builds the process's single Room database and returns its holder from getInstance;
 * callers then reach the queries through getAppDatabase().daoAccess(), off the main thread.
 */
package com.milelia.hector.room;

import android.content.Context;

import androidx.room.Room;

/**
 * Holds the one AppDatabase of the process, built on the application context.
 */
public class DatabaseClient {

    private static final String DB_NAME = "hector-notes-db";

    private static DatabaseClient mInstance;

    private final AppDatabase appDatabase;

    private DatabaseClient(Context context) {
        appDatabase = Room.databaseBuilder(context, AppDatabase.class, DB_NAME).build();
    }

    /**
     * Synchronized so a first call from two threads still builds one database; later calls ignore
     * the context they pass.
     */
    public static synchronized DatabaseClient getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseClient(context.getApplicationContext());
        }
        return mInstance;
    }

    public AppDatabase getAppDatabase() {
        return appDatabase;
    }
}
