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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Chart state lives in static fields, so every instance shares one chart, one lap list and one
 * mode. The view fields are re-pointed each time a view is created.
 */
public class ChartFragment extends Fragment {

    private static final List<c.a.a.a.g.b.e_2> dataSets = new ArrayList<>();
    public static ChartMode chartMode;
    public static TextView chartText;
    public static TextView chartTitle;
    private static Typeface typeface;
    private static ChartSpinnerAdapter lapAdapter;
    private static LineChart lineChart;
    private static final Map<String, c.a.a.a.d.k> dataSetsByKey = new HashMap<>();
    private static ArrayList<c.a.a.a.d.i> currentEntries = null;
    private static Context context = null;
    private static long raceStartTime;
    private static List<Lap> laps = new ArrayList<>(24);
    /**
     * These SimpleDateFormat instances are shared and not thread-safe, so use them from one thread
     * only.
     */
    private static final SimpleDateFormat lapTimeFormat = new SimpleDateFormat("mm:ss");
    private static final SimpleDateFormat clockFormat = new SimpleDateFormat("h:mm a");
    private static boolean mixedResults = false;
    public ViewSwitcher chartSwitcher;
    public boolean showingText = false;
    public boolean ready;
    private RelativeLayout panelChart;


    private static void drawChart2(String subTitle) {
        Globals.logDebug(":::Chart", "drawChart()");
        // A start time of 0 means none is recorded, and the previous raceStartTime is kept.
        if (Globals.currentRace.startTime != 0) {
            raceStartTime = Globals.currentRace.startTime;
        }
        if (ChartFragment.chartMode == ChartMode.chartmode_racetime) {
            chartTitle.setText("Race Time - " + subTitle);
        } else {
            chartTitle.setText("Lap Time - " + subTitle);
        }
        c.a.a.a.c.h xAxis = ChartFragment.lineChart.getXAxis();
        xAxis.a(c.a.a.a.c.h.a_2.BOTTOM);
        xAxis.a(14.0f);
        xAxis.a(Color.GRAY);
        xAxis.a(true);
        xAxis.b(true);
        xAxis.b(1.0f);

        c.a.a.a.c.i leftAxis = ChartFragment.lineChart.getAxisLeft();
        leftAxis.e(50.0f);
        leftAxis.c(true);
        leftAxis.a(14.0f);
        leftAxis.a(Color.GRAY);
        leftAxis.a(new LapTimeAxisFormatter());

        leftAxis.d(false);
        c.a.a.a.d.j data = new c.a.a.a.d.j(ChartFragment.dataSets);
        data.a(new RaceTimeValueFormatter());
        ChartFragment.lineChart.setData(data);

        // Tapping a point flags only the data set it belongs to, found by index in dataSets; every
        // other set is cleared.
        ChartFragment.lineChart.setOnChartValueSelectedListener(new c.a.a.a.h.d_2() {
            @Override
            public void a(c.a.a.a.d.i entry, c.a.a.a.f.c_2 h) {
                Globals.logDebug(":::Chart", "onValueSelected: " + entry.toString());
                c.a.a.a.g.b.e_2 selectedSet = ChartFragment.dataSets.get(h.b());
                for (c.a.a.a.g.b.e_2 dataSet : ChartFragment.dataSets) {
                    if (dataSet.equals(selectedSet)) {
                        dataSet.a(true);
                    } else {
                        dataSet.a(false);
                    }
                }

            }

            @Override
            public void a() {
                for (c.a.a.a.g.b.e_2 dataSet : ChartFragment.dataSets) {
                    dataSet.a(false);
                }
                Main3Activity.playBeep();
                // Tapping empty chart space steps racetime to laptimes to text. Text mode has no
                // case here; clicking the text view returns to racetime.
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

        c.a.a.a.c.e_2 legend = ChartFragment.lineChart.getLegend();
        legend.a((float) context.getResources().getInteger(R.integer.chart_legend_text));
        legend.a(Color.WHITE);
        legend.a(c.a.a.a.c.e_2.c_2.CIRCLE);
        legend.b(context.getResources().getInteger(R.integer.chart_legend_swatch_size));
        legend.c(context.getResources().getInteger(R.integer.chart_legend_swatch_space));
        legend.e(context.getResources().getInteger(R.integer.chart_legend__between));
        legend.b(true);
        legend.a(typeface);
        legend.a(false);
        legend.a(c.a.a.a.c.e_2.d_2.CENTER);
        legend.a(c.a.a.a.c.e_2.g.BOTTOM);
        legend.d(0.98f);

        ChartFragment.lineChart.setScaleEnabled(true);
        lineChart.setTouchEnabled(true);
        ChartFragment.lineChart.setDoubleTapToZoomEnabled(true);
        lineChart.setScaleYEnabled(false);
        lineChart.q();

        // Value labels are allowed up to 12 per plotted data set.
        lineChart.setMaxVisibleValueCount(ChartFragment.dataSets.size() * 12);
        lineChart.setDrawBorders(true);
        lineChart.setBorderWidth(3f);
        lineChart.setBorderColor(Color.DKGRAY);


        lineChart.setDrawGridBackground(false);

        lineChart.setHardwareAccelerationEnabled(true);
        lineChart.invalidate();
    }

    /**
     * One 21-character column per data set and one row per lap from 1 up. The best lap is shown in
     * yellow, with the running total in parentheses, followed by an average row. On any failure it
     * returns the text "ERROR" instead of throwing.
     */
    public static SpannableString buildTextReport() {
        try {
            SpannableStringBuilder strb = new SpannableStringBuilder();
            strb.append("\n\n");
            strb.append(context.getResources().getString(R.string.app_name)).append(" - ").append(chartTitle.getText());
            strb.append("\n\n         ");

            List<c.a.a.a.g.b.e_2> sets = ChartFragment.lineChart.getLineData().c();
            int racers = sets.size();
            int laps = 0;
            for (c.a.a.a.g.b.e_2 set : sets) {
                String setname = set.d();
                // Set names are cut at the first "@".
                if (setname.contains("@")) {
                    setname = setname.split("@")[0];
                }
                strb.append(String.format("%21s", padCenter(setname, 21)));

                if (set.k() > laps) {
                    laps = set.k();
                }

                // Entries of 0 or below are never chosen as best. If none is positive, entry 0
                // stays the one marked.
                long bestLapTime = 999999999L;
                int bestIndex = 0;
                for (int currentLap = 0; currentLap < set.k(); currentLap++) {
                    long lapTime = (long) set.b(currentLap).e();
                    if (lapTime < bestLapTime && lapTime > 0) {
                        bestLapTime = lapTime;
                        bestIndex = currentLap;
                    }
                }
                // The sign change alters the chart's entries in place; setChartMode rebuilds them
                // through loadLaps right after the report is built.
                set.b(bestIndex).a(-set.b(bestIndex).e());  // reverse the sign to mark the best lap
            }
            strb.append("\n");

            long[] lapTotals = new long[racers];
            // entry 0 is skipped
            for (int i = 1; i < laps; i++) {
                // laps here is the highest entry count of any set, so rows run from 1 to laps-1.
                strb.append(String.format("Lap %-5s", (i) + ":"));
                for (int rider = 0; rider < racers; rider++) {
                    if (i < sets.get(rider).k()) {
                        long lapTime = (long) sets.get(rider).b(i).e();
                        // Math.abs undoes the best-lap mark so totals use the real times.
                        lapTotals[rider] += Math.abs(lapTime);
                        String lap = String.format("%8s %-12s", Main3Activity.formatTime(Math.abs(lapTime)), "(" + Main3Activity.formatTime(lapTotals[rider]) + ")");
                        if (lapTime < 0) {
                            SpannableString text = new SpannableString(lap);
                            text.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                            strb.append(text);
                        } else {
                            strb.append(lap);
                        }
                    } else {
                        // A racer with fewer entries gets dashes of the same 8+1+12 = 21 width, so
                        // the columns stay aligned.
                        strb.append(String.format("%8s %-12s", "------", " ------"));
                    }
                }
                strb.append("\n");
            }
            strb.append("\nAverage: ");
            for (int rider = 0; rider < racers; rider++) {
                if (sets.get(rider).k() > 1) {
                    // Entry 0 is not a lap, so the divisor is k-1. For example, 5 entries with a
                    // total of 200000 give 50000. A set with one entry or fewer writes nothing in
                    // this row.
                    strb.append(String.format("%8s %-12s", Main3Activity.formatTime(lapTotals[rider] / (sets.get(rider).k() - 1)), " "));
                }
            }
            strb.append("\n\n");

            return new SpannableString(strb);
        } catch (Exception ex) {
            Globals.reportException(ex);
            Main3Activity.showError("ERROR: drawing chart");
            return new SpannableString("ERROR");
        }
    }

    public static void showRaceTimes() {
        setChartMode(ChartMode.chartmode_racetime);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores views and context in the static fields that the static drawing methods read, so
        // those methods need this to have run first.
        context = l();
        View view = inflater.inflate(R.layout.fragment_chart2, container, false);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Italic.ttf");

        ChartFragment.chartText = view.findViewById(R.id.textview_chart);
        ChartFragment.chartTitle = view.findViewById(R.id.chart_title);
        ChartFragment.chartTitle.setTypeface(typeface);

        ChartFragment.lineChart = view.findViewById(R.id.linechart);
        ChartFragment.lineChart.setBackgroundColor(Color.BLACK);
        ChartFragment.lineChart.setMaxHighlightDistance(20f);

        this.panelChart = view.findViewById(R.id.panel_chart);
        this.chartSwitcher = view.findViewById(R.id.chart_viewswitcher);

        lapAdapter = new ChartSpinnerAdapter(context, 0);
        ListView listview = view.findViewById(R.id.listview);
        listview.setAdapter(lapAdapter);
        showingText = false;

        return view;
    }

    public Bitmap captureBitmap() {
        // Uses the measured size, so the panel must already be laid out; createBitmap rejects a
        // width or height of 0.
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
        if (!showingText) {
            showingText = true;
            // showNext flips between the switcher's two children, so showingText must stay in step
            // with every call.
            chartSwitcher.showNext();
        }
    }

    public void refreshLapList() {
        lapAdapter.resetSelections();
    }

    public void updateChart2() {
        Globals.logDebug(":::Chart", "updateChart()");

        if (showingText) {
            showingText = false;

            chartSwitcher.showNext();
        }

        // When not ready, only the switcher is reset.
        if (!ready) {
            return;
        }
        ChartFragment.lineChart.e();
        ChartFragment.dataSets.clear();

        laps = new ArrayList<>();
        // Laps of each selected racer and start time are joined into one list; null selections are
        // skipped.
        for (Lap lap : ChartFragment.lapAdapter.selectedLaps) {
            if (lap != null) {
                Globals.logDebug(":::Chart", "selectedlap: " + lap.racerName + " : " + lap.startTime);
                laps.addAll(Globals.database.lapDao().getRacerLaps(lap.startTime, lap.racerName));
            }
        }
        // Mixed keys include the start clock time, so two runs by the same racer become separate
        // lines.
        loadLaps(laps, true);

        setChartMode(ChartMode.chartmode_racetime);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        setChartMode(ChartMode.chartmode_racetime);

        ChartFragment.chartText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.logDebug(":::Chart", "textview_chart: onClick()");
                Main3Activity.playBeep();
                setChartMode(ChartMode.chartmode_racetime);
            }
        });
        ChartFragment.chartText.setMovementMethod(new ScrollingMovementMethod());
    }

    public static void loadLaps(List<Lap> thelaps, boolean mixed) {
        Globals.logDebug(":::Chart", "LoadRace()");
        // The given list is kept in the static laps so setChartMode can reload it.
        if (thelaps != laps) {
            laps = thelaps;
        }

        // A null or empty list falls back to the most recent race in the database. If that is
        // empty too, nothing is drawn.
        if (laps == null || laps.size() == 0) {
            // no laps given so use most recent race
            raceStartTime = Globals.database.lapDao().getLatestStartTime();
            laps = Globals.database.lapDao().getRaceLaps(raceStartTime);
        }
        if (laps == null || laps.size() == 0) {
            return;
        }

        // limit to 100 laps
        try {
            if (laps.size() > 100) {
                // subList returns a view backed by the original list, not a copy.
                laps = laps.subList(0, 100);
            }
        } catch (Exception ex) {
            Globals.logEvent("LoadRace()-error-laps-size-" + laps.size());
            Globals.reportException(ex);
            Main3Activity.showError("ERROR loading chart, too many laps");
            return;
        }

        try {

            ChartFragment.lineChart.e();
            ChartFragment.dataSets.clear();
            dataSetsByKey.clear();
            mixedResults = mixed;
            long roundStart = laps.get(0).startTime;
            ChartFragment.lineChart.getLineData();
            long fastest = Long.MAX_VALUE;
            long avgTimeSum = 0;
            int laptotal = 0;
            for (Lap lap : laps) {
                if (lap.lapNumber == 0) {
                    // A lap number of 0 marks the start. Setting its timestamp to startTime puts
                    // its race-time point at 0.
                    lap.timestamp = lap.startTime;
                }
                avgTimeSum += lap.lapTime;
                // Lap times of 0 or below never count as fastest. With none positive, fastest
                // stays Long.MAX_VALUE.
                if (lap.lapTime < fastest && lap.lapTime > 0) {
                    fastest = lap.lapTime;
                }
                String key;
                if (mixed) {
                    // With mixed results the key adds the start clock time without its space, for
                    // example "Red-2:05PM".
                    key = lap.racerName + "-" + ChartFragment.clockFormat.format(lap.startTime).replace(" ", "");
                } else {
                    key = lap.racerName;
                }
                c.a.a.a.d.h set;
                if (!dataSetsByKey.containsKey(key)) {
                    ChartFragment.currentEntries = new ArrayList<c.a.a.a.d.i>();
                    set = new c.a.a.a.d.k(ChartFragment.currentEntries, key);
                    ((c.a.a.a.d.k) set).c(4f);

                    ((c.a.a.a.d.k) set).e(lap.color);
                    ((c.a.a.a.d.k) set).g(lap.color);
                    if (key.contains("V-")) { // "V-" keys get a random green shade
                        int rand = (new Random()).nextInt(8);
                        ((c.a.a.a.d.k) set).a(20f, 20f, 20f);
                        // rand is 0..7, so the green channel is 128..184 in steps of 8.
                        int shade = android.graphics.Color.argb(255, 0, 128 + (rand * 8), 0);
                        ((c.a.a.a.d.k) set).e(shade);
                        ((c.a.a.a.d.k) set).g(shade);


                    } else {
                        ((c.a.a.a.d.k) set).a(false);

                    }
                    ((c.a.a.a.d.k) set).b(20f);
                    ((c.a.a.a.d.k) set).f(Color.WHITE);
                    ((c.a.a.a.d.k) set).a(ChartFragment.typeface);
                    ((c.a.a.a.d.k) set).d(6f);
                    ((c.a.a.a.d.k) set).d(false);
                    ((c.a.a.a.d.k) set).c(false);
                    ((c.a.a.a.d.k) set).b(false);
                    ((c.a.a.a.d.k) set).a(c.a.a.a.c.i.a_2.LEFT);
                    // Later laps with the same key are appended to this set.
                    dataSetsByKey.put(key, ((c.a.a.a.d.k) set));
                } else {
                    set = dataSetsByKey.get(key);
                }

                // x is the entry's index within its set. y is the time since race start in
                // racetime mode, otherwise the lap time. The mode is read at load time, which is
                // why setChartMode sets chartMode before calling here.
                if (ChartFragment.chartMode == ChartMode.chartmode_racetime) {
                    set.b(new c.a.a.a.d.i(set.k(), (lap.timestamp - lap.startTime)));
                } else {
                    set.b(new c.a.a.a.d.i(set.k(), lap.lapTime));
                }

                laptotal++;
            }
            // need at least two laps
            if (laptotal < 2) {
                // Returns before drawChart2, leaving dataSets empty.
                return;
            }
            // One entry is left out of the divisor. For example, lap times of 0, 30000 and 32000
            // give 62000 / 2 = 31000.
            laptotal--;

            long avgTime = avgTimeSum / laptotal;
            Globals.logDebug(":::Chart", "allDatasets.size(): " + dataSetsByKey.size());

            ChartFragment.dataSets.clear();
            // The sets follow HashMap iteration order, not lap order.
            ChartFragment.dataSets.addAll(dataSetsByKey.values());
            if (mixed) {
                ChartFragment.drawChart2(" Mixed Results");
            } else {
                ChartFragment.drawChart2(DateFormat.getDateTimeInstance().format(laps.get(0).startTime));
            }

            showAverageAndFastest(fastest, avgTime);
            ChartFragment.lineChart.m();
            ChartFragment.lineChart.invalidate();
        } catch (Exception e) {
            Globals.reportException(e);
            Main3Activity.showError("ERROR: loading chart");
        }
    }

    /**
     * Text mode builds its report from the chart as it stands, before chartMode changes and before
     * loadLaps rebuilds the sets. Reached from lap-times mode, those entries are lap times.
     */
    public static void setChartMode(ChartMode mode) {
        switch (mode) {
            case chartmode_racetime:
            case chartmode_laptimes: {
                Globals.logDebug(":::Chart", "toggle to chartmode_racetime");
                ChartFragment.lineChart.setVisibility(View.VISIBLE);
                ChartFragment.chartText.setVisibility(View.GONE);

                break;

            }
            case chartmode_text: {
                Globals.logDebug(":::Chart", "toggle to chartmode_text");

                ChartFragment.chartText.setText(buildTextReport());
                ChartFragment.lineChart.setVisibility(View.GONE);
                ChartFragment.chartText.setVisibility(View.VISIBLE);
                break;

            }
        }
        chartMode = mode;

        // y values depend on the mode, so every switch rebuilds the data. With an empty lap list
        // this queries the database again.
        loadLaps(laps, mixedResults);  // refresh
    }

    /**
     * Centres s in exactly width characters. For "Red" and 21: padded is 45 long, start = 22 - 10
     * = 12, giving 9 spaces, "Red" and 9 spaces. Longer names are cut at both ends.
     */
    private static String padCenter(String s, int width) {
        String padFormatSpec = ("%" + width) + "s";
        String padded = String.format(padFormatSpec, "") + s + String.format(padFormatSpec, "");
        float startIndex = (float) (padded.length() / 2 - width / 2);
        float endIndex = startIndex + (float) width;
        return padded.substring((int) startIndex, (int) endIndex);
    }

    private static void showAverageAndFastest(long fastest, long avgTime) {
        Globals.logDebug(":::Chart", "showRaceLapLines()");
        c.a.a.a.c.i leftAxis = ChartFragment.lineChart.getAxisLeft();
        leftAxis.y();

        c.a.a.a.c.g limitLine = new c.a.a.a.c.g(avgTime, "race average: " + Main3Activity.formatTime(avgTime));
        limitLine.b(Color.GRAY);
        limitLine.a(Color.GRAY);
        limitLine.a(14f);
        float dp = 12f;
        limitLine.a(dp, dp, 0f);
        limitLine.b(2f);
        limitLine.a(c.a.a.a.c.g.a_2.LEFT_TOP);

        ChartFragment.lineChart.getAxisLeft().a(limitLine);

        c.a.a.a.c.g limitLine2 = new c.a.a.a.c.g(fastest, "fastest: " + Main3Activity.formatTime(fastest));
        limitLine2.b(Color.GRAY);
        limitLine2.a(Color.GRAY);
        limitLine2.a(14f);
        dp = 12f;
        limitLine2.a(dp, dp, 0f);
        limitLine2.b(2f);
        limitLine2.a(c.a.a.a.c.g.a_2.LEFT_BOTTOM);

        ChartFragment.lineChart.getAxisLeft().a(limitLine2);
    }

    enum ChartMode {
        chartmode_text,
        chartmode_laptimes,
        chartmode_racetime
    }

    static class LapTimeAxisFormatter implements c.a.a.a.e.d_2 {
        LapTimeAxisFormatter() {

        }

        @Override
        public String a(float value, c.a.a.a.c.a_2 axis) {
            // The float is formatted as epoch milliseconds, showing only minutes and seconds.
            return ChartFragment.lapTimeFormat.format(value + 1) + " ";
        }
    }

    static class RaceTimeValueFormatter implements c.a.a.a.e.f {

        RaceTimeValueFormatter() {
        }

        @Override
        public String a(float value, c.a.a.a.d.i entry, int dataSetIndex, c.a.a.a.j.i viewPortHandler) {
            // replace drops every "00:0" and then every "00:", not only a leading one.
            return Main3Activity.formatTime((long) value).replace("00:0", "").replace("00:", "");
        }
    }
}
