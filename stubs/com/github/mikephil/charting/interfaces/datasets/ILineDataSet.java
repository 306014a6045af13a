// A plain stand-in for the MPAndroidChart renderer, not the real library: what a line chart reads
// of one of its lines.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.DashPathEffect;
import android.graphics.Typeface;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    void setDrawValues(boolean enabled);

    boolean isDrawValuesEnabled();

    int getColor();

    float getLineWidth();

    /** Null for a solid line. */
    DashPathEffect getDashPathEffect();

    float getCircleRadius();

    int getCircleColor();

    boolean isDrawCircleHoleEnabled();

    float getValueTextSize();

    int getValueTextColor();

    Typeface getValueTypeface();
}
