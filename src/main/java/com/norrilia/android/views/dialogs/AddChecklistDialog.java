/*
 * Asks for a new checklist's text in an alert dialog and reports the user's choice through
 * AddChecklistDialogListener. setAddChecklist supplies the activity used for logging and for
 * opening the help page, setListener supplies the receiver, and onCreateDialog builds the dialog.
 * Create passes the typed text and Templates reports only the press. A help icon logs an event and
 * opens a help article in the browser.
 */
package com.norrilia.android.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.base.R;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.utils.CopyPasteActionMode;

public class AddChecklistDialog extends DialogFragment {

    public static final String ADD_CHECKLIST_DIALOG = "AddChecklistDialog";

    BaseActivity context = null;
    EditText text;
    String txt;
    ImageButton help;

    /**
     * Only stores the activity; the help button reads it later for its log event and for
     * OpenBrowser.
     */
    public void setAddChecklist(final BaseActivity context) {
        this.context = context;
    }

    public interface AddChecklistDialogListener {
        public void onSaveClick(String text);
        public void onTemplatesClick();
        public void onCancelClick();
    }

    // Use this instance of the interface to deliver action events
    AddChecklistDialogListener mListener;

    public void setListener(AddChecklistDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.menu_create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            // Passes whatever is in the field when the button is pressed,
                            // including an empty string, with no check on it.
                            mListener.onSaveClick(text.getText().toString());
                        }
                    }
                })
                .setNeutralButton(R.string.menu_templates, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            mListener.onTemplatesClick();
                        }
                    }
                });


        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_add_checklist, null);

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

        this.help = (ImageButton) view.findViewById(R.id.menu_help);

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is logged before the isAdded check, so it is recorded even when the
                // browser is not opened.
                ChecklistLogger.event(context, "help", "add-checklist", null, null);
                String url = "https://support.example/knowledgebase/articles/278401";
                String title = getResources().getString(R.string.page_faq_title);
                // isAdded keeps the page from opening after the fragment has been detached from
                // its activity.
                if (isAdded()) OpenBrowser.navigateTo(context, url, title);
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Widens the dialog to 90 percent of the screen width, truncated to whole pixels; a
        // 720-pixel-wide screen gives 648.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        dialog.getWindow().setAttributes(lp);
        // Places the cursor after the existing text, or at position 0 when the field is empty.
        text.setSelection(text.getText().length());

        return dialog;
    }
}
