/*
 * Holder for a dashboard run row: binding stores the adapter's header item at the position and
 * uses that item's id as the row's view id. A tap on the row, icon or title calls switchCommand
 * with the run menu id, whichever item is bound, and leaves the cursor untouched.
 */
package com.norrilia.android.views.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrilia.android.adapters.ChecklistBaseAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.views.SmartlistItem;

public class DashboardRunViewHolder
		extends RecyclerView.ViewHolder
		implements BaseViewHolder, View.OnClickListener {

    public SmartlistItem data;
    public LinearLayout row;

	public TextView title;
	public ImageView icon;
	
	ChecklistBaseAdapter adapter;

    public DashboardRunViewHolder(ChecklistBaseAdapter adapter, View view) {
		super(view);

    	this.adapter = adapter;

        this.row = (LinearLayout) view;
        this.icon = (ImageView) view.findViewById(R.id.icon);
        this.title = (TextView) view.findViewById(R.id.title);
                    	
        this.row.setOnClickListener(this);
        this.icon.setOnClickListener(this);
        this.title.setOnClickListener(this);
    }
	
	@Override
	public void onClick(View v) {
		//~ switch
		adapter.main.switchCommand(R.id.menu_run);
	}

	@Override
	public void onBindViewHolder(int position) {
		this.data = adapter.mHeaderViews.get(position);
		// The row's view id carries the item's id from here on.
		this.row.setId(this.data.id);

	}

}
