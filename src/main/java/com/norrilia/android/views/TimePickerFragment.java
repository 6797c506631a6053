package com.norrilia.android.views;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.RemindersController;
import com.norrilia.android.views.dialogs.ReminderDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * Time picker for the reminder dialog. parent and time must be set before it is shown. The picked
 * time goes back as "HH:mm" through parent.onDialogTimeSet, which reopens the reminder dialog;
 * cancelling hands back the time it started with, so the reminder dialog reopens unchanged.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public ReminderDialog.ReminderDialogListener parent;

    public Date time;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        if (time != null) {
            calendar.setTime(time);
        }

        return new TimePickerDialog(getActivity(), R.style.ChecklistAlertDialogTheme, this,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        if (parent != null) {
            parent.onDialogTimeSet(RemindersController.taskTimeFormatter.format(calendar.getTime()));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (parent != null && time != null) {
            parent.onDialogTimeSet(RemindersController.taskTimeFormatter.format(time));
        }
    }
}
