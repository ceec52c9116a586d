// Stand-in for CrystalSeekbar of the CrystalRangeSeekbar library
// (com.crystal.crystalrangeseekbar), which no reachable registry serves. Written from this app's
// callers only.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

/**
 * A bar with one thumb choosing a whole number between a minimum and a maximum value. The start
 * value takes effect on apply(). The listener is told the value when it is set, on apply() and
 * while the thumb is dragged.
 */
public class CrystalSeekbar extends CrystalBar {

    private OnSeekbarChangeListener listener;

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrystalSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    /** Moves the thumb to the start value, within the range, and tells the listener. */
    public void apply() {
        selectedMin = clamp(minStartValue);
        invalidate();
        notifyListener();
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        this.listener = listener;
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.valueChanged(selectedMin);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = valueToX(selectedMin);
        drawBar(canvas, inset(), x);
        drawThumb(canvas, pressedThumb == 1 ? leftThumbHighlight : leftThumb, x);
    }

    @Override
    int thumbAt(float x) {
        return 1;
    }

    /** Moves the thumb under x. */
    @Override
    void moveThumb(float x) {
        int value = clamp(xToValue(x));
        invalidate();
        if (value != selectedMin) {
            selectedMin = value;
            notifyListener();
        }
    }
}
