/*
 * Draws a round barometer dial for 960 to 1070 hPa, with a white tick on a ring marking the value,
 * the reading printed in the centre and five icons placed around the ring. setPressure clamps the
 * value and turns it into the angle and label that the draw steps read, picks the icon whose band
 * holds the angle, and invalidates. onMeasure forces a square, and onLayout derives the centre and
 * ring diameter that every drawing step shares, then places the icons. dispatchDraw paints over
 * the children in a fixed order. Angles are canvas degrees: 0 points right, 90 points straight
 * down, and they grow clockwise.
 */
package com.milelia.hector.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

import com.milelia.hector.R;
import com.milelia.hector.util.Tools;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class PressureView extends RelativeLayout {

    /**
     * Pressure bounds in hPa, which setPressure clamps to; RANGE_VALUES is their difference.
     */
    private static final int MIN_VALUE = 960;
    private static final int MAX_VALUE = 1070;
    private static final int PRESSURE_TEXT_COLOR = 0xFF364866;
    private static final int IMAGE_VIEW_BLUE_TINT = 0xFF2E73A3;
    private static final int WHITE_TRANSPARENT_COLOR = 0x4dffffff;
    private static final float RANGE_VALUES = 110;
    /**
     * 11 * 31 = 341 degrees, the same as STEP times the 110 hPa range.
     */
    private static final float MAX_ANGLE = RANGE_VALUES / 10 * 31;
    /**
     * 11 * 9 + 0.5 = 99.5 degrees, just past straight down, where 960 hPa sits; 1070 hPa lands at
     * 99.5 + 341 = 440.5, that is 80.5, so a gap stays open at the bottom.
     */
    private static final float START_ANGLE = RANGE_VALUES / 10 * 9 + 0.5f;
    private static final float STEP = 3.1f;

    /**
     * Side of the square view in pixels, set in onMeasure and read by onLayout and the cached
     * bitmaps.
     */
    private int dimen;

    private PointF centerPoint;
    /**
     * Reused and returned by every calculatePointOnArc call, so each result must be read before
     * the next call overwrites it.
     */
    private PointF pointOnArc;

    private float height;
    /**
     * Ring diameter, 0.8 of dimen; every radius drawn is a fraction of this.
     */
    private float width;

    /**
     * Icons in resIdImageView order; the index matches resIdAngle and the bands in
     * tintInWhiteCorrectImageView.
     */
    private List<AppCompatImageView> mImageViewList = new ArrayList<>();

    private int[] resIdImageView = new int[]{R.drawable.m_orageux, R.drawable.m_pluie, R.drawable.m_nuage_soleil,
            R.drawable.m_soleil, R.drawable.m_dry};

    /**
     * Sits near the middle of each icon's band, so band 0, spanning 99.5 to 195, puts its icon at
     * 147.
     */
    private int[] resIdAngle = new int[]{147, 216, 270, 324, 27};

    private Paint pressureTextPaint;
    private Paint whitePaint;
    private Paint shadowWhiteMiddleCirclePaint;
    private Paint shadowMaskWhiteMiddleCirclePaint;
    private Paint shadowForegroundCirclePaint;
    private Paint indicatorPressurePaint;
    private Paint whiteTransparentCirclePaint;
    private Paint shadowMaskWhiteBottomCirclePaint;
    private Paint shadowWhiteBottomCirclePaint;

    private AppCompatImageView currentImageViewTinted;

    private Bitmap backgroundCircleShadowBitmap;
    private Bitmap middleCircleShadowBitmap;

    private String pressureString;

    /**
     * The first wedge, from 78 to 102, covers the bottom gap; each of the others is 6 degrees wide
     * and centred on a band boundary: 195, 237, 303 and 345.
     */
    private int[] startAngleArray = new int[]{78, 192, 234, 300, 342};
    private int[] sweepAngleArray = new int[]{24, 6, 6, 6, 6};

    private Path pathClipBottom;

    /**
     * Ranges from 99.5 to 440.5; values past 360 still work because cos and sin wrap.
     */
    private float pressureAngle;

    /**
     * When true, the matching halo bitmap is rebuilt on the next draw.
     */
    private boolean firstDrawCircleBackground = true;
    private boolean firstDrawCircleMiddle = true;

    private ColorStateList whiteColorStateList = ColorStateList.valueOf(Color.WHITE);
    private ColorStateList blueColorStateList = ColorStateList.valueOf(IMAGE_VIEW_BLUE_TINT);

    public PressureView(Context context) {
        super(context);
        init(context, null);
    }

    public PressureView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        // This size is replaced on every draw by setTextSizeForWidth.
        float pressureTextSize = Tools.convertSpToPixels(getContext(), 40);

        centerPoint = new PointF();
        pointOnArc = new PointF();

        pressureTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pressureTextPaint.setColor(PRESSURE_TEXT_COLOR);
        pressureTextPaint.setTextAlign(Paint.Align.CENTER);
        pressureTextPaint.setTextSize(pressureTextSize);

        Typeface boldTypeface = Typeface.create(Tools.getCustomAppFont(context), Typeface.BOLD);
        pressureTextPaint.setTypeface(boldTypeface);

        whiteTransparentCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteTransparentCirclePaint.setColor(WHITE_TRANSPARENT_COLOR);
        whiteTransparentCirclePaint.setStyle(Paint.Style.FILL);

        shadowWhiteBottomCirclePaint = new Paint();
        // The paint's colour is opaque black by default; the blurred shadow layer gives the halo,
        // and the SRC_OUT paint below then erases the circle body.
        shadowWhiteBottomCirclePaint.setShadowLayer(30.0f, 0.0f, 0.0f, 0x66248CFF);
        shadowWhiteBottomCirclePaint.setDither(true);

        shadowMaskWhiteBottomCirclePaint = new Paint();
        shadowMaskWhiteBottomCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.FILL);

        shadowWhiteMiddleCirclePaint = new Paint();
        shadowWhiteMiddleCirclePaint.setShadowLayer(15.0f, 0.0f, 0.0f, 0x66000000);
        shadowWhiteMiddleCirclePaint.setDither(true);

        shadowMaskWhiteMiddleCirclePaint = new Paint();
        shadowMaskWhiteMiddleCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        shadowForegroundCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowForegroundCirclePaint.setColor(Color.parseColor("#55000000"));
        shadowForegroundCirclePaint.setStyle(Paint.Style.STROKE);

        indicatorPressurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPressurePaint.setStyle(Paint.Style.FILL);
        indicatorPressurePaint.setColor(Color.WHITE);

        pathClipBottom = new Path();

        // The icons must be added before setPressure below, or the tint step returns early.
        for (int id : resIdImageView) {
            AppCompatImageView iv = new AppCompatImageView(context);
            iv.setImageResource(id);
            mImageViewList.add(iv);
            addView(iv);
        }

        setPressure(1015);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures the children first. resolveSize gives 250 when the size is unspecified,
        // the spec size when it is exact, and the smaller of 250 and the limit for at-most. For
        // example, exact 400 wide and at-most 300 high gives min(400, 250) = 250.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        dimen = Math.min(resolveSize(250, widthMeasureSpec), resolveSize(250, heightMeasureSpec));
        setMeasuredDimension(dimen, dimen);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs first so the loop below can move the icons after RelativeLayout has placed them.
        super.onLayout(changed, l, t, r, b);
        float marginLeft = dimen / 10.0f;
        float marginRight = dimen / 10.0f;
        float marginTop = dimen / 10.0f;
        float marginBottom = dimen / 10.0f;

        // With dimen 250, each margin is 25, width is 200 and the centre is (125, 125).
        width = dimen - marginRight * 2;
        height = dimen - marginBottom * 2;

        centerPoint.set(
                marginLeft + width / 2,
                marginTop + height / 2
        );
        // The cached shadows are drawn again at this size and centre.
        firstDrawCircleBackground = true;
        firstDrawCircleMiddle = true;

        for (AppCompatImageView iv : mImageViewList) {
            // Each icon is centred on radius width/2. Its box is one margin wide and keeps the
            // drawable's aspect ratio, so a 60x30 drawable in a 250 view gets a 25 by 12.5 box.
            PointF point = calculatePointOnArc(width / 2, resIdAngle[mImageViewList.indexOf(iv)]);
            int intrinsicWidth = iv.getDrawable().getIntrinsicWidth();
            int intrinsicHeight = iv.getDrawable().getIntrinsicHeight();
            float imageDivider = (float)intrinsicHeight / (float)intrinsicWidth;
            float imageHeightFinal = imageDivider * marginLeft;
            iv.layout(
                    (int) Math.ceil(point.x - marginLeft / 2),
                    (int) Math.ceil(point.y - imageHeightFinal / 2),
                    (int) Math.ceil(point.x + marginLeft / 2),
                    (int) Math.ceil(point.y + imageHeightFinal / 2));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so each step below paints over them. The clip from step
        // three stays on the canvas until the method ends, so it notches only the steps after it.
        super.dispatchDraw(canvas);
        // first draw pressure indicator
        drawPressureIndicator(canvas);
        // second draw white circle with shadow(middle)
        drawMiddleShadowedWhiteCircle(canvas);
        // third clip canvas - cut pieces for color
        clipPathCanvas(canvas);
        // four draw background for pressure indicator not cuted canvas (behind)
        drawShadowedBottomCircle(canvas);
        // five draw shadow ring behind
        drawForegroundShadowedCircle(canvas);
        // six draw pressure text
        drawPressureTop(canvas);
    }

    private void drawShadowedBottomCircle(Canvas canvas) {
        // Built on the first draw after each layout, using the size and centre from that time.
        if (firstDrawCircleBackground) {
            // The bitmap spans the whole view so it can be drawn at 0,0 in view coordinates; for
            // width 200 the circle radius is 80.
            backgroundCircleShadowBitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(backgroundCircleShadowBitmap);
            tempCanvas.drawCircle(centerPoint.x, centerPoint.y, width / 2 * 0.8f, shadowWhiteBottomCirclePaint);
            // SRC_OUT keeps the source only where the destination is empty, so redrawing the same
            // circle clears its inside and leaves just the halo outside it.
            tempCanvas.drawCircle(centerPoint.x, centerPoint.y, width / 2 * 0.8f, shadowMaskWhiteBottomCirclePaint);
            firstDrawCircleBackground = false;
        }
        canvas.drawBitmap(backgroundCircleShadowBitmap, 0, 0, null);
        canvas.drawCircle(centerPoint.x, centerPoint.y, width / 2 * 0.8f, whiteTransparentCirclePaint);
    }

    private void drawPressureIndicator(Canvas canvas) {
        // For width 200, the square's side is 20 with one corner on radius 80. Its other corners
        // fall within radius 70, under the middle circle drawn next, so only the tip between 70
        // and 80 shows.
        float outerDiameter = width * 0.8f;
        float innerDiameter = width * 0.7f;
        float indicatorSize = outerDiameter - innerDiameter;

        PointF arcPoint = calculatePointOnArc(outerDiameter / 2.0f, pressureAngle);
        float rotationAngle = calcRotationAngleInDegrees(
                centerPoint,
                arcPoint);
        // The square is drawn up-left of arcPoint, so its diagonal from it points at 225°. rotationAngle
        // equals the point's angle plus 90, so the total turn sends that diagonal toward the
        // centre. For the top point, 0 + 225 + 225 = 450, which points straight down.
        float newRotationAngle = rotationAngle + 225;
        // save and restore keep the rotation from reaching the later steps.
        canvas.save();
        canvas.rotate(newRotationAngle, arcPoint.x, arcPoint.y);
        canvas.drawRect(arcPoint.x, arcPoint.y, arcPoint.x - indicatorSize, arcPoint.y - indicatorSize, indicatorPressurePaint);
        canvas.restore();
    }

    private void drawMiddleShadowedWhiteCircle(Canvas canvas) {
        if (firstDrawCircleMiddle) {
            middleCircleShadowBitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(middleCircleShadowBitmap);
            // Same halo method as the bottom circle, with radius 0.35 of width and a blur of 15.
            // It is drawn before the clip, so it is not notched.
            tempCanvas.drawCircle(centerPoint.x, centerPoint.y, width / 2 * 0.7f, shadowWhiteMiddleCirclePaint);
            tempCanvas.drawCircle(centerPoint.x, centerPoint.y, width / 2 * 0.7f, shadowMaskWhiteMiddleCirclePaint);
            firstDrawCircleMiddle = false;
        }
        canvas.drawBitmap(middleCircleShadowBitmap, 0, 0, null);
        canvas.drawCircle(centerPoint.x, centerPoint.y, width / 2 * 0.7f, whitePaint);
    }

    private void drawForegroundShadowedCircle(Canvas canvas) {
        float diameter = width;
        // For width 200, the stroke is 3 px at radius 62.5, inside the middle circle of radius 70.
        shadowForegroundCirclePaint.setStrokeWidth(diameter / 2 * 0.029999971f);
        canvas.drawCircle(centerPoint.x, centerPoint.y, diameter / 2 * 0.625f, shadowForegroundCirclePaint);
    }

    private void drawPressureTop(Canvas canvas) {
        // Recomputed on every draw because width can change with layout.
        setTextSizeForWidth(pressureTextPaint, width * 0.50f);

        // ascent is negative. With ascent -40 and descent 10 the sum is -30, so the baseline is
        // centre y + 15 and the glyphs span centre y - 25 to centre y + 25.
        float textHeight = pressureTextPaint.descent() + pressureTextPaint.ascent();
        float pressureTextY = (centerPoint.y) - (textHeight) / 2.0f;
        canvas.drawText(pressureString, centerPoint.x, pressureTextY, pressureTextPaint);
    }

    /**
     * Each wedge runs from radius 0.65r at start + sweep/4, out to r at start, along to r at the
     * end, and back to 0.65r at end - sweep/4. For 192 with sweep 6, the inner points are at 193.5
     * and 196.5 and the outer ones at 192 and 198. The clips add up over the loop.
     */
    private void clipPathCanvas(Canvas canvas) {
        PointF point;
        float radius = width / 2;
        float clipRadius = radius * 0.65f;

        for (int i = 0; i < startAngleArray.length; i++) {
            // rewind empties the path but keeps its storage for the next wedge.
            pathClipBottom.rewind();

            point = calculatePointOnArc(clipRadius, startAngleArray[i] + sweepAngleArray[i] / 4.0f);
            pathClipBottom.moveTo(point.x, point.y);
            point = calculatePointOnArc(radius, startAngleArray[i]);
            pathClipBottom.lineTo(point.x, point.y);
            point = calculatePointOnArc(radius, startAngleArray[i] + sweepAngleArray[i]);
            pathClipBottom.lineTo(point.x, point.y);
            point = calculatePointOnArc(clipRadius, startAngleArray[i] + sweepAngleArray[i] - sweepAngleArray[i] / 4.0f);
            pathClipBottom.lineTo(point.x, point.y);

            canvas.clipPath(pathClipBottom, Region.Op.DIFFERENCE);
        }
    }

    public void setPressure(@IntRange(from = MIN_VALUE, to = MAX_VALUE) int pressure) {
        // A value over the range, such as 1100, becomes 1070; a value under it, such as 900,
        // becomes 960.
        pressure = (pressure <= MIN_VALUE) ? MIN_VALUE : (pressure >= MAX_VALUE) ? MAX_VALUE : pressure;

        pressureString = pressure + "hPa";
        Log.d("pressureInView", String.valueOf(pressure));
        pressure -= MIN_VALUE;
        // 1015 gives 55 and 99.5 + 170.5 = 270, straight up.
        pressureAngle = START_ANGLE + STEP * pressure;

        tintInWhiteCorrectImageView();
        invalidate();
    }

    /**
     * The bands work out to 960–990 for icon 0, 991–1004 for icon 1, 1005–1025 for icon 2,
     * 1026–1039 for icon 3 and 1040–1070 for icon 4. For example, 1004 gives 99.5 + 44 * 3.1 =
     * 235.9, below 237, so icon 1.
     */
    private void tintInWhiteCorrectImageView() {
        if (mImageViewList.size() == 0) return;
        AppCompatImageView tempCurrentImageView = currentImageViewTinted;
        if (pressureAngle >= START_ANGLE && pressureAngle < 195.0f) {
            currentImageViewTinted = mImageViewList.get(0);
        } else if (pressureAngle >= 195.0f && pressureAngle < 237.0f) {
            currentImageViewTinted = mImageViewList.get(1);
        } else if (pressureAngle >= 237.0f && pressureAngle < 303.0f) {
            currentImageViewTinted = mImageViewList.get(2);
        } else if (pressureAngle >= 303.0f && pressureAngle < 345.0f) {
            currentImageViewTinted = mImageViewList.get(3);
        } else if(pressureAngle >= 345.0f && pressureAngle <= 440.5f) {
            currentImageViewTinted = mImageViewList.get(4);
        }
        // Only the outgoing and incoming icons change tint; an icon never selected keeps no tint.
        if (tempCurrentImageView != currentImageViewTinted) {
            if (tempCurrentImageView != null) {
                ImageViewCompat.setImageTintList(tempCurrentImageView, blueColorStateList);
            }
            ImageViewCompat.setImageTintList(currentImageViewTinted, whiteColorStateList);
        }
    }

    // Utility method to calculate the direction in degree for rotate indicator
    private float calcRotationAngleInDegrees(PointF centerPt, PointF targetPt) {
        // Adding pi/2 makes the top 0, rising clockwise. atan2 lies in (-180, 180], so the sum
        // lies in (-90, 270]; an upper-left point at canvas angle 225 gives -135 + 90 = -45, which
        // becomes 315.
        float angle = (float) Math.toDegrees(Math.atan2(targetPt.y - centerPt.y, targetPt.x - centerPt.x) + Math.PI / 2.0);
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    private PointF calculatePointOnArc(float radius, float angleDeg) {
        // y grows downward on the canvas, so 90 gives a point below the centre.
        double radians = Math.toRadians(angleDeg);
        pointOnArc.x = centerPoint.x + (float) Math.cos(radians) * radius;
        pointOnArc.y = centerPoint.y + (float) Math.sin(radians) * radius;
        return pointOnArc;
    }

    private void setTextSizeForWidth(Paint paint, float desiredWidth) {
        // Pick a reasonably large value for the test.
        final float testTextSize = 48f;
        // The sample has one more digit than any clamped label, so every value gets the same size
        // and stays within the desired width.
        String text = "12345hPa";
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Calculate the desired size as a proportion of our testTextSize.
        float desiredTextSize = testTextSize * desiredWidth / bounds.width();
        // Set the paint for that size.
        paint.setTextSize(desiredTextSize);
    }
}
