package com.milelia.hector.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.milelia.hector.room.DatabaseClient;

import org.junit.rules.ExternalResource;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support for the notes screens, as a rule: DatabaseClient keeps its database for the whole
 * run, so each test gets a new one. AsyncTasks do their background work on an executor that
 * settle() drains.
 */
class NotesDatabase extends ExternalResource {
    final PausedExecutorService background = new PausedExecutorService();

    @Override
    protected void before() {
        fresh();
    }

    @Override
    protected void after() {
        fresh();
    }

    private void fresh() {
        DatabaseClient client = ReflectionHelpers.getStaticField(DatabaseClient.class, "mInstance");
        if (client != null) {
            client.getAppDatabase().close();
            ReflectionHelpers.setStaticField(DatabaseClient.class, "mInstance", null);
        }
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Runs the AsyncTasks' background work and the main looper until neither has anything left. */
    void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }
}
