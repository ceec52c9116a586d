/*
 * Lets the user edit one stored sensor's name, humidity range, temperature range, altitude,
 * notification flag and Celsius/Fahrenheit mode. It writes the edits to the local database and to
 * the connected device through the BLE service. onCreate reads the sensor id from a sticky
 * HectorEvent and loads the record. updateVisualHectorAndSeekbar then copies the loaded values
 * into the *_base fields and the bars. The save button, or back after a confirmation when anything
 * differs, reads the bars into the working fields and runs changeSeekbarCursorInCubeAndBDD, which
 * saves, posts events and closes the screen when isFromBack is set. Temperatures reach the record
 * and the device in °C, while the bar shows the converted scale when the degree toggle is off.
 */
package com.milelia.hector.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.kyleduo.switchbutton.SwitchButton;
import com.milelia.hector.HectorApplication;
import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.manager.HumidityManager;
import com.milelia.hector.database.manager.TemperatureManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.event.HectorEvent;
import com.milelia.hector.event.TabBarEvent;
import com.milelia.hector.service.NewHectorService;
import com.milelia.hector.util.IntentUtil;
import com.milelia.hector.util.PrefManager;
import com.milelia.hector.util.ReceiverManager;
import com.milelia.hector.util.Tools;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Source of the notification-disabled flag, read when values are loaded and written on every
     * save.
     */
    private PrefManager prefManager;

    //Indique si la sauvegarde a été lancée depuis le retour
    private boolean isFromBack;

    private EditText editName;
    /**
     * Parent layout whose measured width sets the width of editName in initEditName.
     */
    private RelativeLayout editNameRl;

    //Seekbar interval + temperature
    private CrystalRangeSeekbar seekbarTemperature;
    /**
     * Show the selected temperature bounds; the range listener picks the negative or positive text
     * template by the sign of each value.
     */
    private TextView tvTempLeft;
    private TextView tvTempRight;

    //Seekbar interval + humidity
    private CrystalRangeSeekbar seekbarHumidity;
    private TextView tvHumiLeft;
    private TextView tvHumiRight;

    //Seekbar altitude
    private CrystalSeekbar seekbarAltitude;
    private TextView tvAltitude;

    //Progress dialog
    private ProgressDialog mProgressDialog;

    //Toggle Button
    private SwitchButton settingsToggleButton;
    /**
     * Preference value as loaded; onBackPressed compares it with the toggle to detect an unsaved
     * change.
     */
    private boolean isDisabledNotif;
    //Toggle degree button
    private SwitchButton settingsDegreeToggleButton;
    /**
     * Celsius mode stored on the record when loaded; true means the temperature bar works in °C
     * and the toggle is checked.
     */
    private boolean isDegreeMode;

    //Bus Event
    private EventBus bus = EventBus.getDefault();

    //longeur maximun de caractère dans l'édittext
    private static int NAME_LENGTH = 16;

    /**
     * Id carried by the sticky HectorEvent; used to load the record and put back into the
     * HectorEvent posted after a save.
     */
    private Long hectorId;

    /**
     * Values as loaded, in the bar's units, used to detect changes on back; null when the record
     * has no value, which makes any bar value count as changed.
     */
    private String hectorName_base;
    private Integer temp_max_base;
    private Integer temp_min_base;
    private Integer hygro_min_base;
    private Integer hygro_max_base;
    private Integer altitude_base;

    /**
     * Values read from the bars just before saving; temperatures stay in the displayed scale until
     * changeSeekbarCursorInCubeAndBDD converts them.
     */
    private int temp_max;
    private int temp_min;
    private int hygro_min;
    private int hygro_max;
    private int altitude;

    /**
     * Edited name padded to 16 characters and stripped of accents, and the loaded name padded the
     * same way; comparing the two decides whether the name is rewritten.
     */
    private String textWithoutAccent;
    private String textHectorBaseWithSpace;

    //Hector enregistré en base
    private Hector hectorBDD;

    //Service BLE
    private NewHectorService mService;

    public static final String CURRENT_HECTOR = "CURRENT_HECTOR";

    //Receiver
    private ReceiverManager receiverManager;

    /**
     * Return un IntentFilter
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        // Holds only the disconnect action, which is the one action hectorDidUpdate handles.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.milelia.hector.ACTION_DEVICE_DID_DISCONNECTED");
        return intentFilter;
    }

    //Recupèrer l'état de la connection BLE
    private final BroadcastReceiver mNewHectorReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    hectorDidUpdate(intent);
                }
            };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (bus != null) {
            HectorEvent event = bus.getStickyEvent(HectorEvent.class);
            // getStickyEvent returns the last HectorEvent posted as sticky, so the id is available
            // here without waiting for delivery.
            hectorId = event.getHectorId();
        }

        editName = findViewById(R.id.editHectorNameSettings);
        ImageView saveIv = findViewById(R.id.saveIvSettings);
        ImageView closeIv = findViewById(R.id.closeIVSettings);

        editNameRl = findViewById(R.id.relativeLayoutSettingsChangeName);

        seekbarTemperature = findViewById(R.id.seekbarTemperature);
        seekbarHumidity = findViewById(R.id.seekbarHumidity);
        seekbarAltitude = findViewById(R.id.seekbarAltitudeSettings);

        tvTempLeft = findViewById(R.id.tvTempLeft);
        tvTempRight = findViewById(R.id.tvTempRight);
        tvHumiLeft = findViewById(R.id.tvHumiLeft);
        tvHumiRight = findViewById(R.id.tvHumiRight);
        tvAltitude = findViewById(R.id.tvAltitude);

        settingsToggleButton = findViewById(R.id.settingsToggleButton);
        settingsDegreeToggleButton = findViewById(R.id.settingsDegreeToggleButton);

        prefManager = new PrefManager(this);

        // Every later read and write goes through this one in-memory record, so it must be loaded
        // before register and updateVisualHectorAndSeekbar below.
        hectorBDD = HectorManager.findById(this, hectorId);

        if (bus != null) {
            // Registering a sticky subscriber delivers the current sticky HectorEvent right away
            // to onHectorEvent, which may reload the screen, so hectorBDD and the views must
            // already be set.
            bus.register(this);
        }

        //Register l'activité au receiver BLE
        receiverManager = ReceiverManager.init(this);

        //Creer la connection avec le service bluetooth
        mService = ((HectorApplication) getApplicationContext()).getNewHectorService();
        // Registered through ReceiverManager and removed through it in onDestroy.
        receiverManager.registerReceiver(mNewHectorReceiver, makeGattUpdateIntentFilter());

        //Change drawable de texteView
        Drawable icon_temp = AppCompatResources.getDrawable(this, R.drawable.temperature);
        TextView temp = findViewById(R.id.tvTempSettings);
        temp.setCompoundDrawablesWithIntrinsicBounds(icon_temp, null, null, null);
        Drawable icon_humidity = AppCompatResources.getDrawable(this, R.drawable.humidite);
        TextView humi = findViewById(R.id.tvHumiditySettings);
        humi.setCompoundDrawablesWithIntrinsicBounds(icon_humidity, null, null, null);
        Drawable icon_altitude = AppCompatResources.getDrawable(this, R.drawable.mountain_2);
        TextView altitude = findViewById(R.id.tvAltitudeSettings);
        altitude.setCompoundDrawablesWithIntrinsicBounds(icon_altitude, null, null, null);

        //Init visual
        initSeekbarAndProgressDialog();
        // Thumbs, listeners and the progress dialog are set up before the loaded values are
        // applied to the bars.
        updateVisualHectorAndSeekbar();

        initEditName();

        saveIv.setOnClickListener(this);
        // Closing goes through onBackPressed, so it gets the same name check and unsaved-change
        // confirmation as the system back key.
        closeIv.setOnClickListener(view -> onBackPressed());

    }

    @Override
    public void onDestroy() {
        if (bus != null) {
            bus.unregister(this);
        }
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        receiverManager.unregisterReceiver(mNewHectorReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the service for a signal-strength reading each time the screen returns to the
        // foreground.
        mService.readRssi();
    }

    @Subscribe(sticky = true)
    public void onHectorEvent(HectorEvent event) {
        // Only events flagged as coming back from settings reload the screen. This activity posts
        // such an event after every save while registered, so it reloads itself from the saved
        // record, and the base fields then match the bars.
        if (event.isBackFromSetting())
            updateVisualHectorAndSeekbar();
    }

    @Override
    public void onBackPressed() {
        // Names of up to 16 characters (length below 17) go on; longer names show a toast and the
        // screen stays open until the name is shortened.
        CharSequence hectorName = editName.getText();

        //valable jusqu'au 16 charactères
        if (hectorName.length() < NAME_LENGTH + 1) {

            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(
                        editName.getWindowToken(), 0);
            }

            //On recupère la string contenu dans l'EditText
            String textEditName = appendSpaceAtEndString(hectorName);
            // Both names are padded to 16 characters so trailing spaces do not count: base "Cave"
            // and typed "Cave  " both become "Cave" followed by 12 spaces and compare equal.
            textHectorBaseWithSpace = appendSpaceAtEndString(hectorName_base);

            //Enlever accent sur le nom choisis
            textWithoutAccent = StringUtils.stripAccents(textEditName);

            // Bar values are Numbers; intValue drops any fraction before the comparison and the
            // save.
            hygro_min = seekbarHumidity.getSelectedMinValue().intValue();
            hygro_max = seekbarHumidity.getSelectedMaxValue().intValue();
            temp_min = seekbarTemperature.getSelectedMinValue().intValue();
            temp_max = seekbarTemperature.getSelectedMaxValue().intValue();
            altitude = seekbarAltitude.getSelectedMinValue().intValue();

            // Any difference from the values loaded at start, including either toggle, asks for
            // confirmation before leaving. Otherwise the screen closes directly. A value never
            // stored (null base) differs from the one the bar shows.
            if (!textHectorBaseWithSpace.equals(textWithoutAccent)
                    || !Objects.equals(hygro_min_base, hygro_min)
                    || !Objects.equals(hygro_max_base, hygro_max)
                    || !Objects.equals(temp_min_base, temp_min)
                    || !Objects.equals(temp_max_base, temp_max)
                    || !Objects.equals(altitude_base, altitude)
                    || isDisabledNotif != settingsToggleButton.isChecked()
                    || isDegreeMode != settingsDegreeToggleButton.isChecked()) {
                // The dialog either saves and then leaves, or leaves without saving.
                dialogConfirmBack();
            } else {
                // Nothing changed, so the screen closes with the shared back animation.
                super.onBackPressed();
                IntentUtil.backAnimation(this);
            }

        } else {

            // Too-long name: the user stays here and nothing is saved.
            Toast.makeText(getApplicationContext(), SettingsActivity.this.
                    getString(R.string.name_limit_carac), Toast.LENGTH_LONG).show();

        }
    }

    //Dialog Back
    private void dialogConfirmBack() {
        // Non-cancelable, so the user must pick one of the two buttons. Positive saves and then
        // finishes through isFromBack; negative finishes and leaves the record and preference
        // untouched.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.settings_title_confirm_back));
        alertDialog.setMessage(getResources().getString(R.string.settings_message_confirm_back));
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.settings_positive_confirm_back),
                (dialog, which) -> {
                    // Must be set before the save call because changeSeekbarCursorInCubeAndBDD
                    // reads it at the end to decide whether to finish.
                    isFromBack = true;
                    dialog.dismiss();
                    // Shown before the save; changeSeekbarCursorInCubeAndBDD hides it after
                    // writing to the database.
                    showDialog();
                    changeSeekbarCursorInCubeAndBDD();
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.settings_negative_confirm_back),
                (dialog, which) -> {
                    dialog.dismiss();
                    // Discards the edits: none of the working values are written.
                    finish();
                    IntentUtil.backAnimation(this);
                });
        Log.d(TAG, "dialogConfirmBack: " + prefManager.isDisabledNotif());
        alertDialog.show();
    }

    //Initialisation du/des seekbars et de la progress dialog
    private void initSeekbarAndProgressDialog() {
        // One glowing bitmap serves as the normal and highlighted thumb on every bar.
        Bitmap bitmapDraw = Tools.addGlowEffectOuter(this, R.drawable.circle_seekbar, 22);
        seekbarTemperature.setLeftThumbBitmap(bitmapDraw);
        seekbarTemperature.setLeftThumbHighlightBitmap(bitmapDraw);
        seekbarTemperature.setRightThumbBitmap(bitmapDraw);
        seekbarTemperature.setRightThumbHighlightBitmap(bitmapDraw);

        seekbarHumidity.setLeftThumbBitmap(bitmapDraw);
        seekbarHumidity.setLeftThumbHighlightBitmap(bitmapDraw);
        seekbarHumidity.setRightThumbBitmap(bitmapDraw);
        seekbarHumidity.setRightThumbHighlightBitmap(bitmapDraw);

        // The altitude bar has a single thumb, so only the left thumb images are set.
        seekbarAltitude.setLeftThumbBitmap(bitmapDraw);
        seekbarAltitude.setLeftThumbHighlightBitmap(bitmapDraw);

        //Progress dialog non cancelable
        mProgressDialog = new ProgressDialog(this);
        // Indeterminate and non-cancelable, so the user cannot dismiss it while a save runs.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.settings_text_dialog));

        //Interval Temperature
        seekbarTemperature.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
            // Both templates are built on every change and the sign picks one: a minimum of -5 or
            // 0 uses the negative template, a minimum of 3 the positive one.
            String temp_min_neg = String.format(getResources().getString(R.string.negative_temp_setting), String.valueOf(minValue));
            String temp_max_neg = String.format(getResources().getString(R.string.negative_temp_setting), String.valueOf(maxValue));
            String temp_min_pos = String.format(getResources().getString(R.string.positive_temp_setting), String.valueOf(minValue));
            String temp_max_pos = String.format(getResources().getString(R.string.positive_temp_setting), String.valueOf(maxValue));

                if (minValue.intValue() <= 0) {
                    tvTempLeft.setText(temp_min_neg);
                } else if (minValue.intValue() > 0) {
                    tvTempLeft.setText(temp_min_pos);
                }

                if (maxValue.intValue() <= 0) {
                    tvTempRight.setText(temp_max_neg);
                } else if (maxValue.intValue() > 0) {
                    tvTempRight.setText(temp_max_pos);
                }
            
        });

        seekbarHumidity.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
            // Both humidity bounds use the same text template.
            String humi_min = String.format(getResources().getString(R.string.default_humi), String.valueOf(minValue));
            String humi_max = String.format(getResources().getString(R.string.default_humi), String.valueOf(maxValue));
            tvHumiLeft.setText(humi_min);
            tvHumiRight.setText(humi_max);
        });

        //Altitude
        seekbarAltitude.setOnSeekbarChangeListener(minValue -> {
            // Only the single selected value is shown for altitude.
            String altitude = String.format(getResources().getString(R.string.altidude_text), String.valueOf(minValue));
            tvAltitude.setText(altitude);
        });

        //Toggle degré
        settingsDegreeToggleButton.setOnCheckedChangeListener((view, isChecked) -> tempRangeBarUpdateVisual(isChecked));

    }

    /**
     * Rescales the temperature bar for the chosen scale and recomputes the base values from the
     * stored °C range in that scale. A toggle flip therefore shows up through isDegreeMode on
     * back, not through the temperatures.
     */
    private void tempRangeBarUpdateVisual(boolean isChecked) {
        if (isChecked) {
            // Celsius mode spans -20 to 55 directly.
            seekbarTemperature.setMinValue(-20);
            seekbarTemperature.setMaxValue(55);
            temp_min_base = hectorBDD.getTemp_min();
            temp_max_base = hectorBDD.getTemp_max();
        } else {
            // Outside Celsius mode, the same two bounds are passed through
            // Tools.convertCelsiusToFahrenheitRounded.
            seekbarTemperature.setMinValue((float) Tools.convertCelsiusToFahrenheitRounded(-20));
            seekbarTemperature.setMaxValue((float) Tools.convertCelsiusToFahrenheitRounded(55));
            // A missing stored value stays null so that the default start values below are used.
            temp_min_base = hectorBDD.getTemp_min() == null ? null : (int) (Tools.convertCelsiusToFahrenheitRounded(hectorBDD.getTemp_min()));
            temp_max_base = hectorBDD.getTemp_max() == null ? null : (int) (Tools.convertCelsiusToFahrenheitRounded(hectorBDD.getTemp_max()));

        }
        // Stored values are used only when both bounds exist; otherwise the bar starts at 0 to 10
        // in Celsius mode, or 32 to 50 in the other scale.
        if (temp_min_base != null && temp_max_base != null) {
            seekbarTemperature.setMinStartValue(temp_min_base).setMaxStartValue(temp_max_base).apply();
        } else {
            seekbarTemperature.setMinStartValue(isChecked ? 0 : 32).setMaxStartValue(isChecked ? 10 : 50).apply();
        }
    }

    //Initialize info
    private void updateVisualHectorAndSeekbar() {
        // Reads from the in-memory record, which a save has already updated, so a reload after
        // saving shows the saved values.
        hectorName_base = hectorBDD.getName();
        hygro_min_base = hectorBDD.getHygro_min();
        hygro_max_base = hectorBDD.getHygro_max();
        altitude_base = hectorBDD.getAltitude();
        isDisabledNotif = prefManager.isDisabledNotif();
        isDegreeMode = hectorBDD.getCelsiusMode();

        settingsToggleButton.setChecked(isDisabledNotif);
        settingsDegreeToggleButton.setChecked(isDegreeMode);
        //Interval humidity
        seekbarHumidity.setMinValue(0);
        // The humidity bar always spans 0 to 100, whichever temperature scale is chosen.
        seekbarHumidity.setMaxValue(100);

        //Humidité
        if (hygro_min_base == null || hygro_max_base == null) {
            // If either humidity bound is missing, the bar starts at 5 to 15.
            seekbarHumidity.setMinStartValue(5).setMaxStartValue(15).apply();
        } else {
            seekbarHumidity.setMinStartValue(hygro_min_base).setMaxStartValue(hygro_max_base).apply();
        }

        //Temperature
        tempRangeBarUpdateVisual(isDegreeMode);


        seekbarAltitude.setMinValue(0);
        // The altitude bar spans 0 to 2500 and starts at 0 when the record has no altitude.
        seekbarAltitude.setMaxValue(2500);
        //Altitude
        if (altitude_base == null) {
            seekbarAltitude.setMinStartValue(0).apply();
        } else {
            seekbarAltitude.setMinStartValue(altitude_base).apply();
        }

        // The stored name, unpadded, is what the user edits.
        editName.setText(hectorName_base);
    }

    /**
     * Sizes editName only after the first layout pass, because before then editNameRl has no width
     * to measure.
     */
    private void initEditName() {
        //Changer la taille de l'editText lorsque le layout aura finis de charger
        editName.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Removed at once, so the resize runs a single time.
                        editName.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // The height is MATCH_PARENT.
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
                        // getWidth() / 2 is integer division, so a 701 px parent gives 350;
                        // Math.round then receives that whole number.
                        layoutParams.width = Math.round(editNameRl.getWidth() / 2);
                        layoutParams.gravity = Gravity.CENTER;
                        editName.setLayoutParams(layoutParams);
                    }
                });
    }

    /**
     * Expects onClick or onBackPressed to have filled the working fields and the padded name
     * strings first. Writes altitude and humidity to the record, temperatures in °C to the record
     * and the device, and the flag to preferences. It then saves the record, refreshes the tab
     * icons and posts a sticky HectorEvent.
     */
    private void changeSeekbarCursorInCubeAndBDD() {

        // Altitude is stored on the record only; no service call here carries it.
        hectorBDD.setAltitude(altitude);
        hectorBDD.setHygro_min(hygro_min);
        hectorBDD.setHygro_max(hygro_max);

        // The toggle as it is now, not the loaded mode, decides the scale of the bar values.
        if (settingsDegreeToggleButton.isChecked()) {
            hectorBDD.setCelsiusMode(true);

            hectorBDD.setTemp_min(temp_min);
            hectorBDD.setTemp_max(temp_max);
            mService.setMinTemperature(temp_min);
            mService.setMaxTemperature(temp_max);
        } else {
            // The bar values are in the other scale here; they are converted back to °C and
            // truncated by the int cast, so the record and the device receive °C in both branches.
            int temp_min_after_conversion = (int) (Tools.convertFahrenheitToCelsius(temp_min));
            int temp_max_after_conversion = (int) (Tools.convertFahrenheitToCelsius(temp_max));
            Log.d(TAG, "temp_min_after_conversion: " + temp_min_after_conversion + " temp_max_after_conversion " + temp_max_after_conversion);
            hectorBDD.setCelsiusMode(false);
            hectorBDD.setTemp_min(temp_min_after_conversion);
            hectorBDD.setTemp_max(temp_max_after_conversion);

            mService.setMinTemperature(temp_min_after_conversion);
            mService.setMaxTemperature(temp_max_after_conversion);
        }

        // Writes the preference from the toggle's current state.
        if (settingsToggleButton.isChecked()) {
            prefManager.setDisableNotif(true);
        } else {
            prefManager.setDisableNotif(false);
        }

        // Humidity bounds go to the device in both name branches.
        mService.setMinHumidity(hygro_min);
        mService.setMaxHumidity(hygro_max);

        // The device name is written only when the padded, accent-free name differs from the
        // loaded one.
        if (!textHectorBaseWithSpace.equals(textWithoutAccent)) {
            Log.d(TAG, "changeSensorName: change nom + save data");
            // Trailing whitespace is stripped for the record, while the device gets the padded
            // 16-character form: "Cave" is stored as "Cave" and sent as "Cave" plus 12 spaces,
            // encoded with the default charset.
            String hectorNameWithoutSpace = textWithoutAccent.replaceAll("\\s+$", "");
            hectorBDD.setName(hectorNameWithoutSpace);
            HectorManager.insertOrReplace(this, hectorBDD);
            mService.setName(textWithoutAccent.getBytes());
            hideDialog();
            upgradeTabBar();
            if (bus != null) {
                // This activity is still registered, so it also receives this event in
                // onHectorEvent and reloads its base values from the saved record.
                bus.postSticky(new HectorEvent(hectorId, true));
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.settings_params_good_message), Toast.LENGTH_LONG).show();
            // After a back confirmation the screen closes and the keyboard is hidden; after the
            // save button it stays open.
            if (isFromBack) {
                this.finish();
                IntentUtil.backAnimation(this);
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
                }
            }
        } else {
            Log.d(TAG, "changeSensorName: juste save data");
            // Same save sequence as above, without writing the name to the record or the device.
            HectorManager.insertOrReplace(this, hectorBDD);
            hideDialog();
            upgradeTabBar();
            if (bus != null) {
                bus.postSticky(new HectorEvent(hectorId, true));
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.settings_params_good_message), Toast.LENGTH_LONG).show();
            if (isFromBack) {
                this.finish();
                IntentUtil.backAnimation(this);
            }
        }
    }

    /**
     * Met à jour le BottomNavigation
     */
    private void upgradeTabBar() {
        // One event object is posted up to twice. If a temperature reading exists, the second post
        // carries both the temperature and the humidity flags.
        TabBarEvent tabBarEvent = new TabBarEvent();

        //Mettre à jour les icones dans le BottomNavigation si changement seuil Temp
        Double lastTemp = TemperatureManager.getLastTemp(this, hectorBDD.getId());
        if (lastTemp != null) {
            // Raises the tab icon when the last reading (°C) is outside the newly saved range, as
            // stored in °C whatever the display mode.
            if (lastTemp < hectorBDD.getTemp_min() || lastTemp > hectorBDD.getTemp_max()) {
                // The last reading and the saved range are both in °C. With a range of 15 to 25, a
                // last reading of 27.5 sets the flag.
                tabBarEvent.setTempUpdate(true);
            } else {
                tabBarEvent.setTempUpdate(false);
            }

            if (bus != null) {
                // A sticky post replaces the previous sticky TabBarEvent, so late subscribers see
                // the newest flags.
                bus.postSticky(tabBarEvent);
            }
        }

        Integer lastHumi = HumidityManager.getLastHumidity(this, hectorBDD.getId());
        if (lastHumi != null) {
            // Compares the last reading with the humidity bounds just saved: with a range of 40 to
            // 60, a reading of 35 sets the flag.
            if (lastHumi < hygro_min || lastHumi > hygro_max) {
                tabBarEvent.setHumiUpdate(true);
            } else {
                tabBarEvent.setHumiUpdate(false);
            }
            if (bus != null) {
                bus.postSticky(tabBarEvent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Same name check and bar reads as onBackPressed, but it saves without asking. isFromBack
        // stays false unless the back dialog set it, so the screen stays open.
        CharSequence hectorName = editName.getText();

        //valable jusqu'au 16 charactères
        if (hectorName.length() < NAME_LENGTH + 1) {

            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(
                        editName.getWindowToken(), 0);
            }

            //On recupère la string contenu dans l'EditText
            String textEditName = appendSpaceAtEndString(hectorName);
            textHectorBaseWithSpace = appendSpaceAtEndString(hectorName_base);

            //Enlever accent sur le nom choisis
            textWithoutAccent = StringUtils.stripAccents(textEditName);

            hygro_min = seekbarHumidity.getSelectedMinValue().intValue();
            hygro_max = seekbarHumidity.getSelectedMaxValue().intValue();

            temp_min = seekbarTemperature.getSelectedMinValue().intValue();
            temp_max = seekbarTemperature.getSelectedMaxValue().intValue();
            altitude = seekbarAltitude.getSelectedMinValue().intValue();

            // The progress dialog is shown before the save, which hides it when done.
            showDialog();
            changeSeekbarCursorInCubeAndBDD();

        } else {

            Toast.makeText(getApplicationContext(), SettingsActivity.this.
                    getString(R.string.name_limit_carac), Toast.LENGTH_LONG).show();

        }
    }

    //Complète la String avec des espaces jusqu'à NAME_LENGTH caractères
    private String appendSpaceAtEndString(CharSequence hectorName) {
        // Pads to 16 characters with spaces: "Cave" (4 characters) gets 12 spaces, a 16-character
        // name gets none, and a 17-character name returns null. Callers check the edited name's
        // length first.
        String string = null;
        if (hectorName.length() < NAME_LENGTH + 1) {
            int needSpace = NAME_LENGTH - hectorName.length();
            StringBuilder stringBuilder = new StringBuilder(hectorName);
            for (int i = 0; i < needSpace; i++) {
                stringBuilder.append(" ");
            }
            string = String.valueOf(stringBuilder.toString());
        }

        return string;
    }

    public void showDialog() {
        // The guard keeps a second show from stacking on an open dialog.
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void hideDialog() {
        // The guard makes hiding a closed dialog a no-op.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void hectorDidUpdate(Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored.
        if (action == null) return;
        switch (action) {
            case "com.milelia.hector.ACTION_DEVICE_DID_DISCONNECTED":
                if (bus != null) {
                    // On disconnect, control passes to Tools.returnHectorList with the shared bus.
                    Tools.returnHectorList(this, bus);
                }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so view inflation for this screen goes through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
