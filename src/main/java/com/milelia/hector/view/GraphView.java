/*
 * Draws a long horizontal line chart of GraphValue readings with optional alert bands. setData
 * appends readings, sets the vertical range and point spacing through processValues, and widens
 * the view to fit them. Each draw pass maps the readings to pixel points, stores them in the list
 * shared through getAllPoints, and draws a smoothed cubic path. clear() makes the next setData
 * start over and the next draw paint white. Because draw resets that flag, setData must run after
 * clear() and before the next draw for old readings to be dropped.
 */
package com.milelia.hector.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.milelia.hector.model.GraphValue;
import com.milelia.hector.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class GraphView extends View {

    private static final String TAG = "GraphView";
    //chart color
    private static final int CHART_COLOR_TOP_BOTTOM_LINE = 0xFFFD256D;
    private static final int RED_CHART_COLOR = 0xFFFD256D;
    private static final int AREA_CHART_COLOR = 0xFFFDECF9;
    private static final int BLUE_CHART_COLOR = 0xFF3F8FFF;

    //shadow layer
    private static final int SHADOW_LAYER_COLOR = 503316480;

    private static final int STROKE_SIZE = 4;
    private static final float SMOOTHNESS = 0.35f;
    private static final int MARGIN_WIDTH = 15;
    /**
     * Holds every reading given to setData since the last clear(), in order; a point's index is
     * its position here.
     */
    private final ArrayList<GraphValue> tabFinal = new ArrayList<>();
    private final List<PointF> points = new ArrayList<>();
    private RectF mAreaTop, mAreaBottom;
    private Paint mPaintTop, mPaintLineTop, mPaintBottom, mPaintLineBottom;
    private RectF maskRectTop, maskRectBottom;
    private Paint shadowPaint, redPaint, bluePaint;

    private float mStrokeSize;
    private Integer alert_max;
    private Integer alert_min;
    private Float alert_max_pixel;
    private Float alert_min_pixel;
    private int height;
    /**
     * marginX and marginY are set only when setData runs after clear(), to 0 and 10 pixels; until
     * then both stay 0.
     */
    private float marginX, marginY;
    private float dxValue, dyValue;
    private float min, max, offsetY;

    private Path linePath;
    /**
     * Receives the display size in pixels; only its x is used, to pad the view width and shift the
     * view.
     */
    private Point centerPoint;

    private int sizeTabFinal;
    private boolean clearCanvas;

    public GraphView(Context context) {
        super(context);
        init(context);
    }

    public GraphView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        final Resources res = context.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();

        // Stroke width in pixels: 4 dp at density 2.75 gives 11 px. The threshold lines use half
        // of it.
        mStrokeSize = STROKE_SIZE * metrics.density;

        mPaintBottom = new Paint();
        mPaintBottom.setAntiAlias(true);

        mPaintLineBottom = new Paint();
        mPaintLineBottom.setAntiAlias(true);
        mPaintLineBottom.setStrokeWidth(mStrokeSize / 2);
        mPaintLineBottom.setColor(CHART_COLOR_TOP_BOTTOM_LINE);

        mPaintTop = new Paint();
        mPaintTop.setAntiAlias(true);

        mPaintLineTop = new Paint();
        mPaintLineTop.setAntiAlias(true);
        mPaintLineTop.setStrokeWidth(mStrokeSize / 2);
        mPaintLineTop.setColor(CHART_COLOR_TOP_BOTTOM_LINE);

        bluePaint = new Paint();
        bluePaint.setAntiAlias(true);
        bluePaint.setStrokeWidth(mStrokeSize);
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setColor(BLUE_CHART_COLOR);

        redPaint = new Paint();
        redPaint.setAntiAlias(true);
        redPaint.setStrokeWidth(mStrokeSize);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setColor(RED_CHART_COLOR);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStrokeWidth(mStrokeSize);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(SHADOW_LAYER_COLOR);

        maskRectTop = new RectF();
        maskRectBottom = new RectF();

        mAreaTop = new RectF();
        mAreaBottom = new RectF();

        linePath = new Path();

        centerPoint = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(centerPoint);
    }

    /**
     * min and max are taken over all held values, which setData drops only after clear(), so they
     * only widen across calls. Pressure pads the data range by 10 on each side. Humidity is fixed
     * at 0..100. Otherwise, if the first value has a Celsius flag, the range is fixed at -20..55 °C
     * or the Fahrenheit equivalent.
     */
    private void processValues(GraphType graphType) {
        min = Float.MAX_VALUE;
        max = -Float.MAX_VALUE;
        for (GraphValue value : tabFinal) {
            if (value.getValue() < min) {
                min = value.getValue();
            }
            if (value.getValue() > max) {
                max = value.getValue();
            }
        }

        if (graphType == GraphType.PRESSURE) {
            min -= 10;
            max += 10;
        } else if (graphType == GraphType.HUMIDITY) {
            min = 0;
            max = 100;
        } else if (!tabFinal.isEmpty() && tabFinal.get(0).isCelsiusMode() != null) {
            min = tabFinal.get(0).isCelsiusMode() ? -20 : (float) Tools.convertCelsiusToFahrenheitRounded(-20.0);
            max = tabFinal.get(0).isCelsiusMode() ? 55 : (float) Tools.convertCelsiusToFahrenheitRounded(55.0);
        }

        // Spacing per reading shrinks as the reading count grows: 50 px up to 24 readings, 15 px
        // up to 168, and 5 px beyond that. For example, 24 readings span 23 × 50 = 1150 px.
        if (tabFinal.size() <= 24) {
            dxValue = 50;
        } else if (tabFinal.size() <= 168) {
            dxValue = 15;
        } else {
            dxValue = 5;
        }

        // Adding offsetY to a value moves min to zero before vertical scaling.
        offsetY = 0 - min;
    }

    public void setData(ArrayList<GraphValue> tab,
                        final Integer alert_min,
                        final Integer alert_max,
                        GraphType graphType) {

        // Old data are dropped only after clear(). Otherwise the new values are appended to the
        // existing ones; processValues takes the range over all of them.
        if (clearCanvas) {
            tabFinal.clear();
            points.clear();
            marginX = 0;
            marginY = 10;
        }

        this.alert_min = alert_min;
        this.alert_max = alert_max;
        tabFinal.addAll(tab);
        processValues(graphType);

        sizeTabFinal = tabFinal.size();

        // The cast requires LinearLayout parameters, which this view has inside
        // CustomHorizontalScrollView's LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        // The width is the span of the points plus one display width, and the view is shifted
        // right by half the display width. For example, 24 readings at 50 px on a 1080 px display
        // give 1150 + 1080 = 2230 px, with the first point 540 px into the scrolling content.
        layoutParams.width = (sizeTabFinal - 1) * (int) dxValue + centerPoint.x;
        setTranslationX(centerPoint.x / 2f);

        requestLayout();
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (clearCanvas) {
            canvas.drawColor(Color.WHITE);
            clearCanvas = false;
        }

        if (tabFinal.size() == 0) {
            return;
        }

        height = getMeasuredHeight();
        // The vertical scale maps the range onto the height minus both margins.
        dyValue = (height - 2 * marginY) / (max - min);

        linePath.reset();
        points.clear();
        for (int i = 0; i < tabFinal.size(); i++) {
            // The y axis is flipped. With a range of 0..100, height 420 and marginY 10, dyValue is
            // 4, so 50 maps to 420 − (200 + 10) = 210, 0 maps to 410, and 100 maps to 10.
            float pointY = height - (Math.round((tabFinal.get(i).getValue() + offsetY) * dyValue) + marginY);
            float pointX = i * dxValue + marginX;
            PointF point = new PointF(pointX, pointY);
            points.add(point);
        }

        drawBezierCurve(canvas, points);
    }

    private void drawBezierCurve(Canvas canvas, List<PointF> points) {
        PointF firstPoint = points.get(0);

        if (alert_min != null && alert_max != null) {
            // Thresholds use the same mapping without rounding. Values above alert_max lie above
            // alert_max_pixel, so the top rectangle covers the high zone and the bottom one covers
            // the low zone, each fading to white away from its threshold.
            alert_min_pixel = height - (dyValue * (alert_min + offsetY) + marginY);
            alert_max_pixel = height - (dyValue * (alert_max + offsetY) + marginY);

            LinearGradient gradientTop = new LinearGradient(0, 0, 0, alert_max_pixel, 0xFFFFFFFF, AREA_CHART_COLOR, Shader.TileMode.CLAMP);
            LinearGradient gradientBottom = new LinearGradient(0, alert_min_pixel, 0, height, AREA_CHART_COLOR, 0xFFFFFFFF, Shader.TileMode.CLAMP);

            mPaintTop.setShader(gradientTop);
            mPaintBottom.setShader(gradientBottom);

            mAreaTop.set(firstPoint.x, 0, points.get(sizeTabFinal - 1).x, alert_max_pixel);
            canvas.drawRect(mAreaTop, mPaintTop);

            mAreaBottom.set(firstPoint.x, alert_min_pixel, points.get(sizeTabFinal - 1).x, height);
            canvas.drawRect(mAreaBottom, mPaintBottom);
        }

        linePath.moveTo(firstPoint.x, firstPoint.y);

        float prevAxeX = 0;
        float prevAxeY = 0;

        // smooth curve through the points, control points derived from the neighbours
        for (int i = 1; i < sizeTabFinal; i++) {
            PointF pointTemp = points.get(i);
            PointF pointTemp_before = points.get(i - 1);
            float control1x = pointTemp_before.x + prevAxeX;
            float control1y = pointTemp_before.y + prevAxeY;
            // The last point has no next neighbour, so it stands in for itself and its tangent
            // comes from the previous point alone.
            int nextIndex = (i + 1) < sizeTabFinal ? i + 1 : i;
            PointF pointTemp_after = points.get(nextIndex);

            prevAxeX = ((pointTemp_after.x - pointTemp_before.x) / 2) * SMOOTHNESS;
            prevAxeY = ((pointTemp_after.y - pointTemp_before.y) / 2) * SMOOTHNESS;

            float control2x = pointTemp.x - prevAxeX;
            float control2y = pointTemp.y - prevAxeY;

            linePath.cubicTo(control1x, control1y, control2x, control2y, pointTemp.x, pointTemp.y);
        }

        if (alert_min != null && alert_max != null) {
            // The masks extend MARGIN_WIDTH pixels past the last point, so the stroke's end is
            // covered as well.
            maskRectTop.set(firstPoint.x, 0, MARGIN_WIDTH + points.get(sizeTabFinal - 1).x, alert_max_pixel);
            maskRectBottom.set(firstPoint.x, alert_min_pixel, MARGIN_WIDTH + points.get(sizeTabFinal - 1).x, height);
        }

        canvas.save();
        // The shadow is drawn one stroke width lower and before the coloured line, so the line
        // covers it.
        canvas.translate(0, mStrokeSize);//offset
        canvas.drawPath(linePath, shadowPaint);
        canvas.restore();

        // The line is blue only when both thresholds are null; if either is set it is red. The
        // band and blue overdraw below need both thresholds.
        if (alert_min == null && alert_max == null) {
            canvas.drawPath(linePath, bluePaint);
        } else {
            canvas.drawPath(linePath, redPaint);
        }

        if (alert_min != null && alert_max != null) {
            canvas.save();
            // Cutting both alert zones out of the clip leaves only the band between the
            // thresholds. Redrawing there in blue leaves red only where the curve enters an alert
            // zone.
            canvas.clipRect(maskRectTop, Region.Op.DIFFERENCE);
            canvas.clipRect(maskRectBottom, Region.Op.DIFFERENCE);
            canvas.drawPath(linePath, bluePaint);
            canvas.restore();
            // The threshold lines run from the first point to the last.
            canvas.drawLine(points.get(0).x, alert_max_pixel, points.get(sizeTabFinal - 1).x, alert_max_pixel, mPaintLineTop);
            canvas.drawLine(points.get(0).x, alert_min_pixel, points.get(sizeTabFinal - 1).x, alert_min_pixel, mPaintLineBottom);
        }

    }

    public void clear() {
        clearCanvas = true;
    }

    public List<PointF> getAllPoints() {
        return points;
    }

    public float getDxValue() {
        return dxValue;
    }

    public enum GraphType {
        TEMPERATURE, HUMIDITY, PRESSURE
    }
}
