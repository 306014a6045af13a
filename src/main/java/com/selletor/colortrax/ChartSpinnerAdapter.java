/*
 * Drives a four-row chart picker in which each row chains three spinners: a race day, then a race
 * on that day or the day's top laps, then one racer's lap. getView builds each row and wires its
 * listeners. A day choice refills the race spinner from the race DAO, a race choice refills the
 * racer spinner from the lap DAO, and a racer choice stores the Lap in selectedLaps, paints the
 * row swatch and updates the chart fragment's ready flag. Per-row state sits in parallel arrays
 * indexed by row position, so one row's listeners touch only their own slot.
 */
package com.selletor.colortrax;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * getCount returns 4 whatever the ArrayAdapter itself holds, so exactly four rows are drawn and
 * every position stays within the four-slot arrays below.
 */
class ChartSpinnerAdapter extends ArrayAdapter {

    private final Context            context;

    private final Spinner[]           daySpinners      = new Spinner[4];
    private final Spinner[]           raceSpinners     = new Spinner[4];
    private final Spinner[]           racerSpinners    = new Spinner[4];
    private final View[]              swatchViews      = new View[4];
    private final int[]               swatchColors     = new int[4];
    /**
     * Laps behind each row's racer spinner, kept in the same order as its labels, so a spinner
     * index picks the matching Lap directly.
     */
    private final List<Lap>[]   racerLapLists            = new List[4];
    /**
     * Lap chosen in each row, or null when the row's day is back on its placeholder; the chart
     * fragment is marked ready when a racer pick leaves any slot non-null.
     */
    public  final Lap[]               selectedLaps  = new Lap[4];
    private final ColorWheelView    colorPicker;
    private View                    swatchView;

    private int                     position;


    @Override
    public int getCount() {
        return 4;
    }

    public ChartSpinnerAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        ContextThemeWrapper colorDialog = new ContextThemeWrapper(Main3Activity.activity, R.style.MyAlertDialogTheme);
        colorPicker = new ColorWheelView(colorDialog, new ColorSelectListener() {
            @Override
            public void onColorChanged(int newColor) {
                // Paints whichever view the swatchView field holds and stores the color under the
                // position field, then detaches the picker, which requires its parent to be a
                // LinearLayout.
                swatchView.setBackgroundColor(newColor);
                swatchView.setVisibility(View.VISIBLE);
                swatchColors[position] = newColor;
                ((LinearLayout) colorPicker.getParent()).removeView(colorPicker);
            }
        }, 0);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View v;
        // Inflating through the dialog theme wrapper gives the rows that theme rather than the
        // adapter's own context.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(Main3Activity.activity, R.style.MyAlertDialogTheme));
        // A recycled row view is reused; its spinners still get fresh adapters and listeners
        // below.
        if (view == null) {
            v = inflater.inflate(R.layout.fragment_chart_listview_item, viewGroup, false);
        } else {
            v = view;
        }

        swatchViews[position] = v.findViewById(R.id.view_colorswatch);
        // Color 0 is fully transparent, so a freshly bound row shows no swatch until a racer is
        // picked.
        swatchViews[position].setBackgroundColor(0);
        swatchViews[position].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main3Activity.showError("- CUSTOM COLORS UNDER CONSTRUCTION -");
            }
        });

        daySpinners[position] = v.findViewById(R.id.chart_spinner_day);
        List<String> raceDates = new ArrayList<>();
        // Index 0 is a placeholder; the day listener treats selecting it as clearing the row.
        raceDates.add("select ...");
        // One race per stored day, newest first; only its dateText is shown.
        List<Race> list = AppGlobals.database.getRaceDao().findGroupedByDate();
        for (Race race : list) {
            raceDates.add(race.dateText);
        }
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, android.R.id.text1, raceDates);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySpinners[position].setAdapter(arrayAdapter);
        daySpinners[position].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Placeholder: both dependent spinners are emptied and the row's lap and swatch
                // cleared, so the row adds nothing to the chart.
                if (pos == 0) {
                    ((ArrayAdapter<Race>)raceSpinners[position].getAdapter()).clear();
                    ((ArrayAdapter<Race>)racerSpinners[position].getAdapter()).clear();
                    selectedLaps[position] = null;
                    swatchViews[position].setBackgroundColor(0);
                    return;
                }
                // The spinner text is the stored dateText, which findByDate matches exactly, so
                // both come from the same formatted value.
                String dayText = parent.getItemAtPosition(pos).toString();
                ArrayAdapter adapter = (ArrayAdapter) raceSpinners[position].getAdapter();
                adapter.clear();
                // Synthetic first entry with start time 0; Race.toString returns displayName, so
                // it shows as the top-laps label, and the race listener treats index 0 as that
                // choice without reading its fields.
                Race race2 = new Race(0, "", -1);
                race2.displayName = "top 4 laps / day";
                adapter.add(race2);
                List<Race> list = AppGlobals.database.getRaceDao().findByDate(dayText);
                adapter.addAll(list);
                adapter.notifyDataSetChanged();
                raceSpinners[position].setAdapter(adapter);
                // Moves the race spinner to the top-laps entry of the list just rebuilt.
                raceSpinners[position].setSelection(0, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        raceSpinners[position] = v.findViewById(R.id.chart_spinner_race);
        List<Race> raceList = new ArrayList<>();
        // Starts empty and is filled only after a day is chosen.
        final ArrayAdapter<Race> adapter2 = new ArrayAdapter<>(context, R.layout.spinner_item, android.R.id.text1, raceList);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        raceSpinners[position].setAdapter(adapter2);
        raceSpinners[position].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos == 0) {
                    //  first entry: top laps of the selected day
                    String dayText = (String) daySpinners[position].getSelectedItem();
                    // Laps from getLapsByRacer for the chosen day text; each label carries the lap
                    // time, such as a racer name, a dash and the formatted time.
                    racerLapLists[position] = AppGlobals.database.getLapDao().getLapsByRacer(dayText);
                    ArrayAdapter adapter = (ArrayAdapter) racerSpinners[position].getAdapter();
                    adapter.clear();
                    List<Spanned> list = new ArrayList<>();
                    for (Lap lap : racerLapLists[position]) {
                        Spanned label = Main3Activity.buildSpannedLabel(lap.racerName + " - " + Main3Activity.formatTime(lap.laptime), lap.racerCode, lap.racerColor);
                        list.add(label);
                    }
                    adapter.addAll(list);
                    adapter.notifyDataSetChanged();
                    racerSpinners[position].setAdapter(adapter);
                    racerSpinners[position].setSelection(0, true);
                } else {
                    Race race = (Race)parent.getItemAtPosition(pos);
                    ArrayAdapter adapter = (ArrayAdapter) racerSpinners[position].getAdapter();
                    adapter.clear();
                    // Laps recorded after this race's start; these labels show only the racer,
                    // without a time.
                    racerLapLists[position] = AppGlobals.database.getLapDao().getLapsAfter(race.startTime);
                    List<Spanned> list = new ArrayList<>();
                    for (Lap lap : racerLapLists[position]) {
                        Spanned label = Main3Activity.buildSpannedLabel(lap.racerName, lap.racerCode, lap.racerColor);
                        list.add(label);
                    }
                    adapter.addAll(list);
                    adapter.notifyDataSetChanged();
                    racerSpinners[position].setAdapter(adapter);
                    racerSpinners[position].setSelection(0, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        racerSpinners[position] = v.findViewById(R.id.chart_spinner_racer);
        List<String> racerList = new ArrayList<>(4);
        // Starts empty; the race listener fills it with labels built in the same order as
        // racerLapLists.
        final ArrayAdapter<String> adapter3 = new ArrayAdapter<>(context, R.layout.spinner_item, android.R.id.text1, racerList);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        racerSpinners[position].setAdapter(adapter3);
        racerSpinners[position].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // pos maps straight into racerLapLists because the labels were added in that
                // list's order.
                Lap lap = racerLapLists[position].get(pos);
                lap.lapNumber = lap.racerColor;
                selectedLaps[position] = lap;
                // The swatch takes the selected lap's racer color.
                swatchViews[position].setBackgroundColor(lap.racerColor);
                ChartFragment fragment = Main3Activity.controllers.chartFragment;
                //  chart is ready once any row has a lap selected
                fragment.ready = selectedLaps[0] != null || selectedLaps[1] != null || selectedLaps[2] != null || selectedLaps[3] != null;
                AppGlobals.logDebug(":::MyListAdapter", "selected: " + lap.timestamp + " / " + lap.racerName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        return v;
    }

    /**
     * Returns each day spinner to its placeholder, which fires the clearing branch for rows whose
     * day had changed; all four rows must have been bound by getView first, since each spinner is
     * dereferenced.
     */
    public void resetSelections() {
        daySpinners[0].setSelection(0);
        daySpinners[1].setSelection(0);
        daySpinners[2].setSelection(0);
        daySpinners[3].setSelection(0);
    }

}
