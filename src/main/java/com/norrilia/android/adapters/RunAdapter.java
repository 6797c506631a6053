/*
 * Feeds the runs in RunsActivity's list to a RecyclerView, with one row_run layout for each run.
 * Every position reports the single view type, and each bind passes its position on to the view
 * holder; getRun gives the run at a position, or null outside the list.
 */
package com.norrilia.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrilia.android.activities.RunsActivity;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Run;
import com.norrilia.android.views.viewHolders.RunDefaultViewHolder;
import com.norrilia.android.views.viewHolders.RunViewDefaultViewHolder;

public class RunAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	private static final int RUN_TYPE_DEFAULT = 1;

	public RunsActivity main;
	
	public RunAdapter(RunsActivity runsActivity) {
		main=runsActivity;
	}

	@Override
	public int getItemViewType(int position) {

		return RUN_TYPE_DEFAULT;
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Stays null for any view type other than RUN_TYPE_DEFAULT, the only type getItemViewType
		// returns.
		RecyclerView.ViewHolder holder = null;

		if(viewType==RUN_TYPE_DEFAULT){
			View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_run, parent, false);
			holder = new RunViewDefaultViewHolder(this,rowView);

		}
		return holder;
	}
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// - get data from your dataset at this position
		// - replace the contents of the view with that element

		if(holder instanceof RunDefaultViewHolder){
			// Only holders of type RunDefaultViewHolder are bound; any other holder is left as it
			// was.
			RunDefaultViewHolder pHolder=(RunDefaultViewHolder)holder;
			pHolder.onBindViewHolder(position);
		}
	}

	@Override
	public int getItemCount() {
		// The count comes straight from the activity's list, so changes to it need a notify call
		// to show.
		return main.list.size();
	}

	public Run getRun(int position) {
		// Positions outside the list, such as -1 or getItemCount(), give null.
		return position>=0 && position<getItemCount() ? main.list.get(position) : null;
	}

}
