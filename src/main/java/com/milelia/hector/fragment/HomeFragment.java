/*
 * Displays one device's latest pressure, temperature and humidity on three gauges with formatted
 * bottom labels, and animates between the gauges when a bottom button is tapped. onCreateView
 * takes the device id from the sticky HectorEvent, loads the device into the hector field that
 * every update and event method reads, and registers on the EventBus. onResume reloads the saved
 * offsets and stored readings each time the fragment resumes. Each reading passes through an
 * updateX method, which adds the user offset, then an updateXView method, which formats the label
 * and feeds the gauge.
 */
package com.milelia.hector.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.milelia.hector.R;
import com.milelia.hector.activity.HomeActivity;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.manager.HumidityManager;
import com.milelia.hector.database.manager.PressureManager;
import com.milelia.hector.database.manager.TemperatureManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.dialogs.SaveNoteDialog;
import com.milelia.hector.event.HectorEvent;
import com.milelia.hector.event.HistoryNoDataEvent;
import com.milelia.hector.listener.DebouncedOnClickListener;
import com.milelia.hector.util.Tools;
import com.milelia.hector.view.HumidityView;
import com.milelia.hector.view.PressureView;
import com.milelia.hector.view.TemperatureView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HomeFragment extends Fragment {
    private static final String TAG = "HomeFragment";

    private EventBus bus = EventBus.getDefault();
    public ImageView menuIcon;

    private TextView textViewBackList;
    private TextView tvNoData;
    private ImageView ivBookmark;
    private RelativeLayout layoutBackground;

    private PressureView pressureView;
    private TemperatureView tempView;
    private HumidityView humidityView;
    /**
     * Last formatted pressure label, handed to the note dialog; null until updatePressureView has
     * run.
     */
    private String pressureText;
    private TextView pressureRightBottomTv, pressureLeftBottomTv;
    private RelativeLayout tempRightBottomRl, humiLeftBottomRl, pressureLeftBottomRL, pressureRightBottomRl;
    /**
     * Last formatted labels, handed to the note dialog; null until the matching view update has
     * run.
     */
    private String tempText, humiText;
    private TextView tempRightBottomTv, humiLeftBottomTv;
    private RelativeLayout homeHumidityViewRl, homeTemperatureViewRl, homePressureViewRl;
    /**
     * Assigned only in onCreateView and read by every update method and by onHectorEvent.
     */
    private Hector hector;

    private ImageView ivBattery, toolbarPowerOffHectorIV;
    private TextView tvStateCube;

    private String noValue;
    /**
     * Latest stored readings; a null value skips the matching update call.
     */
    private Double temperature;
    private Integer pressure;
    private Integer humidity;

    /**
     * Offsets from the OFFSET preferences, added to raw readings; they are null until first
     * loaded, and while null the public update methods do nothing.
     */
    private Integer offsetTemp;
    private Integer offsetHum;
    private Integer offsetPress;

    /**
     * Text size in sp for the no-value labels, converted to pixels before use.
     */
    private int sizeTextView = 8;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // The sticky HectorEvent must already be on the bus, since it is dereferenced without a
        // check; an event built from a Hector object gives a null id here.
        HectorEvent hectorEvent = bus.getStickyEvent(HectorEvent.class);
        Long hectorId = hectorEvent.getHectorId();

        layoutBackground = view.findViewById(R.id.layoutBackground);
        // The layout's background must be an AnimationDrawable or this cast fails; 3000 ms fades
        // blend its frames.
        AnimationDrawable animationDrawable = (AnimationDrawable) layoutBackground.getBackground();
        animationDrawable.setEnterFadeDuration(3000);
        animationDrawable.setExitFadeDuration(3000);
        animationDrawable.start();

        menuIcon = view.findViewById(R.id.menuIcon);
        tvStateCube = view.findViewById(R.id.tvStateCube);
        pressureView = view.findViewById(R.id.pressureView);
        tempView = view.findViewById(R.id.tempView);
        humidityView = view.findViewById(R.id.humidityView);
        RelativeLayout backgroundLayout = view.findViewById(R.id.layoutBackground);
        tvNoData = view.findViewById(R.id.tvNoData);

        homeHumidityViewRl = view.findViewById(R.id.homeHumidityViewRl);
        humiLeftBottomRl = view.findViewById(R.id.humiLeftBottomRl);
        humiLeftBottomTv = view.findViewById(R.id.humiLeftBottomTv);

        homePressureViewRl = view.findViewById(R.id.homePressureViewRl);
        pressureLeftBottomRL = view.findViewById(R.id.pressureLeftBottomRL);
        pressureRightBottomRl = view.findViewById(R.id.pressureRightBottomRl);
        pressureLeftBottomTv = view.findViewById(R.id.pressureLeftBottomTv);
        pressureRightBottomTv = view.findViewById(R.id.pressureRightBottomTv);

        homeTemperatureViewRl = view.findViewById(R.id.homeTemperatureViewRl);
        tempRightBottomRl = view.findViewById(R.id.tempRightBottomRl);
        tempRightBottomTv = view.findViewById(R.id.tempRightBottomTv);

        ivBattery = view.findViewById(R.id.ivBattery);
        textViewBackList = view.findViewById(R.id.textViewBackList);
        toolbarPowerOffHectorIV = view.findViewById(R.id.toolbarPowerOffHectorIV);


        hector = HectorManager.findById(getActivity(), hectorId);
        noValue = getResources().getString(R.string.no_value);

        // This must follow the view lookups and the hector load, because a sticky HectorEvent or
        // HistoryNoDataEvent already on the bus is delivered during this call, and both handlers
        // touch those fields.
        bus.register(this);

        // Requires the host activity to be a HomeActivity.
        menuIcon.setOnClickListener(v -> {
            // initialize nav_menu
            ((HomeActivity) getActivity()).initNavMenu();

        });

        // initialize toolbar
        initTextViewToolbar();
        // set text view to no value
        pressureRightBottomTv.setText(noValue);
        pressureLeftBottomTv.setText(noValue);
        tempRightBottomTv.setText(noValue);
        humiLeftBottomTv.setText(noValue);
        // if connexion state is off, get last data in the db
        if (!hector.getState()) {
            // This is the same view as layoutBackground, so the grey gradient replaces the
            // animated background for an offline device.
            backgroundLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.degrade_grey));
            // The update calls below act only once the offsets are loaded, which on a new fragment
            // instance happens further down; onResume repeats them after loading.
            temperature = TemperatureManager.getLastTemp(getActivity(), hectorId);
            pressure = PressureManager.getLastPressureValue(getActivity(), hectorId);
            humidity = HumidityManager.getLastHumidity(getActivity(), hectorId);

            if (temperature != null) {
                // Set before updateTemp so the first label and gauge use the device's unit.
                tempView.setCelsiusMode(hector.getCelsiusMode());
                updateTemp(temperature);
            }
            if (pressure != null) {
                updatePressure(pressure);
            }
            if (humidity != null) {
                updateHumi(humidity);
            }
        }
        // show the humidity and temperature bottom buttons
        humiLeftBottomRl.setVisibility(View.VISIBLE);
        tempRightBottomRl.setVisibility(View.VISIBLE);

        // Both the click wiring and the status row rely on hector having been loaded above.
        initClickBottomLayout();
        initRelativeTextBottom();

        ivBookmark = view.findViewById(R.id.ivBookMark);
        ivBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the latest formatted labels; any reading not yet shown arrives as null.
                SaveNoteDialog saveNoteDialog = new SaveNoteDialog(getActivity());
                saveNoteDialog.setValuesString(tempText, humiText, pressureText);
                saveNoteDialog.show();
            }
        });

        // get offset values
        SharedPreferences savedOffset = getActivity().getSharedPreferences("OFFSET", Context.MODE_PRIVATE);
        // A missing key gives an offset of 0, so the offset fields are never null after this
        // point.
        offsetTemp = savedOffset.getInt("pickerTemp", 0);
        offsetHum = savedOffset.getInt("pickerHum", 0);
        offsetPress = savedOffset.getInt("pickerPress", 0);

        return view;
    }

    /**
     * Styles the toolbar title with the shared helper and shows the device name; the power icon
     * triggers the activity's back handling.
     */
    private void initTextViewToolbar() {
        Tools.initTextViewToolbar(getActivity(), textViewBackList);
        textViewBackList.setText(hector.getName());
        toolbarPowerOffHectorIV.setOnClickListener(v -> {
            getActivity().onBackPressed();
        });
    }

    private void initRelativeTextBottom() {

        // set the battery icon from the battery level
        if (hector.getBatteryLevel() != null) {
            // Bands: a level of at least 2.7 is full, above 2.2 and below 2.7 is half, and 2.2 or
            // below is empty. For example, 2.5 picks the half icon. A null level leaves the icon
            // as laid out.
            if (hector.getBatteryLevel() >= 2.7) {
                Drawable batteryImage = AppCompatResources.getDrawable(getActivity(), R.drawable.battery_full);
                ivBattery.setImageDrawable(batteryImage);
            } else if (hector.getBatteryLevel() > 2.2 && hector.getBatteryLevel() < 2.7) {
                Drawable batteryImage = AppCompatResources.getDrawable(getActivity(), R.drawable.battery_half);
                ivBattery.setImageDrawable(batteryImage);
            } else if (hector.getBatteryLevel() <= 2.2) {
                Drawable batteryImage = AppCompatResources.getDrawable(getActivity(), R.drawable.battery_empty);
                ivBattery.setImageDrawable(batteryImage);
            }
        }

        // set textview state cube
        tvStateCube.setText(getResources().getString(R.string.state_cube_online));
        tvStateCube.setTypeface(Typeface.DEFAULT_BOLD);

        // The online text set above is overwritten for an offline device, which also hides the
        // battery icon.
        if (!hector.getState()) {
            tvStateCube.setText(getResources().getString(R.string.state_cube_offline));
            tvStateCube.setTextColor(ContextCompat.getColor(getActivity(), R.color.battery_color_red));
            ivBattery.setVisibility(View.GONE);

        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register() call in onCreateView, which runs again for a new view.
        bus.unregister(this);
        super.onDestroyView();

    }

    /**
     * Ignores the event's contents and reapplies the unit mode, alert bounds and name from the
     * hector field; as a sticky subscriber it also runs during bus.register.
     */
    @Subscribe(sticky = true)
    public void onHectorEvent(HectorEvent hectorEvent) {
        tempView.setCelsiusMode(hector.getCelsiusMode());
        tempView.setAlerts(hector.getTemp_min(), hector.getTemp_max());
        humidityView.setAlerts(hector.getHygro_max(), hector.getHygro_min());
        textViewBackList.setText(hector.getName());
    }

    /**
     * Once shown, the no-data text is never hidden again by this fragment.
     */
    @Subscribe(sticky = true)
    public void onHistoryNoDataEvent(HistoryNoDataEvent historyNoDataEvent) {
        tvNoData.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Offsets and readings are reloaded on every resume, whatever the connection state, so a
        // changed offset or a newly stored reading appears each time the fragment resumes. Offsets
        // come first so that the update calls below run.
        SharedPreferences savedOffset = getActivity().getSharedPreferences("OFFSET", Context.MODE_PRIVATE);
        offsetTemp = savedOffset.getInt("pickerTemp", 0);
        offsetHum = savedOffset.getInt("pickerHum", 0);
        offsetPress = savedOffset.getInt("pickerPress", 0);
        HectorEvent hectorEvent = bus.getStickyEvent(HectorEvent.class);
        Long hectorId = hectorEvent.getHectorId();

        temperature = TemperatureManager.getLastTemp(getActivity(), hectorId);
        pressure = PressureManager.getLastPressureValue(getActivity(), hectorId);
        humidity = HumidityManager.getLastHumidity(getActivity(), hectorId);
        Log.d("resume", "offsetTemp : " + offsetTemp + "offsetHum" + offsetHum + "offsetPress" + offsetPress);


        if (humidity != null) {
            updateHumi(humidity);
        }
        if (pressure != null) {
            updatePressure(pressure);
        }
        if (temperature != null) {
            updateTemp(temperature);
        }

    }


    /**
     * Adds the pressure offset before the altitude shift in updatePressureView; for example, a
     * reading of 1000 with offset -3 gives 997. While the offset is still null, nothing is
     * updated.
     */
    public void updatePressure(int pressure) {
        if (offsetPress != null) {
            updatePressureView(pressure + offsetPress);
        }
    }

    /**
     * The offset is added in Celsius before any Fahrenheit conversion: 20.5 with offset 2 becomes
     * 22.5.
     */
    public void updateTemp(double temperature) {
        if (offsetTemp != null) {
            updateTemperatureView(temperature + offsetTemp);
        }
    }

    /**
     * The sum passed on is never null, so updateHumidityView takes its value branch.
     */
    public void updateHumi(int humidity) {
        if (offsetHum != null) {
            updateHumidityView(humidity + offsetHum);
        }
    }

    private void updatePressureView(Integer pressureValue) {
        if (pressureValue == null) {
            pressureRightBottomTv.setText(noValue);
            pressureRightBottomTv.setTextSize(Tools.convertSpToPixels(getActivity(), sizeTextView));
            pressureLeftBottomTv.setText(noValue);
            pressureLeftBottomTv.setTextSize(Tools.convertSpToPixels(getActivity(), sizeTextView));
        } else {
            //we shift the pressure value according to the altitude from the sea level
            int alt = Math.round(hector.getAltitude().intValue() / 8.5f);
            pressureView.setPressure(pressureValue + alt);
            Log.d("pressureReal", String.valueOf(pressureValue));
            pressureText = String.format(getResources().getString(R.string.unity_pressure), pressureValue + alt);
            pressureRightBottomTv.setText(pressureText);
            pressureLeftBottomTv.setText(pressureText);
        }
    }

    private void updateTemperatureView(Double temperatureValue) {
        if (temperatureValue == null) {
            tempRightBottomTv.setText(noValue);
            tempRightBottomTv.setTextSize(Tools.convertSpToPixels(getActivity(), sizeTextView));
        } else {
            // In Fahrenheit mode the value is converted first, so the gauge receives the converted
            // number as well as the label.
            if (hector.getCelsiusMode()) {
                tempText = String.format(getResources().getString(R.string.unity_temp_C), temperatureValue);
            } else {
                temperatureValue = Tools.convertCelsiusToFahrenheit(temperatureValue);
                tempText = String.format(getResources().getString(R.string.unity_temp_F), temperatureValue);
            }
            tempView.setTemperature(temperatureValue.floatValue());
            tempRightBottomTv.setText(tempText);
        }

    }

    private void updateHumidityView(Integer humidityValue) {
        // humiText is kept for the note dialog as well as shown in the label.
        humiText = String.format(getResources().getString(R.string.unity_humi), humidityValue);
        if (humidityValue == null) {
            humiLeftBottomTv.setText(noValue);
            humiLeftBottomTv.setTextSize(Tools.convertSpToPixels(getActivity(), sizeTextView));
        } else {
            humidityView.setHumidity(humidityValue);
            humiLeftBottomTv.setText(humiText);
        }
    }

    private void initClickBottomLayout() {
        pressureLeftBottomRL.setOnClickListener(mGlobal_OnClickListener);
        tempRightBottomRl.setOnClickListener(mGlobal_OnClickListener);
        humiLeftBottomRl.setOnClickListener(mGlobal_OnClickListener);
        pressureRightBottomRl.setOnClickListener(mGlobal_OnClickListener);
    }

    /**
     * One debounced listener serves all four bottom buttons; it picks the transition from the
     * tapped id and, for the two buttons reachable from two screens, from which gauge is visible.
     */
    final DebouncedOnClickListener mGlobal_OnClickListener = new DebouncedOnClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                // The humidity button appears on both the pressure and the temperature screens, so
                // the visible gauge decides which transition runs.
                case R.id.humiLeftBottomRl:
                    if (homePressureViewRl.getVisibility() == View.VISIBLE) {
                        fromPressureToHumi();
                    } else {
                        fromTempToHumi();
                    }
                    break;
                // The left pressure button is wired only to the humidity-to-pressure path, and the
                // right one only to temperature-to-pressure.
                case R.id.pressureLeftBottomRL:
                    fromHumiToPressure();
                    break;
                case R.id.tempRightBottomRl:
                    if (homeHumidityViewRl.getVisibility() == View.VISIBLE) {
                        fromHumiToTemp();
                    } else {
                        fromPressureToTemp();
                    }
                    break;
                case R.id.pressureRightBottomRl:
                    fromTempToPressure();
                    break;
            }
        }
    };

    /**
     * Each transition passes three bottom buttons to Tools.blockView, then gives Tools.animateView
     * pairs in a fixed order: the layout of the destination screen first, then the one being left.
     */
    private void fromHumiToPressure() {
        Tools.blockView(tempRightBottomRl, pressureRightBottomRl, humiLeftBottomRl);
        Tools.animateView(homePressureViewRl, homeHumidityViewRl);
        Tools.animateView(humiLeftBottomRl, pressureLeftBottomRL);
    }

    /**
     * Moving between humidity and temperature swaps both button sides, because the pressure button
     * sits on the left from humidity and on the right from temperature.
     */
    private void fromHumiToTemp() {
        Tools.blockView(pressureLeftBottomRL, pressureRightBottomRl, humiLeftBottomRl);
        Tools.animateView(homeTemperatureViewRl, homeHumidityViewRl);
        Tools.animateView(humiLeftBottomRl, pressureLeftBottomRL);
        Tools.animateView(pressureRightBottomRl, tempRightBottomRl);
    }

    private void fromPressureToHumi() {
        Tools.blockView(tempRightBottomRl, pressureRightBottomRl, pressureLeftBottomRL);
        Tools.animateView(homeHumidityViewRl, homePressureViewRl);
        Tools.animateView(pressureLeftBottomRL, humiLeftBottomRl);
    }

    /**
     * Only the right-hand pair changes here; the humidity button stays on the left.
     */
    private void fromPressureToTemp() {
        Tools.blockView(humiLeftBottomRl, pressureRightBottomRl, pressureLeftBottomRL);
        Tools.animateView(homeTemperatureViewRl, homePressureViewRl);
        Tools.animateView(pressureRightBottomRl, tempRightBottomRl);
    }

    private void fromTempToHumi() {
        Tools.blockView(pressureRightBottomRl, pressureLeftBottomRL, tempRightBottomRl);
        Tools.animateView(homeHumidityViewRl, homeTemperatureViewRl);
        Tools.animateView(tempRightBottomRl, pressureRightBottomRl);
        Tools.animateView(pressureLeftBottomRL, humiLeftBottomRl);
    }

    private void fromTempToPressure() {
        Tools.blockView(humiLeftBottomRl, pressureLeftBottomRL, tempRightBottomRl);
        Tools.animateView(homePressureViewRl, homeTemperatureViewRl);
        Tools.animateView(tempRightBottomRl, pressureRightBottomRl);
    }


}
