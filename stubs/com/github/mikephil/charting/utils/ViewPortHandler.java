// A plain stand-in for the MPAndroidChart renderer, not the real library: the area of the chart view
// that the data is drawn in, in pixels.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }
}
