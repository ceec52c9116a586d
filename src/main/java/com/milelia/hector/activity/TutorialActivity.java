/*
 * Shows a two-page swipeable tutorial with a row of dots marking the current page. The adapter
 * inflates each page layout. The second page gets API-dependent text and a button that either ends
 * the first launch by opening the list screen or goes through the back logic. The page-change
 * listener rebuilds the dots whenever a page is selected. Leaving with back needs two presses
 * within 2000 ms, and the base context is wrapped by ViewPump.
 */
package com.milelia.hector.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lb.auto_fit_textview.AutoResizeTextView;
import com.milelia.hector.R;
import com.milelia.hector.util.IntentUtil;
import com.milelia.hector.util.PrefManager;
import com.milelia.hector.util.Tools;
import com.milelia.hector.view.CustomViewPager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class TutorialActivity extends AppCompatActivity {

    private static final String TAG = "TutorialActivity";

    private CustomViewPager viewPager;

    /**
     * Page layouts in order; their count drives the adapter, the dots and the offscreen limit.
     */
    private int[] layouts;
    private LinearLayout dotsLayout;
    private PrefManager prefManager;

    private AutoResizeTextView tvTutoSdk;

    /**
     * Time of the last back press in milliseconds; starting at 0 means the first press only shows
     * the message.
     */
    private long back_pressed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PrefManager(getApplicationContext());

        setContentView(R.layout.activity_tutorial);

        viewPager = findViewById(R.id.view_pager_tuto);
        dotsLayout = findViewById(R.id.layoutDots);

        layouts = new int[]{R.layout.fragment_tuto_0,
                R.layout.fragment_tuto_1};

        // Dots are drawn before the adapter is attached, with page 0 marked as current.
        addBottomDots(0);





        viewPager.setAdapter(new MyViewPagerAdapter());
        viewPager.addOnPageChangeListener(viewPagerListener);
        // A limit equal to the page count keeps both pages alive, so their views are not recreated
        // when swiping.
        viewPager.setOffscreenPageLimit(layouts.length);
    }

    /**
     * Removes and recreates every dot on each call rather than updating one; only the dot at
     * position gets the active drawable.
     */
    private void addBottomDots(int position) {
        ImageView[] dots = new ImageView[layouts.length];

        Drawable dot_active = ContextCompat.getDrawable(getBaseContext(), R.drawable.dot_active_tuto);
        Drawable dot_unactive = ContextCompat.getDrawable(getBaseContext(), R.drawable.dot_unactive_tuto);

        // getDimensionPixelSize already gives pixels.
        int marginPx = getResources().getDimensionPixelSize(R.dimen.dots_margin_end);

        int widthDotPx = Tools.convertDpToPixels(getBaseContext(), 12.0F);
        int heightDotPx = Tools.convertDpToPixels(getBaseContext(), 12.0F);

        // One params object is shared by all dots, each 12 dp square with the dimension margin at
        // its end.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthDotPx, heightDotPx);

        lp.setMarginEnd(marginPx);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(this);

            dots[i].setBackground(dot_unactive);
            dots[i].setLayoutParams(lp);
            dots[i].requestLayout();
            dotsLayout.addView(dots[i]);
        }

        // Guards an empty layouts array; position must stay below the page count.
        if (dots.length > 0)
            dots[position].setBackground(dot_active);
    }

    ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Selecting position 1, for example, makes the first dot inactive and the second
            // active.
            addBottomDots(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private class MyViewPagerAdapter extends PagerAdapter {
        private Button launchHome;
        /**
         * Created when the adapter is built in onCreate, once the activity has a context.
         */
        private LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = layoutInflater.inflate(layouts[position], container, false);

            switch (position) {
                case 0:
                    break;

                case 1:
                    // The text view is kept in an activity field, and only page 1 sets it.
                    tvTutoSdk = view.findViewById(R.id.tvTutoSdk);

                    // Devices on API 23 and higher get one text, older devices the other.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        tvTutoSdk.setText(getResources().getString(R.string.tuto_page_1_text_sdk23));
                    } else {
                        tvTutoSdk.setText(getResources().getString(R.string.tuto_page_1_text_sdk19));
                    }

                    launchHome = view.findViewById(R.id.buttonTuto);
                    launchHome.setOnClickListener(v -> {
                        // On the first launch, the flag is cleared and the list opens as a new
                        // task that replaces the tutorial. Otherwise, the tap goes through the
                        // double-press back logic, so a single tap may only show the message.
                        if (prefManager.isFirstTimeLaunch()) {
                            prefManager.setFirstTimeLaunch(false);
                            IntentUtil.goIntentWithFlags(TutorialActivity.this, HectorListActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        } else {
                            onBackPressed();
                        }
                    });

                    break;
            }

            container.addView(view);

            return view;

        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns each page's own view as its key, so identity is the match.
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms stores that time; a second press at 11500 ms exits, since
        // 12000 is later, while one at 12500 ms only shows the message again.
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            finish();
            IntentUtil.backAnimation(this);

        } else {
            Toast.makeText(getBaseContext(), getResources().getText(R.string.back_message), Toast.LENGTH_SHORT).show();
            back_pressed = System.currentTimeMillis();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
