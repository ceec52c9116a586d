/*
 * Shows one cube's temperature graph for the last day, week or month, with the value and date of
 * the point under the scroll position below it and a button that saves those values as a note. The
 * cube id comes from the sticky HectorEvent read in onCreateView. Each display method reloads the
 * temperature, humidity and pressure series for its period, initInfosForGraph draws the
 * temperature series and wires the scroll listener, and displayElementsOnPage then picks between
 * the graph, the download progress and the empty state. The per-period Ok flags in PrefManager
 * drive that choice: onCreateView sets them, and downloadingEvent marks a period done and redraws
 * it. currentIndex and dateActuelle are written by drawing and scrolling and read by the save
 * button.
 */
package com.milelia.hector.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;

import com.lb.auto_fit_textview.AutoResizeTextView;
import com.milelia.hector.R;
import com.milelia.hector.activity.HomeActivity;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.manager.TemperatureManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.dialogs.SaveNoteDialog;
import com.milelia.hector.event.HectorEvent;
import com.milelia.hector.event.HistoryNoDataEvent;
import com.milelia.hector.event.PartialDownloadEvent;
import com.milelia.hector.model.GraphValue;
import com.milelia.hector.service.LoadingDownloadService;
import com.milelia.hector.util.GetPointGraphView;
import com.milelia.hector.util.ListUtil;
import com.milelia.hector.util.PrefManager;
import com.milelia.hector.util.Tools;
import com.milelia.hector.view.CustomHorizontalScrollView;
import com.milelia.hector.view.GraphView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * The three series fields are replaced together on every display call. The save button reads them
 * with currentIndex, so they always belong to the checked period.
 */
public class TemperatureFragment extends Fragment {
    private static final String TAG = "TemperatureFragment";
    private TextView valueBottomBlockTv;
    private TextView dateBottomBlockTv;
    private ImageView menuIcon;
    private Long hectorId;
    private Hector hector;
    private EventBus bus = EventBus.getDefault();
    private TextView progressTextBlockTv;
    private ProgressBar progressDLBlock;
    private GraphView graphLine;
    /**
     * Start of the period for the last draw, passed to all three point loaders so that they cover
     * the same span.
     */
    private Long timestamp;
    private ArrayList<GraphValue> points = new ArrayList<>();
    private ArrayList<GraphValue> humidityPoints = new ArrayList<>();
    private ArrayList<GraphValue> pressionPoints = new ArrayList<>();
    private Date dateActuelle;
    private String tempText;
    /**
     * Read from the "OFFSET" preferences on every draw, before any point is formatted; added to
     * each shown and saved temperature.
     */
    private Integer offsetTemp;
    private AutoResizeTextView alertTvTemperature;
    private Handler handler;
    /**
     * Set by the sticky HistoryNoDataEvent and never cleared here. Once set, an empty period shows
     * the no-value state even while its download flag is still false.
     */
    private boolean hasNoDataInCube;
    /**
     * Index of the point shown: the last point after each draw, then whatever index the scroll
     * listener reports, which may be past the end of a series.
     */
    private int currentIndex = 0;
    private RadioButton oneDay, oneWeek, oneMonth;

    private CustomHorizontalScrollView horiScrollViewTemp;
    private PrefManager prefManager;
    private TextView textViewBackList;
    private ImageView toolbarPowerOffHectorIV;
    private ImageView ivSaveFromGraph;

    /**
     * Shared instance; this fragment's progress bar is added in onCreateView and removed in
     * onDestroyView.
     */
    private LoadingDownloadService service;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_temperature, container, false);
        // getStickyEvent returns null when no HectorEvent has been posted, so one must be posted
        // before this view is created or this line throws.
        hectorId = bus.getStickyEvent(HectorEvent.class).getHectorId();
        prefManager = new PrefManager(getActivity());
        hector = HectorManager.findById(getActivity(), hectorId);

        ivSaveFromGraph = view.findViewById(R.id.ivSaveFromGraph);
        ivSaveFromGraph.setOnClickListener(x -> {
            if (progressDLBlock.getVisibility() == View.VISIBLE) {
                Toast.makeText(getContext(), "Please wait initialization", Toast.LENGTH_SHORT).show();
            } else {
                String tempValue = "";
                // currentIndex is the point shown (set on each draw and by the scroll listener),
                // and the three series can differ in length, so each is bounds-checked on its own;
                // a series without a value at that index leaves its text empty. Each value is
                // saved as its tab shows it: with its offset, and pressure with the altitude too.
                SharedPreferences offsets = getActivity().getSharedPreferences("OFFSET", Context.MODE_PRIVATE);
                if (currentIndex < points.size()) {
                    tempValue = String.format(getString(R.string.unity_temp_graph), points.get(currentIndex).getValue() + offsetTemp);
                }
                String humiValue = "";
                String pressureValue = "";
                if (currentIndex < humidityPoints.size()) {
                    humiValue = String.format(getResources().getString(R.string.unity_humi_graph), humidityPoints.get(currentIndex).getValue() + offsets.getInt("pickerHum", 0));
                }
                if (currentIndex < pressionPoints.size()) {
                    // The altitude adds a fixed correction to the stored pressure, for example
                    // altitude 170 gives 170 / 8.5 = 20, so a stored 1000 with a pickerPress
                    // offset of 0 is saved as 1020.
                    pressureValue = String.format(getResources().getString(R.string.unity_pressure_graph), pressionPoints.get(currentIndex).getValue() + (int) (hector.getAltitude().intValue() / 8.5f) + offsets.getInt("pickerPress", 0));
                }

                SaveNoteDialog dialog = new SaveNoteDialog(getActivity());
                // dateActuelle is the date of the point shown; with no point shown yet the note
                // is dated with the current time.
                dialog.setDateFromGraph(dateActuelle != null ? dateActuelle : Calendar.getInstance().getTime());
                dialog.setValuesString(tempValue, humiValue, pressureValue);
                dialog.show();
            }
        });
        menuIcon = view.findViewById(R.id.menuIcon);
        progressDLBlock = view.findViewById(R.id.progressDowload);
        progressTextBlockTv = view.findViewById(R.id.progressLabel);
        valueBottomBlockTv = view.findViewById(R.id.valueBottomBlockTv);
        dateBottomBlockTv = view.findViewById(R.id.dateBottomBlockTv);
        alertTvTemperature = view.findViewById(R.id.alertTvTemperature);
        oneDay = view.findViewById(R.id.oneDay);
        oneWeek = view.findViewById(R.id.oneWeek);
        oneMonth = view.findViewById(R.id.oneMonth);
        horiScrollViewTemp = view.findViewById(R.id.horiScrollViewTemp);
        textViewBackList = view.findViewById(R.id.textViewBackList);
        toolbarPowerOffHectorIV = view.findViewById(R.id.toolbarPowerOffHectorIV);

        initTextViewToolbar();

        // Registering delivers the sticky HectorEvent at once on this thread, and onHectorEvent
        // touches the toolbar text and radio buttons, so all views must be found before this call.
        // A sticky PartialDownloadEvent is replayed on another thread and posts to the handler.
        handler = new Handler();
        bus.register(this);

        //Graphique
        LinearLayout linearLayout = (LinearLayout) horiScrollViewTemp.getChildAt(0);
        // The graph must stay the first child of the LinearLayout inside the scroll view, or this
        // cast fails.
        graphLine = (GraphView) linearLayout.getChildAt(0);

        RelativeLayout layoutSemiBackground = view.findViewById(R.id.layoutSemiBackground);

        //Get the drawable
        Drawable alerteDrawable = AppCompatResources.getDrawable(getActivity(), R.drawable.alerte);
        alertTvTemperature.setCompoundDrawablesWithIntrinsicBounds(alerteDrawable, null, null, null);

        service = LoadingDownloadService.getInstance();
        // Lets the shared service drive this progress bar while downloads run; it is detached in
        // onDestroyView so the service does not keep a destroyed view.
        service.addProgressBar(progressDLBlock);

        // Day is checked and drawn at once, so points, offsetTemp and currentIndex are set before
        // the save button or a period button can be used.
        oneDay.setChecked(true);
        displayToday();
        getInfosForGraphClickListener();
        menuIcon.setOnClickListener(v -> ((HomeActivity) getActivity()).initNavMenu());
        // Runs after displayToday, which used the flags from the previous session. With the cube
        // off nothing is downloaded, so every period counts as done and the graph gets the grey
        // background. With it on, the flags are cleared so each period waits for its
        // PartialDownloadEvent, but the graph views are shown here regardless.
        if (!hector.getState()) {
            prefManager.setIsTempDayOk(true);
            prefManager.setIsTempWeekOk(true);
            prefManager.setIsTempMonthOk(true);
            layoutSemiBackground.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.degrade_graph_grey));
        } else {
            prefManager.setIsTempDayOk(false);
            prefManager.setIsTempWeekOk(false);
            prefManager.setIsTempMonthOk(false);
            valueBottomBlockTv.setVisibility(View.VISIBLE);
            dateBottomBlockTv.setVisibility(View.VISIBLE);
            progressDLBlock.setVisibility(View.INVISIBLE);
            progressTextBlockTv.setVisibility(View.INVISIBLE);
            horiScrollViewTemp.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void initTextViewToolbar() {
        Tools.initTextViewToolbar(getActivity(), textViewBackList);
        textViewBackList.setText(hector.getName());
        // The power-off icon in the toolbar just goes back, like the system back button.
        toolbarPowerOffHectorIV.setOnClickListener(click -> {
            getActivity().onBackPressed();
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible, the checked period is reloaded, but only while
        // the cube is on. The pager may call this before the view is created.
        if (isVisibleToUser && getView() != null) {
            // While the cube is off, the graph drawn in onCreateView is kept as it is.
            if (hector.getState()) {
                if (oneDay.isChecked()) {
                    displayToday();
                } else if (oneWeek.isChecked()) {
                    displayWeek();
                } else if (oneMonth.isChecked()) {
                    displayMonth();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The graph views are shown only when no download is running and the first-launch
        // preference is false; otherwise the visibility left by the last draw stays.
        if (!service.isDownloading() && !prefManager.isFirstTimeFragmentLaunch()) {
            progressDLBlock.setVisibility(View.INVISIBLE);
            progressTextBlockTv.setVisibility(View.INVISIBLE);
            valueBottomBlockTv.setVisibility(View.VISIBLE);
            dateBottomBlockTv.setVisibility(View.VISIBLE);
            horiScrollViewTemp.setVisibility(View.VISIBLE);
        }
        //Hide the date if no temperature was ever read for this hector.
        if (TemperatureManager.getLastTemp(getActivity(), hectorId) == null) {
            dateBottomBlockTv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // Must pair with the register in onCreateView; the progress bar is detached so later
        // service updates do not reach this view.
        bus.unregister(this);
        service.removeProgressBar(progressDLBlock);
        super.onDestroyView();
    }

    /**
     * ASYNC runs this off the main thread, so only the preference flags are written here and all
     * view work is posted to the handler created on the main thread in onCreateView.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void downloadingEvent(PartialDownloadEvent event) {
        if (event.getFinishedBar() == PartialDownloadEvent.ProgressChooser.TEMP_DAY) {
            prefManager.setIsTempDayOk(true);
        } else if (event.getFinishedBar() == PartialDownloadEvent.ProgressChooser.TEMP_WEEK) {
            prefManager.setIsTempWeekOk(true);
        } else if (event.getFinishedBar() == PartialDownloadEvent.ProgressChooser.TEMP_MONTH) {
            prefManager.setIsTempMonthOk(true);
        }
        // After a one-second delay, a period is redrawn only if it is both finished and checked.
        // For example, TEMP_WEEK finishing while Day is checked only sets the week flag, and the
        // week graph is loaded when Week is next chosen.
        handler.postDelayed(() -> {
            // The home screen may have been left within that second.
            if (getActivity() == null) {
                return;
            }
            if (oneWeek.isChecked() && event.getFinishedBar() == PartialDownloadEvent.ProgressChooser.TEMP_WEEK) {
                displayWeek();
            } else if (oneMonth.isChecked() && event.getFinishedBar() == PartialDownloadEvent.ProgressChooser.TEMP_MONTH) {
                displayMonth();
            } else if (oneDay.isChecked() && event.getFinishedBar() == PartialDownloadEvent.ProgressChooser.TEMP_DAY) {
                displayToday();
            }
            // Posting a new sticky HectorEvent replaces the stored one and delivers it to current
            // subscribers, including onHectorEvent below, which refreshes the toolbar name.
            bus.postSticky(new HectorEvent(hectorId));
        }, 1000);
    }

    @Subscribe(sticky = true)
    public void onHectorEvent(HectorEvent hectorEvent) {

        textViewBackList.setText(hector.getName());
        if (hectorEvent.isBackFromSetting()) {
            if (oneDay.isChecked()) {
                displayToday();
            }
            if (oneWeek.isChecked()) {
                displayWeek();
            }
            if (oneMonth.isChecked()) {
                displayMonth();
            }
        }
    }

    @Subscribe(sticky = true)
    public void onHistoryNoDataEvent(HistoryNoDataEvent historyNoDataEvent) {
        hasNoDataInCube = true;
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space in the layout when it is hidden.
     */
    public void updateBadge(boolean display) {
        if (display) {
            alertTvTemperature.setVisibility(View.VISIBLE);
        } else {
            alertTvTemperature.setVisibility(View.INVISIBLE);
        }
    }

    private void getInfosForGraphClickListener() {
        // Clicking the period that is already checked still reloads and redraws it.
        oneDay.setOnClickListener(v -> {
            oneDay.setChecked(true);
            displayToday();
        });
        oneWeek.setOnClickListener(v -> {
            oneWeek.setChecked(true);
            displayWeek();
        });
        oneMonth.setOnClickListener(v -> {
            oneMonth.setChecked(true);
            displayMonth();
        });
    }

    /**
     * The parameter hides the field of the same name, and the scroll listener captures this list.
     * Each display call passes the field itself, so both refer to the same series. With 48 points,
     * currentIndex becomes 47 and the text shows point 47's value plus offsetTemp.
     */
    private void initInfosForGraph(ArrayList<GraphValue> points) {
        SharedPreferences sharedPreferencesOffset = getActivity().getSharedPreferences("OFFSET", Context.MODE_PRIVATE);
        offsetTemp = sharedPreferencesOffset.getInt("pickerTemp", 0);
        if (!ListUtil.isEmpty(points)) {

            graphLine.clear();
            // The alert limits for the whole graph are taken from the first point only.
            graphLine.setData(points, points.get(0).getAlert_min(), points.get(0).getAlert_max(), GraphView.GraphType.TEMPERATURE);

            DateTime dateTimeLast = new DateTime(ListUtil.getLast(points).getTimestamp());
            currentIndex = points.size() - 1;
            dateActuelle = dateTimeLast.toDate();
            String dateLastTemp = dateTimeLast.toString(getResources().getString(R.string.format_date_fragments));
            String lastValueTemp = String.format(getResources().getString(R.string.unity_temp_graph), ListUtil.getLast(points).getValue() + offsetTemp);


            valueBottomBlockTv.setText(Tools.fromHtml("<b>" + lastValueTemp + "</b>"));
            dateBottomBlockTv.setText(dateLastTemp);

            if ((horiScrollViewTemp.getRight() - (horiScrollViewTemp.getWidth() + horiScrollViewTemp.getScrollX())) <= 0) {
                // post delays the scroll until after the pending layout of the new data;
                // smoothScrollTo with the child's full width is clamped to the scroll view's
                // maximum, which brings the newest point into view.
                horiScrollViewTemp.post(() -> horiScrollViewTemp.smoothScrollTo(horiScrollViewTemp.getChildAt(0).getWidth(), 0));
                valueBottomBlockTv.setText(Tools.fromHtml("<b>" + lastValueTemp + "</b>"));
                dateBottomBlockTv.setText(dateLastTemp);
            }

            if (!horiScrollViewTemp.isCustomEventListenerCreate()) {
                valueBottomBlockTv.setText(Tools.fromHtml("<b>" + lastValueTemp + "</b>"));
                dateBottomBlockTv.setText(dateLastTemp);
            }
            // Each draw replaces the listener, so scrolling always reads the series of the last
            // draw.
            horiScrollViewTemp.setCustomEventListener(i -> {
                // saving index so we get the related values.
                currentIndex = i;
                // An index past the end shows no_value and hides the date, but currentIndex still
                // keeps that index, so the save button leaves the temperature text empty.
                if (i < points.size()) {
                    tempText = String.format(getString(R.string.unity_temp_graph), points.get(i).getValue() + offsetTemp);
                    DateTime dateTime = new DateTime(points.get(i).getTimestamp());
                    String date = dateTime.toString(getString(R.string.format_date_fragments));
                    dateActuelle = dateTime.toDate();
                    valueBottomBlockTv.setText(Tools.fromHtml("<b>" + tempText + "</b>"));
                    dateBottomBlockTv.setText(date);
                    dateBottomBlockTv.setVisibility(View.VISIBLE);
                } else {
                    valueBottomBlockTv.setText(getString(R.string.no_value));
                    dateBottomBlockTv.setVisibility(View.GONE);
                }
            });
        } else {
            // No point is shown, so neither the last period's date nor its scroll listener stays.
            dateActuelle = null;
            horiScrollViewTemp.setCustomEventListener(null);
            valueBottomBlockTv.setText(getString(R.string.no_value));
            dateBottomBlockTv.setText("");
        }
    }

    private void displayToday() {
        // Steps run in a fixed order: load the series, draw them, then choose visibility, because
        // displayElementsOnPage reads the field points that the loaders set.
        service.displayTempDaily();
        timestamp = Tools.chooseTimePeriod(Tools.TimeChooser.DAY);
        points = GetPointGraphView.pointTemperature(getActivity(), hectorId, timestamp);
        humidityPoints = GetPointGraphView.pointHumidity(getActivity(), hectorId, timestamp);
        pressionPoints = GetPointGraphView.pointPressure(getActivity(), hectorId, timestamp);

        initInfosForGraph(points);

        displayElementsOnPage(prefManager.isTempDayOk());
    }

    private void displayWeek() {
        // Same steps as displayToday for the week period, gated by the week download flag.
        service.displayTempWeekly();
        timestamp = Tools.chooseTimePeriod(Tools.TimeChooser.WEEK);
        points = GetPointGraphView.pointTemperature(getActivity(), hectorId, timestamp);
        humidityPoints = GetPointGraphView.pointHumidity(getActivity(), hectorId, timestamp);
        pressionPoints = GetPointGraphView.pointPressure(getActivity(), hectorId, timestamp);

        initInfosForGraph(points);

        displayElementsOnPage(prefManager.isTempWeekOk());
    }

    private void displayMonth() {
        // Same steps as displayToday for the month period, gated by the month download flag.
        service.displayTempMonthly();
        timestamp = Tools.chooseTimePeriod(Tools.TimeChooser.MONTH);
        points = GetPointGraphView.pointTemperature(getActivity(), hectorId, timestamp);
        humidityPoints = GetPointGraphView.pointHumidity(getActivity(), hectorId, timestamp);
        pressionPoints = GetPointGraphView.pointPressure(getActivity(), hectorId, timestamp);

        initInfosForGraph(points);
        displayElementsOnPage(prefManager.isTempMonthOk());
    }

    /**
     * Shows either the graph or the download progress, and the empty state when the cube is off or has no data.
     *
     * @param isDownloaded the period's ...Ok flag: true once its download has finished
     */
    private void displayElementsOnPage(boolean isDownloaded) {
        //We check if the time period has all its stuff downloaded.
        if (!isDownloaded) {
            valueBottomBlockTv.setVisibility(View.INVISIBLE);
            dateBottomBlockTv.setVisibility(View.GONE);
            progressDLBlock.setVisibility(View.VISIBLE);
            progressTextBlockTv.setVisibility(View.VISIBLE);
            horiScrollViewTemp.setVisibility(View.INVISIBLE);
            graphLine.setVisibility(View.INVISIBLE);
        } else {
            progressDLBlock.setVisibility(View.INVISIBLE);
            progressTextBlockTv.setVisibility(View.INVISIBLE);
            valueBottomBlockTv.setVisibility(View.VISIBLE);
            dateBottomBlockTv.setVisibility(View.VISIBLE);
            horiScrollViewTemp.setVisibility(View.VISIBLE);
            graphLine.setVisibility(View.VISIBLE);
        }
        //In case cube is OFF or has no datas, or the period is downloaded and has none.
        if (!hector.getState() || hasNoDataInCube || isDownloaded) {
            // An empty series hides the graph and progress and shows only no_value, overriding
            // both branches above.
            if (points.size() == 0) {
                valueBottomBlockTv.setText(getResources().getString(R.string.no_value));
                valueBottomBlockTv.setVisibility(View.VISIBLE);
                dateBottomBlockTv.setVisibility(View.GONE);
                graphLine.setVisibility(View.INVISIBLE);
                horiScrollViewTemp.setVisibility(View.INVISIBLE);
                progressDLBlock.setVisibility(View.INVISIBLE);
                progressTextBlockTv.setVisibility(View.INVISIBLE);
            }
        }
    }
}
