/*
 * Shows the name of one Hector, picked by id from the full list HectorManager loads, with the
 * arrow drawable on the left only when there is more than one to choose from.
 */
package com.milelia.hector.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.model.Hector;

import java.util.List;

public class TextViewSpinnerView extends AppCompatTextView {

    private List<Hector> hectors;

    private Drawable arrowLeft;

    private long position;

    public TextViewSpinnerView(Context context) {
        super(context);

        init(context);
    }

    public TextViewSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * setPadding takes pixels, while setTextSize with a single argument takes sp.
     */
    private void init(Context context) {

        setTypeface(Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/AvenirLTStd-Light.ttf"));
        setGravity(Gravity.CENTER);
        setPadding(8, 8, 8, 10);
        setTextSize(16);
        setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.white));

        arrowLeft = AppCompatResources.getDrawable(context, R.drawable.down_arrow);
    }

    private int getCount() {
        return hectors.size();
    }

    /**
     * Linear search comparing getId() with the given value; a value with no match returns 0, which
     * selects the first Hector.
     */
    private int getItemPosition(long position) {
        int indexOfHector = 0;

        for (int i = 0; i < getCount(); i++) {
            if(hectors.get(i).getId() == position) {
                indexOfHector = i;
                break;
            }
        }

        return indexOfHector;
    }

    public List<Hector> getHectors() {
        return hectors;
    }

    /**
     * Reloads the list on every call, and getCount and getHectors read that list, so this must run
     * before them. The list must hold at least one Hector, since an unknown id falls back to index
     * 0.
     */
    public void setPosition(long position, Context context) {
        this.position = position;

        hectors = HectorManager.loadAll(context.getApplicationContext());

        Hector hector = hectors.get(getItemPosition(position));

        if (getCount() > 1) {
            setCompoundDrawablesWithIntrinsicBounds(arrowLeft, null, null, null);

        } else {
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        setText(hector.getName());
    }

    public long getPosition() {
        return position;
    }
}
