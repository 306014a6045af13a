// A plain stand-in for the MPAndroidChart renderer, not the real library: a View that draws each data set
// of its LineData as a plain line through its points, fitted to the view, with the left axis'
// labels and limit lines and a legend. It does not zoom or scroll; a tap on a point (or on empty
// chart space) is reported to its OnChartValueSelectedListener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends View {

    private static final int Y_LABEL_COUNT = 6;
    private static final int X_LABEL_COUNT = 6;
    /** Room below the lowest value, in percent of the value range. */
    private static final float SPACE_BOTTOM = 10f;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private LineData data;
    private OnChartValueSelectedListener selectionListener;
    private boolean scaleEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean touchEnabled = true;
    private boolean doubleTapToZoomEnabled = true;
    private int maxVisibleValueCount = 100;
    private boolean drawBorders = false;
    private float borderWidth = 1f;
    private int borderColor = Color.BLACK;
    private boolean drawGridBackground = false;
    private float maxHighlightDistance = 500f;

    // the value range the view shows, from the data at setData / notifyDataSetChanged
    private float xMin = 0f, xMax = 1f, yMin = 0f, yMax = 1f;

    private float downX, downY;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Null after clear() or before any setData. */
    public LineData getLineData() {
        return data;
    }

    /** Drops the data, so the chart shows nothing until the next setData. */
    public void clear() {
        data = null;
        invalidate();
    }

    /** Takes in entries added to the data sets since setData: the shown range is worked out again. */
    public void notifyDataSetChanged() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        if (data != null) {
            for (ILineDataSet set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
        }
        if (xMin > xMax) {
            xMin = 0f;
            xMax = 1f;
            yMin = 0f;
            yMax = 1f;
        }
        if (xMax == xMin) {
            xMax = xMin + 1f;
        }
        if (yMax == yMin) {
            yMax = yMin + 1f;
        }
        float range = yMax - yMin;
        yMax += range * axisLeft.getSpaceTop() / 100f;
        yMin -= range * SPACE_BOTTOM / 100f;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /**
     * Only stored: no code in this stub reads it, while in the library it turns pinch zoom on or
     * off for both axes.
     */
    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /**
     * Only stored here; in the library it allows or blocks zooming along the y axis.
     */
    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    /** With touch off, taps are not reported. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * Only stored here; in the library it lets a double tap zoom the chart in.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    /** This view always shows all of its data fitted to its size, so fitting it only redraws. */
    public void fitScreen() {
        invalidate();
    }

    /** Point values are written only while the data has fewer points than this. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    /** In dp. */
    public void setBorderWidth(float width) {
        borderWidth = width;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }

    /** The farthest a tap may be from a point to select it, in dp. */
    public void setMaxHighlightDistance(float distance) {
        maxHighlightDistance = distance;
    }

    // ---- drawing ----

    private float dp(float value) {
        return value * density;
    }

    private float px(float x) {
        RectF r = viewPortHandler.getContentRect();
        return r.left + (x - xMin) / (xMax - xMin) * r.width();
    }

    private float py(float y) {
        RectF r = viewPortHandler.getContentRect();
        return r.bottom - (y - yMin) / (yMax - yMin) * r.height();
    }

    private String axisLabel(YAxis axis, float value) {
        if (axis.getValueFormatter() != null) {
            return axis.getValueFormatter().getFormattedValue(value, axis);
        }
        return plainNumber(value);
    }

    private static String plainNumber(float value) {
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return String.format("%.1f", value);
    }

    private void textStyle(float sizeDp, int color, android.graphics.Typeface typeface) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setTextSize(dp(sizeDp));
        paint.setColor(color);
        paint.setTypeface(typeface);
    }

    private List<ILineDataSet> dataSets() {
        return data == null ? new ArrayList<ILineDataSet>() : data.getDataSets();
    }

    /** The legend's rows, each a list of data set indexes. */
    private List<List<Integer>> legendRows(float width) {
        List<List<Integer>> rows = new ArrayList<>();
        List<ILineDataSet> sets = dataSets();
        textStyle(legend.getTextSize(), legend.getTextColor(), legend.getTypeface());
        float maxWidth = width * legend.getMaxSizePercent();
        float rowWidth = 0f;
        List<Integer> row = null;
        for (int i = 0; i < sets.size(); i++) {
            float w = legendEntryWidth(sets.get(i));
            if (row == null || (legend.isWordWrapEnabled() && rowWidth + w > maxWidth && !row.isEmpty())) {
                row = new ArrayList<>();
                rows.add(row);
                rowWidth = 0f;
            }
            row.add(i);
            rowWidth += w;
        }
        return rows;
    }

    private float legendEntryWidth(ILineDataSet set) {
        String label = set.getLabel() == null ? "" : set.getLabel();
        return dp(legend.getFormSize()) + dp(legend.getFormToTextSpace()) + paint.measureText(label) + dp(legend.getXEntrySpace());
    }

    private float legendRowHeight() {
        return Math.max(dp(legend.getFormSize()), dp(legend.getTextSize())) + dp(4f);
    }

    /** Works out the content rectangle from the view's size, the labels and the legend. */
    private void prepareContentRect() {
        float pad = dp(8f);
        float yLabelWidth = 0f;
        textStyle(axisLeft.getTextSize(), axisLeft.getTextColor(), axisLeft.getTypeface());
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float value = yMin + (yMax - yMin) * i / (Y_LABEL_COUNT - 1);
            yLabelWidth = Math.max(yLabelWidth, paint.measureText(axisLabel(axisLeft, value)));
        }
        float xLabelHeight = dp(xAxis.getTextSize()) + dp(4f);
        float legendHeight = legendRows(getWidth() - 2 * pad).size() * legendRowHeight();
        float top = pad + (xAxis.getPosition() == XAxis.XAxisPosition.TOP ? xLabelHeight : 0f);
        float bottom = getHeight() - pad - legendHeight - (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? xLabelHeight : 0f);
        viewPortHandler.getContentRect().set(pad + yLabelWidth + dp(4f), top, getWidth() - pad, Math.max(top, bottom));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        prepareContentRect();
        RectF r = viewPortHandler.getContentRect();

        if (drawGridBackground) {
            paint.reset();
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(r, paint);
        }
        drawAxes(canvas, r);
        if (axisLeft.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas, r);
        }
        List<ILineDataSet> sets = dataSets();
        int points = 0;
        for (ILineDataSet set : sets) {
            points += set.getEntryCount();
        }
        for (int i = 0; i < sets.size(); i++) {
            drawDataSet(canvas, sets.get(i), i, points < maxVisibleValueCount);
        }
        if (!axisLeft.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas, r);
        }
        if (drawBorders) {
            paint.reset();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            paint.setStrokeWidth(dp(borderWidth));
            canvas.drawRect(r, paint);
        }
        drawLegend(canvas, r);
    }

    private void drawAxes(Canvas canvas, RectF r) {
        // left axis: labels and horizontal grid lines
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float value = yMin + (yMax - yMin) * i / (Y_LABEL_COUNT - 1);
            float y = py(value);
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.reset();
                paint.setColor(Color.GRAY);
                paint.setStrokeWidth(dp(0.5f));
                canvas.drawLine(r.left, y, r.right, y, paint);
            }
            textStyle(axisLeft.getTextSize(), axisLeft.getTextColor(), axisLeft.getTypeface());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(axisLabel(axisLeft, value), r.left - dp(4f), y + paint.getTextSize() / 3f, paint);
        }
        if (axisLeft.isDrawAxisLineEnabled()) {
            paint.reset();
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(dp(1f));
            canvas.drawLine(r.left, r.top, r.left, r.bottom, paint);
        }

        // x axis: labels and vertical grid lines, at least the granularity apart
        float step = (xMax - xMin) / (X_LABEL_COUNT - 1);
        if (xAxis.isGranularityEnabled() && xAxis.getGranularity() > 0f) {
            step = (float) Math.ceil(step / xAxis.getGranularity()) * xAxis.getGranularity();
        }
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        for (float value = xMin; value <= xMax + step / 1000f; value += step) {
            float x = px(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.reset();
                paint.setColor(Color.GRAY);
                paint.setStrokeWidth(dp(0.5f));
                canvas.drawLine(x, r.top, x, r.bottom, paint);
            }
            textStyle(xAxis.getTextSize(), xAxis.getTextColor(), xAxis.getTypeface());
            paint.setTextAlign(Paint.Align.CENTER);
            float y = bottom ? r.bottom + dp(2f) + paint.getTextSize() : r.top - dp(4f);
            canvas.drawText(plainNumber(value), x, y, paint);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.reset();
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(dp(1f));
            float y = bottom ? r.bottom : r.top;
            canvas.drawLine(r.left, y, r.right, y, paint);
        }
    }

    private void drawLimitLines(Canvas canvas, RectF r) {
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = py(line.getLimit());
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(dp(line.getLineWidth()));
            paint.setPathEffect(line.getDashPathEffect());
            Path path = new Path();
            path.moveTo(r.left, y);
            path.lineTo(r.right, y);
            canvas.drawPath(path, paint);
            if (line.getLabel() != null) {
                textStyle(line.getTextSize(), line.getTextColor(), line.getTypeface());
                float textY = line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP
                        ? y - dp(line.getLineWidth()) - dp(2f)
                        : y + dp(line.getLineWidth()) + dp(2f) + paint.getTextSize();
                canvas.drawText(line.getLabel(), r.left + dp(4f), textY, paint);
            }
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, int index, boolean valuesAllowed) {
        if (set.getEntryCount() == 0) {
            return;
        }
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(dp(set.getLineWidth()));
        paint.setPathEffect(set.getDashPathEffect());
        Path path = new Path();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) {
                path.moveTo(px(e.getX()), py(e.getY()));
            } else {
                path.lineTo(px(e.getX()), py(e.getY()));
            }
        }
        canvas.drawPath(path, paint);

        IValueFormatter formatter = data.getValueFormatter();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float x = px(e.getX());
            float y = py(e.getY());
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, dp(set.getCircleRadius()), paint);
            if (set.isDrawCircleHoleEnabled()) {
                paint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, dp(set.getCircleRadius()) / 2f, paint);
            }
            if (valuesAllowed && set.isDrawValuesEnabled()) {
                String text = formatter != null
                        ? formatter.getFormattedValue(e.getY(), e, index, viewPortHandler)
                        : plainNumber(e.getY());
                textStyle(set.getValueTextSize(), set.getValueTextColor(), set.getValueTypeface());
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text, x, y - dp(set.getCircleRadius()) - dp(3f), paint);
            }
        }
    }

    private void drawLegend(Canvas canvas, RectF r) {
        List<ILineDataSet> sets = dataSets();
        float pad = dp(8f);
        List<List<Integer>> rows = legendRows(getWidth() - 2 * pad);
        float rowHeight = legendRowHeight();
        float y = getHeight() - pad - rows.size() * rowHeight;
        for (List<Integer> row : rows) {
            textStyle(legend.getTextSize(), legend.getTextColor(), legend.getTypeface());
            float rowWidth = 0f;
            for (int i : row) {
                rowWidth += legendEntryWidth(sets.get(i));
            }
            float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER
                    ? (getWidth() - rowWidth) / 2f : pad;
            float centreY = y + rowHeight / 2f;
            for (int i : row) {
                ILineDataSet set = sets.get(i);
                float form = dp(legend.getFormSize());
                paint.setColor(set.getColor());
                if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                    canvas.drawCircle(x + form / 2f, centreY, form / 2f, paint);
                } else {
                    canvas.drawRect(x, centreY - form / 2f, x + form, centreY + form / 2f, paint);
                }
                paint.setColor(legend.getTextColor());
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x + form + dp(legend.getFormToTextSpace()), centreY + paint.getTextSize() / 3f, paint);
                x += legendEntryWidth(set);
            }
            y += rowHeight;
        }
    }

    // ---- taps ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    performClick();
                    tapAt(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Reports the point nearest to (x, y), if one lies within the highlight distance, as selected;
     * otherwise reports that nothing is selected.
     */
    private void tapAt(float x, float y) {
        if (selectionListener == null) {
            return;
        }
        prepareContentRect();
        List<ILineDataSet> sets = dataSets();
        Entry nearest = null;
        int nearestSet = -1;
        float nearestDistance = dp(maxHighlightDistance);
        for (int s = 0; s < sets.size(); s++) {
            ILineDataSet set = sets.get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float d = (float) Math.hypot(px(e.getX()) - x, py(e.getY()) - y);
                if (d <= nearestDistance) {
                    nearestDistance = d;
                    nearest = e;
                    nearestSet = s;
                }
            }
        }
        if (nearest != null) {
            selectionListener.onValueSelected(nearest, new Highlight(nearest.getX(), nearest.getY(), nearestSet));
        } else {
            selectionListener.onNothingSelected();
        }
    }
}
