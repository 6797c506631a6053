package com.norrilia.android.views.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.RemindersController;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker for the reminder dialog. parent and date must be set before it is shown. The picked
 * date goes back as "yyyy-MM-dd" through parent.onDialogDateSet, which reopens the reminder
 * dialog; cancelling hands back the date it started with, so the reminder dialog reopens
 * unchanged.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public ReminderDialog.ReminderDialogListener parent;

    public Date date;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }

        return new DatePickerDialog(getActivity(), R.style.ChecklistAlertDialogTheme, this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);

        if (parent != null) {
            parent.onDialogDateSet(RemindersController.taskDateFormatter.format(calendar.getTime()));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (parent != null && date != null) {
            parent.onDialogDateSet(RemindersController.taskDateFormatter.format(date));
        }
    }
}
