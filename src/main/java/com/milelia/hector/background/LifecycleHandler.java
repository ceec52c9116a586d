/*
 * Keeps one process-wide count of started activities by registering itself for activity lifecycle
 * callbacks, and answers foreground and background queries from that count. init registers the
 * single instance once, and get calls init lazily through the application context, so either can
 * be called first. Only the start and stop callbacks change any state; the rest are empty.
 */
package com.milelia.hector.background;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tells whether the app has a visible activity. Started activities are counted, so an
 * activity is already counted when its own onResume runs.
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static LifecycleHandler instance;

    /**
     * Goes up on each activity start and down on each stop. Any value above zero means at least
     * one activity is started.
     */
    private int started;

    public static void init(Application application) {
        if (instance == null) {
            instance = new LifecycleHandler();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static LifecycleHandler get(Context context) {
        if (instance == null) {
            // The application context is cast to Application because registering the callbacks
            // needs one.
            init((Application) context.getApplicationContext());
        }
        return instance;
    }

    public boolean isForeground() {
        return started > 0;
    }

    public boolean isBackground() {
        return !isForeground();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Paired with the decrement in onActivityStopped, so the count goes back to zero once
        // every started activity has stopped.
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
