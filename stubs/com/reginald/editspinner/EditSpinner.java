// A plain stand-in for the EditSpinner library, not the real one: an editable text field whose
// drop-down lists all its choices when the field is clicked, built on AutoCompleteTextView.
package com.reginald.editspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class EditSpinner extends AutoCompleteTextView {
    public EditSpinner(Context context) {
        super(context);
        init();
    }

    public EditSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Typing one character narrows the choices; a click shows them all.
        setThreshold(1);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (getAdapter() != null && getAdapter().getCount() > 0 && !isPopupShowing()) {
            showDropDown();
        }
        return handled;
    }
}
