// A plain stand-in for the ColorSeekBar library, not the real one: a bar of colours drawn along
// the view's width; touching or dragging along it picks the colour under the finger and reports it
// to the listener.
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a fixed gradient through eight colours and, as the finger moves, picks the blended colour
 * at a position from 0 to 100. Unlike the library, the constructors read no XML attributes, so
 * colour seeds or bar and thumb sizes set in a layout have no effect here, and there is no alpha
 * bar.
 */
public class ColorSeekBar extends View {

    /**
     * Called with the picked position (0 at the left edge to MAX_POSITION at the right), the
     * colour picked before this change and the colour now picked.
     */
    public interface OnColorChangeListener {
        void onColorChangeListener(int position, int color1, int color2);
    }

    public static final int MAX_POSITION = 100;
    private static final int[] COLORS = {0xFF000000, 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00,
            0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFFFFFF};

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangeListener listener;
    private int position;
    private int color = COLORS[0];

    public ColorSeekBar(Context context) {
        super(context);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The colour at a position, blended between the two nearest colours of the bar.
     */
    private static int colorAt(int position) {
        float f = position * (COLORS.length - 1) / (float) MAX_POSITION;
        int i = Math.min((int) f, COLORS.length - 2);
        float t = f - i;
        int a = COLORS[i], b = COLORS[i + 1];
        return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minHeight = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(minHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        barPaint.setShader(new LinearGradient(getPaddingLeft(), 0, w - getPaddingRight(), 0,
                COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        float top = getPaddingTop(), bottom = getHeight() - getPaddingBottom();
        float barTop = top + (bottom - top) / 3, barBottom = bottom - (bottom - top) / 3;
        canvas.drawRect(left, barTop, right, barBottom, barPaint);
        float x = left + (right - left) * position / MAX_POSITION;
        float radius = (bottom - top) / 2;
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(color);
        canvas.drawCircle(x, (top + bottom) / 2, radius * 0.8f, thumbPaint);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setColor(Color.GRAY);
        canvas.drawCircle(x, (top + bottom) / 2, radius * 0.8f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float width = getWidth() - getPaddingLeft() - getPaddingRight();
                if (width <= 0) return true;
                float f = (event.getX() - getPaddingLeft()) / width;
                int newPosition = Math.round(Math.max(0f, Math.min(1f, f)) * MAX_POSITION);
                if (newPosition != position) {
                    int oldColor = color;
                    position = newPosition;
                    color = colorAt(position);
                    invalidate();
                    if (listener != null)
                        listener.onColorChangeListener(position, oldColor, color);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP)
                    performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
