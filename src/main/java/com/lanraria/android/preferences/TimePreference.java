/*
 * Stores a time of day as minutes since midnight in an int preference and edits it through a
 * 24-hour TimePickerDialog. The summary given in XML is kept as a format string, and setMinutes
 * persists the value and fills that format with the time as HH:mm. The dialog reference is cleared
 * on dismiss and the dialog is dismissed on removal.
 */
package com.lanraria.android.preferences;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimePreference extends Preference implements TimePickerDialog.OnTimeSetListener,
        DialogInterface.OnDismissListener {
    TimePickerDialog dialog;
    int minutes;
    String summaryFormat;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The summary must be set, and is used as a String.format pattern with one %s slot, for
        // example "at %s".
        summaryFormat = getSummary().toString();
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        summaryFormat = getSummary().toString();
    }

    public int getMinutes() {
        return minutes;
    }

    @Override
    protected void onClick() {
        // Splits the stored minutes into hours and minutes: 450 opens the picker at 7:30.
        dialog = new TimePickerDialog(getContext(), this, getMinutes() / 60, getMinutes() % 60, true);
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the reference so onPrepareForRemoval dismisses only a dialog that is still
        // showing.
        this.dialog = null;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray elements, int index) {
        // A missing XML default reads as 0, meaning midnight.
        return elements.getInt(index, 0);
    }

    @Override
    protected void onPrepareForRemoval() {
        if (dialog != null)
            dialog.dismiss();
        super.onPrepareForRemoval();
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A null default also falls back to 0.
        int value = defaultValue != null ? (Integer)defaultValue : 0;

        setMinutes(restorePersistedValue ? getPersistedInt(value) : value);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // For example, 13:05 is stored as 13 * 60 + 5 = 785.
        setMinutes(hourOfDay * 60 + minute);
        dialog.dismiss();
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;

        if (shouldPersist()) {
            persistInt(minutes);
        }

        Date date = new Date();
        // Converts back: 785 gives hour 13 and minute 5, so the summary shows "13:05".
        date.setHours(minutes / 60);
        date.setMinutes(minutes % 60);
        date.setSeconds(0);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        setSummary(String.format(summaryFormat, format.format(date)));
    }
}
