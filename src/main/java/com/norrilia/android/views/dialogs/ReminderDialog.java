/*
 * Picks a reminder date, time and repeat rule for a task and returns them through
 * ReminderDialogListener. The caller runs setSelected with the current values, sets isCreated and
 * the listener, and then shows the dialog; onCreateDialog turns the stored strings into display
 * text and wires up the fields and buttons. The date and time fields do not edit themselves; they
 * pass the current value to the listener so it can open a picker. The hour, tomorrow and week
 * buttons overwrite both selectedDate and selectedTime through setSelect, and the Set button
 * returns the three stored strings as they stand.
 */
package com.norrilia.android.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.RemindersController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.StringUtils;

import java.util.Calendar;
import java.util.Date;

public class ReminderDialog extends DialogFragment implements AdapterView.OnItemSelectedListener {

    public static final String REMINDER_DIALOG = "REMINDER_DIALOG";

    BaseActivity context = null;
    UserController userController;

    /**
     * Holds the five repeat labels; each position lines up with the repeat mapping in
     * onCreateDialog and with Task.REPEAT_OPTIONS as read in onItemSelected.
     */
    String[] spinnerArray = new String[5];
    Spinner repeat;
    Button hour, tomorrow, week;
    EditText dueDate, dueTime;
    /**
     * Strings in the task date and time storage formats; these, not the display text, are what the
     * Set button returns.
     */
    public String selectedDate, selectedTime;
    /**
     * Read only in onCreateDialog, where true adds a Clear button, so it must be set before the
     * dialog is created.
     */
    public boolean isCreated = false;
    ImageButton help;

    ReminderDialogListener mListener;

    public void setListener(ReminderDialogListener listener) {
        mListener = listener;
    }

    String selectedRepeat;

    /**
     * Must be called before onCreateDialog. It supplies context and userController, which the
     * preset buttons rely on; a dialog the system recreated takes them from its activity instead.
     */
    public void setSelected(final BaseActivity context, final String dueDate,
                            final String dueDateTime, final String reminderType) {
        this.context = context;
        // A new controller is made on every call; it supplies the default notification time used
        // by the tomorrow and week presets.
        userController = new UserController(context);

        selectedDate = dueDate;
        selectedTime = dueDateTime;
        // If either value is missing, both are replaced, so the dialog starts with a full pair:
        // tomorrow at the user's default notification time.
        if (StringUtils.isEmpty(selectedDate) || StringUtils.isEmpty(selectedTime)) {
            // This also logs a "tomorrow" reminder event, even though no button was pressed.
            setDueDateTomorrow();
        }
        this.selectedRepeat = reminderType;
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface ReminderDialogListener {
        public void onDialogSaveClick(String dueDate, String dueTime, String reminderType);
        public void onDialogCancelClick();
        public void onDialogDeleteClick();
        public void onDialogDateSet(String selectedDate);
        public void onDialogTimeSet(String selectedTime);
        public void onDialogDateClick(Date selectedDate);
        public void onDialogTimeClick(Date selectedTime);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After a rotation or a process restore the system recreates the dialog without calling
        // setSelected.
        if (context == null) {
            // A recreated dialog takes its context from the host activity, which must be a
            // BaseActivity for this cast to succeed.
            context = (BaseActivity) getActivity();
            userController = new UserController(context);
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.common_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            // Sends the stored strings, not the display text, so values from
                            // presets or setSelected come back in storage format.
                            mListener.onDialogSaveClick(selectedDate, selectedTime, selectedRepeat);
                        }
                    }
                });

        // The Clear button is added only when isCreated is true, and it only notifies the
        // listener.
        if (isCreated) {
            builder.setNegativeButton(R.string.menu_reminders_clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mListener != null) {
                        mListener.onDialogDeleteClick();
                    }
                }
            });
        }

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_reminder, null);

        dueDate = (EditText) view.findViewById(R.id.dueDate);

        try {
            // A selectedDate that is null or fails to parse leaves the field blank; the exception
            // is swallowed and the dialog still builds.
            Date dateDueDate = RemindersController.taskDateFormatter.parse(selectedDate);
            String sDueDate = RemindersController.fullDisplayDateFormatter.format(dateDueDate);
            dueDate.setText(sDueDate);
        } catch (Exception ex) {
            // ignore
        }
        // TYPE_NULL stops the keyboard from opening, so the field works only as a trigger for the
        // listener's picker.
        dueDate.setInputType(InputType.TYPE_NULL);
        dueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        // The first tap on an unfocused field gives it focus instead of a click, so the focus
        // listener opens the picker then; later taps arrive as clicks.
        dueDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showDatePicker();
                }
            }
        });

        dueTime = (EditText) view.findViewById(R.id.dueTime);
        try {
            Date dateDueTime = RemindersController.taskTimeFormatter.parse(selectedTime);
            String sDueDateTime = RemindersController.fullDisplayTimeFormatter.format(dateDueTime);
            dueTime.setText(sDueDateTime);
        } catch (Exception ex) {
            // ignore
        }
        dueTime.setInputType(InputType.TYPE_NULL);
        dueTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });
        dueTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showTimePicker();
                }
            }
        });

        repeat = (Spinner) view.findViewById(R.id.repeat);
        String sRepeat = getString(R.string.page_reminder_repeat) + ": ";
        spinnerArray[0] = sRepeat + getString(R.string.page_reminder_none);
        spinnerArray[1] = sRepeat + getString(R.string.page_reminder_daily);
        spinnerArray[2] = sRepeat + getString(R.string.page_reminder_weekly);
        spinnerArray[3] = sRepeat + getString(R.string.page_reminder_monthly);
        spinnerArray[4] = sRepeat + getString(R.string.page_reminder_annually);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        repeat.setAdapter(adapter);
        repeat.setOnItemSelectedListener(this);
        // Any value other than the four named rules, including null, selects position 0; for
        // example, "weekly" selects position 2.
        int selected = 0;
        if (StringUtils.equals(selectedRepeat, "daily")) {
            selected = 1;
        } else if (StringUtils.equals(selectedRepeat, "weekly")) {
            selected = 2;
        } else if (StringUtils.equals(selectedRepeat, "monthly")) {
            selected = 3;
        } else if (StringUtils.equals(selectedRepeat, "annually")) {
            selected = 4;
        }
        repeat.setSelection(selected);

        this.help = (ImageButton) view.findViewById(R.id.menu_help);

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChecklistLogger.event(context, "help", "reminders", null, null);
                String url = "https://support.example/knowledgebase/articles/278479";
                String title = getResources().getString(R.string.page_faq_title);
                if (isAdded()) OpenBrowser.navigateTo(context, url, title);
            }
        });

        hour = (Button) view.findViewById(R.id.menu_reminder_hour);
        hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDueDateHour();
            }
        });

        tomorrow = (Button) view.findViewById(R.id.menu_reminder_tomorrow);
        tomorrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDueDateTomorrow();
            }
        });

        week = (Button) view.findViewById(R.id.menu_reminder_week);
        week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDueDateWeek();
            }
        });

        builder.setView(view);

        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Writes one instant into both storage strings and, once the views exist, into both display
     * fields. Before onCreateDialog the views are null, so only the strings are set, which is why
     * setSelected can call this early.
     */
    private void setSelect(Date target) {
        selectedDate = RemindersController.taskDateFormatter.format(target);
        selectedTime = RemindersController.taskTimeFormatter.format(target);
        if (dueDate != null) {
            final String sDueDate = RemindersController.fullDisplayDateFormatter.format(target);
            dueDate.setText(sDueDate);
        }
        if (dueTime != null) {
            final String sDueTime = RemindersController.fullDisplayTimeFormatter.format(target);
            dueTime.setText(sDueTime);
        }
    }

    private void setDueDateHour() {
        ChecklistLogger.event(context, "reminder", "hour", null, null);
        Calendar cal = Calendar.getInstance();
        // Adding to HOUR_OF_DAY rolls over the date, so 23:30 becomes 00:30 on the next day.
        cal.add(Calendar.HOUR_OF_DAY, 1);
        Date target = cal.getTime();
        setSelect(target);
    }

    private void setDueDateTomorrow() {
        ChecklistLogger.event(context, "reminder", "tomorrow", null, null);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        // Without a controller, the time of day stays at the current clock time.
        if (userController != null) {
            cal = userController.updateWithDefaultNotificationTime(cal);
        }
        Date target = cal.getTime();
        setSelect(target);
    }

    private void setDueDateWeek() {
        ChecklistLogger.event(context, "reminder", "week", null, null);
        Calendar cal = Calendar.getInstance();
        // Moves one week ahead of now; the time of day is then replaced by the user's default
        // notification time.
        cal.add(Calendar.WEEK_OF_YEAR, 1);
        // Has no null check, unlike setDueDateTomorrow. userController is made by setSelected,
        // or by onCreateDialog for a recreated dialog.
        Date target = userController.updateWithDefaultNotificationTime(cal).getTime();
        setSelect(target);
    }

    private void showDatePicker() {
        Date date;
        try {
            // A null or unparsable selectedDate falls back to the current date, so the picker
            // still starts from a valid value.
            date = RemindersController.taskDateFormatter.parse(selectedDate);
        } catch (Exception e) {
            date = new Date();
        }
        if (mListener != null) {
            // The dialog shows no picker itself; the listener receives the starting value and is
            // left to show one.
            mListener.onDialogDateClick(date);
        }
    }

    private void showTimePicker() {
        Date time;
        try {
            // A null or unparsable selectedTime falls back to the current time in the same way.
            time = RemindersController.taskTimeFormatter.parse(selectedTime);
        } catch (Exception e) {
            time = new Date();
        }
        if (mListener != null) {
            mListener.onDialogTimeClick(time);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // A position beyond Task.REPEAT_OPTIONS throws; the error is logged and selectedRepeat
            // keeps its previous value.
            selectedRepeat = Task.REPEAT_OPTIONS[position];
        } catch (Exception e) {
            ChecklistLogger.exception("ReminderDialog.onItemSelected:" + position);
        }
        // The event is logged even when the lookup failed, and it then reports the unchanged
        // value.
        ChecklistLogger.event(context, "reminder", "repeat", selectedRepeat, null);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }
}
