// Stand-in for CrystalSeekbar of the CrystalRangeSeekbar library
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

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

/**
 * A bar with one thumb choosing a whole number between a minimum and a maximum value. The start
 * value takes effect on apply(). The listener is told the value when it is set, on apply() and
 * while the thumb is dragged.
 */
public class CrystalSeekbar extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private Bitmap thumb;
    private Bitmap thumbHighlight;
    private float minValue = 0;
    private float maxValue = 100;
    private float minStartValue = 0;
    private int selected = 0;
    private boolean pressed;
    private OnSeekbarChangeListener listener;

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setStrokeWidth(4 * density);
    }

    public void setLeftThumbBitmap(Bitmap bitmap) {
        thumb = bitmap;
        requestLayout();
    }

    public void setLeftThumbHighlightBitmap(Bitmap bitmap) {
        thumbHighlight = bitmap;
    }

    public void setMinValue(float value) {
        minValue = value;
        invalidate();
    }

    public void setMaxValue(float value) {
        maxValue = value;
        invalidate();
    }

    public CrystalSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    /** Moves the thumb to the start value, within the range, and tells the listener. */
    public void apply() {
        selected = clamp(minStartValue);
        invalidate();
        notifyListener();
    }

    public Number getSelectedMinValue() {
        return selected;
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        this.listener = listener;
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.valueChanged(selected);
        }
    }

    private int clamp(float value) {
        return Math.round(Math.max(minValue, Math.min(maxValue, value)));
    }

    /** Half the thumb width: the bar is inset by it so the thumb stays inside the view. */
    private float inset() {
        return (thumb != null ? thumb.getWidth() : 24 * density) / 2f;
    }

    private float valueToX(float value) {
        float span = maxValue - minValue;
        float fraction = span == 0 ? 0 : (value - minValue) / span;
        return inset() + fraction * (getWidth() - 2 * inset());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = thumb != null ? thumb.getHeight() : (int) (24 * density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float x = valueToX(selected);
        barPaint.setColor(Color.LTGRAY);
        canvas.drawLine(inset(), y, getWidth() - inset(), y, barPaint);
        barPaint.setColor(Color.rgb(255, 37, 109));
        canvas.drawLine(inset(), y, x, y, barPaint);
        Bitmap bitmap = pressed ? thumbHighlight : thumb;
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
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                return true;
            default:
                return false;
        }
    }

    /** Moves the thumb under x. */
    private void moveThumb(float x) {
        float width = getWidth() - 2 * inset();
        float fraction = width <= 0 ? 0 : (x - inset()) / width;
        int value = clamp(minValue + fraction * (maxValue - minValue));
        invalidate();
        if (value != selected) {
            selected = value;
            notifyListener();
        }
    }
}
