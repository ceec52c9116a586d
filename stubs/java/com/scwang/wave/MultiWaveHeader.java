// Stand-in for MultiWaveHeader of the MultiWaveHeader library (com.scwang.wave), which no
// reachable registry serves. Written from this app's callers only. It draws still waves; the
// library animates them.
package com.scwang.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the view from its top down to the level given by the progress, the lower edge shaped by
 * each wave, in a vertical gradient from the start colour (top) to the close colour (bottom).
 */
public class MultiWaveHeader extends View {

    /** Wave height at scaleY 1, as a fraction of the view height. */
    private static final float AMPLITUDE = 0.1f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /** Each wave: offsetX (dp), offsetY (dp), scaleX, scaleY, velocity (dp/s, unused here). */
    private final List<float[]> waves = new ArrayList<>();
    private int startColor = Color.WHITE;
    private int closeColor = Color.WHITE;
    private float colorAlpha = 1f;
    private float progress = 1f;

    /** The attributes are the host's own; this stand-in reads none, so they are not passed on. */
    public MultiWaveHeader(Context context, AttributeSet attrs) {
        super(context);
    }

    public void setStartColor(int color) {
        startColor = color;
        invalidate();
    }

    public void setCloseColor(int color) {
        closeColor = color;
        invalidate();
    }

    /** Alpha 0..1 applied to both colours. */
    public void setColorAlpha(float alpha) {
        colorAlpha = alpha;
        invalidate();
    }

    /** Space-separated waves, each "offsetX,offsetY,scaleX,scaleY,velocity". */
    public void setWaves(String text) {
        waves.clear();
        for (String wave : text.trim().split("\\s+")) {
            String[] parts = wave.split(",");
            float[] values = new float[5];
            for (int i = 0; i < values.length; i++) {
                values[i] = Float.parseFloat(parts[i].trim());
            }
            waves.add(values);
        }
        invalidate();
    }

    /** Fill level, 0 (empty) to 1 (full). */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int alpha = Math.round(colorAlpha * 255);
        paint.setShader(new LinearGradient(0, 0, 0, h,
                withAlpha(startColor, alpha), withAlpha(closeColor, alpha), Shader.TileMode.CLAMP));
        float level = h * progress;
        for (float[] wave : waves) {
            float offsetX = wave[0] * density;
            float base = level + wave[1] * density;
            float length = w * wave[2];
            float amplitude = h * AMPLITUDE * wave[3];
            path.rewind();
            path.moveTo(0, 0);
            for (int x = 0; x <= w; x += 2) {
                double angle = 2 * Math.PI * (x + offsetX) / length;
                path.lineTo(x, base + amplitude * (float) Math.sin(angle));
            }
            path.lineTo(w, 0);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    private static int withAlpha(int color, int alpha) {
        return Color.argb(Color.alpha(color) * alpha / 255, Color.red(color), Color.green(color),
                Color.blue(color));
    }
}
