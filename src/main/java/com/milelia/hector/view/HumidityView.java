/*
 * Draws a square, circular humidity gauge. It shows a shadowed ring, a MultiWaveHeader child whose
 * progress follows the humidity, translucent bands above the top alert and below the bottom alert
 * with their labels to the right, and the humidity number with a percent sign in the middle. init
 * builds the paints and the wave child and applies default values. onMeasure fixes the side length
 * in dimen, and onLayout derives the margin, drawing square, centre and clip circles from it and
 * places the wave. dispatchDraw then paints the layers in a fixed order, narrowing the clip as it
 * goes. The shadow circles are cached in bitmaps that onLayout marks stale; setAlerts and
 * setHumidity change state and call invalidate.
 */
package com.milelia.hector.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.milelia.hector.R;
import com.milelia.hector.util.Tools;
import com.scwang.wave.MultiWaveHeader;

import java.util.Arrays;

/**
 * View that represents humidity ratio.
 *
 */

public class HumidityView extends RelativeLayout {

	private static final String TAG = "HumidityView";

	/**
	 * Bounds of the value scale: a value v is placed (v - MIN_VALUE)/(MAX_VALUE - MIN_VALUE) of
	 * the way across 70% of the drawing height.
	 */
	private static final int MIN_VALUE = 0;
	private static final int MAX_VALUE = 100;

	private static final int WAVE_COLOR = 0xFF0099E5;

	/**
	 * Side length chosen in onMeasure; it sizes both shadow bitmaps and is the base for margin.
	 */
	private int dimen;
	/**
	 * margin is a tenth of dimen on each side, and width and height are what is left, so they are
	 * always equal: dimen 250 gives margin 25 and a 200 by 200 drawing square.
	 */
	private float margin;
	private float width, height;


	/**
	 * humidity holds the clamped value fed to the wave, while humidityString holds the argument as
	 * passed.
	 */
	private int humidity;
	/**
	 * Vertical positions of the alert lines, which setAlerts may spread apart; the labels below
	 * keep the raw values.
	 */
	private int humidityAlertTop, humidityAlertBottom;
	private String humidityString;

	private String topAlertText, bottomAlertText;

	private PointF centerPoint;

	private Paint textPaint, rightTextPaint;
	private Paint bottomCirclePaint;

	private Paint shadowBackgroundCirclePaint;
	private Paint shadowForegroundCirclePaint;
	private Paint shadowMaskBackgroundCirclePaint;
	private Paint shadowMaskForegroundCirclePaint;

	private Paint paintLittleBar, paintBigSquare;

	private Path clipPathOutside, clipPathInside;
	private Path pathLittleBar, pathBigSquare;

	private Bitmap backgroundShadowBitmap;
	private Bitmap foregroundShadowBitmap;

	/**
	 * When true, the matching shadow bitmap is rebuilt on the next draw.
	 */
	private boolean firstDrawBackground = true;
	private boolean firstDrawForeground = true;

	private MultiWaveHeader waveView;

	public HumidityView(Context context) {
		super(context);
		init(context, null);
	}

	public HumidityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, @Nullable AttributeSet attrs) {
		float humidityTextSize = Tools.convertSpToPixels(getContext(), 40);
		float alertTextSize = Tools.convertSpToPixels(getContext(), 14);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(humidityTextSize);
		Typeface font = Typeface.create(Tools.getCustomAppFont(context), Typeface.BOLD);
		textPaint.setTypeface(font);

		rightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rightTextPaint.setColor(Color.WHITE);
		rightTextPaint.setTextAlign(Paint.Align.CENTER);
		rightTextPaint.setTextSize(alertTextSize);
		rightTextPaint.setTypeface(Tools.getCustomAppFont(context));

		bottomCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bottomCirclePaint.setColor(Color.WHITE);
		bottomCirclePaint.setStyle(Paint.Style.FILL);

		// Background circle shadow
		shadowBackgroundCirclePaint = new Paint();
		// Black circle with a 90 px shadow and no offset; the SRC_OUT pass below then clears the
		// circle itself, leaving only the halo outside it.
		shadowBackgroundCirclePaint.setShadowLayer(90, 0, 0, 0x99186FCB);
		shadowBackgroundCirclePaint.setDither(true);

		// To mask part where background circle shadow is overlapped
		shadowMaskBackgroundCirclePaint = new Paint();
		shadowMaskBackgroundCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

		// Foreground circle shadow
		shadowForegroundCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowForegroundCirclePaint.setDither(true);
		shadowForegroundCirclePaint.setColor(Color.parseColor("#66186fcb"));
		// INNER blur keeps the glow inside the circle's edge; the DST_OUT pass with a slightly
		// smaller circle then erases the middle, so only a rim remains.
		shadowForegroundCirclePaint.setMaskFilter(new BlurMaskFilter(1000, BlurMaskFilter.Blur.INNER));

		// To mask part where foreground circle shadow is overlapped, color on alpha channel
		shadowMaskForegroundCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowMaskForegroundCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		// Alert top bar
		pathLittleBar = new Path();
		paintLittleBar = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintLittleBar.setColor(Color.parseColor("#59e60859"));  //0,0.35
		paintLittleBar.setStyle(Paint.Style.FILL);

		// Alert body
		pathBigSquare = new Path();
		paintBigSquare = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBigSquare.setColor(Color.parseColor("#1Ae60859"));  //0,0.1
		paintBigSquare.setStyle(Paint.Style.FILL);

		clipPathOutside = new Path();
		clipPathInside = new Path();
		centerPoint = new PointF();

		// The wave is built from the same attributes and flipped vertically; the two wave specs
		// are joined with a space into the single string setWaves takes.
		waveView = new MultiWaveHeader(context, attrs);
		waveView.setStartColor(WAVE_COLOR);
		waveView.setCloseColor(WAVE_COLOR);
		waveView.setColorAlpha(0.3f);
		waveView.setScaleY(-1);
		String[] wavesArray = {"0,0,1,0.55,-90", "150,0,1,0.45,75"};
		waveView.setWaves(TextUtils.join(" ", Arrays.asList(wavesArray)));


		// Must run after waveView exists, because setHumidity calls waveView.setProgress.
		setAlerts(70, 30);
		setHumidity(50);
		addView(waveView);
	}


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	    // Keeps the view square: each axis resolves a wanted 250 px against its spec and the
	    // smaller result wins, so EXACTLY 400 wide with AT_MOST 300 tall gives 250.
	    int width = Math.min(resolveSize(250, widthMeasureSpec), resolveSize(250, heightMeasureSpec));
	    int height = width;
	    dimen = width;
	    setMeasuredDimension(width, height);
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		margin = dimen/10.0f;
		width = dimen - 2*margin;
		height = dimen - 2*margin;

		// With margin 25 and width 200 the centre is (125, 125).
		centerPoint.set(margin + width/2, margin + height/2);
		// The cached shadows are drawn again at this size.
		firstDrawBackground = true;
		firstDrawForeground = true;

		// To crop drawings in this circle
		clipPathOutside.rewind();
		clipPathInside.rewind();
		// Outer clip radius is 0.8 and inner 0.7 of half the width: 80 and 70 px for width 200.
		clipPathOutside.addCircle(centerPoint.x, centerPoint.y, (width/2)*0.8f, Path.Direction.CW);
		clipPathInside.addCircle(centerPoint.x, centerPoint.y, (width/2)*0.7f, Path.Direction.CW);

		float waveWidth = (width/2)*0.8f;
		float waveHeight = (height/2)*0.8f;
		// Overrides RelativeLayout's own placement of the child, fitting the wave to the square
		// around the outer circle (45..205 in the example), rounded up.
		waveView.layout( (int)Math.ceil(centerPoint.x - waveWidth), (int)Math.ceil(centerPoint.y - waveHeight), (int)Math.ceil(centerPoint.x + waveWidth), (int)Math.ceil(centerPoint.y + waveHeight));
	}

	/**
	 * Order matters: alert labels are drawn before any clip because they sit right of the circle,
	 * and each clipPath intersects the previous one, so the wave, bands and number stay inside the
	 * inner circle.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Draw background circle with shadow
		drawShadowedCircleBackground(canvas);

		// Draw bottom background circle
		drawBottomCircle(canvas);

		// Draw alert text
		drawAlertText(canvas);

		// Draw foreground with shadow
		canvas.clipPath(clipPathOutside);
		drawShadowedCircleForeground(canvas);

		// Clip area to draw filling
		canvas.clipPath(clipPathInside);

		// Draw wave above shadow and under text
		super.dispatchDraw(canvas);

		// Draw alert layout
		drawTopAlert(canvas);
		drawBottomAlert(canvas);

		// Draw humidity value
		drawTopText(canvas);
	}

	/**
	 * The bitmap is dimen square and drawn at (0, 0), so it shares the view's coordinates.
	 */
	private void drawShadowedCircleBackground(Canvas canvas) {
		if (firstDrawBackground) {
			// Cache the shadow background circle to one bitmap, speedup redraw
			backgroundShadowBitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
			Canvas shadowCanvas = new Canvas(backgroundShadowBitmap);
			shadowCanvas.drawCircle(centerPoint.x, centerPoint.y, (width/2)*0.8f, shadowBackgroundCirclePaint);
			shadowCanvas.drawCircle(centerPoint.x, centerPoint.y, (width/2)*0.8f, shadowMaskBackgroundCirclePaint);
			firstDrawBackground = false;
		}
		canvas.drawBitmap(backgroundShadowBitmap, 0, 0, null);
	}

	private void drawShadowedCircleForeground(Canvas canvas) {
		if (firstDrawForeground) {
			// Cache the foreground shadow circle to one bitmap, speed up redraw
			foregroundShadowBitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
			Canvas shadowCanvas = new Canvas(foregroundShadowBitmap);
			shadowCanvas.drawCircle(centerPoint.x, centerPoint.y, (width/2)*0.7f, shadowForegroundCirclePaint);
			shadowCanvas.drawCircle(centerPoint.x, centerPoint.y, (width/2)*0.67f, shadowMaskForegroundCirclePaint);
			firstDrawForeground = false;
		}
		canvas.drawBitmap(foregroundShadowBitmap, 0, 0, null);
	}

	private void drawBottomCircle(Canvas canvas) {
		canvas.drawCircle(centerPoint.x, centerPoint.y, (width/2)*0.8f, bottomCirclePaint);
	}

	private void drawTopAlert(Canvas canvas) {
		float h = height / 130;
		// Maps the top alert onto the inner circle: its top edge (125 - 70 = 55) plus (100 - 70) *
		// 140 / 100 gives 97 for alert 70 at height 200, then half a bar thickness (about 0.77) is
		// added.
		float y = (centerPoint.y - height/2*0.7f) + (100 - humidityAlertTop) * (height*0.7f) / (MAX_VALUE - MIN_VALUE) + h/2;
		// The centre terms cancel, leaving simply height.
		float yStartBigSquare = (centerPoint.y + height/2) - (centerPoint.y - height/2);
		float waveHeight = waveView.getBottom() - waveView.getTop();
		// Gives the top of the wave's box: 250 - 25 - 200 + (200 - 160) / 2 = 45, so the band
		// reaches from the bar up past the inner clip, which trims it.
		float yEndBigSquare = dimen - margin - yStartBigSquare + (yStartBigSquare - waveHeight)/2;

		// Alert bar
		pathLittleBar.rewind();
		pathLittleBar.moveTo(centerPoint.x - (width/2)*0.8f, y);
		pathLittleBar.lineTo(centerPoint.x + (width/2)*0.8f, y);
		pathLittleBar.lineTo(centerPoint.x + (width/2)*0.8f, y - h);
		pathLittleBar.lineTo(centerPoint.x - (width/2)*0.8f, y - h);
		pathLittleBar.close();

		// Alert area
		pathBigSquare.rewind();
		pathBigSquare.moveTo(centerPoint.x - (width/2)*0.8f, y);
		pathBigSquare.lineTo(centerPoint.x - (width/2)*0.8f, yEndBigSquare);
        pathBigSquare.lineTo(centerPoint.x + (width/2)*0.8f, yEndBigSquare);
		pathBigSquare.lineTo(centerPoint.x + (width/2)*0.8f, y);
		pathBigSquare.close();

		canvas.drawPath(pathLittleBar, paintLittleBar);
		canvas.drawPath(pathBigSquare, paintBigSquare);
	}

	private void drawBottomAlert(Canvas canvas) {
		float h = height / 130;
		// Mirror of the top case from the inner circle's bottom edge: 195 - 30 * 140 / 100 - 0.77
		// is about 152.2 for alert 30; the bar runs from y down to y + h.
		float y = (centerPoint.y + height/2*0.7f) - humidityAlertBottom * (height*0.7f) / (MAX_VALUE - MIN_VALUE) - h/2;
		float yStartBigSquare = (centerPoint.y + height/2) - (centerPoint.y - height/2);
		float waveHeight = waveView.getBottom() - waveView.getTop();
		// Bottom of the wave's box: 250 - 25 - 20 = 205, the outer circle's bottom.
		float yEndBigSquare = dimen - margin - (yStartBigSquare - waveHeight)/2;

		// Alert bar
		pathLittleBar.rewind();
		pathLittleBar.moveTo(centerPoint.x - (width / 2) * 0.8f, y);
		pathLittleBar.lineTo(centerPoint.x + (width / 2) * 0.8f, y);
		pathLittleBar.lineTo(centerPoint.x + (width / 2) * 0.8f, y + h);
		pathLittleBar.lineTo(centerPoint.x - (width / 2) * 0.8f, y + h);
		pathLittleBar.close();

		// Alert area
        pathBigSquare.rewind();
		pathBigSquare.moveTo(centerPoint.x - (width/2)*0.8f, y + h);
		pathBigSquare.lineTo(centerPoint.x - (width/2)*0.8f, yEndBigSquare);
		pathBigSquare.lineTo(centerPoint.x + (width/2)*0.8f, yEndBigSquare);
		pathBigSquare.lineTo(centerPoint.x + (width/2)*0.8f, y + h);
		pathBigSquare.close();

		canvas.drawPath(pathLittleBar, paintLittleBar);
		canvas.drawPath(pathBigSquare, paintBigSquare);
	}

	private void drawAlertText(Canvas canvas) {
		drawAlertTopText(canvas);
		drawAlertBottomText(canvas);
	}

	private void drawAlertTopText(Canvas canvas) {
		// Subtracting half of descent plus ascent (ascent is negative) centres the label
		// vertically on the alert line.
		setTextSizeForWidth(rightTextPaint, width*0.16f, topAlertText, true);
		float posY = centerPoint.y-height/2*0.7f + (100 - humidityAlertTop)*(height*0.7f)/(MAX_VALUE - MIN_VALUE) - (rightTextPaint.descent() + rightTextPaint.ascent()) / 2;
		// Equal labels mean max equalled min, so the top label moves up a full text height here
		// and the bottom one down, keeping them apart.
		if (TextUtils.equals(topAlertText, bottomAlertText)) {
			posY -= (rightTextPaint.descent() + rightTextPaint.ascent());
		}
		float w = rightTextPaint.measureText(topAlertText);
		// With centre alignment, adding half the text width puts the label's left edge on the
		// outer circle's right side.
		float posX = centerPoint.x + (width/2)*0.8f + w/2;
		canvas.drawText(topAlertText, posX, posY , rightTextPaint);
	}

	private void drawAlertBottomText(Canvas canvas) {
		setTextSizeForWidth(rightTextPaint, width*0.16f, bottomAlertText, true);
		float posY = centerPoint.y+height/2*0.7f - humidityAlertBottom*(height*0.7f)/(MAX_VALUE - MIN_VALUE) - (rightTextPaint.descent() + rightTextPaint.ascent()) / 2;
		if (TextUtils.equals(topAlertText, bottomAlertText)) {
			posY += (rightTextPaint.descent() + rightTextPaint.ascent());
		}
		float w = rightTextPaint.measureText(bottomAlertText);
		float posX = centerPoint.x + (width/2)*0.8f + w/2;
		canvas.drawText(bottomAlertText, posX, posY, rightTextPaint);
	}

	private void drawTopText(Canvas canvas) {
		// Draw text
		setTextSizeForWidth(textPaint, width*0.6f, humidityString, false);
		float posY = (centerPoint.y - (textPaint.descent() + textPaint.ascent())/2);
		canvas.drawText(humidityString, centerPoint.x, posY, textPaint);

		// Draw percent sign
		float w = 0;
		// The percent sign is centred a full text width right of centre for one digit, otherwise
		// two thirds of it; a 90 px wide "50" puts it 60 px right.
		if (humidityString.length()<2) {
			w = textPaint.measureText(humidityString);
		} else {
			w = textPaint.measureText(humidityString)/3 * 2;
		}
		// The paint's size is recomputed from scratch on every draw, so shrinking it for "%" does
		// not affect the next frame's number.
		setTextSizeForWidth(textPaint, width*0.2f, "%", false);
		canvas.drawText("%", centerPoint.x + w, posY, textPaint);
	}

	/**
	 * Set alerts values (min and max).
	 * @param max top alert value
	 * @param min bottom alert value
	 */
	public void setAlerts(@IntRange(from=MIN_VALUE, to=MAX_VALUE) int max, @IntRange(from=MIN_VALUE, to=MAX_VALUE) int min) {
        // Equal values would draw both bars on one line, so positions are spread: 100 gives 100
        // and 98, 0 gives 2 and 0, 50 gives 51 and 49.
        if (max == min) {
            if (max >= MAX_VALUE) {
                humidityAlertTop = MAX_VALUE;
                humidityAlertBottom = min - 2;
            } else if (min <= MIN_VALUE) {
                humidityAlertTop = max + 2;
                humidityAlertBottom = MIN_VALUE;
            } else {
                humidityAlertTop = max + 1;
                humidityAlertBottom = min - 1;
            }
        } else {
            humidityAlertTop = max;
            humidityAlertBottom = min;
        }
		topAlertText = String.valueOf(max) + "%";
		bottomAlertText = String.valueOf(min) + "%";
		invalidate();
	}

	/**
	 * Set humidity value.
	 * @param humidity humidity value
	 */
	public void setHumidity(@IntRange(from=MIN_VALUE, to=MAX_VALUE) int humidity) {
		// Values from 1 to 10 are raised to 10 before reaching the wave; 0 and below give 0, 100
		// and above give 100.
		if (humidity <= MIN_VALUE) {
			this.humidity = MIN_VALUE;
		} else if (humidity >= MAX_VALUE) {
			this.humidity = MAX_VALUE;
		} else if(humidity <= 10) {
			this.humidity = 10;
		} else {
			this.humidity = humidity;
		}

		waveView.setProgress(adjustWaveViewProgress(this.humidity));

		// Built from the argument, not the clamped field.
		humidityString = String.valueOf(humidity);
		invalidate();
	}

	/**
	 * Calculate text size to fit in a specific width. The text size is applied to the paint.
	 * @param paint the Paint for drawing
	 * @param desireWidth the desire width
	 * @param text the text
	 * @param isPercent is percent sign
	 */
	private void setTextSizeForWidth(Paint paint, float desireWidth,
									 String text, boolean isPercent) {
		// Pick a reasonably large value for the test.
		final float testTextSize = 48f;
		paint.setTextSize(testTextSize);
		Rect bounds = new Rect();
		String testText;
		if (isPercent) {
			// The size depends only on the length class of the text, not its glyphs, so the number
			// keeps one size as digits change: "5%" or "70%" use "1234%", "100%" uses "12345%";
			// "50" uses "1234", "100" uses "12345". text must not be null.
			testText = (text.length() >= 2 && text.length() <= 3) ? "1234%" : "12345%";
		} else {
			testText = (text.length() >= 1 && text.length() <= 2) ? "1234" : "12345";
		}

		// Size scales linearly with measured width: if the sample is 120 px wide at size 48 and 60
		// px is wanted, the size becomes 24.
		paint.getTextBounds(testText, 0, testText.length(), bounds);
		// Calculate the desired size as a proportion of our testTextSize.
		float desiredTextSize = testTextSize * desireWidth / bounds.width();

		// Set the paint for that size.
		paint.setTextSize(desiredTextSize);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// The wave is a child drawn through super.dispatchDraw, so its visibility is mirrored
		// explicitly.
		waveView.setVisibility(visibility);
	}

	/**
	 * Adjust humidity value to a valid value to represent wave view progress.
	 * @param humidityValue humidity value
	 * @return progress value
	 */
	private float adjustWaveViewProgress(@IntRange(from=MIN_VALUE, to=MAX_VALUE) int humidityValue) {
		// Turns 0..100 into the 0..1 range passed to setProgress: 50 gives 0.5.
		return (float) humidityValue / (float) MAX_VALUE;
	}
}
