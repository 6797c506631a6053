/*
 * Holder for a home list row with refresh and search icons; binding stores the header item and
 * uses its id as the row's view id. Each click first records the holder's adapter position as the
 * main object's cursor. It then calls switchCommand with the refresh or search menu id for those
 * icons, and with the bound item's id for the row, icon or title.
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

public class HomeViewHolder
		extends RecyclerView.ViewHolder
		implements BaseViewHolder, View.OnClickListener {

    public SmartlistItem data;
    public LinearLayout row;

	public TextView title;
	public ImageView icon;
	
	ChecklistBaseAdapter adapter;
	public ImageView refresh;
	public ImageView search;

    public HomeViewHolder(ChecklistBaseAdapter adapter, View view) {
		super(view);

    	this.adapter = adapter;

        this.row = (LinearLayout) view;
        this.icon = (ImageView) view.findViewById(R.id.icon);
        this.title = (TextView) view.findViewById(R.id.title);
        this.refresh = (ImageView) view.findViewById(R.id.menu_refresh);
        this.search = (ImageView) view.findViewById(R.id.menu_search);

        this.row.setOnClickListener(this);
        this.icon.setOnClickListener(this);
        this.title.setOnClickListener(this);
        this.refresh.setOnClickListener(this);
        this.search.setOnClickListener(this);
    }
	
	@Override
	public void onClick(View v) {
		//~ remember clicked position
		adapter.main.cursor = getAdapterPosition();
		// The cursor already holds this row's position when switchCommand is called;
		// getAdapterPosition gives RecyclerView.NO_POSITION (-1) when the holder has no current
		// position.
		if (v.getId()==R.id.menu_refresh) {
			adapter.main.switchCommand(R.id.menu_refresh);
		} else if(v.getId()==R.id.menu_search) {
			adapter.main.switchCommand(R.id.menu_search);
		} else {
			//~ switch
			adapter.main.switchCommand(data.id);
		}
	}

	@Override
	public void onBindViewHolder(int position) {
		this.data = adapter.mHeaderViews.get(position);
		this.row.setId(this.data.id);

	}

}
