/*
 * Shows an editable notes box for one task in an alert dialog and hands the edited text back
 * through ANotesDialogListener. The caller first calls setNotes to supply the task id and starting
 * text, and setListener to supply the receiver; onCreateDialog then builds the dialog from those
 * fields. Save passes the task id with the field's current text, Cancel only reports the cancel,
 * and neither reports anything when no listener is set.
 */
package com.norrilia.android.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.norrilia.android.base.R;
import com.norrilia.android.utils.CopyPasteActionMode;

public class ANotesDialog extends DialogFragment {

    public static final String A_NOTES_DIALOG = "ANotesDialog";

    Context context = null;
    /**
     * Stays -1 until setNotes runs, so a dialog shown without it reports -1 to
     * onANotesDialogSaveClick.
     */
    long taskId = -1;
    EditText text;
    String txt;

    /**
     * Only stores the values, so it must run before the dialog is created: onCreateDialog reads
     * txt once to fill the field, and the Save button reads taskId.
     */
    public void setNotes(Context context, long taskId, String txt) {
        this.context = context;
        this.taskId = taskId;
        this.txt = txt;
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface ANotesDialogListener {
        public void onANotesDialogSaveClick(long taskId, String text);
        public void onANotesDialogCancelClick();
    }

    // Use this instance of the interface to deliver action events
    ANotesDialogListener mListener;

    public void setListener(ANotesDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_notes)
                .setNeutralButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            mListener.onANotesDialogCancelClick();
                        }
                    }
                })
                .setPositiveButton(R.string.menu_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            // The text is read when the button is pressed, so anything typed after
                            // the dialog opened is included.
                            mListener.onANotesDialogSaveClick(taskId,
                                    text.getText().toString());
                        }
                    }
                });

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_notes, null);
        text = (EditText) view.findViewById(R.id.text);
        text.setText(txt);
        text.setCustomSelectionActionModeCallback(new CopyPasteActionMode());
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.show();

        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View vw, boolean hasFocus) {
                if (hasFocus) {
                    // Each time the field gains focus, the window's input mode is set so that the
                    // soft keyboard is shown.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Widens the dialog to 90 percent of the screen width, truncated to whole pixels; a
        // 1080-pixel-wide screen gives 972.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        dialog.getWindow().setAttributes(lp);
        // Puts the cursor after the last character, so typing adds to the end of the existing
        // notes.
        text.setSelection(text.getText().length());

        return dialog;
    }


}
