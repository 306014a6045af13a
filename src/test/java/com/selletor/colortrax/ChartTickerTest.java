/*
 * Runs a two-racer manual race through the shared start-up helpers, timing each lap by how long
 * the test clock is moved before a racer's button is pressed, then opens the chart page to check
 * the race choosers, charts, text report, saved image and ticker. Laps are read back from the
 * database by race start time, and expected strings are built with the app's own time formatter.
 * The tests share static app state (ticker format, app state, chart mode), so the call order is
 * always: start the race, go, laps, stop, then switch pages.
 */
package com.selletor.colortrax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The chart page (choosing races, the charts, the text report, saving) and the ticker, run from
 * the started app with laps of a manual race the test drives by the racers' buttons.
 * The app package is instrumented, so its clock is the test clock and lap times are the waits.
 */
@Config(qualifiers = "w360dp-h740dp", instrumentedPackages = "com.selletor.colortrax")
public class ChartTickerTest extends AppTest {

    /**
     * Indexed by racer slot, matching the two racers startManual(2) lines up; a slot of 2 or more
     * would throw.
     */
    private static final int[] BUTTONS = {R.id.manual_button_1, R.id.manual_button_2};

    @Before
    public void lapTimesFormat() {
        // The ticker test taps the ticker into format 1 (gaps), and the field is static, so each
        // test must start from plain lap times.
        Main3Activity.tickerFormat = 0;
    }

    // ---------------------------------------------------------------- driving the app

    /** Taps the chrono and lets the countdown and start lights run until the race is on. */
    private void go() {
        // While idle, a tap on the chrono starts the pre-race countdown rather than the race
        // itself.
        activity.controllers.chronoFragment.chronoTime.performClick();
        idle();
        // Polls in 500 ms steps for at most 30 s of test clock and stops as soon as the race runs,
        // so a longer countdown fails the assert below.
        for (int i = 0; i < 60 && Main3Activity.appState != Main3Activity.AppState.state_running; i++) wait(500);
        assertEquals(Main3Activity.AppState.state_running, Main3Activity.appState);
    }

    /** The racer's button, pressed after the given time. */
    private void lap(int racer, int afterMillis) {
        // Waiting before the press makes the lap time the gap since the previous press, because
        // the app's clock follows the test's.
        wait(afterMillis);
        activity.findViewById(BUTTONS[racer]).performClick();
        idle();
    }

    private void stop() {
        // A tap on the chrono while running stops the race; fewerThanTwoLapsDrawNothing shows only
        // the start entry is then stored.
        activity.controllers.chronoFragment.chronoTime.performClick();
        idle();
    }

    private String ticker() {
        return Main3Activity.ticker.getText().toString();
    }

    /** The stored laps of the race just run, in pass order. */
    private static List<Lap> storedLaps(String racer) {
        // The first entry of each list is the racer's start (position 0, lap time 0); timed laps
        // follow from index 1.
        return AppGlobals.database.getLapDao().getLapsFromByName(AppGlobals.currentRace.startTime, racer);
    }

    private static String time(long millis) {
        // Using the app's formatter keeps expected text identical to what the chart, report and
        // ticker print.
        return Main3Activity.formatTime(millis);
    }

    private LineChart chart() {
        return activity.findViewById(R.id.linechart);
    }

    private ILineDataSet set(String label) {
        for (ILineDataSet set : chart().getLineData().getDataSets()) {
            if (set.getLabel().equals(label)) return set;
        }
        // Fails with the missing label named rather than with a null pointer later.
        throw new AssertionError("no data set " + label);
    }

    private static List<Float> ys(ILineDataSet set) {
        List<Float> ys = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) ys.add(set.getEntryForIndex(i).getY());
        return ys;
    }

    /** A tap on the chart above its lines, where no point is. */
    private void tapEmptyChart() {
        LineChart chart = chart();
        long t = SystemClock.uptimeMillis();
        // A down and an up at one spot 50 ms apart make a tap; at 4 px from the top no point is
        // hit, so the chart's tap-on-empty handling runs, which steps the chart mode.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f, 4f, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, chart.getWidth() / 2f, 4f, 0));
        idle();
    }

    private Spinner spinner(int row, int id) {
        ListView rows = activity.findViewById(R.id.listview);
        // The row is an index among the list's current child views, so it only finds rows that
        // have been laid out.
        return rows.getChildAt(row).findViewById(id);
    }

    private void choose(int row, int id, int position) {
        spinner(row, id).setSelection(position);
        idle();
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Two racers: Manual#1 laps of about 8, 4 and 7 s, Manual#2 laps of 9 and 5 s, then stopped. */
    private void raceWithDnf() {
        // Trace: Manual#1 passes at about 8, 12 and 19 s (laps 8, 4, 7 s), Manual#2 at about 9 and
        // 14 s (laps 9, 5 s), so Manual#2 has no third lap and ends as DNF.
        startManual(2);
        go();
        lap(0, 8000);
        lap(1, 1000);
        lap(0, 3000);
        lap(1, 2000);
        lap(0, 5000);
        stop();
        // Page 2 of the pager is the chart page.
        Main3Activity.viewPager.setCurrentItem(2);
        idle();
    }

    // ---------------------------------------------------------------- choosing

    @Test
    public void rowCascadesDayRaceAndRacerAndClearsOnSelect() {
        raceWithDnf();
        String day = AppGlobals.currentRace.dateText;
        Spinner days = spinner(0, R.id.chart_spinner_day);
        // Position 0 is a placeholder; choosing it clears the row, as the end of this test checks.
        assertEquals("select ...", days.getItemAtPosition(0));
        assertEquals(day, days.getItemAtPosition(1));

        // Choosing a day fills that row's race and racer spinners.
        choose(0, R.id.chart_spinner_day, 1);
        Spinner races = spinner(0, R.id.chart_spinner_race);
        Spinner racers = spinner(0, R.id.chart_spinner_racer);
        assertEquals("top 4 laps / day", races.getItemAtPosition(0).toString());
        assertEquals(AppGlobals.currentRace.startTime, ((Race) races.getItemAtPosition(1)).startTime);
        // the day's four fastest laps, fastest first
        long fastest = Long.MAX_VALUE;
        // The day's laps include the seeded sample race, so the fastest is taken over every stored
        // lap of that day, skipping starts with lap time 0.
        for (Lap lap : AppGlobals.database.getLapDao().getAllLaps()) {
            if (day.equals(lap.dateText) && lap.laptime > 0) fastest = Math.min(fastest, lap.laptime);
        }
        assertEquals(4, racers.getCount());
        assertTrue(racers.getItemAtPosition(0).toString().endsWith(" - " + time(fastest)));

        // Choosing this race narrows the racer list to its two racers.
        choose(0, R.id.chart_spinner_race, 1);
        assertEquals(2, racers.getCount());
        choose(0, R.id.chart_spinner_racer, 1);
        assertTrue(racers.getSelectedItem().toString().endsWith("Manual#2"));
        View swatch = ((View) racers.getParent()).findViewById(R.id.view_colorswatch);
        assertEquals(Color.RED, ((ColorDrawable) swatch.getBackground()).getColor());
        assertTrue(activity.controllers.chartFragment.ready);

        // Back on the placeholder, both dependent spinners empty and the swatch colour drops to 0.
        choose(0, R.id.chart_spinner_day, 0);
        assertEquals(0, races.getCount());
        assertEquals(0, racers.getCount());
        assertEquals(0, ((ColorDrawable) swatch.getBackground()).getColor());
    }

    // ---------------------------------------------------------------- charts

    @Test
    public void stoppedRaceIsChartedAndChosenRacersKeyedByStartClock() {
        raceWithDnf();
        // the stopped race: one line per racer, race time on y
        List<Float> raceTimes = new ArrayList<>();
        // Race time on y is a lap's end minus the race's start timestamp, with 0 for the start
        // entry.
        for (Lap lap : storedLaps("Manual#1")) raceTimes.add((float) (lap.position == 0 ? 0 : lap.endTime - lap.timestamp));
        assertEquals(raceTimes, ys(set("Manual#1")));
        // Start plus two laps for the racer that did not finish.
        assertEquals(3, set("Manual#2").getEntryCount());
        assertTrue(((TextView) activity.findViewById(R.id.chart_title)).getText().toString().startsWith("Race Time - "));

        // row 0 Manual#1 of this race, row 1 the first sample racer of the seeded race of today
        choose(0, R.id.chart_spinner_day, 1);
        choose(0, R.id.chart_spinner_race, 1);
        choose(1, R.id.chart_spinner_day, 1);
        // Position 2 of the race spinner is the seeded race; position 0 is the top-laps entry and
        // 1 is the race just run.
        choose(1, R.id.chart_spinner_race, 2);
        Race sample = (Race) spinner(1, R.id.chart_spinner_race).getSelectedItem();
        // The racer item's text is split on spaces and its second word is the racer's name.
        String sampleRacer = spinner(1, R.id.chart_spinner_racer).getSelectedItem().toString().trim().split(" +")[1];
        press(R.id.button_chart_update);

        SimpleDateFormat clock = new SimpleDateFormat("h:mm a");
        assertEquals(2, chart().getLineData().getDataSets().size());
        // With chosen racers each line's label is the name, a dash and the race's start clock
        // without its space, for example Manual#1-3:05PM.
        assertEquals(raceTimes, ys(set("Manual#1-" + clock.format(AppGlobals.currentRace.startTime).replace(" ", ""))));
        // The sample racer's line has its start plus 12 laps.
        assertEquals(13, set(sampleRacer + "-" + clock.format(sample.startTime).replace(" ", "")).getEntryCount());
        assertEquals("Race Time -  Mixed Results", ((TextView) activity.findViewById(R.id.chart_title)).getText().toString());
    }

    @Test
    public void tapsStepRaceTimeLapTimesTextAndBackWithAverageAndFastestLines() {
        raceWithDnf();
        List<Float> lapTimes = new ArrayList<>();
        long sum = 0, fastest = Long.MAX_VALUE;
        int timed = 0;
        // Both racers' timed laps count: 3 plus 2, so about (8+4+7+9+5)/5 = 6.6 s average and 4 s
        // fastest.
        for (String racer : new String[]{"Manual#1", "Manual#2"}) {
            for (Lap lap : storedLaps(racer)) {
                if (racer.equals("Manual#1")) lapTimes.add((float) lap.laptime);
                if (lap.laptime > 0) {
                    sum += lap.laptime;
                    timed++;
                    fastest = Math.min(fastest, lap.laptime);
                }
            }
        }
        List<LimitLine> lines = chart().getAxisLeft().getLimitLines();
        assertEquals(2, lines.size());
        // the race average of the five timed laps, not counting the racers' starts
        assertEquals(sum / timed, (long) lines.get(0).getLimit());
        assertEquals("race average: " + time(sum / timed), lines.get(0).getLabel());
        assertEquals(fastest, (long) lines.get(1).getLimit());
        assertEquals("fastest: " + time(fastest), lines.get(1).getLabel());

        // Each tap on empty chart steps racetime to laptimes, the next to text, and a tap on the
        // text returns to racetime.
        tapEmptyChart();
        assertEquals(ChartFragment.ChartMode.chartmode_laptimes, ChartFragment.chartMode);
        assertEquals(lapTimes, ys(set("Manual#1")));

        tapEmptyChart();
        TextView text = activity.findViewById(R.id.textview_chart);
        assertEquals(ChartFragment.ChartMode.chartmode_text, ChartFragment.chartMode);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, chart().getVisibility());

        text.performClick();
        idle();
        assertEquals(ChartFragment.ChartMode.chartmode_racetime, ChartFragment.chartMode);
        assertEquals(View.VISIBLE, chart().getVisibility());
        // the report's best-lap marks are gone from the rebuilt chart
        for (float y : ys(set("Manual#1"))) assertTrue(y >= 0);
    }

    @Test
    public void fewerThanTwoLapsDrawNothing() {
        startManual(1);
        // Before the race the chart still shows the seeded race.
        assertNotNull(chart().getLineData());   // the seeded race, at start
        go();
        stop();
        assertEquals(1, AppGlobals.currentRace.laps.size());
        // One stored entry, the start, gives no line to draw, so the data is cleared.
        assertNull(chart().getLineData());
    }

    // ---------------------------------------------------------------- text report

    @Test
    public void textReportHasLapRowsTotalsBestLapAndAverage() {
        raceWithDnf();
        press(R.id.button_chart_text);
        TextView text = activity.findViewById(R.id.textview_chart);
        assertTrue(text.isShown());
        Spanned report = (Spanned) text.getText();
        String[] rows = report.toString().split("\n");

        List<Lap> a = storedLaps("Manual#1"), b = storedLaps("Manual#2");
        String header = null;
        for (String row : rows) if (row.contains("Manual#1")) header = row;
        // The report's column order is read from its header row rather than assumed.
        boolean aFirst = header.indexOf("Manual#1") < header.indexOf("Manual#2");
        long totalA = 0, totalB = 0;
        int best = 1;
        for (int i = 1; i <= 3; i++) {
            totalA += a.get(i).laptime;
            if (a.get(i).laptime < a.get(best).laptime) best = i;
            // Each cell is the lap time right-aligned in 8 characters, a space, then the running
            // total in brackets left-aligned in 12, 21 characters in all.
            String cellA = String.format("%8s %-12s", time(a.get(i).laptime), "(" + time(totalA) + ")");
            String cellB = String.format("%8s %-12s", "------", " ------");
            // Manual#2 has no lap 3, so its third cell is dashes.
            if (i < 3) {
                totalB += b.get(i).laptime;
                cellB = String.format("%8s %-12s", time(b.get(i).laptime), "(" + time(totalB) + ")");
            }
            // The row prefix "Lap 1:" padded to 9 characters is followed by the two cells in
            // header order.
            assertEquals(String.format("Lap %-5s", i + ":") + (aFirst ? cellA + cellB : cellB + cellA), rows[lineOf(rows, "Lap " + i + ":")]);
        }
        assertEquals(2, best);   // the 4 s lap
        assertTrue(b.get(2).laptime < b.get(1).laptime);
        String average = rows[lineOf(rows, "Average:")];
        // Each average divides the racer's total by its own lap count, 3 and 2.
        assertTrue(average.contains(time(totalA / 3)));
        assertTrue(average.contains(time(totalB / 2)));

        // the best lap of each racer, lap 2 for both, is shown in yellow
        List<String> yellow = new ArrayList<>();
        for (ForegroundColorSpan span : report.getSpans(0, report.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == Color.YELLOW) yellow.add(report.subSequence(report.getSpanStart(span), report.getSpanEnd(span)).toString());
        }
        // Dropping the 9-character prefix leaves two 21-character cells, which must be exactly the
        // two yellow spans in report order.
        String lap2 = rows[lineOf(rows, "Lap 2:")].substring(9);
        assertEquals(aFirst ? List.of(lap2.substring(0, 21), lap2.substring(21)) : List.of(lap2.substring(21), lap2.substring(0, 21)), yellow);
    }

    private static int lineOf(String[] rows, String start) {
        for (int i = 0; i < rows.length; i++) if (rows[i].startsWith(start)) return i;
        throw new AssertionError("no row " + start);
    }

    // ---------------------------------------------------------------- saving

    @Test
    public void saveWritesTheChartIntoTheSnapshotFolder() {
        raceWithDnf();
        press(R.id.button_chart_save);
        // Only files named chart- in the snapshot folder are counted, so other images there don't
        // affect the count of one.
        File[] files = new File(Main3Activity.storagePath).listFiles((dir, name) -> name.startsWith("chart-"));
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg"));
        assertTrue(files[0].length() > 0);
        // the scrapbook lists it
        Main3Activity.viewPager.setCurrentItem(3);
        idle();
        assertTrue(ScrapbookFragment.scrapbookImages.contains(files[0].getAbsolutePath()));
    }

    // ---------------------------------------------------------------- ticker

    @Test
    public void tickerShowsZeroTimesThenNewestLapFirstWithGapToggleThenResults() {
        startManual(2);
        assertEquals(Main3Activity.AppState.state_idle, Main3Activity.appState);
        // Before the race starts, each racer shows a zero time.
        assertTrue(ticker().matches(".*Manual#1 +00:00\\.00 .*Manual#2 +00:00\\.00 .*"));
        go();
        lap(0, 5000);
        // Manual#2 passes 700 ms after Manual#1, so as newest lap it comes first in the ticker.
        lap(1, 700);
        Lap a = storedLaps("Manual#1").get(1), b = storedLaps("Manual#2").get(1);
        String running = ticker();
        assertTrue(running, running.indexOf("Manual#2  L1 - " + time(b.laptime)) < running.indexOf("Manual#1  L1 - " + time(a.laptime)));

        Main3Activity.ticker.performClick();
        idle();
        assertEquals(1, Main3Activity.tickerFormat);
        // the leader's lap keeps its lap time; the other shows its gap to it
        assertTrue(ticker().contains("Manual#2  L1 - " + time(a.endTime - b.endTime)));
        assertTrue(ticker().contains("Manual#1  L1 - " + time(a.laptime)));

        lap(0, 5000);
        stop();
        Lap last = storedLaps("Manual#1").get(2);
        String results = ticker();
        // After stopping, the ticker ranks finishers with their total time, last lap end minus
        // race start.
        assertTrue(results, results.contains(" #1  " + " MA1   Manual#1   T - " + time(last.endTime - last.timestamp)));
        // A racer without the final lap is unranked, shows the time to its last completed lap and
        // is marked DNF.
        assertTrue(results, results.contains("  -  " + " MA2   Manual#2   T - " + time(b.endTime - b.timestamp) + "  (DNF)"));
        // The results replace the lap lines, so each name appears once.
        assertEquals(results.indexOf("Manual#1"), results.lastIndexOf("Manual#1"));
    }

    @Test
    public void singleRacerTickerShowsItsLastThreeLapsNewestFirst() {
        startManual(1);
        go();
        // Laps of 4, 5, 6 and 7 s; the list holds the start at index 0 and laps 1 to 4.
        for (int i = 0; i < 4; i++) lap(0, 4000 + i * 1000);
        List<Lap> laps = AppGlobals.currentRace.laps;
        StringBuilder expected = new StringBuilder(".*Manual#1");
        // Laps 4, 3 and 2 in that order, with dots escaped because the pattern is a regular
        // expression.
        for (int i = 4; i > 1; i--) expected.append("  L").append(i).append(" - ").append(time(laps.get(i).laptime).replace(".", "\\.")).append(" +");
        assertTrue(ticker(), ticker().matches(expected + ""));

        // a second racer joins: the first keeps its laps
        Racer first = AppGlobals.currentRace.racers.values().iterator().next();
        // A racer with location id -1 is added mid-race to check the ticker rebuild keeps earlier
        // laps.
        AppGlobals.currentRace.addRacer(new Racer("Bob", "B2", android.graphics.Color.BLUE, (byte) 0, (byte) 0, -1L));
        Main3Activity.ticker.updateTicker(null);
        // Start plus four laps remain after the rebuild.
        assertEquals(5, first.laps.size());
    }

    @Test
    public void idleWithoutRacersShowsLastRaceAndTapClosesHelp() {
        // With no race set up, the ticker shows the last stored race, the seeded sample.
        start();
        // the seeded sample race, all three racers through lap 12
        assertTrue(ticker(), ticker().matches(".* #1 .*sample.* #2 .*sample.* #3 .*sample.*"));
        assertFalse(ticker().contains("DNF"));

        Main3Activity.aboutHelpPanel.setVisibility(View.VISIBLE);
        // With the help panel showing, a tap only closes it and does not toggle the format.
        Main3Activity.ticker.performClick();
        idle();
        assertEquals(View.GONE, Main3Activity.aboutHelpPanel.getVisibility());
        assertEquals(0, Main3Activity.tickerFormat);
        // The mode dialog from start-up is still showing behind the panel.
        assertTrue(dialog().isShowing());
        assertNotNull(dialog().findViewById(R.id.button_mode_manual));
    }
}
