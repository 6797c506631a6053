/*
 * Shows search results from a database Cursor in a RecyclerView, one row per cursor row, each
 * inflated from row_search_results. The activity hands in the cursor through setCursor, and
 * binding is left to SearchViewHolder by position. The count stays at zero while no cursor is set.
 */
package com.norrilia.android.adapters;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrilia.android.activities.SearchableActivity;
import com.norrilia.android.base.R;
import com.norrilia.android.views.viewHolders.SearchViewHolder;

public class SearchResultsAdapter extends
		RecyclerView.Adapter<SearchViewHolder> {
	public SearchableActivity context;
	public Cursor cursor;

	public SearchResultsAdapter(SearchableActivity context) {
		this.context = context;

	}

	/**
	 * Only stores the reference, so the list redraws only when the caller notifies the adapter.
	 */
	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.row_search_results, parent, false);
		SearchViewHolder vh = new SearchViewHolder(this, v);
		return vh;
	}

	@Override
	public void onBindViewHolder(SearchViewHolder holder, final int position) {
		holder.onBindViewHolder(position);

	}

	@Override
	public int getItemCount() {
		int size = 0;

		// A null cursor, or any exception thrown by getCount, leaves the size at zero.
		try {
			if (cursor != null) {
				size = cursor.getCount();
			}
		} catch (Exception ex) {

		}

		return size;
	}

}
