// Stand-in for CrystalRangeSeekbar of the CrystalRangeSeekbar library
// (com.crystal.crystalrangeseekbar), which no reachable registry serves. Written from this app's
// callers only.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

/**
 * A bar with two thumbs choosing a whole-number range between a minimum and a maximum value.
 * Start values take effect on apply(). The listener is told the values when it is set, on apply()
 * and while a thumb is dragged.
 */
public class CrystalRangeSeekbar extends CrystalBar {

    private Bitmap rightThumb;
    private Bitmap rightThumbHighlight;
    private float maxStartValue = 100;
    private int selectedMax = 100;
    private OnRangeSeekbarChangeListener listener;

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRightThumbBitmap(Bitmap bitmap) {
        rightThumb = bitmap;
        requestLayout();
    }

    public void setRightThumbHighlightBitmap(Bitmap bitmap) {
        rightThumbHighlight = bitmap;
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStartValue = value;
        return this;
    }

    /** Moves the thumbs to the start values, within the range, and tells the listener. */
    public void apply() {
        selectedMin = clamp(minStartValue);
        selectedMax = clamp(maxStartValue);
        invalidate();
        notifyListener();
    }

    public Number getSelectedMaxValue() {
        return selectedMax;
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.valueChanged(selectedMin, selectedMax);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = valueToX(selectedMin);
        float right = valueToX(selectedMax);
        drawBar(canvas, left, right);
        drawThumb(canvas, pressedThumb == 1 ? leftThumbHighlight : leftThumb, left);
        drawThumb(canvas, pressedThumb == 2 ? rightThumbHighlight : rightThumb, right);
    }

    /** The nearer thumb; when they overlap, the side of the touch decides. */
    @Override
    int thumbAt(float x) {
        float left = valueToX(selectedMin);
        float right = valueToX(selectedMax);
        return Math.abs(x - left) < Math.abs(x - right) || (left == right && x < left) ? 1 : 2;
    }

    /** Moves the pressed thumb under x, never past the other thumb. */
    @Override
    void moveThumb(float x) {
        int value = clamp(xToValue(x));
        int oldMin = selectedMin;
        int oldMax = selectedMax;
        if (pressedThumb == 1) {
            selectedMin = Math.min(value, selectedMax);
        } else {
            selectedMax = Math.max(value, selectedMin);
        }
        invalidate();
        if (selectedMin != oldMin || selectedMax != oldMax) {
            notifyListener();
        }
    }
}
