package com.milelia.hector.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.tabs.TabLayout;
import com.milelia.hector.R;

/**
 * TabLayout that keeps one Builder per tab position, so repeated with() calls for the same tab
 * edit the same badge state.
 */
public class BadgeTabLayout extends TabLayout {

    /**
     * Keyed by tab position, not by the Tab object, so a builder stays tied to whichever tab held
     * that position when the builder was created.
     */
    private final SparseArray<Builder> mTabBuilders = new SparseArray<>();

    public BadgeTabLayout(Context context) {
        super(context);
    }

    public BadgeTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Returns null instead of throwing when AppCompatResources throws NullPointerException. A null
     * icon is then skipped by build().
     */
    private static Drawable getDrawableCompat(Context context, int drawableId) {
        Drawable drawable = null;
        try {
            drawable = AppCompatResources.getDrawable(context, drawableId);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        return drawable;
    }

    /**
     * Examples: 7 -> "7", 10 -> "10", 11 -> "10+", -3 -> "-3", -25 -> "-10+"; INVALID_NUMBER -> "".
     */
    private static String formatBadgeNumber(int number) {
        if (number == Builder.INVALID_NUMBER) {
            return "";
        } else if (number < 0) {
            return "-" + formatBadgeNumber(-number);
        } else if (number <= 10) {
            return Integer.toString(number);
        } else {
            return "10+";
        }
    }

    private static void logLayout(String message) {
        Log.d("HomeActivity", "build: " + message);
    }

    /**
     * Returns the {@link Builder} instance for the {@link Tab} which is to be
     * updated, creating it if needed.
     *
     * @param tabIndex an index of a tab in this layout.
     * @return one instance per tab.
     */
    public Builder with(int tabIndex) {
        // getTabAt returns null for an index outside the tab range, which the overload below
        // rejects with IllegalArgumentException.
        return with(getTabAt(tabIndex));
    }

    /**
     * Returns the {@link Builder} instance for the {@link Tab} which is to be
     * updated, creating it if needed.
     *
     * @param tab the tab which action to apply.
     * @return one instance per tab.
     */
    public Builder with(Tab tab) {
        if (tab == null) {
            throw new IllegalArgumentException("Tab must not be null");
        }
        Builder builder = mTabBuilders.get(tab.getPosition());

        if (builder == null) {
            builder = new Builder(this, tab);
            mTabBuilders.put(tab.getPosition(), builder);
        }
        return builder;
    }

    /**
     * Collects badge and icon settings. Apart from displayBadge(), select() and
     * clearColorFilter(), nothing changes on screen until build().
     */
    public static final class Builder {
        private static final int INVALID_NUMBER = Integer.MIN_VALUE;
        @Nullable
        final View mView;
        final Tab mTab;
        final Context mContext;
        @Nullable
        ImageView mIconView;
        @Nullable
        TextView mBadgeTextView;
        Integer mIconColorFilter;
        Drawable mIconDrawable;
        int mBadgeCount = INVALID_NUMBER;
        boolean mHasBadge = false;
        boolean isDisplay;

        /**
         * Reuses the tab's existing custom view if it has one; otherwise inflates tab_custom_icon
         * without attaching it. The starting badge visibility, count and icon are then read back
         * from that view.
         */
        private Builder(TabLayout tabLayout, @NonNull Tab tab) {

            mContext = tabLayout.getContext();
            mTab = tab;

            if (tab.getCustomView() != null) {
                mView = tab.getCustomView();
            } else {

                mView = LayoutInflater.from(tabLayout.getContext()).inflate(R.layout.tab_custom_icon, tabLayout, false);
            }

            if (mView != null) {
                mIconView = mView.findViewById(R.id.tab_icon);
                mBadgeTextView = mView.findViewById(R.id.tab_badge);
            }

            if (mBadgeTextView != null) {
                mHasBadge = mBadgeTextView.getVisibility() == View.VISIBLE;

                // Non-numeric badge text, such as "10+" as written by build(), leaves the count at
                // INVALID_NUMBER.
                if (mBadgeTextView.length() > 0) {
                    try {
                        mBadgeCount = Integer.parseInt(mBadgeTextView.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        mBadgeCount = INVALID_NUMBER;
                    }
                }
            }

            if (mIconView != null) {
                mIconDrawable = mIconView.getDrawable();
            }
        }

        /**
         * Check if {@link Tab} is selected
         *
         * @return true if selected
         */
        public boolean isSelected() {
            return mTab.isSelected();
        }

        /**
         * Select the current Badge {@link Tab}.
         */
        public void select() {
            // Only marks the custom view as selected. The Tab is not selected in the TabLayout,
            // and nothing happens if the tab has no custom view yet.
            if (mTab.getCustomView() != null) {
                Log.e("HomeActivity", "select: ");
                mTab.getCustomView().setSelected(true);
            }
        }

        /**
         * Set the visibility of the Badge on UI
         *
         * @param display boolean
         */
        public void displayBadge(boolean display) {
            // Takes effect at once, unlike badge(), hasBadge() and noBadge(), which wait for
            // build(). INVISIBLE keeps the badge's space in the layout. isDisplay is only updated
            // when a badge view exists.
            if (mBadgeTextView != null) {
                if (display) {
                    mBadgeTextView.setVisibility(View.VISIBLE);
                } else {
                    mBadgeTextView.setVisibility(View.INVISIBLE);
                }
                isDisplay = display;
            }
        }

        public boolean isDisplay() {
            return isDisplay;
        }

        /**
         * Configure default Badge visibility (Badge has a value, so it will display).
         *
         * @return current {@link Builder} instance
         */
        public Builder hasBadge() {
            mHasBadge = true;
            return this;
        }

        /**
         * Configure default Badge visibility (no Badge value, so it will hide).
         *
         * @return current {@link Builder} instance
         */
        public Builder noBadge() {
            mHasBadge = false;
            return this;
        }

        /**
         * Has the Badge will be visible by default for the current {@link Builder} current {@link Tab}.
         *
         * @return true is Tab has badge
         */
        public boolean tabHasBadge() {
            return mHasBadge;
        }

        /**
         * Configures whether the count be visible.
         *
         * @param hasBadge defines badge visibility (visible if true, invisible otherwise).
         * @return current {@link Builder} instance
         */
        public Builder badge(boolean hasBadge) {
            mHasBadge = hasBadge;
            return this;
        }

        /**
         * Set an icon resource identifier style {@link Tab}.
         *
         * @param id tab icon id
         * @return current {@link Builder} instance
         */
        public Builder icon(int id) {
            mIconDrawable = getDrawableCompat(mContext, id);
            return this;
        }

        /**
         * Set a {@link Drawable} used as icon {@link Tab}.
         *
         * @param drawable a Drawable object (will be mutated)
         * @return current {@link Builder} instance
         */
        public Builder icon(Drawable drawable) {
            mIconDrawable = drawable;
            return this;
        }

        /**
         * Configures the color filter of the Drawable in the {@link Tab}, as a color integer.
         *
         * @param color the color to apply to the Drawable.
         * @return current {@link Builder} instance
         */
        public Builder iconColor(Integer color) {
            mIconColorFilter = color;
            return this;
        }

        /**
         * Removes any color filters that may have been applied to the Drawable.
         *
         * @return current {@link Builder} instance
         */
        public Builder clearColorFilter() {
            // Acts on the current drawable immediately. Throws NullPointerException if no icon was
            // set or found in the view.
            mIconDrawable.clearColorFilter();
            return this;
        }

        /**
         * Increase the counter by 1.
         *
         * @return current {@link Builder} instance
         */
        public Builder increase() {
            // Reads the number shown on screen, not mBadgeCount, so several calls before one
            // build() still add only 1. The shown text must parse as an int; empty text or "10+"
            // throws NumberFormatException.
            mBadgeCount = mBadgeTextView == null ? INVALID_NUMBER : Integer.parseInt(mBadgeTextView.getText().toString()) + 1;
            return this;
        }

        /**
         * Decrease the counter by 1.
         *
         * @return current {@link Builder} instance
         */
        public Builder decrease() {
            // Same rules as increase(): the count is based on the shown text, which must parse as
            // an int.
            mBadgeCount = mBadgeTextView == null ? INVALID_NUMBER : Integer.parseInt(mBadgeTextView.getText().toString()) - 1;
            return this;
        }

        /**
         * Configure the count to display.
         *
         * @param count the new count value to display.
         * @return current {@link Builder} instance
         */
        public Builder badgeCount(int count) {
            mBadgeCount = count;
            return this;
        }

        /**
         * Applies configuration changes and updates the {@link Tab} {@link View} if needed.
         */
        public void build() {
            ColorStateList colorStateList;

            // The theme-aware getColorStateList overload only exists from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                colorStateList = mContext.getResources().getColorStateList(R.color.tab_icon_color, mContext.getTheme());
            } else {
                colorStateList = mContext.getResources().getColorStateList(R.color.tab_icon_color);
            }

            if (mView == null) return;

            if (mBadgeTextView != null) {
                // The text is rewritten on every build, even while the badge stays hidden.
                mBadgeTextView.setText(formatBadgeNumber(mBadgeCount));

                if (mHasBadge) {
                    mBadgeTextView.setVisibility(View.VISIBLE);
                } else {
                    mBadgeTextView.setVisibility(View.INVISIBLE);
                }
            }

            if (mIconView != null && mIconDrawable != null) {
                // mutate() keeps the color filter from spreading to other drawables loaded from
                // the same resource.
                mIconView.setImageDrawable(mIconDrawable.mutate());

                if (mIconColorFilter != null) {
                    mIconDrawable.setColorFilter(mIconColorFilter, PorterDuff.Mode.SRC_IN);
                }

                mIconDrawable = DrawableCompat.wrap(mIconDrawable);
                DrawableCompat.setTintList(mIconDrawable, colorStateList);
            }
            // For an inflated view, this is when it first appears in the tab.
            mTab.setCustomView(mView);
        }
    }

}
