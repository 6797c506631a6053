/*
 * Lets the user pick a sort order, whether completed items move to the end, and whether to hide
 * items, then returns the three choices through FilterDialogListener. Before the dialog is shown,
 * the caller sets the starting values with setSort, setMoveEnd and setHide and wires up the
 * listener and activity with init. onCreateDialog maps the sort code to a radio button, and the
 * Save button maps the checked button back to a sort code. The move-to-end box is offered only for
 * manual sorting.
 */
package com.norrilia.android.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.base.R;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.log.ChecklistLogger;

public class FilterDialog extends DialogFragment {
    /**
     * Sort codes passed to the listener.
     */
    public static final int SORT_MANUALLY = 0;
    public static final int SORT_ALPHA = 1;
    public static final int SORT_IMPORTANCE = 2;
    public static final int SORT_DUE = 3;
    public static final int SORT_CREATED = 4;

    BaseActivity context = null;
    /**
     * Holds one of the SORT_ codes; as an int field it defaults to 0, which is SORT_MANUALLY.
     */
    int sort;
    /**
     * The caller's saved choice, kept so it can be restored when the user switches back to manual
     * sorting.
     */
    boolean moveEnd = false;
    boolean hide = false;

    RadioGroup radioGroup;

    CheckBox cbMoveEnd;

    CheckBox cbHide;

    ImageButton help;

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setMoveEnd(boolean moveEnd) {
        this.moveEnd = moveEnd;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    FilterDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.menu_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                int i = radioGroup.getCheckedRadioButtonId();
                // A checked id that matches none of the five buttons, such as -1 when nothing is
                // checked, falls back to manual sorting.
                int sort = SORT_MANUALLY;
                if (i == R.id.sort_manually) {
                    sort = SORT_MANUALLY;
                } else if (i == R.id.sort_alpha) {
                    sort = SORT_ALPHA;
                } else if (i == R.id.sort_importance) {
                    sort = SORT_IMPORTANCE;
                } else if (i == R.id.sort_due) {
                    sort = SORT_DUE;
                } else if (i == R.id.sort_created) {
                    sort = SORT_CREATED;
                }
                if (mListener != null) {
                    // cbMoveEnd.isChecked is false whenever a non-manual sort is chosen, because
                    // the change listener unchecks it.
                    mListener.onFilterDialogSaveClick(sort, cbMoveEnd.isChecked(), cbHide.isChecked());
                }
            }
        })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    // No action is needed here: pressing the button dismisses the dialog without
                    // calling the listener.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_filter, null);
        builder.setView(view);

        radioGroup = (RadioGroup) view.findViewById(R.id.radio_sort);
        cbMoveEnd = (CheckBox) view.findViewById(R.id.moveCompleted);
        cbHide = (CheckBox) view.findViewById(R.id.hide);

        int i = 0;
        switch (sort) {
            // A sort value that is none of the SORT_ codes leaves i at 0.
            case SORT_MANUALLY: i = R.id.sort_manually; break;
            case SORT_ALPHA: i = R.id.sort_alpha; break;
            case SORT_IMPORTANCE: i = R.id.sort_importance; break;
            case SORT_DUE: i = R.id.sort_due; break;
            case SORT_CREATED: i = R.id.sort_created; break;
        }
        radioGroup.check(i);
        // The listener is attached after check(i), so the initial selection does not run it; the
        // block below sets the opening state by hand.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                if (i == R.id.sort_manually) {
                    // Switching back to manual restores the caller's moveEnd value, not whatever
                    // the box held before.
                    cbMoveEnd.setChecked(moveEnd);
                    cbMoveEnd.setVisibility(View.VISIBLE);
                } else {
                    cbMoveEnd.setVisibility(View.GONE);
                    // Unchecking the box while it is hidden stops a hidden box from reporting true
                    // on save; for example, choosing alpha sorting with moveEnd true saves false.
                    cbMoveEnd.setChecked(false);
                }
            }
        });
        // This mirrors the listener above so the dialog opens in a consistent state.
        if (sort == SORT_MANUALLY) {
            cbMoveEnd.setVisibility(View.VISIBLE);
            cbMoveEnd.setChecked(moveEnd);
        } else {
            cbMoveEnd.setVisibility(View.GONE);
            cbMoveEnd.setChecked(false);
        }

        cbHide.setChecked(hide);

        help = (ImageButton) view.findViewById(R.id.menu_help);

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // context comes from init, and the event is logged before the isAdded check.
                ChecklistLogger.event(context, "help", "sort-filter", null, null);
                String url = "https://support.example/knowledgebase/articles/1183096";
                String title = getResources().getString(R.string.page_faq_title);
                if (isAdded()) OpenBrowser.navigateTo(context, url, title);
            }
        });

        return builder.create();
    }

    /**
     * Must run before the dialog is shown; without it, Save reports to no one, and the help button
     * passes a null context to the logger and to OpenBrowser.
     */
    public void init(FilterDialogListener mListener, BaseActivity context) {
        this.mListener = mListener;
        this.context = context;
    }

    public interface FilterDialogListener {
        public void onFilterDialogSaveClick(int sort, boolean moveEnd, boolean hide);
    }
}
