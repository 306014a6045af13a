/*
 * An image button that tints its image yellow while it is pressed and goes back to tintColor when
 * the touch ends or is cancelled; normal click handling is kept.
 */
package com.selletor.colortrax;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

public class MyImageButton extends AppCompatImageButton {
    public MyImageButton(Context context) {
        super(context);
        setColorFilter(tintColor);
    }

    public MyImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorFilter(tintColor);
    }

    /**
     * Field initializers run before the constructor bodies, so both constructors apply 0. A later
     * change shows only at the next release or cancel.
     */
    public int tintColor = 0;

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if(motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            setColorFilter(0xFFFFFF00);
        } else if(motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            setColorFilter(tintColor);
        }
        return super.onTouchEvent(motionEvent);
    }
}
