// Stand-in for NumberPicker of the NumberSlidingPicker library
// (it.sephiroth.android.library.numberpicker), which no reachable registry serves. Written from
// this app's callers only.
package it.sephiroth.android.library.numberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milelia.hector.R;

/**
 * A "-" button, the value and a "+" button. Range and step come from the XML attributes
 * picker_min, picker_max and picker_stepSize (defaults 0, 100 and 1).
 */
public class NumberPicker extends LinearLayout {

    private final int min;
    private final int max;
    private final int step;
    private final TextView valueView;
    private int progress;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker);
        min = a.getInt(R.styleable.NumberPicker_picker_min, 0);
        max = a.getInt(R.styleable.NumberPicker_picker_max, 100);
        step = a.getInt(R.styleable.NumberPicker_picker_stepSize, 1);
        a.recycle();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        Button minus = new Button(context);
        minus.setText("-");
        minus.setOnClickListener(v -> setProgress(progress - step));
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
        Button plus = new Button(context);
        plus.setText("+");
        plus.setOnClickListener(v -> setProgress(progress + step));
        addView(minus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(valueView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(plus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setProgress(0);
    }

    public int getProgress() {
        return progress;
    }

    /** Sets the value, clamped to the range, and shows it. */
    public void setProgress(int value) {
        progress = Math.max(min, Math.min(max, value));
        valueView.setText(String.valueOf(progress));
    }
}
