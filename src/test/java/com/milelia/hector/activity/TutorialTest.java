/*
 * Drives the two-page tutorial with touch events and back presses, checking its page dots and the
 * screen it opens. assertDot compares a dot's background by the resource it was made from.
 */
package com.milelia.hector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.milelia.hector.R;
import com.milelia.hector.view.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void swipeToPageTwoWhoseButtonOpensTheList() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Runs the posted main-looper tasks before the pager's height is read below.
        shadowOf(Looper.getMainLooper()).idle();
        CustomViewPager pager = tutorial.findViewById(R.id.view_pager_tuto);
        ViewGroup dots = tutorial.findViewById(R.id.layoutDots);
        // There is one dot per page, and the first one is active.
        assertEquals(2, dots.getChildCount());
        assertDot(R.drawable.dot_active_tuto, dots.getChildAt(0));

        long t = SystemClock.uptimeMillis();
        // The touches are at half the pager's height so they land inside it.
        float y = pager.getHeight() / 2f;
        // This is a drag from x=600 to x=100 in five 100 px steps 20 ms apart, released at 120 ms.
        // The 500 px move to the left turns to page index 1.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, y, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 600 - 100 * i, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, y, 0));
        assertEquals(1, pager.getCurrentItem());
        assertDot(R.drawable.dot_unactive_tuto, dots.getChildAt(0));
        assertDot(R.drawable.dot_active_tuto, dots.getChildAt(1));

        // The button on the last page opens the cube list as a new task that clears the old one.
        tutorial.findViewById(R.id.buttonTuto).performClick();
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(HectorListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void backTwiceExits() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.onBackPressed();
        assertFalse(tutorial.isFinishing());
        // The first back only shows the back message, and the second, right after it, finishes.
        assertEquals(tutorial.getString(R.string.back_message), ShadowToast.getTextOfLatestToast());
        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing());
    }

    private static void assertDot(int drawable, View dot) {
        // Compares the resource id that the dot's background drawable was created from.
        assertEquals(drawable, shadowOf(dot.getBackground()).getCreatedFromResId());
    }
}
