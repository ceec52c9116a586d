/*
 * Shows a scrollable pressure graph for one hector over a day, week or month, with the value and
 * date of the point under the scroll position, and a button that saves that point's readings as a
 * note. Each period change runs a display method that reloads the pressure, temperature and
 * humidity lists for the same period value, redraws through initInfosForGraph, then lets
 * displayElementsOnPage choose between the graph, a progress block and a no-value text. That
 * choice follows per-period download flags in PrefManager. The flags are cleared at creation when
 * hector.getState() is true, and set by PartialDownloadEvent, which also schedules a redraw.
 */
package com.milelia.hector.fragment;

import android.content.Context;
import android.content.SharedPreferences;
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

import com.milelia.hector.R;
import com.milelia.hector.activity.HomeActivity;
import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.manager.PressureManager;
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

public class PressureFragment extends Fragment {

    private EventBus bus = EventBus.getDefault();
    private RadioButton oneDay, oneWeek, oneMonth;
    private ImageView ivSaveFromGraph, toolbarPowerOffHectorIV;
    /**
     * timestamp holds the period value from Tools.chooseTimePeriod that the last display method
     * passed to all three point getters.
     */
    private Long timestamp, hectorId;
    private CustomHorizontalScrollView horiScrollViewPressure;
    private ProgressBar progressDLBlock;
    private TextView textViewBackList, valueBottomBlockTv, dateBottomBlockTv, progressTextBlockTv;
    private Hector hector;
    private GraphView graphLine;
    private Date dateActuelle;


    private PrefManager prefManager;
    /**
     * The three lists are replaced together by each display method; points is also what
     * displayElementsOnPage checks for emptiness.
     */
    private ArrayList<GraphValue> points = new ArrayList<GraphValue>();
    private ArrayList<GraphValue> temperaturePoints = new ArrayList<GraphValue>();
    private ArrayList<GraphValue> humidityPoints = new ArrayList<GraphValue>();
    private Handler handler;
    private LoadingDownloadService service;
    /**
     * Index of the point shown under the scroll position; set to the last index on each non-empty
     * draw, then updated by the scroll listener.
     */
    private int currentIndex = 0;
    /**
     * Pressure offset re-read from the "OFFSET" preferences on every draw, before the empty check,
     * and reused by the save button.
     */
    private Integer offsetPress;
    /**
     * Only ever set to true in this class, so once a HistoryNoDataEvent arrives it stays true for
     * this fragment instance.
     */
    private boolean hasNoDataInCube;

    /**
     * Shows the hector's name and makes the toolbar icon act as the activity's back press.
     */
    private void initTextViewToolbar() {
        Tools.initTextViewToolbar(getActivity(), textViewBackList);
        textViewBackList.setText(hector.getName());
        toolbarPowerOffHectorIV.setOnClickListener(v -> {
            getActivity().onBackPressed();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pressure, container, false);

        // The last sticky HectorEvent selects which hector this page shows; hector is loaded once
        // here and kept for the fragment's lifetime.
        HectorEvent hectorEvent = bus.getStickyEvent(HectorEvent.class);
        hectorId = hectorEvent.getHectorId();
        prefManager = new PrefManager(getActivity());
        hector = HectorManager.findById(getActivity(),hectorId);


        ivSaveFromGraph = root.findViewById(R.id.ivSaveFromGraph);
        ivSaveFromGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible progress block means the current period is still loading, so no note
                // is offered.
                if (progressDLBlock.getVisibility() == View.VISIBLE) {
                    Toast.makeText(getContext(), "Please wait initialization", Toast.LENGTH_SHORT).show();
                } else {
                    String valuePressureGraph, valueTemperatureGraph, valueHumidityGraph;
                    // Each list is bounds-checked on its own. A list shorter than currentIndex
                    // adds an empty string to the note instead of throwing. Each value is saved as
                    // its tab shows it: with its offset, and pressure with the altitude too.
                    SharedPreferences offsets = getActivity().getSharedPreferences("OFFSET", Context.MODE_PRIVATE);
                    if (currentIndex < points.size()) {
                        // The altitude term is altitude / 8.5 truncated to int: altitude 100 gives
                        // 11.76, so 11; a stored value of 1000 with offset 2 is saved as 1013,
                        // matching the displayed value.
                        valuePressureGraph = String.format(getString(R.string.unity_pressure_graph), points.get(currentIndex).getValue() + (int) (hector.getAltitude().intValue() / 8.5f) + offsetPress);
                    } else {
                        valuePressureGraph = "";
                    }

                    if (currentIndex < temperaturePoints.size()) {
                        valueTemperatureGraph = String.format(getResources().getString(R.string.unity_temp_graph), temperaturePoints.get(currentIndex).getValue() + offsets.getInt("pickerTemp", 0));
                    } else {
                        valueTemperatureGraph = "";
                    }

                    if (currentIndex < humidityPoints.size()) {
                        valueHumidityGraph = String.format(getResources().getString(R.string.unity_humi_graph), humidityPoints.get(currentIndex).getValue() + offsets.getInt("pickerHum", 0));
                    } else {
                        valueHumidityGraph = "";
                    }

                    SaveNoteDialog saveNoteDialog = new SaveNoteDialog(getActivity());
                    // dateActuelle is the date of the point shown. Saving before any point was
                    // shown stamps the note with the current time.
                    saveNoteDialog.setDateFromGraph(dateActuelle != null ? dateActuelle : Calendar.getInstance().getTime());
                    saveNoteDialog.setValuesString(valueTemperatureGraph, valueHumidityGraph, valuePressureGraph);
                    saveNoteDialog.show();
                }
            }
        });

        ImageView menuIcon = root.findViewById(R.id.menuIcon);
        progressDLBlock = root.findViewById(R.id.progressDowload);
        progressTextBlockTv = root.findViewById(R.id.progressLabel);
        valueBottomBlockTv = root.findViewById(R.id.valueBottomBlockTv);
        dateBottomBlockTv = root.findViewById(R.id.dateBottomBlockTv);
        oneDay = root.findViewById(R.id.oneDay);
        oneWeek = root.findViewById(R.id.oneWeek);
        oneMonth = root.findViewById(R.id.oneMonth);
        horiScrollViewPressure = root.findViewById(R.id.horiScrollViewPressure);
        textViewBackList = root.findViewById(R.id.textViewBackList);
        toolbarPowerOffHectorIV = root.findViewById(R.id.toolbarPowerOffHectorIV);
        RelativeLayout layoutSemiBackground = root.findViewById(R.id.layoutSemiBackground);

        // Sticky events are delivered as soon as the fragment registers. The views their handlers
        // write to, and the handler a replayed PartialDownloadEvent posts to, must already be bound.
        handler = new Handler();
        bus.register(this);

        initTextViewToolbar();
        // The graph is reached by position: first child of the scroll view's first child, which
        // must be a LinearLayout, or the casts fail.
        graphLine = (GraphView) ((LinearLayout) horiScrollViewPressure.getChildAt(0)).getChildAt(0);

        service = LoadingDownloadService.getInstance();
        // The service is handed this progress bar so it can drive it; onDestroyView hands it back.
        service.addProgressBar(progressDLBlock);
        // Day is the default period, and it is drawn once here before the download flags below are
        // touched.
        oneDay.setChecked(true);
        displayToday();
        getInfosForGraphClickListener();
        menuIcon.setOnClickListener(v -> {
            ((HomeActivity) getActivity()).initNavMenu();
        });
        // When getState() is true, all three flags are cleared, so later loads of a period show
        // the progress block until its PartialDownloadEvent sets the flag again. The first draw
        // above already used the old flags, and the lines below make its graph block visible
        // regardless.
        if(hector.getState()){
            if(prefManager.isPressureDayOk()){
                prefManager.setIsPressureDayOk(false);
            }
            if(prefManager.isPressureWeekOk()){
                prefManager.setIsPressureWeekOk(false);
            }
            if(prefManager.isPressureMonthOk()){
                prefManager.setIsPressureMonthOk(false);
            }

            valueBottomBlockTv.setVisibility(View.VISIBLE);
            dateBottomBlockTv.setVisibility(View.VISIBLE);
            progressDLBlock.setVisibility(View.INVISIBLE);
            progressTextBlockTv.setVisibility(View.INVISIBLE);
            horiScrollViewPressure.setVisibility(View.VISIBLE);
        } else {
            // For a hector whose getState() is false, every period counts as downloaded, so the
            // progress block is never shown and an empty period shows the no-value text.
            prefManager.setIsPressureDayOk(true);
            prefManager.setIsPressureWeekOk(true);
            prefManager.setIsPressureMonthOk(true);
            layoutSemiBackground.setBackground(AppCompatResources.getDrawable(getActivity(),R.drawable.degrade_graph_grey));
        }

        return root;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible, the checked period is reloaded, but only for an
        // active hector. The pager may call this before the view is created.
        if (isVisibleToUser && getView() != null && hector.getState()) {
            if (oneDay.isChecked()) {
                displayToday();
            } else if (oneWeek.isChecked()) {
                displayWeek();
            } else if (oneMonth.isChecked()) {
                displayMonth();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only while the service isn't downloading, and not on the first launch, is the graph
        // block forced visible on resume; otherwise the visibility set by the last display call
        // stays.
        if (!service.isDownloading()) {
            if (!prefManager.isFirstTimeFragmentLaunch()) {
                progressDLBlock.setVisibility(View.INVISIBLE);
                progressTextBlockTv.setVisibility(View.INVISIBLE);
                valueBottomBlockTv.setVisibility(View.VISIBLE);
                dateBottomBlockTv.setVisibility(View.VISIBLE);
                horiScrollViewPressure.setVisibility(View.VISIBLE);
            }
        }
        // With no stored pressure for this hector there is no date to show.
        if(PressureManager.getLastPressure(getActivity(), hectorId) == null){
            dateBottomBlockTv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register() call in onCreateView, which runs again for a new view.
        bus.unregister(this);
        service.removeProgressBar(progressDLBlock);
        super.onDestroyView();
    }

    /**
     * ASYNC delivery runs this off the main thread, so only the preference flags are written here;
     * the view work goes through handler, which was created on the main thread in onCreateView.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void downloadingEvent(PartialDownloadEvent event) {

        // A finished bar that matches none of the three pressure values sets no flag, but the
        // delayed refresh still runs and still posts the HectorEvent.
        if (event.getFinishedBar() == PartialDownloadEvent.ProgressChooser.PRESS_DAY) {
            prefManager.setIsPressureDayOk(true);
        } else if (event.getFinishedBar() == PartialDownloadEvent.ProgressChooser.PRESS_WEEK) {
            prefManager.setIsPressureWeekOk(true);
        } else if (event.getFinishedBar() == PartialDownloadEvent.ProgressChooser.PRESS_MONTH) {
            prefManager.setIsPressureMonthOk(true);
        }

        //wait before refreshing the graph with the new data
        handler.postDelayed(() -> {
            // The home screen may have been left within that second.
            if (getActivity() == null) {
                return;
            }

            // A redraw happens only if the finished period is the one currently checked; e.g. a
            // PRESS_MONTH event while Day is checked only stores the month flag.
            if (oneWeek.isChecked() && event.getFinishedBar() == PartialDownloadEvent.ProgressChooser.PRESS_WEEK) {
                displayWeek();
            } else if (oneMonth.isChecked() && event.getFinishedBar() == PartialDownloadEvent.ProgressChooser.PRESS_MONTH) {
                displayMonth();
            } else if (oneDay.isChecked() && event.getFinishedBar() == PartialDownloadEvent.ProgressChooser.PRESS_DAY) {
                displayToday();
            }

            // Re-posting the sticky HectorEvent makes it the one later instances read in
            // onCreateView, and this registered fragment receives it too.
            bus.postSticky(new HectorEvent(hectorId));

        }, 1000);

    }


    @Subscribe(sticky = true)
    public void onHectorEvent(HectorEvent event) {
        // Refreshes the name on every HectorEvent; the period is redrawn only for events flagged
        // as back from settings.
        textViewBackList.setText(hector.getName());
        if (event.isBackFromSetting()) {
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
    public void onHistoryNoDataEvent(HistoryNoDataEvent event) {
        hasNoDataInCube = true;
    }

    private void getInfosForGraphClickListener() {
        // Each button checks itself before drawing, so the checked state the redraw paths test
        // matches the period on screen.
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

    private void initInfosForGraph(final ArrayList<GraphValue> pointList) {

        SharedPreferences sharedPreferencesOffset = getActivity().getSharedPreferences("OFFSET", Context.MODE_PRIVATE);
        offsetPress = sharedPreferencesOffset.getInt("pickerPress", 0);

        if (ListUtil.isEmpty(pointList)) {
            // Neither the last period's date nor its scroll listener stays.
            dateActuelle = null;
            horiScrollViewPressure.setCustomEventListener(null);
            valueBottomBlockTv.setText(getResources().getString(R.string.no_value));
            dateBottomBlockTv.setVisibility(View.GONE);
            dateBottomBlockTv.setText("");
            graphLine.setVisibility(View.INVISIBLE);
            horiScrollViewPressure.setVisibility(View.INVISIBLE);
            return;
        }

        // The alert bounds for the whole graph come from the first point only.
        graphLine.clear();
        graphLine.setData(pointList, pointList.get(0).getAlert_min(), pointList.get(0).getAlert_max(), GraphView.GraphType.PRESSURE);

        // The last point is taken as the newest, so the initial value and date describe it.
        final String date = new DateTime(ListUtil.getLast(pointList).getTimestamp()).toString(getResources().getString(R.string.format_date_fragments));
        // e.g. 24 points set currentIndex to 23, the index the save button uses until the user
        // scrolls.
        currentIndex = pointList.size() - 1;
        dateActuelle = new DateTime(ListUtil.getLast(pointList).getTimestamp()).toDate();
        // Same truncation as the save button: altitude 100 adds 11.
        final int pressureValueForTheAltitude = (int) (hector.getAltitude().intValue()/8.5f);
        final String pressure = String.format(getResources().getString(R.string.unity_pressure_graph), ListUtil.getLast(pointList).getValue().floatValue() + pressureValueForTheAltitude + offsetPress.intValue() );

        // getRight() minus getWidth() equals getLeft(), so this holds when scrollX is at least the
        // view's left edge; with left 0 and scrollX 0 it gives 0 and holds. The scroll is posted
        // so it runs after layout, when the child's measured width is known.
        if (horiScrollViewPressure.getRight() - (horiScrollViewPressure.getWidth() + horiScrollViewPressure.getScrollX()) <= 0) {

            horiScrollViewPressure.post(() -> {
                horiScrollViewPressure.smoothScrollTo(horiScrollViewPressure.getChildAt(0).getMeasuredWidth(), 0);
            });
            valueBottomBlockTv.setText(Tools.fromHtml("<b>" + pressure + "</b>"));
            dateBottomBlockTv.setText(date);

        }

        // When the view reports no listener yet, the value and date are written here as well, in
        // case the test above failed.
        if (!horiScrollViewPressure.isCustomEventListenerCreate()) {
            valueBottomBlockTv.setText(Tools.fromHtml("<b>" + pressure + "</b>"));
            dateBottomBlockTv.setText(date);
        }

        // This replaces the previous listener and captures this pointList. Scroll indices
        // therefore refer to the list from the most recent non-empty draw. currentIndex is also
        // used by the save dialog to index the temperature and humidity lists, so the three lists
        // are expected to share indices.
        horiScrollViewPressure.setCustomEventListener(index -> {
            this.currentIndex = index;
            // An index past the list, e.g. 24 with 24 points, shows the no-value text instead of
            // throwing.
            if (index < pointList.size()) {
                final int altitudeCorrection = (int) (hector.getAltitude().intValue()/8.5f);
                final String pressureText = String.format(getResources().getString(R.string.unity_pressure_graph), pointList.get(index).getValue().floatValue() + altitudeCorrection + offsetPress.intValue() );

                DateTime dateTime = new DateTime(pointList.get(index).getTimestamp());
                final String dateString = dateTime.toString(getResources().getString(R.string.format_date_fragments));

                // Keeps the note date in step with the point under the scroll position.
                dateActuelle = dateTime.toDate();
                valueBottomBlockTv.setText(Tools.fromHtml("<b>" + pressureText + "</b>"));
                dateBottomBlockTv.setText(dateString);
                dateBottomBlockTv.setVisibility(View.VISIBLE);
            } else {
                valueBottomBlockTv.setText(getResources().getString(R.string.no_value));
                dateBottomBlockTv.setVisibility(View.GONE);
            }

        });

    }

    private void displayToday() {

        // The service is told which pressure period is shown before the data is read; displayWeek
        // and displayMonth follow the same order with their own period and flag.
        service.displayPressDaily();
        timestamp = Tools.chooseTimePeriod(Tools.TimeChooser.DAY);
        // All three lists come from the same hectorId and period value, so the graph and the saved
        // note describe the same range.
        points = GetPointGraphView.pointPressure(getActivity(), hectorId, timestamp);
        temperaturePoints = GetPointGraphView.pointTemperature(getActivity(), hectorId, timestamp);
        humidityPoints = GetPointGraphView.pointHumidity(getActivity(), hectorId, timestamp);
        initInfosForGraph(points);
        // The flag is read after the draw, so displayElementsOnPage can still hide a graph that
        // was just drawn while its period is downloading.
        displayElementsOnPage(prefManager.isPressureDayOk());

    }

    private void displayWeek() {
        service.displayPressWeekly();
        timestamp = Tools.chooseTimePeriod(Tools.TimeChooser.WEEK);
        points = GetPointGraphView.pointPressure(getActivity(), hectorId, timestamp);
        temperaturePoints = GetPointGraphView.pointTemperature(getActivity(), hectorId, timestamp);
        humidityPoints = GetPointGraphView.pointHumidity(getActivity(), hectorId, timestamp);
        initInfosForGraph(points);
        displayElementsOnPage(prefManager.isPressureWeekOk());
    }

    private void displayMonth() {
        service.displayPressMonthly();
        timestamp = Tools.chooseTimePeriod(Tools.TimeChooser.MONTH);
        points = GetPointGraphView.pointPressure(getActivity(), hectorId, timestamp);
        temperaturePoints = GetPointGraphView.pointTemperature(getActivity(), hectorId, timestamp);
        humidityPoints = GetPointGraphView.pointHumidity(getActivity(), hectorId, timestamp);
        initInfosForGraph(points);
        displayElementsOnPage(prefManager.isPressureMonthOk());
    }

    /**
     * isDownloaded carries the period's ...Ok flag. True shows the graph and value, false shows
     * the progress block in their place.
     */
    private void displayElementsOnPage(boolean isDownloaded) {
        // False also hides the graph drawn just before, leaving only the progress block.
        if (!isDownloaded) {
            valueBottomBlockTv.setVisibility(View.INVISIBLE);
            dateBottomBlockTv.setVisibility(View.GONE);
            progressDLBlock.setVisibility(View.VISIBLE);
            progressTextBlockTv.setVisibility(View.VISIBLE);
            horiScrollViewPressure.setVisibility(View.INVISIBLE);
            graphLine.setVisibility(View.INVISIBLE);
        } else {
            progressDLBlock.setVisibility(View.INVISIBLE);
            progressTextBlockTv.setVisibility(View.INVISIBLE);
            valueBottomBlockTv.setVisibility(View.VISIBLE);
            dateBottomBlockTv.setVisibility(View.VISIBLE);
            horiScrollViewPressure.setVisibility(View.VISIBLE);
            graphLine.setVisibility(View.VISIBLE);
        }
        //no data, default cube state or downloaded period without data, display "NO VALUE"
        if((!hector.getState() || hasNoDataInCube || isDownloaded) && points.size() == 0) {
            valueBottomBlockTv.setText(getResources().getString(R.string.no_value));
            valueBottomBlockTv.setVisibility(View.VISIBLE);
            dateBottomBlockTv.setVisibility(View.GONE);
            graphLine.setVisibility(View.INVISIBLE);
            horiScrollViewPressure.setVisibility(View.INVISIBLE);
            progressDLBlock.setVisibility(View.INVISIBLE);
            progressTextBlockTv.setVisibility(View.INVISIBLE);
        }
    }
}
