/*
 * Exports one hector's temperature, humidity or pressure readings for a chosen day, week or month
 * through CreatePdfOrCsv. onCreate reads the hector id from the sticky HectorEvent and starts with
 * a one-day period. For an active hector it attaches this screen's bar to the shared
 * LoadingDownloadService and hides the export button until a monthly download is done. Sticky
 * PartialDownloadEvent callbacks, delivered while the screen is started, record finished downloads
 * in PrefManager and show the button again. The export button goes through
 * ExportActivityPermissionsDispatcher, which calls loadListPDForCSV once storage write permission
 * is held.
 */
package com.milelia.hector.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.milelia.hector.R;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.manager.HumidityManager;
import com.milelia.hector.database.manager.PressureManager;
import com.milelia.hector.database.manager.TemperatureManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.database.model.Humidity;
import com.milelia.hector.database.model.Pressure;
import com.milelia.hector.database.model.Temperature;
import com.milelia.hector.event.HectorEvent;
import com.milelia.hector.event.PartialDownloadEvent;
import com.milelia.hector.model.UnityModelCSV;
import com.milelia.hector.service.LoadingDownloadService;
import com.milelia.hector.util.CreatePdfOrCsv;
import com.milelia.hector.util.IntentUtil;
import com.milelia.hector.util.PrefManager;
import com.milelia.hector.util.Tools;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ExportActivity extends AppCompatActivity {
    private static final String TAG = ExportActivity.class.getSimpleName();
    /**
     * Registered in onStart and unregistered in onStop, so the subscriber methods only run while
     * the screen is started.
     */
    private EventBus bus = EventBus.getDefault();

    private RadioButton tvTempExport, tvHumiExport, tvPressureExport, oneDayExport, oneWeekExport, oneMonthExport;
    private Button buttonExportCsv;

    /**
     * Filled by onHectorEvent and reassigned by loadListPDForCSV, which queries again for the
     * checked sensor before building rows.
     */
    private List<Humidity> humidityList = new ArrayList<>();
    private List<Pressure> pressureList = new ArrayList<>();
    private List<Temperature> temperatureList = new ArrayList<>();

    /**
     * Time bound passed to the reading queries, taken from Tools.chooseTimePeriod. Each period
     * click overwrites it, and it is only read at export time, so the last period clicked is the
     * one exported.
     */
    private Long timestamp;
    private Long hectorId;

    private CreatePdfOrCsv createPdfOrCsv;
    private ProgressBar progressBar;
    private TextView progressLabel;
    /**
     * Set only when the hector exists and its state is true. Null means nothing downloads, and
     * onResume and the sensor click handlers treat it that way.
     */
    private LoadingDownloadService progressService;

    private PrefManager prefManager;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);

        //Hector Id
        hectorId = bus.getStickyEvent(HectorEvent.class).getHectorId();

        prefManager = new PrefManager(ExportActivity.this);

        // close activity
        ImageView closeIVView = findViewById(R.id.closeIVExport);
        tvTempExport = findViewById(R.id.tvTempExport);
        tvHumiExport = findViewById(R.id.tvHumiExport);
        tvPressureExport = findViewById(R.id.tvPressureExport);

        oneDayExport = findViewById(R.id.oneDay);
        oneWeekExport =  findViewById(R.id.oneWeek);
        oneMonthExport = findViewById(R.id.oneMonth);

        buttonExportCsv = findViewById(R.id.buttonExportCsv);

        createPdfOrCsv = new CreatePdfOrCsv(ExportActivity.this);


        progressBar = findViewById(R.id.progressDowload);
        progressLabel = findViewById(R.id.progressLabel);

        // Matches the radio checked by default below, so an export without touching the period
        // covers one day.
        timestamp = Tools.chooseTimePeriod(Tools.TimeChooser.DAY);

        //default check
        oneDayExport.setChecked(true);

        // Called again from onHectorEvent; setOnClickListener replaces these listeners rather than
        // adding to them.
        initClickListener();

        // Close view
        closeIVView.setOnClickListener(v -> onBackPressed());

        Hector hectorOfThisActivity = HectorManager.findById(ExportActivity.this, hectorId);

        // A missing or inactive hector downloads nothing, so the progress views are hidden and the
        // button keeps its layout visibility.
        if(hectorOfThisActivity == null || !hectorOfThisActivity.getState()){
            progressBar.setVisibility(View.INVISIBLE);
            progressLabel.setVisibility(View.INVISIBLE);
        }else{

            progressService = LoadingDownloadService.getInstance();
            // The shared service reports progress on this bar until onDestroy removes it.
            progressService.addProgressBar(progressBar);

            // The button is shown at once if any one of the three monthly downloads is marked
            // done. Otherwise the pressure download progress is shown first.
            if(prefManager.isPressureMonthOk() || prefManager.isHumiMonthOk() || prefManager.isTempMonthOk()){ //todo correction chaque bouton
                progressBar.setVisibility(View.INVISIBLE);
                progressLabel.setVisibility(View.INVISIBLE);
                buttonExportCsv.setVisibility(View.VISIBLE);
            }else{
                progressBar.setVisibility(View.VISIBLE);
                progressLabel.setVisibility(View.VISIBLE);
                buttonExportCsv.setVisibility(View.INVISIBLE);
                progressService.displayPressMonthly();
            }
        }
    }

    @Subscribe(sticky = true)
    public void downloadingEvent(PartialDownloadEvent partialDownloadEvent){

        if(partialDownloadEvent.getFinishedBar() == PartialDownloadEvent.ProgressChooser.TEMP_MONTH){
            prefManager.setIsTempDayOk(true);
            prefManager.setIsTempWeekOk(true);
            prefManager.setIsTempMonthOk(true);
            buttonExportCsv.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            progressLabel.setVisibility(View.INVISIBLE);
        }
        else if(partialDownloadEvent.getFinishedBar() == PartialDownloadEvent.ProgressChooser.HUMI_MONTH){
            prefManager.setIsHumiDayOk(true);
            prefManager.setIsHumiWeekOk(true);
            prefManager.setIsHumiMonthOk(true);
            buttonExportCsv.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            progressLabel.setVisibility(View.INVISIBLE);
        }
        else if(partialDownloadEvent.getFinishedBar() == PartialDownloadEvent.ProgressChooser.PRESS_MONTH){
            prefManager.setIsPressureDayOk(true);
            prefManager.setIsPressureWeekOk(true);
            prefManager.setIsPressureMonthOk(true);
            buttonExportCsv.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            progressLabel.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        IntentUtil.backAnimation(ExportActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // progressService is only set for an active hector
        if(progressService == null || !progressService.isDownloading()){
            // onResume runs after onCreate, so when no download is running the button is shown
            // even if onCreate hid it for an unfinished month.
            buttonExportCsv.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            progressLabel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering delivers any pending sticky HectorEvent and PartialDownloadEvent right away.
        bus.register(this);
    }

    @Override
    public void onStop() {
        // Unregistered before super so no event reaches the views after the screen stops.
        bus.unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // progressService is set only for an active cube; its bar is released with the screen.
        if (progressService != null) progressService.removeProgressBar(progressBar);
        super.onDestroy();
    }

    @Subscribe(sticky = true)
    public void onHectorEvent(HectorEvent hectorEvent) {

        humidityList = HumidityManager.getHumiditiesByHectorWithOneDate(this, hectorEvent.getHectorId(), timestamp);
        pressureList = PressureManager.getPressuresByHectorWithOneDate(this, hectorEvent.getHectorId(), timestamp);
        temperatureList = TemperatureManager.getAllTemperaturesFromOneDate(this, hectorEvent.getHectorId(), timestamp);

        initClickListener();

    }

    /**
     * Links to all click listeners
     */
    private void initClickListener() {
        //Download listener

        buttonExportCsv.setOnClickListener(view -> {
            // Exports now if write storage permission is already held; otherwise requests it, and
            // onRequestPermissionsResult runs the export if it is granted.
            ExportActivityPermissionsDispatcher.loadListPDForCSVWithPermissionCheck(this);
        });

        //Day, Week, Month listener
        oneDayExport.setOnClickListener(view -> timestamp = Tools.chooseTimePeriod(Tools.TimeChooser.DAY));
        // Period clicks only change the timestamp; readings are fetched when the export button is
        // pressed.
        oneWeekExport.setOnClickListener(view -> timestamp = Tools.chooseTimePeriod(Tools.TimeChooser.WEEK));
        oneMonthExport.setOnClickListener(view -> timestamp = Tools.chooseTimePeriod(Tools.TimeChooser.MONTH));

        // temperature, humidity, pressure listener
        // Without progressService (hector missing or inactive) nothing downloads, so the button
        // stays shown, as in onResume.
        tvTempExport.setOnClickListener(view -> {

            // A done temperature month needs no download. Otherwise the temperature progress is
            // shown, and the button stays hidden until the TEMP_MONTH event arrives.
            if(progressService == null || prefManager.isTempMonthOk()){
                buttonExportCsv.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                progressLabel.setVisibility(View.INVISIBLE);
            }else{
                buttonExportCsv.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressLabel.setVisibility(View.VISIBLE);
                progressService.displayTempMonthly();
            }
        });

        tvHumiExport.setOnClickListener(view -> {
            // Same as temperature, keyed on the humidity month flag and the HUMI_MONTH event.
            if(progressService == null || prefManager.isHumiMonthOk()){
                buttonExportCsv.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                progressLabel.setVisibility(View.INVISIBLE);
            }else{
                buttonExportCsv.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressLabel.setVisibility(View.VISIBLE);
                progressService.displayHumiMonthly();
            }
        });

        tvPressureExport.setOnClickListener(view -> {
            // Same as temperature, keyed on the pressure month flag and the PRESS_MONTH event.
            if(progressService == null || prefManager.isPressureMonthOk()){
                buttonExportCsv.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                progressLabel.setVisibility(View.INVISIBLE);
            }else{
                buttonExportCsv.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressLabel.setVisibility(View.VISIBLE);
                progressService.displayPressMonthly();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull  String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the result so a granted request runs the export that was waiting.
        ExportActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Task creating the list to pass to the CreatePdfOrCsv Class
     */
    @NeedsPermission("android.permission.WRITE_EXTERNAL_STORAGE")
     void loadListPDForCSV() {

        // Only the first checked sensor, in the order temperature, pressure, humidity, is
        // exported. With none checked, a toast asks the user to choose one.
        List<UnityModelCSV> listCSV = new ArrayList<>();

        if (tvTempExport.isChecked()) {
            temperatureList = TemperatureManager.getAllTemperaturesFromOneDate(ExportActivity.this, hectorId, timestamp);

            for(Temperature temperature : temperatureList) {
                // Each row holds the hector name and the reading time cut to the hour. The name is
                // looked up again for every reading.
                UnityModelCSV unityModelCSV = new UnityModelCSV(getHectorName(temperature.getHectorId()), getValueDate(temperature.getTimestamp()));

                // Converted to Fahrenheit when the screen's hector is not in Celsius mode.
                // isCelsiusMode uses the screen's hectorId, not the reading's.
                unityModelCSV.setTemperature(isCelsiusMode(hectorId) ? temperature.getValue() : Tools.convertCelsiusToFahrenheit(temperature.getValue()));
                listCSV.add(unityModelCSV);
            }

            // Called even when the list is empty; the header type matches the one value field set
            // on each row.
            createPdfOrCsv.checkIsPdf(listCSV, CreatePdfOrCsv.HeaderType.TEMPERATURE);

        } else if (tvPressureExport.isChecked()) {

            pressureList = PressureManager.getPressuresByHectorWithOneDate(ExportActivity.this, hectorId, timestamp);

            for(Pressure pressure : pressureList) {
                UnityModelCSV unityModelCSV = new UnityModelCSV(getHectorName(pressure.getHectorId()), getValueDate(pressure.getTimestamp()));

                unityModelCSV.setPressure(pressure.getValue());
                listCSV.add(unityModelCSV);

            }

            createPdfOrCsv.checkIsPdf(listCSV, CreatePdfOrCsv.HeaderType.PRESSURE);

        } else if (tvHumiExport.isChecked()) {
            humidityList = HumidityManager.getHumiditiesByHectorWithOneDate(ExportActivity.this, hectorId, timestamp);

            for(Humidity humidity : humidityList) {
                UnityModelCSV unityModelCSV = new UnityModelCSV(getHectorName(humidity.getHectorId()), getValueDate(humidity.getTimestamp()));

                unityModelCSV.setHumidity((humidity.getValue()));
                listCSV.add(unityModelCSV);
            }

            createPdfOrCsv.checkIsPdf(listCSV, CreatePdfOrCsv.HeaderType.HUMIDITY);

        }else{
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.message_pdf_csv_no_select),
                    Toast.LENGTH_LONG).show();
        }
    }


    private String getHectorName(long hectorId){
        // Expects the hector to exist and have a name; trim strips surrounding spaces from the
        // exported name.
        return HectorManager.findById(ExportActivity.this, hectorId).getName().trim();
    }

    private boolean isCelsiusMode(long hectorId){
        return HectorManager.findById(ExportActivity.this, hectorId).getCelsiusMode();
    }

    private Date getValueDate(long timestamp){

        Date date;

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(timestamp);
        date = calendar.getTime();

        // Truncating to Calendar.HOUR drops minutes, seconds and milliseconds in the default time
        // zone, so 14:37:12 becomes 14:00:00.
        return DateUtils.truncate(date, Calendar.HOUR);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its interceptors apply to views this screen
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
