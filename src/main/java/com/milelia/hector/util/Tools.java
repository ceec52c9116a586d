/*
 * Static helpers shared across the app: font loading, unit and temperature conversion, view fade
 * and tap-lock timing, text fitting, screen-density naming, start times for day, week and month
 * periods, a glowing bitmap, returning to the list screen and a permissions dialog. animateView
 * and blockView are timed together, since the lock in blockView lasts 410 ms against one 400 ms
 * fade. The helpers keep no state of their own.
 */
package com.milelia.hector.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milelia.hector.activity.HectorListActivity;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class Tools {
    private static final String TAG = "Tools";
    /**
     * Bucket names returned by getDensityName.
     */
    public static final String LDPI = "ldpi";
    public static final String MDPI = "mdpi";
    public static final String HDPI = "hdpi";
    public static final String XHDPI = "xhdpi";
    public static final String XXHDPI = "xxhdpi";
    public static final String XXXHDPI = "xxxhdpi";

    /**
     * Builds a new Typeface from the asset on every call.
     */
    public static Typeface getCustomAppFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/AvenirLTStd-Light.ttf");
    }

    /**
     * True exactly when min <= origin <= max: origin 5, min 1, max 10 gives max 5 and min 5, so
     * true; origin 12 gives 12 against 10, so false. With min > max the left side always exceeds
     * the right, so it is always false.
     */
    public static boolean isInRange(int origin, int min, int max) {
        return Math.max(min, origin) == Math.min(origin, max);
    }

    /**
     * The cast truncates: 1.5 dp at density 1.5 is 2.25 px, returned as 2.
     */
    public static int convertDpToPixels(Context context, float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int convertSpToPixels(Context context, float sp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Math.round returns a long widened to double: 21.5 gives 70.7, returned as 71.0.
     */
    public static double convertCelsiusToFahrenheitRounded(double value) {
        return Math.round((value * 1.8 + 32));
    }

    /**
     * Also rounded: 70 gives 38 / 1.8 = 21.11, returned as 21.0.
     */
    public static double convertFahrenheitToCelsius(double value) {
        return Math.round((value - 32) / 1.8);
    }

    /**
     * The incoming view is made transparent but VISIBLE first so it holds its layout space; the
     * outgoing view fades out over 400 ms, then the incoming one fades in over 400 ms, 800 ms in
     * all.
     */
    public static void animateView(View viewBecomeVisible, View viewBecomeInvisible) {
        viewBecomeVisible.setAlpha(0f);
        viewBecomeVisible.setVisibility(View.VISIBLE);

        viewBecomeInvisible.animate()
                .alpha(0f)
                .setDuration(400)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewBecomeInvisible.setVisibility(View.INVISIBLE);
                        viewBecomeVisible.animate()
                                .alpha(1f)
                                .setDuration(400)
                                .setListener(null);
                    }
                });
    }

    /**
     * Disables three views for 410 ms, just past one 400 ms fade; the no-argument Handler posts to
     * the calling thread's Looper, so call it from a thread that has one.
     */
    public static void blockView(View view1, View view2, View view3) {
        view1.setEnabled(false);
        view2.setEnabled(false);
        view3.setEnabled(false);
        new Handler().postDelayed(() -> {
            view1.setEnabled(true);
            view2.setEnabled(true);
            view3.setEnabled(true);
        }, 410);
    }

    /**
     * Raises the paint's text size by 1 from 1 until the measured width reaches width, and returns
     * that first size, one step past the largest size that stays under width; the paint is left at
     * that size.
     */
    public static int determineMaxTextSize(String s, float width, Paint paint) {
        int size = 0;
        do {
            paint.setTextSize(++size);
        } while (paint.measureText(s) < width);
        return size;
    }

    /**
     * Both branches give values between lo and hi. With lo 2 and hi 4, the first branch reaches lo
     * (2) when random is 0, and the second reaches hi (4), so either end can be returned.
     */
    static Double randomDouble(Double lo, Double hi) {
        return (Math.random() < .5) ? ((1 - Math.random()) * (lo - hi) + hi)
                : (Math.random() * (lo - hi) + hi);
    }

    /**
     * Exactly 0.75 is ldpi, [1.0, 1.5) mdpi, exactly 1.5 hdpi, (1.5, 2.0] xhdpi and (2.0, 3.0]
     * xxhdpi; any other value goes to xxxhdpi. For example, 2.625 gives xxhdpi.
     */
    public static String getDensityName(Context context) {
        String density;
        float screenDensity = context.getResources().getDisplayMetrics().density;
        if (screenDensity == 0.75f) {
            density = Tools.LDPI;
        } else if (screenDensity >= 1.0f && screenDensity < 1.5f) {
            density = Tools.MDPI;
        } else if (screenDensity == 1.5f) {
            density = Tools.HDPI;
        } else if ((screenDensity > 1.5f) && (screenDensity <= 2.0f)) {
            density = Tools.XHDPI;
        } else if ((screenDensity > 2.0f) && (screenDensity <= 3.0f)) {
            density = Tools.XXHDPI;
        } else
            density = Tools.XXXHDPI;

        return density;
    }

    public enum TimeChooser {
        DAY, WEEK, MONTH
    }

    /**
     * Uses the flags overload on API 24 and later, and the one-argument form before it.
     */
    public static Spanned fromHtml(String value) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(value);
    }

    /**
     * Uses the default time zone. DAY gives today at 00:00, WEEK 00:00 seven days back and MONTH
     * 00:00 one calendar month back. A null chooser throws in the switch; the final return only
     * satisfies the compiler.
     */
    public static long chooseTimePeriod(TimeChooser chooser) {
        DateTime dateTime = new DateTime();
        switch (chooser) {
            case DAY:
                return dateTime.millisOfDay().withMinimumValue().getMillis();

            case WEEK:
                return dateTime.minusWeeks(1).withTimeAtStartOfDay().getMillis();

            case MONTH:
                return dateTime.minusMonths(1).withTimeAtStartOfDay().getMillis();
        }
        return dateTime.millisOfDay().withMinimumValue().getMillis();
    }

    /**
     * Applies the same asset font as getCustomAppFont, loaded through the application context.
     */
    public static void initTextViewToolbar(Context context, TextView textViewToolbar) {
        Typeface tf = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/AvenirLTStd-Light.ttf");
        textViewToolbar.setTypeface(tf);
    }

    /**
     * The canvas is radiusBlur larger in each dimension, and both layers are drawn at half that
     * offset: a 100x100 icon with radiusBlur 20 becomes 120x120, drawn at (10,10) with a blur of
     * 10. The OUTER blur paints the fixed color only outside the alpha mask, and the original is
     * then drawn on top.
     */
    public static Bitmap addGlowEffectOuter(Context context, int resid, int radiusBlur) {
        int glowColor = Color.rgb(255, 37, 109);
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), resid);
        Bitmap dest = src.extractAlpha();
        Bitmap endResult = Bitmap.createBitmap(src.getWidth() + radiusBlur,
                src.getHeight() + radiusBlur, Bitmap.Config.ARGB_8888);
        int halfRadiusBlur = radiusBlur / 2;
        Canvas c = new Canvas(endResult);
        Paint ptBlur = new Paint();
        ptBlur.setColor(glowColor);
        ptBlur.setMaskFilter(new BlurMaskFilter(halfRadiusBlur, BlurMaskFilter.Blur.OUTER));
        c.drawBitmap(dest, halfRadiusBlur, halfRadiusBlur, ptBlur);
        c.drawBitmap(src, halfRadiusBlur, halfRadiusBlur, null);
        return endResult;
    }

    /**
     * Clears sticky events so the new list screen does not receive stale ones; NEW_TASK with
     * CLEAR_TASK removes the current task's activities so the list becomes its root. The animation
     * helper runs after startActivity.
     */
    public static void returnHectorList(Context context, EventBus eventBus) {
        eventBus.removeAllStickyEvents();
        Intent i = new Intent(context, HectorListActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
        IntentUtil.backAnimation(context);
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, only by OK. getButton is called
     * after show() because the buttons exist only once the dialog is shown, and the cast assumes
     * the button sits in a LinearLayout.
     */
    public static void dialogPermissions(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Permissions");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
        final Button btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        btnPositive.setLayoutParams(layoutParams);
    }

    /**
     * Unrounded counterpart of convertCelsiusToFahrenheitRounded: 21.5 gives 70.7.
     */
    public static double convertCelsiusToFahrenheit(double value) {
        return value * 1.8 + 32;
    }
}
