package com.norrilia.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrilia.android.activities.RunsActivity;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Run;
import com.norrilia.android.views.viewHolders.RunDefaultViewHolder;

/**
 * Shows the runs held in the activity's list. Every row uses the same default view type.
 */
public class RunsAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int RUN_TYPE_DEFAULT = 1;

	public RunsActivity main;

	public RunsAdapter(RunsActivity main) {
		this.main = main;
	}

	@Override
	public int getItemViewType(int position) {
		return RUN_TYPE_DEFAULT;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(
			ViewGroup parent, int viewType) {
		// create a new view
		RunDefaultViewHolder vh = null;

		// getItemViewType only ever returns RUN_TYPE_DEFAULT, so this branch always runs.
		if (viewType == RUN_TYPE_DEFAULT) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.row_run, parent, false);
			vh = new RunDefaultViewHolder(this, v);
		}
		return vh;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		// - get element from your dataset at this position
		// - replace the contents of the view with that element
		if (holder instanceof RunDefaultViewHolder) {
			RunDefaultViewHolder pHolder = (RunDefaultViewHolder) holder;

			pHolder.onBindViewHolder(position);
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// The count is read live from the activity's list and the adapter keeps no copy, so
		// observers must be notified after that list changes.
		return main.list.size();
	}

	/**
	 * Returns null for positions outside 0..count-1, such as -1 or a position equal to the count.
	 */
	public Run getRun(int position) {
		if (position < 0 || position >= getItemCount()) {
			return null;
		}
		return main.list.get(position);
	}

}
