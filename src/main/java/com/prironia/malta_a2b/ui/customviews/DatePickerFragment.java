/*
 * A dialog fragment that opens a date picker on today's date and hands the confirmed date, as a
 * Date, to the action given to setOnDateSelectAction.
 */
package com.prironia.malta_a2b.ui.customviews;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.monkeytechy.framework.interfaces.TAction;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {
    private TAction<Date> onDateSelect;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Starts from the current moment and replaces only year, month and day, so the resulting
        // Date keeps the current time of day; month is zero-based, as both the picker and
        // Calendar.MONTH use it.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        // Without an action the selection is dropped.
        if (onDateSelect != null) {
            onDateSelect.execute(cal.getTime());
        }
    }

    /**
     * Returns this so the action can be set and the dialog shown in one chained call.
     */
    public DialogFragment setOnDateSelectAction(TAction<Date> onDateSelect) {
        this.onDateSelect = onDateSelect;
        return this;
    }
}
