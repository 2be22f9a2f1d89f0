/*
 * Dialog preference that edits a stored int with a NumberPicker limited to 0 through 50. The
 * picker is built fresh in onCreateDialogView, seeded from the current value in onBindDialogView,
 * and read back only when the dialog closes with a positive result. Every setValue call also
 * persists the number, so the in-memory value and the stored preference change together.
 */
package com.miribex.carryumbrellawidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {

    /**
     * These bounds are applied only to the picker in the dialog; setValue itself stores any int it
     * is given.
     */
    public static final int MIN_VALUE = 0;
    public static final int MAX_VALUE = 50;

    private NumberPicker numPicker;
    private int value;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateDialogView() {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        numPicker = new NumberPicker(getContext());
        numPicker.setLayoutParams(params);

        final FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(numPicker);

        return dialogView;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        numPicker.setMinValue(MIN_VALUE);
        numPicker.setMaxValue(MAX_VALUE);
        numPicker.setValue(getValue());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // Cancelling leaves the stored value unchanged; clearFocus commits a number still being
        // typed in the picker before getValue reads it.
        if (positiveResult) {
            numPicker.clearFocus();
            setValue(numPicker.getValue());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An XML default that is missing falls back to 0.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the persisted int is read with MIN_VALUE as its fallback; otherwise the
        // XML default, which onGetDefaultValue has boxed as an Integer, is stored.
        setValue(restoreValue ? getPersistedInt(MIN_VALUE) : (Integer) defaultValue);
    }

    public void setValue(int value) {
        this.value = value;
        persistInt(this.value);
    }

    public int getValue() {
        return this.value;
    }
}
