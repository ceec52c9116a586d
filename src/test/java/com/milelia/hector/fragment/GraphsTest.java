package com.milelia.hector.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calnolio.hectorlibrary.HectorService;
import com.calnolio.hectorlibrary.cube.CubeStandIn;
import com.google.android.material.tabs.TabLayout;
import com.milelia.hector.R;
import com.milelia.hector.activity.ConnectedCube;
import com.milelia.hector.activity.HomeActivity;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.manager.PressureManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.event.PartialDownloadEvent;
import com.milelia.hector.view.GraphView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GraphsTest {
    /** The app's clock (Joda): mid-June, so no daylight-saving change falls in the month shown. */
    private static final DateTime NOW = new DateTime(2026, 6, 15, 14, 37, 12);
    /** Readings on the hour back from 14:00: day from 00:00 (15), week from 8 June (183), month from 15 May (759). */
    private static final int[] PERIOD_POINTS = {15, 183, 759};
    private static final int[] PERIOD_BUTTONS = {R.id.oneDay, R.id.oneWeek, R.id.oneMonth};

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void eachTabDrawsItsPeriodsWithTheAlertBandAndADragShowsThePointUnderTheCentre() {
        DateTimeUtils.setCurrentMillisFixed(NOW.getMillis());
        HomeActivity home = openOfflineWithReadings();
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        List<Fragment> pages = home.getSupportFragmentManager().getFragments();

        // Temperature, day: the newest reading (14:00) is under the centre; the finger drags the
        // curve 250 px to the right (less the touch slop), five readings back at 50 px a reading.
        tabs.getTabAt(1).select();
        View page = pages.get(1).getView();
        page.findViewById(R.id.oneDay).performClick();
        ConnectedCube.idle();
        TextView value = page.findViewById(R.id.valueBottomBlockTv);
        TextView date = page.findViewById(R.id.dateBottomBlockTv);
        assertEquals("15/06/2026 14:00", date.getText().toString());
        ViewGroup scroll = page.findViewById(R.id.horiScrollViewTemp);
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int x = 100; x <= 300; x += 50) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 50, 0));
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 350, MotionEvent.ACTION_MOVE, 300, 50, 0));
        assertEquals("22.5°", value.getText().toString());
        assertEquals("15/06/2026 09:00", date.getText().toString());

        for (int tab = 1; tab <= 3; tab++) {
            tabs.getTabAt(tab).select();
            page = pages.get(tab).getView();
            GraphView graph = (GraphView) ((ViewGroup) ((ViewGroup) page.findViewById(
                    new int[]{R.id.horiScrollViewTemp, R.id.horiScrollViewHumi, R.id.horiScrollViewPressure}[tab - 1])).getChildAt(0)).getChildAt(0);
            for (int period = 0; period < 3; period++) {
                page.findViewById(PERIOD_BUTTONS[period]).performClick();
                ConnectedCube.idle();
                assertEquals(View.VISIBLE, graph.getVisibility());
                assertDrawn(graph, PERIOD_POINTS[period], tab != 3);
            }
        }
    }

    @Test
    public void aDownloadedPeriodWithoutReadingsShowsNoCurveAndRecreatedTabsTakeTheLastDownloadEvent() {
        DateTimeUtils.setCurrentMillisFixed(NOW.getMillis());
        EventBus.getDefault().removeAllStickyEvents();
        long hectorId = ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME).getId();
        CubeStandIn cube = new CubeStandIn(ConnectedCube.MAC, ConnectedCube.NAME);
        cube.setHistory(HectorService.SensorType.Temperature, Collections.nCopies(24, 21.5));
        cube.setHistory(HectorService.SensorType.Humidity, Collections.nCopies(24, 45));
        cube.setHistory(HectorService.SensorType.Pressure, Collections.nCopies(24, 1013));
        ActivityController<HomeActivity> home = ConnectedCube.open(cube).home;
        // The history stored, pressure last, then every period marked in as the download's end
        // marks them, and the graphs redrawn a second later.
        for (int i = 0; i < 2000 && PressureManager.getLastPressure(home.get(), hectorId) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        for (PartialDownloadEvent.ProgressChooser period : PartialDownloadEvent.ProgressChooser.values()) {
            EventBus.getDefault().postSticky(new PartialDownloadEvent(period));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Two days later the 24 hourly readings are in the week but not in the day.
        DateTimeUtils.setCurrentMillisFixed(NOW.plusDays(2).getMillis());
        TabLayout tabs = home.get().findViewById(R.id.tabLayout);
        for (int tab = 1; tab <= 3; tab++) {
            tabs.getTabAt(tab).select();
            View page = home.get().getSupportFragmentManager().getFragments().get(tab).getView();
            View graph = ((ViewGroup) ((ViewGroup) page.findViewById(
                    new int[]{R.id.horiScrollViewTemp, R.id.horiScrollViewHumi, R.id.horiScrollViewPressure}[tab - 1])).getChildAt(0)).getChildAt(0);
            page.findViewById(R.id.oneWeek).performClick();
            assertEquals(View.VISIBLE, graph.getVisibility());
            page.findViewById(R.id.oneDay).performClick();
            assertEquals(View.INVISIBLE, graph.getVisibility());
        }

        // The phone turned: the new tabs register while the download's last event is sticky.
        ShadowLog.clear();
        home.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventBus")) {
            assertFalse(item.msg, item.msg.startsWith("Could not dispatch event: " + PartialDownloadEvent.class));
        }
    }

    /**
     * A stored cube with thresholds 15-30 °C and 30-70 % and 800 hourly readings (every third one
     * above the maximum, the next below the minimum, the next between), not seen by the list's
     * scan: a tap on its cell opens its home screen offline.
     */
    private static HomeActivity openOfflineWithReadings() {
        Hector hector = ConnectedCube.store(ConnectedCube.MAC, ConnectedCube.NAME);
        hector.setTemp_min(15);
        hector.setTemp_max(30);
        hector.setHygro_min(30);
        hector.setHygro_max(70);
        HectorManager.insertOrReplace(RuntimeEnvironment.getApplication(), hector);
        DateTime lastHour = NOW.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
        for (int h = 0; h < 800; h++) {
            ConnectedCube.storeReadings(hector.getId(), lastHour.minusHours(h).getMillis(),
                    new double[]{32.5, 12.5, 22.5}[h % 3], new int[]{80, 20, 50}[h % 3], 1000 + h % 3 * 10);
        }
        return ConnectedCube.open(null).home.get();
    }

    /**
     * Draws the graph: one point a reading of the period and, with the band, the two threshold
     * lines with the readings above the maximum over the upper one and those below the minimum
     * under the lower one.
     */
    private static void assertDrawn(GraphView graph, int count, boolean band) {
        // An earlier frame: each draw places the points anew.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
        Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
        graph.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<PointF> points = graph.getAllPoints();
        assertEquals(count, points.size());
        assertEquals(band ? 2 : 0, drawn.getLinePaintHistoryCount());
        for (int i = 0; band && i < count; i++) {
            int kind = (count - 1 - i) % 3; // oldest first: 0 above, 1 below, 2 between
            assertEquals(kind == 0, points.get(i).y < drawn.getDrawnLine(0).startY);
            assertEquals(kind == 1, points.get(i).y > drawn.getDrawnLine(1).startY);
        }
    }
}
