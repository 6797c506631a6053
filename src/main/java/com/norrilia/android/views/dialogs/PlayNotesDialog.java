/*
 * The host activity becomes the listener when it attaches, if it implements
 * PlayNotesDialogListener, and it is dropped again on detach. onCreateDialog builds an alert
 * around the notes view and fills it with the text given to setNotes. It shows the dialog so the
 * window can be widened, then puts the cursor at the end. Save passes the edited text to the
 * listener, and Cancel only closes the dialog.
 */
package com.norrilia.android.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.norrilia.android.base.R;
import com.norrilia.android.utils.CopyPasteActionMode;

/**
 * Edit dialog for the notes of the current step of a run (activities.PlayerActivity). The host
 * activity is the listener. setNotes, when called, must run before the dialog is created.
 */
public class PlayNotesDialog extends DialogFragment {

    /**
     * Kept as a field so the Save handler, which runs later, can read the edited text.
     */
    EditText text;
    String txt;

    public void setNotes(String txt) {
        this.txt = txt;
    }

    /* The activity that shows this dialog must implement this interface. */
    public interface PlayNotesDialogListener {
        public void onDialogSaveClick(String notes);
    }

    PlayNotesDialogListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity that does not implement the interface is accepted without error, and Save
        // then reports nothing.
        if (context instanceof PlayNotesDialogListener) {
            mListener = (PlayNotesDialogListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_notes)
                .setNeutralButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.menu_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // mListener is null after onDetach, so a late click is dropped and not
                        // sent to a detached activity.
                        if (mListener != null) {
                            mListener.onDialogSaveClick(text.getText().toString());
                        }
                    }
                });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_notes, null);
        text = (EditText) view.findViewById(R.id.text);
        // A null txt, when setNotes was never called, leaves the field empty.
        text.setText(txt);
        text.setCustomSelectionActionModeCallback(new CopyPasteActionMode());
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // 90% of the screen width, as the other edit dialogs
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // For example, a screen 1080 pixels wide gives 972; the cast drops any fraction.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        dialog.getWindow().setAttributes(lp);
        // Puts the cursor after the existing text, so typing adds to it.
        text.setSelection(text.getText().length());

        return dialog;
    }
}
