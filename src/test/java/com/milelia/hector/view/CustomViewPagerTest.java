/*
 * Checks under Robolectric that the home screen's pager stays on its first page when a user drags
 * across it. The test goes through ConnectedCube to open the home activity, sends the pager a
 * hand-built touch sequence, lets the main looper run, then reads the current page.
 */
package com.milelia.hector.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.milelia.hector.R;
import com.milelia.hector.activity.ConnectedCube;
import com.milelia.hector.activity.HomeActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomViewPagerTest {

    @After
    public void tearDown() {
        // Clears sticky events so any posted during one test cannot reach the next.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void homeTabsIgnoreSwipes() {
        ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME);
        ActivityController<HomeActivity> home = ConnectedCube.open(null).home;
        CustomViewPager pager = home.get().findViewById(R.id.viewPager);

        // A slow drag from right to left over most of the page's width.
        float y = pager.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Each step moves 8% of the width: with a 720 px pager, x goes from 710 to 134 after
            // ten steps.
            float x = pager.getWidth() - 10 - step * pager.getWidth() * 0.08f;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 50, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, 10, y, 0));
        // Runs work the pager posted, such as a settling scroll, before the page is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, pager.getCurrentItem());
        home.pause().stop().destroy();
    }
}
