/*
 * Snaps a horizontally scrolling chart to its data points. The view builds its own LinearLayout
 * holding one GraphView and keeps that graph's live point list. While the user drags, it reports
 * the index of the point nearest the scroll offset to a HoriScrollViewEventListener. On release or
 * cancel, it smooth-scrolls to that point's x position. Positions and spacing come from the
 * GraphView, so snapping lands on data only after the graph has had data set and has drawn once.
 */
package com.milelia.hector.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.core.view.GestureDetectorCompat;

import com.milelia.hector.listener.HoriScrollViewEventListener;

import java.util.List;

public class CustomHorizontalScrollView extends HorizontalScrollView {

    private static final String TAG = "CustomHorizontalScrollView";
    /**
     * These three pixel and velocity thresholds are read only by onFling.
     */
    private static final int SWIPE_MIN_DISTANCE = 500;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private final GestureDetectorCompat mGestureDetector =
            new GestureDetectorCompat(getContext(), new MyGestureDetector());
    private float mStartDragX;
    private HoriScrollViewEventListener eventListener;
    private GraphView graph;
    /**
     * This is the same list object the GraphView clears and refills on every draw, so it shows the
     * last drawn positions without being fetched again.
     */
    private List<PointF> points;
    private float dxValue;
    private int indexTemp;
    private int index;

    public CustomHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(linearLayout);

        graph = new GraphView(getContext());
        linearLayout.addView(graph);

        graph = (GraphView) linearLayout.getChildAt(0);
        points = graph.getAllPoints();

        // Posting defers installing the listener to the view's message queue. The gesture detector
        // sees each event first; because onDown returns true, a down event is consumed there, and
        // the branches below handle only later events.
        post(() -> setOnTouchListener((v, event) -> {
            if (mGestureDetector.onTouchEvent(event)) {
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                // snap to the nearest graph point
                dxValue = graph.getDxValue();
                // The scroll offset divided by the point spacing gives the nearest point index.
                // For example, scrollX 130 with spacing 50 rounds 2.6 to index 3, whose x after a
                // clear() is 150. An index past the last point scrolls back to 0.
                indexTemp = Math.round(getScrollX() / dxValue);

                if (indexTemp < points.size()) {
                    index = Math.round(points.get(indexTemp).x);
                } else {
                    index = 0;
                }

                // Returning true keeps the release from HorizontalScrollView's own touch handling,
                // so this smooth scroll alone decides where the content rests.
                smoothScrollTo(index, 0);

                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                dxValue = graph.getDxValue();
                // Move events return false so normal scrolling continues. The listener gets the
                // index computed as for the snap, and this index is not bounded by the point
                // count.
                indexTemp = Math.round(getScrollX() / dxValue);

                if (eventListener != null) eventListener.onEvent(indexTemp);
            }
            return false;
        }));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the X of a down event is stored; whether to intercept is left to
        // HorizontalScrollView.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mStartDragX = event.getX();
                break;
            default:
        }

        return super.onInterceptTouchEvent(event);
    }

    public void setCustomEventListener(HoriScrollViewEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public boolean isCustomEventListenerCreate() {
        return eventListener != null;
    }

    private class MyGestureDetector implements GestureDetector.OnGestureListener {
        private MotionEvent mLastOnDownEvent = null;

        @Override
        public boolean onDown(MotionEvent e) {
            mLastOnDownEvent = e;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE &&
                        Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    return false;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE &&
                        Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    return false;
                }
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }
    }
}
