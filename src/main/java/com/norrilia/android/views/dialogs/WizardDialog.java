/*
 * The caller hands in the search text through setWizard and the listener through setListener; the
 * listener is not taken from the host activity. onCreateDialog builds an alert with an edit field
 * filled with that text, shows it, widens it to 90% of the screen and moves the cursor to the end.
 * Save sends the edited text to the listener, and Cancel calls onCancelClick. Closing the dialog
 * with back or an outside tap calls neither.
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

/**
 * Edits the search text of the wizard (activities.WizardCards). setWizard and setListener must
 * run before the dialog is created.
 */
public class WizardDialog extends DialogFragment {

    EditText text;
    String search;

    /**
     * The search text is read once, when the dialog is created, so a later call does not change
     * the field.
     */
    public void setWizard(Context context, String search) {
        this.search = search;
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface WizardDialogListener {
        public void onSaveClick(String text);
        public void onCancelClick();
    }

    /**
     * Set only through setListener; while it is null, both buttons just close the dialog.
     */
    WizardDialogListener mListener;

    public void setListener(WizardDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.wizard_search_title)
                .setNeutralButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            mListener.onCancelClick();
                        }
                    }
                })
                .setPositiveButton(R.string.menu_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            // text is the field assigned in onCreateDialog, so it holds whatever
                            // the user typed.
                            mListener.onSaveClick(text.getText().toString());
                        }
                    }
                });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_wizard, null);
        text = (EditText) view.findViewById(R.id.text);
        // A null search leaves the field empty.
        text.setText(search);
        text.setCustomSelectionActionModeCallback(new CopyPasteActionMode());
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // 90% of the screen width, as the other edit dialogs
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // For example, a screen 720 pixels wide gives a dialog 648 pixels wide.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        dialog.getWindow().setAttributes(lp);
        // Puts the cursor after the text, so the user can extend or delete the search straight
        // away.
        text.setSelection(text.getText().length());

        return dialog;
    }
}
