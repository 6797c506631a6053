/*
 * Edits a block of note text in an alert dialog and hands the result back through
 * NotesDialogListener, with no task id attached. setNotes supplies the starting text, setListener
 * supplies the receiver, and onCreateDialog builds the dialog with a Save button and a Cancel
 * button, each of which reports only when a listener is set.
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

public class NotesDialog extends DialogFragment {

    public static final String NOTES_DIALOG = "NotesDialog";

    Context context = null;
    EditText text;
    String txt;

    /**
     * Must be called before the dialog is created, because onCreateDialog copies txt into the
     * field only once.
     */
    public void setNotes(Context context, String txt) {
        this.context = context;
        this.txt = txt;
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface NotesDialogListener {
        public void onNotesDialogSaveClick(String text);
        public void onNotesDialogCancelClick();
    }

    // Use this instance of the interface to deliver action events
    NotesDialogListener mListener;

    public void setListener(NotesDialogListener listener) {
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
                            // Cancel only notifies the listener; the AlertDialog button dismisses
                            // the dialog itself.
                            mListener.onNotesDialogCancelClick();
                        }
                    }
                })
                .setPositiveButton(R.string.menu_save, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       if (mListener != null) {
                           // The text is read when the button is pressed, so edits made in the
                           // field are what gets saved.
                           mListener.onNotesDialogSaveClick(text.getText().toString());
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
        // 1440-pixel-wide screen gives 1296.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        dialog.getWindow().setAttributes(lp);
        // Places the cursor after the existing text so that typing continues the note.
        text.setSelection(text.getText().length());

        return dialog;
    }


}
