/*
 * Shows one run in a list of runs and opens it on tap. The constructor looks up the row's views
 * and registers the holder as the row's click listener. onBindViewHolder stores the adapter's Run
 * for the position in the run field and fills counts, date and completion. onClick reads that same
 * field to start PlayerActivity for the run, so a click needs a bind to have happened first.
 */
package com.norrilia.android.views.viewHolders;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrilia.android.activities.PlayerActivity;
import com.norrilia.android.adapters.RunAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Run;

import java.util.Date;

public class RunViewDefaultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * View of the row
     */
    public View rowView;

    private final RunAdapter adapter;

    TextView txtDate;

    TextView txtOk;

    TextView txtNOk;

    TextView txtCompleted;

    TextView labelCompleted;

    TextView txtNotes;

    ImageView imgNotes;


    /**
     * Set by every bind, possibly to null, and read by onClick.
     */
    Run run;

    public RunViewDefaultViewHolder(RunAdapter adapter, View rowView) {
        super(rowView);
        this.adapter = adapter;
        this.rowView = rowView;

        txtDate = (TextView) rowView.findViewById(R.id.date_time);
        txtOk = (TextView) rowView.findViewById(R.id.ok);
        txtNOk = (TextView) rowView.findViewById(R.id.nok);
        txtCompleted = (TextView) rowView.findViewById(R.id.completed);
        labelCompleted = (TextView) rowView.findViewById(R.id.labelCompleted);
        txtNotes = (TextView) rowView.findViewById(R.id.notes);
        imgNotes = (ImageView) rowView.findViewById(R.id.labelNotes);

        this.rowView.setOnClickListener(this);
    }

    public void onBindViewHolder(final int position) {
        run = adapter.getRun(position);
        if (run != null) {

            // The empty-string prefix turns the int counts into text; passing an int straight to
            // setText would be taken as a string resource id.
            txtOk.setText("" + run.getOk());
            txtNOk.setText("" + run.getNok());
            // The notes count and its icon show only for one or more notes; zero hides both.
            if (run.getNotes() > 0) {
                txtNotes.setText("" + run.getNotes());
                txtNotes.setVisibility(View.VISIBLE);
                imgNotes.setVisibility(View.VISIBLE);
            } else {
                txtNotes.setVisibility(View.GONE);
                imgNotes.setVisibility(View.GONE);
            }
            final Date date = run.getStart();
            // A null start date clears the date text a recycled row may still show.
            if (date != null) {
                // Date and time use the locale formats of the adapter's main context: a medium
                // date, one space, then the time.
                txtDate.setText(DateFormat.getMediumDateFormat(adapter.main).format(date) + " " + DateFormat.getTimeFormat(adapter.main).format(date));
            } else {
                txtDate.setText("");
            }
            // A run with no tasks hides the completion figure, which also keeps the division below
            // from dividing by zero.
            if (run.getTotalTasks() == 0) {
                txtCompleted.setVisibility(View.GONE);
                labelCompleted.setVisibility(View.GONE);
            } else {
                txtCompleted.setVisibility(View.VISIBLE);
                labelCompleted.setVisibility(View.VISIBLE);

                final int answered = run.getOk() + run.getNok();
                // Integer division rounds down: 3 ok and 1 not ok out of 6 tasks give 400 / 6 =
                // 66%.
                final int percentage = answered * 100 / run.getTotalTasks();
                txtCompleted.setText(percentage + "%");
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // The tap is logged before the player is launched.
        ChecklistLogger.event(adapter.main.context, "runs", "run", null, null);

        final Intent i = new Intent(adapter.main, PlayerActivity.class);

        i.putExtra("checklist", adapter.main.checklist);
        i.putExtra("openTasks", run.isOpenTasks());
        i.putExtra("runId", run.getId());

        // The player opens for result with request code 1025, so its result comes back to
        // adapter.main; the transition animation runs after the start.
        adapter.main.startActivityForResult(i, 1025);
        adapter.main.transitionInto();
    }
}
