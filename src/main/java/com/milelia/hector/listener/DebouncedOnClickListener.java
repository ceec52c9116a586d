package com.milelia.hector.listener;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A click listener that drops a click on a view coming within a short interval of the last
 * accepted click on that same view.
 */
public abstract class DebouncedOnClickListener implements View.OnClickListener {

    // Longer than the 400 ms gauge cross-fade.
    private static final long MINIMUM_INTERVAL = 500;

    private final Map<View, Long> lastClickMap = new WeakHashMap<>();

    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View clickedView) {
        Long previousClickTimestamp = lastClickMap.get(clickedView);
        long currentTimestamp = SystemClock.uptimeMillis();

        if (previousClickTimestamp == null || currentTimestamp - previousClickTimestamp > MINIMUM_INTERVAL) {
            lastClickMap.put(clickedView, currentTimestamp);
            onDebouncedClick(clickedView);
        }
    }
}
