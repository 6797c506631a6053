/*
 * Shows campaigns from the WizardCards activity's list in a RecyclerView. Every position reports
 * the card view type, so rows are inflated from row_wizard_card and bound by position through
 * WizardCardViewHolder. A HEADERS offset, currently zero, separates adapter positions from list
 * indices in both the count and the campaign lookup.
 */
package com.norrilia.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrilia.android.activities.WizardCards;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Campaign;
import com.norrilia.android.views.viewHolders.WizardBaseViewHolder;
import com.norrilia.android.views.viewHolders.WizardCardViewHolder;
import com.norrilia.android.views.viewHolders.WizardDefaultViewHolder;

public class WizardAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Number of leading rows before the campaigns. It is added in getItemCount and subtracted in
	 * getCampaign, so both must change together.
	 */
	private static final int HEADERS = 0;
	private static final int WIZARD_TYPE_CARD = 1;
	private static final int WIZARD_TYPE_DEFAULT = 2;

	public WizardCards main;

	public WizardAdapter(WizardCards main) {
		this.main = main;
	}

	@Override
	public int getItemViewType(int position) {
		return WIZARD_TYPE_CARD;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(
			ViewGroup parent, int viewType) {
		// create a new view
		WizardBaseViewHolder vh = null;

		// getItemViewType returns only WIZARD_TYPE_CARD, so the card branch is the one taken; an
		// unknown type returns null.
		if (viewType == WIZARD_TYPE_DEFAULT) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.row_wizard_default, parent,
							false);
			vh = new WizardDefaultViewHolder(this, v);
		} else if (viewType == WIZARD_TYPE_CARD) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row_wizard_card, parent, false);
			vh = new WizardCardViewHolder(this, v);
		}
		return vh;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,
			final int position) {
		// - get element from your dataset at this position
		// - replace the contents of the view with that element
		if (holder instanceof WizardCardViewHolder) {
			WizardCardViewHolder pHolder = (WizardCardViewHolder) holder;

			pHolder.onBindViewHolder(position);
		} else if (holder instanceof WizardDefaultViewHolder) {
			WizardDefaultViewHolder pHolder = (WizardDefaultViewHolder) holder;

			pHolder.onBindViewHolder(position);
		}
	}

	@Override
	public int getItemCount() {

		return (main != null && main.list != null ? HEADERS
				+ main.list.size() : 0);
	}

	/**
	 * With three campaigns, positions 0 to 2 map to list indices 0 to 2 and position 3 returns
	 * null. A missing list gives a count of 0, so every position returns null.
	 */
	public Campaign getCampaign(int position) {
		if (position < 0 || position >= getItemCount()) {
			return null;
		}
		return main.list.get(position - HEADERS);
	}

}
