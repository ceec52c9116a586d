// Stand-in for CrystalRangeSeekbar of the CrystalRangeSeekbar library
// (com.crystal.crystalrangeseekbar), which no reachable registry serves. Written from this app's
// callers only.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

/**
 * A bar with two thumbs choosing a whole-number range between a minimum and a maximum value.
 * Start values take effect on apply(). The listener is told the values when it is set, on apply()
 * and while a thumb is dragged.
 */
public class CrystalRangeSeekbar extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private Bitmap leftThumb;
    private Bitmap leftThumbHighlight;
    private Bitmap rightThumb;
    private Bitmap rightThumbHighlight;
    private float minValue = 0;
    private float maxValue = 100;
    private float minStartValue = 0;
    private float maxStartValue = 100;
    private int selectedMin = 0;
    private int selectedMax = 100;
    /** 0: none, 1: left thumb, 2: right thumb. */
    private int pressedThumb;
    private OnRangeSeekbarChangeListener listener;

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setStrokeWidth(4 * density);
    }

    public void setLeftThumbBitmap(Bitmap bitmap) {
        leftThumb = bitmap;
        requestLayout();
    }

    public void setLeftThumbHighlightBitmap(Bitmap bitmap) {
        leftThumbHighlight = bitmap;
    }

    public void setRightThumbBitmap(Bitmap bitmap) {
        rightThumb = bitmap;
        requestLayout();
    }

    public void setRightThumbHighlightBitmap(Bitmap bitmap) {
        rightThumbHighlight = bitmap;
    }

    public void setMinValue(float value) {
        minValue = value;
        invalidate();
    }

    public void setMaxValue(float value) {
        maxValue = value;
        invalidate();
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

    public Number getSelectedMinValue() {
        return selectedMin;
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

    private int clamp(float value) {
        return Math.round(Math.max(minValue, Math.min(maxValue, value)));
    }

    /** Half the thumb width: the bar is inset by it so the thumbs stay inside the view. */
    private float inset() {
        return (leftThumb != null ? leftThumb.getWidth() : 24 * density) / 2f;
    }

    private float valueToX(float value) {
        float span = maxValue - minValue;
        float fraction = span == 0 ? 0 : (value - minValue) / span;
        return inset() + fraction * (getWidth() - 2 * inset());
    }

    private float xToValue(float x) {
        float width = getWidth() - 2 * inset();
        float fraction = width <= 0 ? 0 : (x - inset()) / width;
        return minValue + fraction * (maxValue - minValue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = leftThumb != null ? leftThumb.getHeight() : (int) (24 * density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float left = valueToX(selectedMin);
        float right = valueToX(selectedMax);
        barPaint.setColor(Color.LTGRAY);
        canvas.drawLine(inset(), y, getWidth() - inset(), y, barPaint);
        barPaint.setColor(Color.rgb(255, 37, 109));
        canvas.drawLine(left, y, right, y, barPaint);
        drawThumb(canvas, pressedThumb == 1 ? leftThumbHighlight : leftThumb, left, y);
        drawThumb(canvas, pressedThumb == 2 ? rightThumbHighlight : rightThumb, right, y);
    }

    private void drawThumb(Canvas canvas, Bitmap bitmap, float x, float y) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight() / 2f, null);
        } else {
            canvas.drawCircle(x, y, 12 * density, barPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; when they overlap, the side of the touch decides.
                float left = valueToX(selectedMin);
                float right = valueToX(selectedMax);
                pressedThumb = Math.abs(x - left) < Math.abs(x - right)
                        || (left == right && x < left) ? 1 : 2;
                getParent().requestDisallowInterceptTouchEvent(true);
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = 0;
                invalidate();
                return true;
            default:
                return false;
        }
    }

    /** Moves the pressed thumb under x, never past the other thumb. */
    private void moveThumb(float x) {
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
