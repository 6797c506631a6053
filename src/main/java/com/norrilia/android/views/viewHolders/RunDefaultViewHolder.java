/*
 * Holder for one row of the runs list: binding reads the Run at the position from RunsAdapter and
 * shows its ok and not-ok counts, notes count, start date and time, completion percentage and
 * runner name. The play and view buttons start PlayerActivity or RunResultActivity for the bound
 * run. Both pass the adapter main object's checklist and the run's id.
 */
package com.norrilia.android.views.viewHolders;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrilia.android.activities.PlayerActivity;
import com.norrilia.android.activities.RunResultActivity;
import com.norrilia.android.adapters.RunsAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Run;
import com.norrilia.android.utils.StringUtils;

import java.util.Date;

public class RunDefaultViewHolder
	extends RecyclerView.ViewHolder
	implements View.OnClickListener {

    /**
     * Set at each bind and read by onClick, so the buttons act on the run last bound to this row.
     */
    Run run;
    private final RunsAdapter adapter;
    public View rowView;
	
	TextView txtDate;
	TextView txtOk;
	TextView txtNOk;
	TextView txtCompleted;
	TextView labelCompleted;
	TextView txtNotes;
	TextView txtRunner;
	
	ImageView imgNotes;
	
	ImageButton btnPlay;
	ImageButton btnView;
	
    public RunDefaultViewHolder(RunsAdapter adapter, View v) {
    	super(v);

    	this.adapter = adapter;
        this.rowView = v;

        this.txtDate = (TextView) this.rowView.findViewById(R.id.date_time);
        this.txtOk = (TextView) this.rowView.findViewById(R.id.ok);
        this.txtNOk = (TextView) this.rowView.findViewById(R.id.nok);
        this.txtCompleted = (TextView) this.rowView.findViewById(R.id.completed);
        this.labelCompleted = (TextView) this.rowView.findViewById(R.id.labelCompleted);
        this.txtNotes = (TextView) this.rowView.findViewById(R.id.notes);
        this.txtRunner = (TextView) this.rowView.findViewById(R.id.runner);
        this.imgNotes = (ImageView) this.rowView.findViewById(R.id.labelNotes);

        this.btnPlay = (ImageButton) this.rowView.findViewById(R.id.play);
        this.btnPlay.setOnClickListener(this);

        this.btnView = (ImageButton) this.rowView.findViewById(R.id.view);
        this.btnView.setOnClickListener(this);
    }

    public void onBindViewHolder(int position) {
    	// When getRun returns null, binding is skipped and every view keeps what it showed before.
    	run = this.adapter.getRun(position);
    	if (run != null) {
    		// Concatenating with an empty string turns the count into text; an int passed straight
    		// to setText would be read as a string resource id.
    		this.txtOk.setText("" + run.getOk());
    		this.txtNOk.setText("" + run.getNok());
    		
    		// The count and its icon are hidden together when there are no notes (0 or less).
    		if (run.getNotes()>0) {
    			this.txtNotes.setText("" + run.getNotes());
    			this.txtNotes.setVisibility(View.VISIBLE);
    			this.imgNotes.setVisibility(View.VISIBLE);
    		} else {
    			this.txtNotes.setVisibility(View.GONE);
    			this.imgNotes.setVisibility(View.GONE);
    		}
    		
    		Date date = run.getStart();
    		// With no start date the date text a recycled row may still show is cleared.
    		if (date!=null) {
    			// Medium date and then time, each in the device's locale format, joined by a
    			// space.
    			txtDate.setText(
    					DateFormat.getMediumDateFormat(adapter.main).format(date) + " " +
    					DateFormat.getTimeFormat(adapter.main).format(date));
    		} else {
    			txtDate.setText("");
    		}
    		
	    	// A zero total hides the percentage, which also keeps the division below from dividing
	    	// by zero.
	    	if (run.getTotalTasks()==0) {
	    		this.txtCompleted.setVisibility(View.GONE);       
	    		this.labelCompleted.setVisibility(View.GONE);
	    	} else {
	    		this.txtCompleted.setVisibility(View.VISIBLE);   
	    		this.labelCompleted.setVisibility(View.VISIBLE);

	    		int completed = run.getOk()+run.getNok();
				// Integer division rounds down: 7 ok plus 2 not ok of 12 tasks gives 900 / 12 =
				// 75, shown as "75%".
				int percentComplete = completed * 100 / run.getTotalTasks();
	    		this.txtCompleted.setText(percentComplete + "%");
	    	}
	    	
	    	// An empty contact name shows the string for the user's own run instead.
	    	if (StringUtils.isEmpty(run.getContactName()) ) {
	    		this.txtRunner.setText(R.string.runs_run_you);
	    	} else {
	    		this.txtRunner.setText(run.getContactName());
	    	}
    	}
    }

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.play) {
			//track
	    	ChecklistLogger.event(this.adapter.main.context, "runs", "run", null, null);

	    	//~ switch
	        Intent i = new Intent(this.adapter.main, PlayerActivity.class);
	        i.putExtra("checklist", this.adapter.main.checklist);
	        // Only the player gets openTasks; both targets get the checklist and the run id.
	        i.putExtra("openTasks", run.isOpenTasks());
	    	i.putExtra("runId", run.getId());
	        
            // Play starts for a result, so the main object receives the player's result under
            // request code 1025; view starts without one.
            this.adapter.main.startActivityForResult(i, 1025);

			this.adapter.main.transitionInto();
		}
		else if (v.getId()==R.id.view) {
    		//~ switch
	        Intent i = new Intent(this.adapter.main, RunResultActivity.class);
	        i.putExtra("checklist", this.adapter.main.checklist);
	    	i.putExtra("runId", run.getId());
	        this.adapter.main.startActivity(i);
			this.adapter.main.transitionInto();
		}
	}
}
