/*
 * Shows laps from the database either as a line chart or as a scrolling text report, and switches
 * between race-time, lap-time and text modes. Nearly all state is static: the chart, the text
 * views, the data set lists and the current lap list are shared by the static methods, so
 * onCreateView must run before any of them. updateChart gathers laps for the rows chosen in the
 * list adapter, loadLaps groups them into data sets, and drawChart sets up the axes, legend and
 * touch handling. setChartMode changes which view is visible and then reloads the laps, so each
 * mode change rebuilds the data with that mode's values. Tapping empty chart space steps from race
 * time to lap times to the text report, and tapping the report returns to race time.
 */
package com.selletor.colortrax;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ChartFragment extends Fragment {

    /**
     * The sets handed to LineData in drawChart. loadLaps refills it from dataSetsByKey, and the
     * selection listener indexes it by the highlight's data set index.
     */
    private static final List<ILineDataSet> dataSets = new ArrayList<>();
    public static ChartMode chartMode;
    public static TextView chartText;
    public static TextView chartTitle;
    private static Typeface typeface;
    private static ChartSpinnerAdapter lapAdapter;
    private static LineChart lineChart;
    /**
     * Groups entries by key during loadLaps, using the racer name or, for mixed results, the name
     * plus a clock time. It is cleared at the start of each load.
     */
    private static final Map<String, LineDataSet> dataSetsByKey = new HashMap<>();
    private static ArrayList<Entry> currentEntries = null;
    private static Context context = null;
    /**
     * Set from the database's latest race start when loadLaps gets no laps. drawChart also sets it
     * from the current race, but only when that start is nonzero.
     */
    private static long raceStartTime;
    /**
     * The laps last charted. setChartMode passes this list back to loadLaps, so a mode change
     * reloads the same laps.
     */
    private static List<Lap> laps = new ArrayList<>(24);
    /**
     * With the UTC zone set below, a millisecond count prints as elapsed minutes and seconds
     * rather than a local clock time; for example, 95000 gives "01:35".
     */
    private static final SimpleDateFormat lapTimeFormat = new SimpleDateFormat("mm:ss");
    static { lapTimeFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC")); }
    private static final SimpleDateFormat clockFormat = new SimpleDateFormat("h:mm a");
    /**
     * Kept from the last loadLaps call so that setChartMode reloads with the same grouping.
     */
    private static boolean mixedResults = false;
    public ViewSwitcher chartSwitcher;
    public boolean showingText = false;
    /**
     * While this is false, updateChart only switches back from the text page and then returns.
     */
    public boolean ready;
    private RelativeLayout panelChart;


    /**
     * Applies axis, legend and touch settings to the chart for the current dataSets, then redraws
     * it. The title reads "Race Time" only in race-time mode, so text mode is also titled "Lap
     * Time".
     */
    private static void drawChart(String subTitle) {
        AppGlobals.logDebug(":::Chart", "drawChart()");
        // A zero start leaves the previous raceStartTime unchanged.
        if (AppGlobals.currentRace.startTime != 0) {
            raceStartTime = AppGlobals.currentRace.startTime;
        }
        if (ChartFragment.chartMode == ChartMode.chartmode_racetime) {
            chartTitle.setText("Race Time - " + subTitle);
        } else {
            chartTitle.setText("Lap Time - " + subTitle);
        }
        XAxis xAxis = ChartFragment.lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(14.0f);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setDrawGridLines(true);
        xAxis.setGranularityEnabled(true);
        // A granularity of 1 keeps x labels on whole entry indexes, which count laps within each
        // set.
        xAxis.setGranularity(1.0f);

        YAxis leftAxis = ChartFragment.lineChart.getAxisLeft();
        leftAxis.setSpaceTop(50.0f);
        leftAxis.setDrawLimitLinesBehindData(true);
        leftAxis.setTextSize(14.0f);
        leftAxis.setTextColor(Color.GRAY);
        // Y values are milliseconds in both chart modes, so the axis labels go through the
        // minutes-and-seconds formatter.
        leftAxis.setValueFormatter(new LapTimeAxisFormatter());

        leftAxis.setDrawAxisLine(false);
        LineData data = new LineData(ChartFragment.dataSets);
        data.setValueFormatter(new RaceTimeValueFormatter());
        ChartFragment.lineChart.setData(data);

        // Each redraw installs a new listener that replaces the previous one.
        ChartFragment.lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, Highlight h) {
                AppGlobals.logDebug(":::Chart", "onValueSelected: " + entry.toString());
                // Turns value labels on for the tapped line and off for every other line.
                ILineDataSet selectedSet = ChartFragment.dataSets.get(h.getDataSetIndex());
                for (ILineDataSet dataSet : ChartFragment.dataSets) {
                    if (dataSet.equals(selectedSet)) {
                        dataSet.setDrawValues(true);
                    } else {
                        dataSet.setDrawValues(false);
                    }
                }

            }

            @Override
            public void onNothingSelected() {
                for (ILineDataSet dataSet : ChartFragment.dataSets) {
                    dataSet.setDrawValues(false);
                }
                Main3Activity.playBeep();
                // Tapping empty space moves race time to lap times and lap times to text. Text
                // mode has no case here, and setChartMode hides the chart in that mode.
                switch (ChartFragment.chartMode) {


                    case chartmode_racetime: {
                        setChartMode(ChartMode.chartmode_laptimes);
                        break;
                    }
                    case chartmode_laptimes: {
                        setChartMode(ChartMode.chartmode_text);
                        break;
                    }
                }
            }

            @Override
            public String toString() {
                return "$classname{}";
            }
        });

        Legend legend = ChartFragment.lineChart.getLegend();
        // Legend sizes are read from integer resources through the static context that
        // onCreateView sets.
        legend.setTextSize(context.getResources().getInteger(R.integer.chart_legend_text));
        legend.setTextColor(Color.WHITE);
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setFormSize(context.getResources().getInteger(R.integer.chart_legend_swatch_size));
        legend.setFormToTextSpace(context.getResources().getInteger(R.integer.chart_legend_swatch_space));
        legend.setXEntrySpace(context.getResources().getInteger(R.integer.chart_legend__between));
        legend.setWordWrapEnabled(true);
        legend.setTypeface(typeface);
        legend.setDrawInside(false);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        // Limits the legend to 98% of the chart's size, and word wrap lets many racer names run
        // onto more lines.
        legend.setMaxSizePercent(0.98f);

        ChartFragment.lineChart.setScaleEnabled(true);
        lineChart.setTouchEnabled(true);
        ChartFragment.lineChart.setDoubleTapToZoomEnabled(true);
        // Zoom is horizontal only, so pinch and double tap stretch the lap axis while the time
        // axis stays fitted.
        lineChart.setScaleYEnabled(false);
        lineChart.fitScreen();

        // Allows about 12 value labels per set; with 3 sets, values are drawn only while fewer
        // than 36 entries are in view.
        lineChart.setMaxVisibleValueCount(ChartFragment.dataSets.size() * 12);
        lineChart.setDrawBorders(true);
        lineChart.setBorderWidth(3f);
        lineChart.setBorderColor(Color.DKGRAY);


        lineChart.setDrawGridBackground(false);

        lineChart.setHardwareAccelerationEnabled(true);
        lineChart.invalidate();
    }

    /**
     * Builds a table from the data currently in the chart, with one column per set and one row per
     * lap. Each cell holds the lap's time and the running total, each set's best lap is shown in
     * yellow, and an average row closes the table. Any exception is reported and the result is
     * "ERROR".
     */
    public static SpannableString buildTextReport() {
        try {
            SpannableStringBuilder strb = new SpannableStringBuilder();
            strb.append("\n\n");
            // The header reuses the chart title, so it names whichever mode the chart was in when
            // the report was built.
            strb.append(context.getResources().getString(R.string.app_name)).append(" - ").append(chartTitle.getText());
            strb.append("\n\n         ");

            List<ILineDataSet> sets = ChartFragment.lineChart.getLineData().getDataSets();
            int racers = sets.size();
            // This local hides the static laps list. It holds the largest entry count of any set,
            // which sets the number of rows.
            int laps = 0;
            for (ILineDataSet set : sets) {
                String setname = set.getLabel();
                // A label that contains "@" is cut to the text before the first "@".
                if (setname.contains("@")) {
                    setname = setname.split("@")[0];
                }
                // Each name is centred in 21 characters, which matches the 8 + 1 + 12 width of the
                // time cells below it.
                strb.append(String.format("%21s", padCenter(setname, 21)));

                if (set.getEntryCount() > laps) {
                    laps = set.getEntryCount();
                }

                // Only positive values can be best, so a 0 start entry is never picked. A set with
                // no positive value marks entry 0.
                long bestLapTime = 999999999L;
                int bestIndex = 0;
                for (int currentLap = 0; currentLap < set.getEntryCount(); currentLap++) {
                    long lapTime = (long) set.getEntryForIndex(currentLap).getY();
                    if (lapTime < bestLapTime && lapTime > 0) {
                        bestLapTime = lapTime;
                        bestIndex = currentLap;
                    }
                }
                // The negation changes the chart's own entries. When setChartMode calls this
                // method, the reload that follows rebuilds those entries.
                set.getEntryForIndex(bestIndex).setY(-set.getEntryForIndex(bestIndex).getY());  // reverse the sign to mark the best lap
            }
            strb.append("\n");

            // Running totals for each column. They add absolute values because the best lap was
            // negated.
            long[] lapTotals = new long[racers];
            // entry 0 is skipped
            for (int i = 1; i < laps; i++) {
                // Rows start at entry 1, leaving out the start. For example, entries 0, 30000 and
                // 32000 give rows "Lap 1:" and "Lap 2:".
                strb.append(String.format("Lap %-5s", (i) + ":"));
                for (int rider = 0; rider < racers; rider++) {
                    // A set with fewer entries than the longest one gets dashes in the rows it
                    // lacks.
                    if (i < sets.get(rider).getEntryCount()) {
                        long lapTime = (long) sets.get(rider).getEntryForIndex(i).getY();
                        lapTotals[rider] += Math.abs(lapTime);
                        String lap = String.format("%8s %-12s", Main3Activity.formatTime(Math.abs(lapTime)), "(" + Main3Activity.formatTime(lapTotals[rider]) + ")");
                        // A negative value is the best lap marked above, so the whole cell gets a
                        // yellow span.
                        if (lapTime < 0) {
                            SpannableString text = new SpannableString(lap);
                            text.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                            strb.append(text);
                        } else {
                            strb.append(lap);
                        }
                    } else {
                        strb.append(String.format("%8s %-12s", "------", " ------"));
                    }
                }
                strb.append("\n");
            }
            strb.append("\nAverage: ");
            for (int rider = 0; rider < racers; rider++) {
                // The divisor is entryCount - 1, which leaves out the start entry; a total of
                // 62000 over 3 entries gives 31000. Sets with one entry or none get no average
                // cell.
                if (sets.get(rider).getEntryCount() > 1) {
                    strb.append(String.format("%8s %-12s", Main3Activity.formatTime(lapTotals[rider] / (sets.get(rider).getEntryCount() - 1)), " "));
                }
            }
            strb.append("\n\n");

            return new SpannableString(strb);
        } catch (Exception ex) {
            AppGlobals.reportException(ex);
            Main3Activity.showError("ERROR: drawing chart");
            return new SpannableString("ERROR");
        }
    }

    public static void showRaceTimes() {
        // Switching to race time also reloads the current laps.
        setChartMode(ChartMode.chartmode_racetime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the context and the views in static fields for the static chart methods. They
        // refer to this view until onCreateView runs again.
        context = getContext();
        View view = inflater.inflate(R.layout.fragment_chart2, container, false);
        // This typeface is used for the title, the legend and the value labels.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Italic.ttf");

        ChartFragment.chartText = view.findViewById(R.id.textview_chart);
        ChartFragment.chartTitle = view.findViewById(R.id.chart_title);
        ChartFragment.chartTitle.setTypeface(typeface);

        ChartFragment.lineChart = view.findViewById(R.id.linechart);
        ChartFragment.lineChart.setBackgroundColor(Color.BLACK);
        // A tap within 20 dp of a point selects that point. A tap farther away counts as nothing
        // selected and advances the mode.
        ChartFragment.lineChart.setMaxHighlightDistance(20f);

        this.panelChart = view.findViewById(R.id.panel_chart);
        this.chartSwitcher = view.findViewById(R.id.chart_viewswitcher);

        // The adapter's selectedLaps decide which laps updateChart loads, and Clear resets that
        // selection.
        lapAdapter = new ChartSpinnerAdapter(context, 0);
        ListView listview = view.findViewById(R.id.listview);
        listview.setAdapter(lapAdapter);
        showingText = false;

        // The page's commands: chart the chosen rows, the text report, clear the rows, save the chart.
        View.OnClickListener commands = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Main3Activity.playBeep();
                switch (v.getId()) {
                    case R.id.button_chart_update: updateChart(); break;
                    case R.id.button_chart_text:
                        // the report is built from lap times, as the taps reach it
                        setChartMode(ChartMode.chartmode_laptimes);
                        setChartMode(ChartMode.chartmode_text);
                        // showText flips the switcher only if the text page is not already
                        // showing.
                        showText();
                        break;
                    // Clear resets only the list selection; the chart keeps its data until the
                    // next update.
                    case R.id.button_chart_clear: refreshLapList(); break;
                    case R.id.button_chart_save: saveChart(); break;
                }
            }
        };
        view.findViewById(R.id.button_chart_update).setOnClickListener(commands);
        view.findViewById(R.id.button_chart_text).setOnClickListener(commands);
        view.findViewById(R.id.button_chart_clear).setOnClickListener(commands);
        view.findViewById(R.id.button_chart_save).setOnClickListener(commands);

        return view;
    }

    /** Saves the chart's picture as a JPEG in the snapshot folder, where the scrapbook lists it. */
    private void saveChart() {
        // Returns without saving when the permission check fails.
        if (!Main3Activity.checkStoragePermission()) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 of the whole chart panel.
        captureBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The name carries the current time in milliseconds.
        String fileName = "chart-" + System.currentTimeMillis() + ".jpg";
        if (!Main3Activity.saveFile(context, fileName, null, "image/jpeg", fileName, out.toByteArray()))
            Main3Activity.showError("Error saving chart");
    }

    public Bitmap captureBitmap() {
        // Uses the panel's last measured size. An unmeasured panel has zero width, and
        // createBitmap throws IllegalArgumentException for a zero size.
        Bitmap b = Bitmap.createBitmap(panelChart.getMeasuredWidth(), panelChart.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Drawable bgDrawable = panelChart.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(c);
        lineChart.invalidate();
        panelChart.draw(c);
        return b;
    }


    public void showText() {
        // showNext cycles the switcher's children. This flag, which updateChart also checks, keeps
        // the switcher and showingText in step.
        if (!showingText) {
            showingText = true;
            chartSwitcher.showNext();
        }
    }

    public void refreshLapList() {
        lapAdapter.resetSelections();
    }

    public void updateChart() {
        AppGlobals.logDebug(":::Chart", "updateChart()");

        // Returns to the chart page before anything else, even when ready is false.
        if (showingText) {
            showingText = false;

            chartSwitcher.showNext();
        }

        if (!ready) {
            return;
        }
        ChartFragment.lineChart.clear();
        ChartFragment.dataSets.clear();

        // Replaces the shared lap list. For each selected row it adds the laps the DAO returns for
        // that row's timestamp and racer name.
        laps = new ArrayList<>();
        for (Lap lap : ChartFragment.lapAdapter.selectedLaps) {
            if (lap != null) {
                AppGlobals.logDebug(":::Chart", "selectedlap: " + lap.racerName + " : " + lap.timestamp);
                laps.addAll(AppGlobals.database.getLapDao().getLapsFromByName(lap.timestamp, lap.racerName));
            }
        }
        // Always loads as mixed, so the key adds a clock time to the racer name.
        loadLaps(laps, true);

        // Then switches to race time, which reloads the same laps with race-time values and shows
        // the chart.
        setChartMode(ChartMode.chartmode_racetime);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // No laps are loaded yet at this point, so the reload falls back to the latest race in the
        // database.
        setChartMode(ChartMode.chartmode_racetime);

        ChartFragment.chartText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppGlobals.logDebug(":::Chart", "textview_chart: onClick()");
                Main3Activity.playBeep();
                setChartMode(ChartMode.chartmode_racetime);
            }
        });
        // Lets the long report scroll inside the TextView.
        ChartFragment.chartText.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Rebuilds the chart data from a lap list. Each key gets one line, where x is the entry's
     * index within its set and y is either elapsed race time or lap time, depending on chartMode.
     * It then draws the chart and adds the average and fastest lines. An empty list falls back to
     * the latest race; if that is also empty, or there are fewer than two laps, nothing is drawn.
     */
    public static void loadLaps(List<Lap> thelaps, boolean mixed) {
        AppGlobals.logDebug(":::Chart", "LoadRace()");
        // The given list becomes the shared lap list, so later mode changes reload it.
        if (thelaps != laps) {
            laps = thelaps;
        }

        if (laps == null || laps.size() == 0) {
            // no laps given so use most recent race
            raceStartTime = AppGlobals.database.getLapDao().getLatestRaceStart();
            laps = AppGlobals.database.getLapDao().getLapsBefore(raceStartTime);
        }
        if (laps == null || laps.size() == 0) {
            return;
        }

        // limit to 100 laps
        try {
            if (laps.size() > 100) {
                // Keeps the first 100 laps. subList returns a view backed by the given list.
                laps = laps.subList(0, 100);
            }
        } catch (Exception ex) {
            AppGlobals.logEvent("LoadRace()-error-laps-size-" + laps.size());
            AppGlobals.reportException(ex);
            Main3Activity.showError("ERROR loading chart, too many laps");
            return;
        }

        try {

            ChartFragment.lineChart.clear();
            ChartFragment.dataSets.clear();
            dataSetsByKey.clear();
            mixedResults = mixed;
            long roundStart = laps.get(0).timestamp;
            ChartFragment.lineChart.getLineData();
            // Only positive lap times count. If none is positive, fastest stays Long.MAX_VALUE.
            long fastest = Long.MAX_VALUE;
            long avgTimeSum = 0;
            int laptotal = 0;
            for (Lap lap : laps) {
                if (lap.position == 0) {
                    // A lap number of 0 marks the start. Setting its endTime to its timestamp puts
                    // its race-time point at 0.
                    lap.endTime = lap.timestamp;
                }
                // The sum includes every lap, start laps included.
                avgTimeSum += lap.laptime;
                if (lap.laptime < fastest && lap.laptime > 0) {
                    fastest = lap.laptime;
                }
                String key;
                if (mixed) {
                    // The key adds the lap's timestamp as h:mm a with spaces removed; 3:05 PM
                    // gives "name-3:05PM". Laps whose timestamps fall in different minutes
                    // therefore get separate lines.
                    key = lap.racerName + "-" + ChartFragment.clockFormat.format(lap.timestamp).replace(" ", "");
                } else {
                    key = lap.racerName;
                }
                DataSet set;
                if (!dataSetsByKey.containsKey(key)) {
                    // The new set wraps this list, and entries are added to it through
                    // set.addEntry.
                    ChartFragment.currentEntries = new ArrayList<Entry>();
                    set = new LineDataSet(ChartFragment.currentEntries, key);
                    ((LineDataSet) set).setLineWidth(4f);

                    ((LineDataSet) set).setColor(lap.racerColor);
                    ((LineDataSet) set).setCircleColor(lap.racerColor);
                    if (key.contains("V-")) { // "V-" keys get a random green shade
                        // rand is 0 to 7, which gives green levels from 128 to 184 in steps of 8.
                        int rand = (new Random()).nextInt(8);
                        ((LineDataSet) set).enableDashedLine(20f, 20f, 20f);
                        // For example, rand 3 gives green 152. These dashed sets keep value labels
                        // on; other sets start with labels hidden.
                        int shade = android.graphics.Color.argb(255, 0, 128 + (rand * 8), 0);
                        ((LineDataSet) set).setColor(shade);
                        ((LineDataSet) set).setCircleColor(shade);


                    } else {
                        ((LineDataSet) set).setDrawValues(false);

                    }
                    ((LineDataSet) set).setValueTextSize(20f);
                    ((LineDataSet) set).setValueTextColor(Color.WHITE);
                    ((LineDataSet) set).setValueTypeface(ChartFragment.typeface);
                    ((LineDataSet) set).setCircleRadius(6f);
                    ((LineDataSet) set).setDrawCircleHole(false);
                    ((LineDataSet) set).setDrawHorizontalHighlightIndicator(false);
                    ((LineDataSet) set).setDrawVerticalHighlightIndicator(false);
                    ((LineDataSet) set).setAxisDependency(YAxis.AxisDependency.LEFT);
                    dataSetsByKey.put(key, ((LineDataSet) set));
                } else {
                    // A repeated key adds its entries to the set made for the first lap with that
                    // key.
                    set = dataSetsByKey.get(key);
                }

                if (ChartFragment.chartMode == ChartMode.chartmode_racetime) {
                    // x is the set's current entry count, so points sit at 0, 1, 2 and so on in
                    // list order. In race-time mode, y is endTime minus timestamp, so a lap ending
                    // 95000 ms after its timestamp plots at 95000.
                    set.addEntry(new Entry(set.getEntryCount(), (lap.endTime - lap.timestamp)));
                } else {
                    set.addEntry(new Entry(set.getEntryCount(), lap.laptime));
                }

                laptotal++;
            }
            // need at least two laps
            if (laptotal < 2) {
                // Returns before drawChart, leaving dataSets empty.
                return;
            }
            // Each set's lap 0 (the start) is left out of the divisor. For example, lap times of 0,
            // 30000 and 32000 give 62000 / 2 = 31000.
            laptotal = Math.max(1, laptotal - dataSetsByKey.size());

            long avgTime = avgTimeSum / laptotal;
            AppGlobals.logDebug(":::Chart", "allDatasets.size(): " + dataSetsByKey.size());

            // The sets follow HashMap iteration order, not lap order.
            ChartFragment.dataSets.clear();
            ChartFragment.dataSets.addAll(dataSetsByKey.values());
            if (mixed) {
                ChartFragment.drawChart(" Mixed Results");
            } else {
                // Without mixing, the subtitle is the first lap's timestamp in the default
                // locale's date-time format.
                ChartFragment.drawChart(DateFormat.getDateTimeInstance().format(laps.get(0).timestamp));
            }

            showAverageAndFastest(fastest, avgTime);
            // Tells the chart to recalculate its bounds after entries were added to sets it
            // already holds.
            ChartFragment.lineChart.notifyDataSetChanged();
            ChartFragment.lineChart.invalidate();
        } catch (Exception e) {
            AppGlobals.reportException(e);
            Main3Activity.showError("ERROR: loading chart");
        }
    }

    /**
     * Both chart modes show the chart and hide the text. Text mode builds the report from the data
     * already in the chart, before chartMode changes and before the reload.
     */
    public static void setChartMode(ChartMode mode) {
        switch (mode) {
            case chartmode_racetime:
            case chartmode_laptimes: {
                AppGlobals.logDebug(":::Chart", "toggle to chartmode_racetime");
                ChartFragment.lineChart.setVisibility(View.VISIBLE);
                ChartFragment.chartText.setVisibility(View.GONE);

                break;

            }
            case chartmode_text: {
                AppGlobals.logDebug(":::Chart", "toggle to chartmode_text");

                ChartFragment.chartText.setText(buildTextReport());
                ChartFragment.lineChart.setVisibility(View.GONE);
                ChartFragment.chartText.setVisibility(View.VISIBLE);
                break;

            }
        }
        // Set after the report is built, so the reload below uses the new mode's values.
        chartMode = mode;

        loadLaps(laps, mixedResults);  // refresh
    }

    /**
     * Puts width spaces on each side of s and takes width characters from the middle. For "abc" at
     * width 7, the padded string is 17 long; the start is 17/2 - 7/2 = 5 and the end is 12, which
     * gives "  abc  ". Longer strings lose characters at both ends.
     */
    private static String padCenter(String s, int width) {
        String padFormatSpec = ("%" + width) + "s";
        String padded = String.format(padFormatSpec, "") + s + String.format(padFormatSpec, "");
        float startIndex = (float) (padded.length() / 2 - width / 2);
        float endIndex = startIndex + (float) width;
        return padded.substring((int) startIndex, (int) endIndex);
    }

    /**
     * Removes earlier limit lines, then adds two dashed gray lines on the left axis. The average
     * is labelled above the line and the fastest below it, both at millisecond values.
     */
    private static void showAverageAndFastest(long fastest, long avgTime) {
        AppGlobals.logDebug(":::Chart", "showRaceLapLines()");
        YAxis leftAxis = ChartFragment.lineChart.getAxisLeft();
        leftAxis.removeAllLimitLines();

        LimitLine limitLine = new LimitLine(avgTime, "race average: " + Main3Activity.formatTime(avgTime));
        limitLine.setLineColor(Color.GRAY);
        limitLine.setTextColor(Color.GRAY);
        limitLine.setTextSize(14f);
        float dp = 12f;
        limitLine.enableDashedLine(dp, dp, 0f);
        limitLine.setLineWidth(2f);
        limitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);

        ChartFragment.lineChart.getAxisLeft().addLimitLine(limitLine);

        LimitLine limitLine2 = new LimitLine(fastest, "fastest: " + Main3Activity.formatTime(fastest));
        limitLine2.setLineColor(Color.GRAY);
        limitLine2.setTextColor(Color.GRAY);
        limitLine2.setTextSize(14f);
        dp = 12f;
        limitLine2.enableDashedLine(dp, dp, 0f);
        limitLine2.setLineWidth(2f);
        limitLine2.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);

        ChartFragment.lineChart.getAxisLeft().addLimitLine(limitLine2);
    }

    enum ChartMode {
        chartmode_text,
        chartmode_laptimes,
        chartmode_racetime
    }

    static class LapTimeAxisFormatter implements IAxisValueFormatter {
        LapTimeAxisFormatter() {

        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // The float is formatted as milliseconds from the epoch in UTC, showing only minutes
            // and seconds.
            return ChartFragment.lapTimeFormat.format(value + 1) + " ";
        }
    }

    static class RaceTimeValueFormatter implements IValueFormatter {

        RaceTimeValueFormatter() {
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Removes every "00:0" and then every "00:" from the text formatTime returns, dropping
            // the leading zero fields that text contains.
            return Main3Activity.formatTime((long) value).replace("00:0", "").replace("00:", "");
        }
    }
}
