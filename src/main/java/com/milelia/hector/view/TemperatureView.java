/*
 * Draws a circular temperature gauge: a 270-degree ring starting at 135 degrees, a darker band
 * with two square markers and labels between the alert limits, a bar pointing at the current
 * temperature, and the value as text in the middle. setCelsiusMode fixes the scale (MIN_VALUE,
 * MAX_VALUE, STEP and format), and setTemperature and setAlerts turn values into angles with
 * START_ANGLE + (value - MIN_VALUE) * STEP, which dispatchDraw reads. onLayout derives the centre,
 * arc bounds and bar thickness from the square size onMeasure picks, so drawing relies on a layout
 * pass having run. The two halo bitmaps are cached between layouts.
 */
package com.milelia.hector.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.milelia.hector.R;
import com.milelia.hector.util.Tools;

import java.util.Locale;

public class TemperatureView extends RelativeLayout {

    /**
     * Angles follow Canvas: 0 degrees points right and values grow clockwise, so the gauge starts
     * bottom-left at 135 and ends bottom-right at 405, which is 45.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private static final float RANGE_VALUES_C = 75f;
    private static final float RANGE_VALUES_F = 135f;

    private static final int MIN_VALUE_C = -20;
    private static final int MAX_VALUE_C = 55;
    private static final int MIN_VALUE_F = -4;
    private static final int MAX_VALUE_F = 131;

    /**
     * Degrees per unit, chosen so the whole range fills the sweep: 75 * 3.6 = 270 for Celsius and
     * 135 * 2.0 = 270 for Fahrenheit.
     */
    private static final float STEP_C = 3.6f;
    private static final float STEP_F = 2.0f;

    private static final int BOTTOM_ARC_COLOR = 0xFFA8E0FF;
    private static final int INDICATOR_ARC_COLOR = 0xFF2B4066;
    private static final int INDICATOR_ALERT_COLOR = 0xFFEB246D;
    private static final int TEMPERATURE_BAR_COLOR = 0xFF01E4FF;
    private static final int TEMPERATURE_TEXT_COLOR = 0xFF364866;

    /**
     * Angles are in Canvas degrees and come from setAlerts and setTemperature; width is the gauge
     * diameter set in onLayout, dimen minus 20 percent padding.
     */
    private float tempStartAngleAlert, tempEndAngleAlert, temperatureAngle, width;

    /**
     * Limits after the clamping or widening in setAlerts; the labels may show the values as passed
     * instead.
     */
    private int tempMinAlert, tempMaxAlert;
    private int dimen;

    /**
     * Scale of the current unit, replaced by setCelsiusMode.
     */
    private float STEP;

    private int MIN_VALUE, MAX_VALUE;

    private String temperatureString, tempMinAlertText, tempMaxAlertText;

    private String temperatureStringFormat;

    /**
     * pointOnArc is one shared instance that calculatePointOnArc overwrites and returns on every
     * call.
     */
    private PointF centerPoint, pointOnArc;

    private Path temperatureBarPath;

    private Paint arcPaint, indicatorAlertPaint, alertTextPaint, temperatureTextPaint, temperatureBarPaint, whiteCirclePaint, shadowWhiteCirclePaint, shadowMaskWhiteCirclePaint;

    private RectF arcRectF;

    private Rect alertPaintRect;

    /**
     * Set in onLayout and cleared once the halo bitmap is rendered, so each layout pass leads to
     * one new bitmap.
     */
    private boolean firstDrawCircleBackground = true;
    private Bitmap backgroundCircleShadowBitmap;

    private boolean firstDrawCircleForeground = true;
    private Bitmap foregroundCircleShadowBitmap;

    public TemperatureView(Context context) {
        super(context);

        init(context, null);
    }

    public TemperatureView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    /**
     * Builds every Paint once, then sets the unit before the temperature because setTemperature
     * formats with temperatureStringFormat and scales with STEP, both supplied by setCelsiusMode;
     * defaults are 18 degrees with alerts from -5 to 23 in Celsius.
     */
    private void init(Context context, @Nullable AttributeSet attrs) {

        // These sizes are replaced on every draw by setTextSizeForWidth, which fits the text to
        // the gauge width.
        float temperatureTextSize = Tools.convertSpToPixels(getContext(), 40);
        float alertTextSize = Tools.convertSpToPixels(getContext(), 14);

        centerPoint = new PointF();
        pointOnArc = new PointF();

        temperatureBarPath = new Path();

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.FILL);
        arcPaint.setStrokeCap(Paint.Cap.SQUARE);
        arcRectF = new RectF();

        indicatorAlertPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorAlertPaint.setStyle(Paint.Style.FILL);
        indicatorAlertPaint.setColor(INDICATOR_ALERT_COLOR);

        alertTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        alertTextPaint.setColor(Color.WHITE);
        alertTextPaint.setTextAlign(Paint.Align.CENTER);
        alertTextPaint.setTextSize(alertTextSize);
        alertTextPaint.setTypeface(Tools.getCustomAppFont(context));

        temperatureTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        temperatureTextPaint.setColor(TEMPERATURE_TEXT_COLOR);
        temperatureTextPaint.setTextAlign(Paint.Align.CENTER);
        temperatureTextPaint.setTextSize(temperatureTextSize);
        temperatureTextPaint.setTypeface(Typeface.create(Tools.getCustomAppFont(context), Typeface.BOLD));

        alertPaintRect = new Rect();

        temperatureBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        temperatureBarPaint.setStyle(Paint.Style.STROKE);
        temperatureBarPaint.setColor(TEMPERATURE_BAR_COLOR);

        whiteCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteCirclePaint.setColor(Color.WHITE);
        whiteCirclePaint.setStyle(Paint.Style.FILL);

        shadowWhiteCirclePaint = new Paint();
        // A blur radius of 90 with no offset gives an even halo around any circle drawn with this
        // paint.
        shadowWhiteCirclePaint.setShadowLayer(90.0f, 0.0f, 0.0f, 0x99186FCB);
        shadowWhiteCirclePaint.setDither(true);

        shadowMaskWhiteCirclePaint = new Paint();
        // SRC_OUT keeps the source only where the destination is transparent, so drawing the same
        // circle again with this paint clears its interior and leaves only the halo outside it.
        shadowMaskWhiteCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        setCelsiusMode(true);
        setTemperature(18);
        setAlerts(-5, 23);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // resolveSize returns 250 px when the spec is UNSPECIFIED, the spec size when EXACTLY and
        // the smaller of the two when AT_MOST; the minimum of both axes keeps the view square.
        dimen = Math.min(resolveSize(250, widthMeasureSpec), resolveSize(250, heightMeasureSpec));

        setMeasuredDimension(dimen, dimen);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Example for dimen 250: padding 25, width 200, centre (125, 125), arc radius 80 so
        // arcRectF spans 45 to 205, and a bar stroke of (160 - 140) / 6, about 3.3 px.
        float arcPadding = dimen / 10.0f;
        float arcSizePadding = arcPadding * 2.0f;

        width = (dimen - arcSizePadding);

        // Both coordinates work out to dimen / 2, since width / 2 + dimen / 10 = 0.4 dimen + 0.1
        // dimen.
        centerPoint.set((width / 2.0f) + arcPadding, (width / 2.0f) + arcPadding);
        // The cached shadows are drawn again at this size and centre.
        firstDrawCircleBackground = true;
        firstDrawCircleForeground = true;

        float arcSizeRadius = (width / 2.0f) * 0.8f;

        arcRectF.set(
                centerPoint.x - arcSizeRadius,
                centerPoint.y - arcSizeRadius,
                centerPoint.x + arcSizeRadius,
                centerPoint.y + arcSizeRadius);

        // The arc diameter minus the white disc's diameter is twice the visible ring thickness;
        // the bar uses a sixth of it.
        float tempBarStrokeWidth = (arcRectF.width() - (width * 0.7f)) / 6;
        temperatureBarPaint.setStrokeWidth(tempBarStrokeWidth);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so every gauge layer paints over them; the calls below are the
        // stacking order, later ones covering earlier ones.
        super.dispatchDraw(canvas);

        drawBottomArc(canvas);
        drawAlertIndicatorArc(canvas);
        drawAlertIndicatorWithText(canvas);
        // The white disc covers the centre of both pie-shaped arcs and the inner part of the
        // markers, leaving a ring; the bar comes after it and the smaller top disc then hides the
        // bar's inner end.
        drawShadowedBottomCircle(canvas);
        drawTemperatureBar(canvas);
        drawShadowedTopCircle(canvas);
        drawTemperatureTop(canvas);
    }

    private void drawBottomArc(Canvas canvas) {
        arcPaint.setColor(BOTTOM_ARC_COLOR);

        // useCenter true fills a pie wedge rather than a stroke; only its rim stays visible once
        // the white disc is drawn over it.
        canvas.drawArc(arcRectF, START_ANGLE, SWEEP_ANGLE, true, arcPaint);
    }

    private void drawAlertIndicatorArc(Canvas canvas) {
        // Example with the defaults: 289.8 - 189 = 100.8 degrees of sweep.
        float indicatorSweep = tempEndAngleAlert - tempStartAngleAlert;

        arcPaint.setColor(INDICATOR_ARC_COLOR);

        canvas.drawArc(arcRectF, tempStartAngleAlert, indicatorSweep, true, arcPaint);
    }

    private void drawTemperatureBar(Canvas canvas) {
        // The arc radius, 80 px at dimen 250.
        float length = arcRectF.width() / 2f;

        canvas.drawPath(getTemperatureBarPath(length, temperatureAngle), temperatureBarPaint);
    }

    /**
     * unitX and unitY are a quarter of the arc diameter along the angle, truncated to int, so the
     * start, two units back from the arc point, lands on the centre up to that rounding and the
     * end lies 0.45 units past the arc. Example at 270 degrees with dimen 250: unitY = -40, start
     * (125, 125), end (125, 27).
     */
    private Path getTemperatureBarPath(float length, float angle) {

        double radianAngle = Math.toRadians(angle);

        float x = (float) Math.cos(radianAngle) * length;
        float y = (float) Math.sin(radianAngle) * length;

        int unitX = (int) (arcRectF.width() / 4 * Math.cos(radianAngle));

        int unitY = (int) (arcRectF.width() / 4 * Math.sin(radianAngle));

        // rewind drops the previous frame's segment while keeping the path's internal storage for
        // reuse.
        temperatureBarPath.rewind();

        //Move to the first point
        temperatureBarPath.moveTo(
                centerPoint.x + x - unitX * 2,
                centerPoint.y + y - unitY * 2);

        //Draw a line to the second point
        temperatureBarPath.lineTo(
                centerPoint.x + x + unitX * 0.45f,
                centerPoint.y + y + unitY * 0.45f);

        return temperatureBarPath;
    }

    private void drawShadowedBottomCircle(Canvas canvas) {
        // The halo is rendered into an offscreen bitmap and reused until the next layout resets
        // the flag.
        if (firstDrawCircleBackground) {
            // The bitmap is dimen square and drawn at (0, 0), matching the view's own coordinates,
            // so the circle can use centerPoint directly.
            backgroundCircleShadowBitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);

            Canvas shadowCanvas = new Canvas(backgroundCircleShadowBitmap);

            // The first pass paints the circle with its blurred shadow; the second, with the
            // SRC_OUT paint, cuts the circle out again, so the bitmap holds only the halo and the
            // disc drawn afterwards stays pure white.
            shadowCanvas.drawCircle(centerPoint.x, centerPoint.y, (width / 2f) * 0.7f, shadowWhiteCirclePaint);
            shadowCanvas.drawCircle(centerPoint.x, centerPoint.y, (width / 2f) * 0.7f, shadowMaskWhiteCirclePaint);

            firstDrawCircleBackground = false;
        }

        canvas.drawBitmap(backgroundCircleShadowBitmap, 0f, 0f, null);

        // Radius 70 at dimen 250, 10 px inside the arc radius of 80, which sets the ring's visible
        // thickness.
        canvas.drawCircle(centerPoint.x, centerPoint.y, (width / 2f) * 0.7f, whiteCirclePaint);
    }

    private void drawShadowedTopCircle(Canvas canvas) {
        // Same halo technique as drawShadowedBottomCircle, with radius width / 2 * 0.5 (50 at
        // dimen 250) so the disc covers the bar's inner end.
        if (firstDrawCircleForeground) {
            foregroundCircleShadowBitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);

            Canvas shadowCanvas = new Canvas(foregroundCircleShadowBitmap);

            shadowCanvas.drawCircle(centerPoint.x, centerPoint.y, (width / 2f) * 0.5f, shadowWhiteCirclePaint);
            shadowCanvas.drawCircle(centerPoint.x, centerPoint.y, (width / 2f) * 0.5f, shadowMaskWhiteCirclePaint);

            firstDrawCircleForeground = false;
        }

        canvas.drawBitmap(foregroundCircleShadowBitmap, 0f, 0f, null);

        canvas.drawCircle(centerPoint.x, centerPoint.y, (width / 2f) * 0.5f, whiteCirclePaint);
    }

    private void drawAlertIndicatorWithText(Canvas canvas) {
        // Twice the ring thickness, 20 at dimen 250, used as the marker square's side.
        float indicatorHeight = arcRectF.width() - (width * 0.7f);
        float indicatorRadius = arcRectF.width() / 2f;

        // pointFStart is the shared pointOnArc, so it has to be used before drawAlertText calls
        // calculatePointOnArc again.
        PointF pointFStart = calculatePointOnArc(indicatorRadius, tempStartAngleAlert);

        // calcRotationAngleInDegrees already adds 90, so the total is the point's direction plus
        // 315; this turns the square's diagonal, which leaves the corner at 225 degrees, toward
        // the centre and keeps that corner on the arc's outer edge.
        float rotationDegrees = calcRotationAngleInDegrees(centerPoint, pointFStart) + 225f;

        // save and restore confine the rotation to this one rectangle.
        canvas.save();
        canvas.rotate(rotationDegrees, pointFStart.x, pointFStart.y);
        canvas.drawRect(
                pointFStart.x,
                pointFStart.y,
                pointFStart.x - indicatorHeight,
                pointFStart.y - indicatorHeight,
                indicatorAlertPaint);
        canvas.restore();

        //Draw min alert text
        drawAlertText(canvas, tempMinAlertText, tempStartAngleAlert, true);

        // Computed only after drawAlertText because the start point object has been overwritten by
        // then.
        PointF pointFEnd = calculatePointOnArc(indicatorRadius, tempEndAngleAlert);

        rotationDegrees = calcRotationAngleInDegrees(centerPoint, pointFEnd) + 225f;

        canvas.save();
        canvas.rotate(rotationDegrees, pointFEnd.x, pointFEnd.y);
        canvas.drawRect(
                pointFEnd.x,
                pointFEnd.y,
                pointFEnd.x - indicatorHeight,
                pointFEnd.y - indicatorHeight,
                indicatorAlertPaint);
        canvas.restore();

        //Draw max alert text
        drawAlertText(canvas, tempMaxAlertText, tempEndAngleAlert, false);
    }

    private void drawAlertText(Canvas canvas, String text, float cursorAngle, boolean minAlert) {
        // The label size is set so the sample "-123°" spans 16 percent of the gauge width,
        // whatever the actual text.
        setTextSizeForWidth(alertTextPaint, width * 0.16f, true);

        alertTextPaint.getTextBounds(text, 0 , text.length(), alertPaintRect);

        int w = alertPaintRect.width();
        int h = alertPaintRect.height();

        // diff pushes the label centre past the arc by 0.6 of the text's larger side so it clears
        // the ring.
        float maxSize = w >= h ? (float) w : (float) h;
        float diff = maxSize * .6f;

        float tempAngle = 0f;
        PointF pointFAlert;

        // When the limits are within 3 units, as Tools.isInRange decides, the min label moves 1.5
        // degrees anticlockwise and the max label 1.5 degrees clockwise to pull them apart.
        if(Tools.isInRange(tempMinAlert, tempMaxAlert - 3, tempMaxAlert + 3)) {

            tempAngle = minAlert ? cursorAngle - 1.5f : cursorAngle + 1.5f;

            pointFAlert = calculatePointOnArc(arcRectF.width() / 2f + diff, tempAngle);

        } else {

            pointFAlert = calculatePointOnArc(arcRectF.width() / 2f + diff, cursorAngle);
        }

        // ascent is negative, so subtracting half of descent + ascent moves the baseline down to
        // centre the glyphs on the point; ascent -30 and descent 8 give a baseline at y + 11.
        float y = pointFAlert.y - (alertTextPaint.descent() + alertTextPaint.ascent()) / 2f ;

        canvas.drawText(text, pointFAlert.x, y, alertTextPaint);
    }

    private void drawTemperatureTop(Canvas canvas) {
        // Fits the sample "-12.0°C" to 40 percent of the gauge width, so the shown value keeps one
        // size as it changes.
        setTextSizeForWidth(temperatureTextPaint, width * 0.4f, false);

        float y = centerPoint.y - (temperatureTextPaint.descent() + temperatureTextPaint.ascent()) / 2f ;

        canvas.drawText(temperatureString, centerPoint.x, y, temperatureTextPaint);
    }

    /**
     * Limits within 1 of each other by Tools.isInRange are widened so the band and markers stay
     * apart: by 1 each way, or by 2 away from a scale end. Example in Celsius: setAlerts(10, 10)
     * stores 9 and 11, angles 239.4 and 246.6, while both labels read 10°.
     */
    public void setAlerts(int minAlert, int maxAlert) {
        if(Tools.isInRange(minAlert, maxAlert - 1, maxAlert + 1)) {

            // At the bottom end min stays at MIN_VALUE and max takes the whole gap of 2; the next
            // branch mirrors this at the top.
            if (minAlert <= MIN_VALUE) {
                tempMinAlert = MIN_VALUE;
                tempMaxAlert = maxAlert + 2;

            } else if (maxAlert >= MAX_VALUE) {
                tempMinAlert = minAlert - 2;
                tempMaxAlert = MAX_VALUE;

            } else {
                tempMinAlert = minAlert - 1;
                tempMaxAlert = maxAlert + 1;

            }

            tempMinAlertText = String.valueOf(minAlert) + "°";
            tempMaxAlertText = String.valueOf(maxAlert) + "°";

        } else {
            // Otherwise both limits are clamped to [MIN_VALUE, MAX_VALUE] and the labels show the
            // clamped values.
            tempMinAlert = minAlert < MIN_VALUE ? MIN_VALUE : minAlert < MAX_VALUE ? minAlert : MAX_VALUE;
            tempMaxAlert = maxAlert < MIN_VALUE ? MIN_VALUE : maxAlert < MAX_VALUE ? maxAlert : MAX_VALUE;

            tempMinAlertText = String.valueOf(tempMinAlert) + "°";
            tempMaxAlertText = String.valueOf(tempMaxAlert) + "°";
        }

        // Example with the Celsius defaults: start 135 + 15 * 3.6 = 189, end 135 + 43 * 3.6 =
        // 289.8.
        tempStartAngleAlert = START_ANGLE + ((-MIN_VALUE + tempMinAlert) * STEP);
        tempEndAngleAlert = START_ANGLE + ((-MIN_VALUE + tempMaxAlert) * STEP);

        invalidate();
    }

    public void setTemperature(float temperature) {
        float temp;

        // Clamping keeps the bar inside the 270-degree sweep; the text shows the clamped value as
        // well.
        if (temperature <= MIN_VALUE) {
            temp = MIN_VALUE;
        } else if (temperature >= MAX_VALUE) {
            temp = MAX_VALUE;
        } else {
            temp = temperature;
        }

        // Locale.US fixes the decimal separator of the formatted float regardless of the device
        // locale.
        temperatureString = String.format(Locale.US, temperatureStringFormat, temp);

        // Example: 18 °C gives 135 + 38 * 3.6 = 271.8, just clockwise of the top at 270.
        temperatureAngle = START_ANGLE + ((-MIN_VALUE + temp) * STEP);

        invalidate();
    }

    /**
     * Only swaps the scale and format and does not invalidate; stored angles and strings keep the
     * old unit until setTemperature and setAlerts are called again.
     */
    public void setCelsiusMode(boolean celsiusMode) {
        if (celsiusMode) {
            MIN_VALUE = MIN_VALUE_C;
            MAX_VALUE = MAX_VALUE_C;
            STEP = STEP_C;

            temperatureStringFormat = getResources().getString(R.string.unity_temp_C);

        } else {
            MIN_VALUE =  MIN_VALUE_F;
            MAX_VALUE = MAX_VALUE_F;
            STEP = STEP_F;

            temperatureStringFormat = getResources().getString(R.string.unity_temp_F);
        }
    }

    /**
     * Every call writes into the shared pointOnArc, replacing the previous result.
     */
    private PointF calculatePointOnArc(float radius, float angle) {
        double rad = Math.toRadians(angle);

        pointOnArc.x = centerPoint.x + (float) Math.cos(rad) * radius;

        pointOnArc.y = centerPoint.y + (float) Math.sin(rad) * radius;

        return pointOnArc;
    }

    /**
     * atan2 gives the direction from centre to target in Canvas degrees; adding 90 and then 360
     * when negative maps it to [0, 360), so a target straight right gives 0 + 90 = 90.
     */
    private float calcRotationAngleInDegrees(PointF centerPoint, PointF targetPoint) {
        double theta = Math.atan2(
                targetPoint.y - centerPoint.y,
                targetPoint.x - centerPoint.x);

        theta += Math.PI / 2.0;

        float angle = (float) Math.toDegrees(theta);

        if (angle < 0) {
            angle += 360;
        }

        return angle;
    }

    /**
     * Measures the sample at 48 px and scales linearly: at 120 px wide, a desired width of 80
     * gives 48 * 80 / 120 = 32. degree picks the alert sample, otherwise the temperature sample.
     */
    private void setTextSizeForWidth(Paint paint, float desiredWidth, boolean degree) {
        final float testTextSize = 48f;

        paint.setTextSize(testTextSize);

        Rect bounds = new Rect();

        String text = "-123°";

        if (!degree) {
            text = "-12.0°C";
        }

        paint.getTextBounds(text, 0, text.length(), bounds);
        float desiredTextSize = testTextSize * desiredWidth / bounds.width();

        paint.setTextSize(desiredTextSize);
    }
}
