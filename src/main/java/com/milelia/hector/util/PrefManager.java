/*
 * Stores and reads the app's persistent flags, counters and a name in one private
 * SharedPreferences file named "hector_prefs". Each instance opens that same file, so values
 * written through one instance are visible through any other. Every getter reads one key and falls
 * back to its own default when the key is absent. Every setter writes one key through the single
 * editor made in the constructor and commits it with apply(), which updates memory at once and
 * writes to disk in the background.
 */
package com.milelia.hector.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    // Shared preferences file name
    private static final String PREF_NAME = "hector_prefs";

    /**
     * Read handle for the file; getters read it directly, so a value applied by a setter is
     * visible on the next get without waiting for the disk write.
     */
    private SharedPreferences pref;

    /**
     * Created once and reused by every setter; each setter puts exactly one key and then applies,
     * so no edit is left pending between calls.
     */
    private SharedPreferences.Editor editor;

    // shared pref mode
    private static final int PRIVATE_MODE = 0;

    // All Shared Preferences Keys
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    /**
     * These strings are the keys stored on the device; changing one makes values saved under the
     * old string unreachable.
     */
    private static final String IS_FIRST_TIME_FRAGMENT_LAUNCH = "IsFirstTimeFragmentLaunch";
    private static final String IS_FROM_NAV_MENU = "IsFromNavMenu";
    private static final String LAST_HECTOR_SELECTED = "lastHectorSelected";
    private static final String HECTOR_NAME = "hectorName";
    private static final String REQUEST_PERMISSION_LOCATION = "alreadyRequestPermissionLocation";
    private static final String NOTIF_7_DAYS_NO_LAUNCH = "NOTIF_7_DAYS_NO_LAUNCH";
    private static final String NOTIF_30_DAYS_NO_LAUNCH = "NOTIF_30_DAYS_NO_LAUNCH";
    private static final String NOTIF_BUTTON_SETTINGS = "NOTIF_BUTTON_SETTINGS";
    private static final String LAST_OPENING_APP = "LAST_OPENING_APP";
    private static final String SPLASH_ONE_TIME_DIALOG = "SPLASH_ONE_TIME_DIALOG";
    private static final String UPDATE_DEGREE_MODE_ONLY_ONE_TIME = "UPDATE_DEGREE_MODE_ONLY_ONE_TIME";
    /**
     * Nine independent flags, one per measure (temperature, humidity, pressure) and period (day,
     * week, month); all default to false.
     */
    private static final String IS_TEMP_DAY_OK = "IS_TEMP_DAY_OK";
    private static final String IS_TEMP_WEEK_OK = "IS_TEMP_WEEK_OK";
    private static final String IS_TEMP_MONTH_OK = "IS_TEMP_MONTH_OK";
    private static final String IS_HUMI_DAY_OK = "IS_HUMI_DAY_OK";
    private static final String IS_HUMI_WEEK_OK = "IS_HUMI_WEEK_OK";
    private static final String IS_HUMI_MONTH_OK = "IS_HUMI_MONTH_OK";
    private static final String IS_PRESSURE_DAY_OK = "IS_PRESSURE_DAY_OK";
    private static final String IS_PRESSURE_WEEK_OK = "IS_PRESSURE_WEEK_OK";
    private static final String IS_PRESSURE_MONTH_OK = "IS_PRESSURE_MONTH_OK";

    /**
     * Opens the file and prepares the shared editor; both fields are set only here, so every
     * method needs a constructed instance.
     */
    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Reports true until setFirstTimeLaunch(false) has been stored.
     */
    public boolean isFirstTimeLaunch() {
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        editor.apply();
    }

    public boolean isFromNavMenu() {
        return pref.getBoolean(IS_FROM_NAV_MENU, false);
    }

    public void setFromNavMenu(boolean bool) {
        editor.putBoolean(IS_FROM_NAV_MENU, bool);
        editor.apply();
    }

    /**
     * Defaults to true, so on a fresh install this reports that the request was already made until
     * a value is stored.
     */
    public boolean isAlreadyRequestLocation() {
        return pref.getBoolean(REQUEST_PERMISSION_LOCATION, true);
    }

    public void setAlreadyRequestLocation(boolean bool) {
        editor.putBoolean(REQUEST_PERMISSION_LOCATION, bool);
        editor.apply();
    }

    /**
     * gethectorName returns its default when the key is absent, so this check is the only way to
     * tell an absent name from a stored one equal to that default.
     */
    public boolean isContainsHectorName() {
        return pref.contains(HECTOR_NAME);
    }

    public String gethectorName() {
        return pref.getString(HECTOR_NAME, "");
    }

    public void setHectorName(String hectorName) {
        editor.putString(HECTOR_NAME, hectorName);
        editor.apply();
    }

    /**
     * Returns 1 when no id has been stored.
     */
    public long getLastHectorSelected() {
        return pref.getLong(LAST_HECTOR_SELECTED, 1);
    }

    public void setLastHectorSelected(long hectorId) {
        editor.putLong(LAST_HECTOR_SELECTED, hectorId);
        editor.apply();
    }

    public boolean is7DaysNoLaunchNotif() {
        return pref.getBoolean(NOTIF_7_DAYS_NO_LAUNCH, false);
    }

    public void set7DaysNoLaunchNotif(boolean bool) {
        editor.putBoolean(NOTIF_7_DAYS_NO_LAUNCH, bool);
        editor.apply();
    }

    /**
     * Reads the same key that set30DaysNoLaunchNotif writes, default false.
     */
    public boolean is30DayshNoLaunchNotif() {
        return pref.getBoolean(NOTIF_30_DAYS_NO_LAUNCH, false);
    }

    public void set30DaysNoLaunchNotif(boolean bool) {
        editor.putBoolean(NOTIF_30_DAYS_NO_LAUNCH, bool);
        editor.apply();
    }

    /**
     * Returns 0 until setLastOpenedApp has stored a value.
     */
    public long getLastOpenedApp() {
        return pref.getLong(LAST_OPENING_APP, 0);
    }

    public void setLastOpenedApp(long value) {
        editor.putLong(LAST_OPENING_APP, value);
        editor.apply();
    }

    /**
     * Reads NOTIF_BUTTON_SETTINGS; false until setDisableNotif(true) is stored.
     */
    public boolean isDisabledNotif() {
        return pref.getBoolean(NOTIF_BUTTON_SETTINGS, false);
    }

    public void setDisableNotif(boolean value) {
        editor.putBoolean(NOTIF_BUTTON_SETTINGS, value);
        editor.apply();
    }

    /**
     * Defaults to true, like isFirstTimeLaunch, but kept under a separate key.
     */
    public boolean isFirstTimeFragmentLaunch() {
        return pref.getBoolean(IS_FIRST_TIME_FRAGMENT_LAUNCH, true);
    }

    public void setIsFirstTimeFragmentLaunch(boolean bool) {
        editor.putBoolean(IS_FIRST_TIME_FRAGMENT_LAUNCH, bool);
        editor.apply();
    }

    /**
     * Defaults to true until setIsOneTimeDialogSplash(false) is stored.
     */
    public boolean isOneTimeDialogSplash() {
        return pref.getBoolean(SPLASH_ONE_TIME_DIALOG, true);
    }

    public void setIsOneTimeDialogSplash(boolean bool) {
        editor.putBoolean(SPLASH_ONE_TIME_DIALOG, bool);
        editor.apply();
    }

    /**
     * Returns -1 when the key was never written, which setUpdateDegreeModeOnlyOneTime writes under
     * the same key.
     */
    public int getDegreeUpdatedCount() {
        return pref.getInt(UPDATE_DEGREE_MODE_ONLY_ONE_TIME, -1);
    }

    public void setUpdateDegreeModeOnlyOneTime(int value) {
        editor.putInt(UPDATE_DEGREE_MODE_ONLY_ONE_TIME, value);
        editor.apply();
    }

    public boolean isTempDayOk() {
        return pref.getBoolean(IS_TEMP_DAY_OK, false);
    }

    public boolean isTempWeekOk() {
        return pref.getBoolean(IS_TEMP_WEEK_OK, false);
    }

    public boolean isTempMonthOk() {
        return pref.getBoolean(IS_TEMP_MONTH_OK, false);
    }

    public boolean isHumiDayOk() {
        return pref.getBoolean(IS_HUMI_DAY_OK, false);
    }

    public boolean isHumiWeekOk() {
        return pref.getBoolean(IS_HUMI_WEEK_OK, false);
    }

    public boolean isHumiMonthOk() {
        return pref.getBoolean(IS_HUMI_MONTH_OK, false);
    }

    public boolean isPressureDayOk() {
        return pref.getBoolean(IS_PRESSURE_DAY_OK, false);
    }

    public boolean isPressureWeekOk() {
        return pref.getBoolean(IS_PRESSURE_WEEK_OK, false);
    }

    public boolean isPressureMonthOk() {
        return pref.getBoolean(IS_PRESSURE_MONTH_OK, false);
    }

    /**
     * Each of these nine setters writes the flag its matching getter above reads.
     */
    public void setIsTempDayOk(boolean bool) {
        editor.putBoolean(IS_TEMP_DAY_OK, bool);
        editor.apply();
    }

    public void setIsTempWeekOk(boolean bool) {
        editor.putBoolean(IS_TEMP_WEEK_OK, bool);
        editor.apply();
    }

    public void setIsTempMonthOk(boolean bool) {
        editor.putBoolean(IS_TEMP_MONTH_OK, bool);
        editor.apply();
    }

    public void setIsHumiDayOk(boolean bool) {
        editor.putBoolean(IS_HUMI_DAY_OK, bool);
        editor.apply();
    }

    public void setIsHumiWeekOk(boolean bool) {
        editor.putBoolean(IS_HUMI_WEEK_OK, bool);
        editor.apply();
    }

    public void setIsHumiMonthOk(boolean bool) {
        editor.putBoolean(IS_HUMI_MONTH_OK, bool);
        editor.apply();
    }

    public void setIsPressureDayOk(boolean bool) {
        editor.putBoolean(IS_PRESSURE_DAY_OK, bool);
        editor.apply();
    }

    public void setIsPressureWeekOk(boolean bool) {
        editor.putBoolean(IS_PRESSURE_WEEK_OK, bool);
        editor.apply();
    }

    public void setIsPressureMonthOk(boolean bool) {
        editor.putBoolean(IS_PRESSURE_MONTH_OK, bool);
        editor.apply();
    }
}
