/*
 * Shows a scrollable humidity graph for the hector picked by the sticky HectorEvent, with day,
 * week and month buttons. Each display method loads humidity, temperature and pressure points from
 * the period start. It draws humidity through initInfoForGraph, then displayElementsOnPage uses a
 * per-period "downloaded" flag in PrefManager to show either the progress block or the graph.
 * EventBus events drive redraws: PartialDownloadEvent marks a period as downloaded, HectorEvent
 * redraws after settings and HistoryNoDataEvent sets a flag. currentIndex and dateActuelle follow
 * the scroll position, and the save button reads them to fill a note with all three values.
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
import com.milelia.hector.database.manager.HumidityManager;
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

public class HumidityFragment extends Fragment {


    /**
     * The default bus is shared with the rest of the app, so sticky events posted elsewhere reach
     * this fragment as soon as it registers.
     */
    private EventBus bus = EventBus.getDefault();
    private GraphView graphLine;
    private CustomHorizontalScrollView horiScrollViewHumi;

    private RadioButton oneDay, oneWeek, oneMonth;
    private TextView valueBottomBlockTv, dateBottomBlockTv, textViewBackList, progressTextBlockTv;
    private AutoResizeTextView alertTvHumi;
    private ImageView toolbarPowerOffHectorIV, ivSaveFromGraph;
    private ProgressBar progressDLBlock;
    private Date dateActuelle;
    private Handler handler;
    private LoadingDownloadService service;
    /**
     * All three lists are replaced together by each display method. They start empty, so an index
     * check against them fails rather than throwing before a period has loaded.
     */
    private ArrayList<GraphValue> points = new ArrayList<>(), temperaturePoints = new ArrayList<>(), pressionPoints = new ArrayList<>();
    private Hector hector;
    /**
     * hectorId comes from the sticky HectorEvent and keys every query. timestamp holds the start
     * of the period last loaded.
     */
    private Long hectorId, timestamp;
    private PrefManager prefManager;
    /**
     * Index into points of the value shown in the bottom block. It is set to the last point on
     * each load, then to the scrolled index.
     */
    private int currentIndex = 0;
    /**
     * Read from the "pickerHum" key on every initInfoForGraph call. onCreateView reaches that call
     * through displayToday before any click, so the save handler's unboxing finds a value.
     */
    private Integer offsetHum;
    /**
     * Only ever set to true in the shown code. Once set, an empty period shows "no value" even
     * while its download is not flagged done.
     */
    private boolean hasNoDataInCube;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_humidity, container, false);
        // Needs a HectorEvent posted as sticky beforehand; its id selects the hector used
        // throughout the fragment.
        hectorId = bus.getStickyEvent(HectorEvent.class).getHectorId();
        hector = HectorManager.findById(getActivity(), hectorId);
        prefManager = new PrefManager(getActivity());

        /*=   Initialisation des composants XML   =*/
        ivSaveFromGraph = view.findViewById(R.id.ivSaveFromGraph);
        ivSaveFromGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A visible progress bar means the selected period's data is not flagged as
                // downloaded yet, so no note is built.
                if (progressDLBlock.getVisibility() == View.VISIBLE) {
                    Toast.makeText(getContext(), "Please wait initialization", Toast.LENGTH_SHORT).show();
                } else {
                    String humi = "";
                    // Each series is checked on its own because the three lists can differ in
                    // length. A missing value is passed as an empty string. Each value is saved
                    // as its tab shows it: with its offset, and pressure with the altitude too.
                    SharedPreferences offsets = getActivity().getSharedPreferences("OFFSET", Context.MODE_PRIVATE);
                    if (currentIndex < points.size()) {
                        humi = String.format(getString(R.string.unity_humi_graph), points.get(currentIndex).getValue() + offsetHum);
                    }
                    String temp = "";
                    String pressure = "";
                    if (currentIndex < temperaturePoints.size()) {
                        temp = String.format(getResources().getString(R.string.unity_temp_graph), temperaturePoints.get(currentIndex).getValue() + offsets.getInt("pickerTemp", 0));
                    }
                    if (currentIndex < pressionPoints.size()) {
                        // Pressure adds altitude / 8.5, truncated to an int, plus the
                        // "pickerPress" offset. For example, altitude 170 adds 20, so a stored
                        // 1000 with offset 2 is saved as 1022.
                        pressure = String.format(getResources().getString(R.string.unity_pressure_graph), pressionPoints.get(currentIndex).getValue() + (int) (hector.getAltitude().intValue() / 8.5f) + offsets.getInt("pickerPress", 0));
                    }

                    SaveNoteDialog dialog = new SaveNoteDialog(getActivity());
                    // If no point was shown yet, the note gets the current time.
                    dialog.setDateFromGraph(dateActuelle != null ? dateActuelle : Calendar.getInstance().getTime());
                    dialog.setValuesString(temp, humi, pressure);
                    dialog.show();
                }
            }
        });
        progressDLBlock = view.findViewById(R.id.progressDowload);
        progressTextBlockTv = view.findViewById(R.id.progressLabel);
        ImageView menuIcon = view.findViewById(R.id.menuIcon);


        oneDay = view.findViewById(R.id.oneDay);
        oneWeek = view.findViewById(R.id.oneWeek);
        oneMonth = view.findViewById(R.id.oneMonth);


        valueBottomBlockTv = view.findViewById(R.id.valueBottomBlockTv);
        dateBottomBlockTv = view.findViewById(R.id.dateBottomBlockTv);
        alertTvHumi = view.findViewById(R.id.alertTvHumi);
        horiScrollViewHumi = view.findViewById(R.id.horiScrollViewHumi);

        textViewBackList = view.findViewById(R.id.textViewBackList);
        toolbarPowerOffHectorIV = view.findViewById(R.id.toolbarPowerOffHectorIV);
        RelativeLayout layoutBackground = view.findViewById(R.id.layoutSemiBackground);

        // Registering delivers pending sticky events at once, so the views and hector used by
        // onHectorEvent, and the handler a replayed PartialDownloadEvent posts to, must already
        // be assigned.
        handler = new Handler();
        bus.register(this);

        initTextViewToolbar();

        // Relies on the layout nesting: the graph is the first child of the LinearLayout that is
        // the scroll view's first child.
        graphLine = (GraphView) ((LinearLayout) horiScrollViewHumi.getChildAt(0)).getChildAt(0);
        Drawable img = AppCompatResources.getDrawable(getActivity(), R.drawable.alerte);
        alertTvHumi.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

        // The singleton service drives this progress bar during downloads. onDestroyView detaches
        // it so the service keeps no reference to a dead view.
        service = LoadingDownloadService.getInstance();
        service.addProgressBar(progressDLBlock);
        // Day is checked before the first draw, so later redraws by setUserVisibleHint or events
        // find a selected period.
        oneDay.setChecked(true);
        displayToday();
        getInfosForGraphClickListener();
        menuIcon.setOnClickListener(v -> ((HomeActivity) getActivity()).initNavMenu());

        // With the hector off, all three flags are forced true, so each period shows its graph or
        // "no value" instead of a progress block that no download would end.
        if (!hector.getState()) {
            prefManager.setIsHumiDayOk(true);
            prefManager.setIsHumiWeekOk(true);
            prefManager.setIsHumiMonthOk(true);
            layoutBackground.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.degrade_graph_grey));
        } else {
            // With the hector on, the flags are cleared, so later draws of a period show progress
            // until its PartialDownloadEvent arrives. The views below are still revealed for the
            // draw just done.
            if (prefManager.isHumiDayOk()) {
                prefManager.setIsHumiDayOk(false);
            }
            if (prefManager.isHumiWeekOk()) {
                prefManager.setIsHumiWeekOk(false);
            }
            if (prefManager.isHumiMonthOk()) {
                prefManager.setIsHumiMonthOk(false);
            }
            valueBottomBlockTv.setVisibility(View.VISIBLE);
            dateBottomBlockTv.setVisibility(View.VISIBLE);

            progressDLBlock.setVisibility(View.INVISIBLE);
            progressTextBlockTv.setVisibility(View.INVISIBLE);

            horiScrollViewHumi.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void initTextViewToolbar() {
        Tools.initTextViewToolbar(getActivity(), textViewBackList);
        textViewBackList.setText(hector.getName());
        toolbarPowerOffHectorIV.setOnClickListener(v -> getActivity().onBackPressed());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the graph block when no download is running and this is not the first launch,
        // undoing progress views left from before the pause.
        if (!service.isDownloading() && !prefManager.isFirstTimeFragmentLaunch()) {
            progressDLBlock.setVisibility(View.INVISIBLE);
            progressTextBlockTv.setVisibility(View.INVISIBLE);
            valueBottomBlockTv.setVisibility(View.VISIBLE);
            dateBottomBlockTv.setVisibility(View.VISIBLE);
            horiScrollViewHumi.setVisibility(View.VISIBLE);
        }
        // With no humidity stored for this hector, no date line is shown.
        if (HumidityManager.getLastHumidity(getActivity(), hectorId) == null) {
            dateBottomBlockTv.setVisibility(View.GONE);
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Redraws the selected period whenever this page becomes visible, but only while the
        // hector is on. The pager may call this before the view is created.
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
    public void onDestroyView() {
        bus.unregister(this);
        service.removeProgressBar(progressDLBlock);
        super.onDestroyView();
    }

    /**
     * ASYNC runs this on a background thread. The flag is written there, while the view work is
     * posted to the handler created on the main thread in onCreateView.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void downloadingEvent(PartialDownloadEvent partialDownloadEvent) {
        if (partialDownloadEvent.getFinishedBar() == PartialDownloadEvent.ProgressChooser.HUMI_DAY) {
            prefManager.setIsHumiDayOk(true);
        } else if (partialDownloadEvent.getFinishedBar() == PartialDownloadEvent.ProgressChooser.HUMI_WEEK) {
            prefManager.setIsHumiWeekOk(true);
        } else if (partialDownloadEvent.getFinishedBar() == PartialDownloadEvent.ProgressChooser.HUMI_MONTH) {
            prefManager.setIsHumiMonthOk(true);
        }

        // After one second, only the selected period is redrawn, and only when its own download
        // finished; other periods refresh when picked.
        handler.postDelayed(() -> {
            // The home screen may have been left within that second.
            if (getActivity() == null) {
                return;
            }
            if (oneWeek.isChecked() && partialDownloadEvent.getFinishedBar() == PartialDownloadEvent.ProgressChooser.HUMI_WEEK) {
                displayWeek();
            } else if (oneMonth.isChecked() && partialDownloadEvent.getFinishedBar() == PartialDownloadEvent.ProgressChooser.HUMI_MONTH) {
                displayMonth();
            } else if (oneDay.isChecked() && partialDownloadEvent.getFinishedBar() == PartialDownloadEvent.ProgressChooser.HUMI_DAY) {
                displayToday();
            }
            // Posting as sticky replaces the stored HectorEvent that onCreateView reads and makes
            // every HectorEvent subscriber run again.
            bus.postSticky(new HectorEvent(hectorId));
        }, 1000);
    }

    /**
     * Default thread mode runs on the poster's thread. On register, the last HectorEvent replays,
     * which sets the toolbar name.
     */
    @Subscribe(sticky = true)
    public void onHectorEvent(HectorEvent hectorEvent) {
        textViewBackList.setText(hector.getName());

        // Only redraws on return from settings, so changed offsets take effect in the bottom
        // block.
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
    public void onHistoryNoDataEvent(HistoryNoDataEvent event) {
        hasNoDataInCube = true;
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space in the layout, so nothing shifts when it
     * toggles.
     */
    public void updateBadge(boolean hasAlert) {
        if (hasAlert) alertTvHumi.setVisibility(View.VISIBLE);
        else alertTvHumi.setVisibility(View.INVISIBLE);
    }


    private void getInfosForGraphClickListener() {

        // The button is checked explicitly before drawing, so the display methods and later
        // redraws see the new selection.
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

    private void initInfoForGraph(final ArrayList<GraphValue> list) {
        // Offsets are read on every call, so a value changed in settings shows on the next draw.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("OFFSET", Context.MODE_PRIVATE);
        offsetHum = sharedPreferences.getInt("pickerHum", 0);
        if (!ListUtil.isEmpty(list)) {
            graphLine.clear();
            // The alert band for the whole graph comes from the first point's min and max.
            graphLine.setData(list, list.get(0).getAlert_min(), list.get(0).getAlert_max(), GraphView.GraphType.HUMIDITY);

            // The offset is added for display only. A stored 45.0 with pickerHum 3 shows as 48.0,
            // while the list keeps 45.0.
            final Float lastValue = ListUtil.getLast(list).getValue() + offsetHum;
            DateTime dateTime = new DateTime(ListUtil.getLast(list).getTimestamp());
            // Pointing at the last point lets the save button use the latest values until the user
            // scrolls.
            currentIndex = list.size() - 1;
            dateActuelle = dateTime.toDate();
            final String showDateTime = dateTime.toString(getResources().getString(R.string.format_date_fragments));
            final String showValue = String.format(getResources().getString(R.string.unity_humi_graph), lastValue);

            valueBottomBlockTv.setText(Tools.fromHtml("<b>" + showValue + "</b>"));
            dateBottomBlockTv.setText(showDateTime);

            //si le scroll est positionné sur la droite (les dernière valeur du graphique), on scrolle
            int offsetGraphSuivant = horiScrollViewHumi.getRight() - (horiScrollViewHumi.getWidth() + horiScrollViewHumi.getScrollX());
            if (offsetGraphSuivant <= 0) {
                // Posted so the scroll runs after the new data is laid out and the child's
                // measured width is updated.
                horiScrollViewHumi.post(() -> horiScrollViewHumi.smoothScrollTo(horiScrollViewHumi.getChildAt(0).getMeasuredWidth(), 0));

                valueBottomBlockTv.setText(Tools.fromHtml("<b>" + showValue + "</b>"));
                dateBottomBlockTv.setText(showDateTime);
            }

            //si l'affichage de base (les valeurs de base du block inférieur) n'a pas encore été affiché, on l'affiche avant le listener.
            if (!horiScrollViewHumi.isCustomEventListenerCreate()) {
                valueBottomBlockTv.setText(Tools.fromHtml("<b>" + showValue + "</b>"));
                dateBottomBlockTv.setText(showDateTime);
            }

            /*= Listener qui va rafraichir les valeurs dans le block bas au moindre mouvement =*/
            horiScrollViewHumi.setCustomEventListener(index -> {
                currentIndex = index;
                final String newValue = String.format(getResources().getString(R.string.unity_humi_graph), list.get(index).getValue() + offsetHum);
                DateTime newDateTime = new DateTime(list.get(index).getTimestamp());
                final String newDate = newDateTime.toString(getResources().getString(R.string.format_date_fragments));
                dateActuelle = newDateTime.toDate();

                valueBottomBlockTv.setText(Tools.fromHtml("<b>" + newValue + "</b>"));
                dateBottomBlockTv.setText(newDate);
            });
        } else {
            // No point is shown, so neither the last period's date nor its scroll listener stays.
            dateActuelle = null;
            horiScrollViewHumi.setCustomEventListener(null);
            valueBottomBlockTv.setText(getResources().getString(R.string.no_value));
            dateBottomBlockTv.setText("");
        }
    }


    /**
     * All three periods follow the same steps: tell the service, compute the period start, load
     * the three series from it, draw humidity, then choose the visible block from that period's
     * flag.
     */
    private void displayToday() {
        service.displayHumiDaily();
        timestamp = Tools.chooseTimePeriod(Tools.TimeChooser.DAY);
        points = GetPointGraphView.pointHumidity(getActivity(), hectorId, timestamp);
        temperaturePoints = GetPointGraphView.pointTemperature(getActivity(), hectorId, timestamp);
        pressionPoints = GetPointGraphView.pointPressure(getActivity(), hectorId, timestamp);
        initInfoForGraph(points);
        // A false flag hides the graph behind the progress block, even if the points just loaded
        // are not empty.
        displayElementsOnPage(prefManager.isHumiDayOk());
    }

    private void displayWeek() {
        // Same steps as displayToday, with the week start and the week flag.
        service.displayHumiWeekly();
        timestamp = Tools.chooseTimePeriod(Tools.TimeChooser.WEEK);
        points = GetPointGraphView.pointHumidity(getActivity(), hectorId, timestamp);
        temperaturePoints = GetPointGraphView.pointTemperature(getActivity(), hectorId, timestamp);
        pressionPoints = GetPointGraphView.pointPressure(getActivity(), hectorId, timestamp);
        initInfoForGraph(points);
        displayElementsOnPage(prefManager.isHumiWeekOk());
    }

    private void displayMonth() {
        // Same steps as displayToday, with the month start and the month flag.
        service.displayHumiMonthly();
        timestamp = Tools.chooseTimePeriod(Tools.TimeChooser.MONTH);
        points = GetPointGraphView.pointHumidity(getActivity(), hectorId, timestamp);
        temperaturePoints = GetPointGraphView.pointTemperature(getActivity(), hectorId, timestamp);
        pressionPoints = GetPointGraphView.pointPressure(getActivity(), hectorId, timestamp);
        initInfoForGraph(points);
        displayElementsOnPage(prefManager.isHumiMonthOk());
    }

    private void displayElementsOnPage(boolean isDownloaded) {
        // Not downloaded: the bottom value, graph and scroll view are hidden, and the progress bar
        // and label take their place.
        if (!isDownloaded) {
            valueBottomBlockTv.setVisibility(View.INVISIBLE);
            dateBottomBlockTv.setVisibility(View.GONE);
            progressDLBlock.setVisibility(View.VISIBLE);
            progressTextBlockTv.setVisibility(View.VISIBLE);
            horiScrollViewHumi.setVisibility(View.INVISIBLE);
            graphLine.setVisibility(View.INVISIBLE);
        } else {
            progressDLBlock.setVisibility(View.INVISIBLE);
            progressTextBlockTv.setVisibility(View.INVISIBLE);
            valueBottomBlockTv.setVisibility(View.VISIBLE);
            dateBottomBlockTv.setVisibility(View.VISIBLE);
            horiScrollViewHumi.setVisibility(View.VISIBLE);
            graphLine.setVisibility(View.VISIBLE);
        }

        //Aucune mesure reçue à l'activation du premier download, ou période téléchargée sans mesure
        if ((!hector.getState() || hasNoDataInCube || isDownloaded) && points.size() == 0) {
            valueBottomBlockTv.setText(getResources().getString(R.string.no_value));
            valueBottomBlockTv.setVisibility(View.VISIBLE);
            dateBottomBlockTv.setVisibility(View.GONE);
            graphLine.setVisibility(View.INVISIBLE);
            horiScrollViewHumi.setVisibility(View.INVISIBLE);
            progressDLBlock.setVisibility(View.INVISIBLE);
            progressTextBlockTv.setVisibility(View.INVISIBLE);
        }
    }

}
