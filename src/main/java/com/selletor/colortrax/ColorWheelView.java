/*
 * Draws a fixed 200x200 hue ring around a center swatch and turns touches into a color choice. A
 * touch that starts outside the swatch maps its angle through interpolateColor onto the gradient
 * colors and repaints the swatch. A press that starts in the swatch and is released inside it
 * passes the swatch color to the ColorSelectListener. The centerPressed and centerHighlighted
 * flags carry that press from down to up, and onDraw reads them to outline the swatch.
 */
package com.selletor.colortrax;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

// color wheel: the ring picks a hue, a click in the center circle confirms the color


public class ColorWheelView extends View
{
    private Paint centerPaint;
    private Paint ringPaint;
    private ColorSelectListener listener;
    private int[] gradientColors;
    private boolean centerPressed;      // clicked in circle
    private boolean centerHighlighted;  // on while user's finger stays in central color
    public static int lastColor;        // of selected color

    public ColorWheelView(Context context, ColorSelectListener listener, int colorStartState)
    {
        super(context);
        this.listener = listener;

        // Seven stops with the last equal to the first, so the sweep wraps without a seam and
        // interpolateColor works over six equal segments.
        gradientColors = new int[]
        {
            0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff,
            0xff00ff00, 0xffffff00, 0xffff0000 };
        // Centered at the origin; onDraw translates the canvas to the view center so the sweep
        // turns around the swatch.
        Shader shader = new SweepGradient(0, 0, gradientColors, null);

        // hue gradient ring
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setShader(shader);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(32);

        // center circle showing the selected color
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(colorStartState);
        centerPaint.setStrokeWidth(5);
    }

    /**
     * Rounds to the nearest value, e.g. from 0 to 255 at 0.5 gives 0 + round(127.5) = 128.
     */
    private int lerpChannel( int a, int b, float fraction )
    {
        return a + Math.round( fraction * (b - a));
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        // The radius is measured at mid-stroke: 100 - 16 = 84, so the 32-pixel ring spans 68 to
        // 100 and fits inside the view.
        float r = 100 - ringPaint.getStrokeWidth() * 0.5f;

        canvas.translate(100, 100);

        // hue ring
        canvas.drawOval(new RectF(-r, -r, r, r), ringPaint);

        // center color
        canvas.drawCircle(0, 0, 32, centerPaint);

        // center selection indicator
        if (centerPressed)
        {
            // The color is saved because setAlpha changes it; setColor below restores full alpha,
            // and the style goes back to FILL for the next swatch draw.
            int col = centerPaint.getColor();
            centerPaint.setStyle(Paint.Style.STROKE);

            if (centerHighlighted) centerPaint.setAlpha(0xFF);
            else centerPaint.setAlpha(0x80);

            canvas.drawCircle(0, 0, 32 + centerPaint.getStrokeWidth(), centerPaint);
            centerPaint.setStyle(Paint.Style.FILL);
            centerPaint.setColor(col);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Ignores the measure specs, since the touch and drawing math assume a center at 100,100.
        setMeasuredDimension(200, 200);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX() - 100;
        float y = event.getY() - 100;
        boolean inCenter = Math.sqrt(x * x + y * y) <= 32;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                centerPressed = inCenter;
                if (inCenter)
                {
                    centerHighlighted = true;
                    invalidate();
                    break;
                }
                // outside the center: pick the ring color as on a move

            case MotionEvent.ACTION_MOVE:
                if (centerPressed)
                {
                    // Repaints only when the finger crosses the swatch edge, switching the outline
                    // between full and half alpha.
                    if (centerHighlighted != inCenter)
                    {
                        centerHighlighted = inCenter;
                        invalidate();
                    }
                }
                else
                {
                    float angle = (float) Math.atan2(y, x);
                    // atan2 gives -π..π with y pointing down, so unit is -0.5..0.5; negatives
                    // wrap, e.g. straight above gives -0.25, then 0.75.
                    float unit = angle / 6.283185f;     // angle as a fraction of a full turn

                    if (unit < 0)
                        unit += 1;

                    centerPaint.setColor(interpolateColor(gradientColors, unit));
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (centerPressed) {
                    // Confirms only if the press began and ended in the swatch; sliding out before
                    // release cancels it.
                    if (inCenter) listener.onColorChanged(centerPaint.getColor());
                    centerPressed = false;
                    invalidate();
                }
                break;
        }

        // Returning true keeps the move and up events of the gesture coming to this view.
        super.performClick();
        return true;
    }


    public void setColor( final int color)
    {
        centerPaint.setColor( color );
        invalidate();
    }


    // color at position unit [0...1] along the gradient colors
    private int interpolateColor( int[] colors, float unit)
    {
        if (unit <= 0) return colors[0];
        if (unit >= 1) return colors[colors.length - 1];

        // E.g. unit 0.75 gives p = 4.5, so i = 4 and the color is halfway between colors[4] and
        // colors[5]; the bounds checks above keep i + 1 in range.
        float p = unit * (colors.length - 1);
        int i = (int) p;
        p -= i;

        // now p is just the fractional part [0...1] and i is the index
        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = lerpChannel(Color.alpha(c0), Color.alpha(c1), p);
        int r = lerpChannel(Color.red(c0), Color.red(c1), p);
        int g = lerpChannel(Color.green(c0), Color.green(c1), p);
        int b = lerpChannel(Color.blue(c0), Color.blue(c1), p);
        // Static, so it is shared by all instances, and only ring picks update it.
        lastColor = Color.argb(a, r, g, b);
        return lastColor;
    }


}
