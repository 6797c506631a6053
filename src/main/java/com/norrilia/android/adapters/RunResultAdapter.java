/*
 * Feeds the task results in RunResultActivity's list to a RecyclerView, one row_run_result layout
 * each. Every position reports the single view type, and each bind passes its position on to the
 * RunResultViewHolder; getRun gives the result at a position, or null outside the list.
 */
package com.norrilia.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrilia.android.activities.RunResultActivity;
import com.norrilia.android.base.R;
import com.norrilia.android.models.RunTaskResult;
import com.norrilia.android.views.viewHolders.RunResultViewHolder;

public class RunResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	private static final int RUN_TYPE_DEFAULT = 1;

	public RunResultActivity main;
	
	public RunResultAdapter(RunResultActivity runResultActivity) {
		main=runResultActivity;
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
			View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_run_result, parent, false);
			holder = new RunResultViewHolder(this,rowView);

		}
		return holder;
	}
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// - get data from your dataset at this position
		// - replace the contents of the view with that element

		if(holder instanceof RunResultViewHolder){
			// Only RunResultViewHolder holders are bound; any other holder is left as it was.
			RunResultViewHolder pHolder=(RunResultViewHolder)holder;
			pHolder.onBindViewHolder(position);
		}
	}

	@Override
	public int getItemCount() {
		// The count is read from the activity's list on each call, so changes to that list need a
		// notify call to show.
		return main.list.size();
	}

	public RunTaskResult getRun(int position) {
		// Positions outside the list, such as -1 or getItemCount(), give null.
		return position>=0 && position<getItemCount() && main.list!=null ? main.list.get(position) : null;
	}

}
