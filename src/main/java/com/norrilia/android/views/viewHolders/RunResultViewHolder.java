/*
 * Fills one row of a run's result list. onBindViewHolder takes the adapter's RunTaskResult for the
 * position, writes its name, shows notes only when they are non-empty, and makes exactly one of
 * three status icons visible.
 */
package com.norrilia.android.views.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrilia.android.adapters.RunResultAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.models.RunTaskResult;
import com.norrilia.android.utils.StringUtils;

public class RunResultViewHolder extends RecyclerView.ViewHolder {

    /**
     * View of the row
     */
    public View rowView;

    private final RunResultAdapter adapter;

    TextView txtName;

    TextView txtNotes;

    ImageView imgOK;
    ImageView imgNOK;
    ImageView imgEmpty;

    RunTaskResult result;

    public RunResultViewHolder(RunResultAdapter adapter, View rowView) {
        super(rowView);
        this.adapter = adapter;
        this.rowView = rowView;

        txtName = (TextView) rowView.findViewById(R.id.name);
        txtNotes = (TextView) rowView.findViewById(R.id.notes);
        imgOK = (ImageView) rowView.findViewById(R.id.ok);
        imgNOK = (ImageView) rowView.findViewById(R.id.nok);
        imgEmpty = (ImageView) rowView.findViewById(R.id.empty);
    }

    public void onBindViewHolder(final int position) {
        // When the adapter has no result at this position, nothing below runs and the row keeps
        // whatever an earlier bind showed.
        result = adapter.getRun(position);

        if (result != null) {
            txtName.setText(result.getName());
            // Empty notes are hidden rather than set to empty text, so they take no space; the
            // else branch sets VISIBLE again because a recycled row may have been hidden.
            if (StringUtils.isEmpty(result.getNotes())) {
                txtNotes.setVisibility(View.GONE);
            } else {
                txtNotes.setText(result.getNotes());
                txtNotes.setVisibility(View.VISIBLE);
            }

            // 0 = ok, -1 = not ok, anything else = unanswered
            if (result.getResult() == 0) {
                // Each branch sets all three icons, so a row rebound from -1 to 0 also hides the
                // not-ok icon the earlier bind showed.
                imgOK.setVisibility(View.VISIBLE);
                imgNOK.setVisibility(View.GONE);
                imgEmpty.setVisibility(View.GONE);
            } else if (result.getResult() == -1) {
                imgOK.setVisibility(View.GONE);
                imgNOK.setVisibility(View.VISIBLE);
                imgEmpty.setVisibility(View.GONE);
            } else {
                imgOK.setVisibility(View.GONE);
                imgNOK.setVisibility(View.GONE);
                imgEmpty.setVisibility(View.VISIBLE);
            }
        }
    }
}
