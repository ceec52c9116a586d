// Shared part of the stand-ins for CrystalSeekbar and CrystalRangeSeekbar of the
// CrystalRangeSeekbar library (com.crystal.crystalrangeseekbar), which no reachable registry
// serves. Written from this app's callers only.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar whose thumbs choose whole numbers between a minimum and a maximum value; the left thumb
 * holds the selected minimum. A thumb follows the finger from the touch that takes it.
 */
abstract class CrystalBar extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    Bitmap leftThumb;
    Bitmap leftThumbHighlight;
    float minValue = 0;
    float maxValue = 100;
    float minStartValue = 0;
    int selectedMin = 0;
    /** 0: none, 1: left thumb, 2: right thumb. */
    int pressedThumb;

    CrystalBar(Context context, AttributeSet attrs) {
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

    public void setMinValue(float value) {
        minValue = value;
        invalidate();
    }

    public void setMaxValue(float value) {
        maxValue = value;
        invalidate();
    }

    public Number getSelectedMinValue() {
        return selectedMin;
    }

    /** The thumb a touch at x takes: 1 left, 2 right. */
    abstract int thumbAt(float x);

    /** Moves the pressed thumb under x and tells the listener of a change. */
    abstract void moveThumb(float x);

    int clamp(float value) {
        return Math.round(Math.max(minValue, Math.min(maxValue, value)));
    }

    /** Half the thumb width: the bar is inset by it so the thumbs stay inside the view. */
    float inset() {
        return (leftThumb != null ? leftThumb.getWidth() : 24 * density) / 2f;
    }

    float valueToX(float value) {
        float span = maxValue - minValue;
        float fraction = span == 0 ? 0 : (value - minValue) / span;
        return inset() + fraction * (getWidth() - 2 * inset());
    }

    float xToValue(float x) {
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

    /** The grey bar, coloured from one x to the other. */
    void drawBar(Canvas canvas, float from, float to) {
        float y = getHeight() / 2f;
        barPaint.setColor(Color.LTGRAY);
        canvas.drawLine(inset(), y, getWidth() - inset(), y, barPaint);
        barPaint.setColor(Color.rgb(255, 37, 109));
        canvas.drawLine(from, y, to, y, barPaint);
    }

    /** A thumb's bitmap centred at x, or a circle without one. */
    void drawThumb(Canvas canvas, Bitmap bitmap, float x) {
        float y = getHeight() / 2f;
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
                pressedThumb = thumbAt(x);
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
}
