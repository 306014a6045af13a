// A plain stand-in for the MPAndroidChart renderer, not the real library: told when a tap on the chart
// lands on a point or on empty chart space.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
