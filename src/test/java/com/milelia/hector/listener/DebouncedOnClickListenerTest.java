/*
 * Shares one DebouncedOnClickListener between two views and checks that it passes a click on
 * unless the same view was clicked within its interval, timing each view apart.
 */
package com.milelia.hector.listener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebouncedOnClickListenerTest {

    @Test
    public void dropsASecondClickOnTheSameViewWithinTheInterval() {
        List<View> clicked = new ArrayList<>();
        // As HomeFragment shares one listener between its bottom buttons.
        DebouncedOnClickListener listener = new DebouncedOnClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                clicked.add(v);
            }
        };
        // Plain views with no layout are enough, since performClick reaches the listener directly.
        View humidityButton = new View(RuntimeEnvironment.getApplication());
        View temperatureButton = new View(RuntimeEnvironment.getApplication());
        humidityButton.setOnClickListener(listener);
        temperatureButton.setOnClickListener(listener);

        // The second humidity click is dropped, while the temperature click right after it passes
        // because it is another view. 400 ms on, a humidity click passes, and one 200 ms later is
        // dropped, so the interval is over 200 ms and at most 400 ms of the looper's clock.
        humidityButton.performClick();
        humidityButton.performClick();
        temperatureButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        humidityButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        humidityButton.performClick();

        assertEquals(Arrays.asList(humidityButton, temperatureButton, humidityButton), clicked);
    }
}
