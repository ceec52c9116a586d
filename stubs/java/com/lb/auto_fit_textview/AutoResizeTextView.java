// Stand-in for AutoResizeTextView of the AutoFitTextView library (com.lb.auto_fit_textview),
// which no reachable registry serves. Written from this app's callers only.
package com.lb.auto_fit_textview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * A text view that shrinks its text until it fits its bounds. The text size set in XML is the
 * largest size used; the smallest is 6sp.
 */
public class AutoResizeTextView extends AppCompatTextView {

    private static final float MIN_TEXT_SIZE_SP = 6;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int maxSize = (int) getTextSize();
        int minSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        // Built-in uniform autosizing, bounded above by the XML size so the text never grows. It
        // needs a maximum above the minimum.
        if (maxSize > minSize) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, minSize, maxSize, 1,
                    TypedValue.COMPLEX_UNIT_PX);
        }
    }
}
