/*
 * Holder for a login-expired row on the dashboard, whose views binding leaves unchanged. A tap on
 * the row, icon or title records the adapter position as the main object's cursor and logs a login
 * event. It then calls goToHome with null on the main object's activity, which must be a
 * BaseActivity for the cast to succeed.
 */
package com.norrilia.android.views.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.adapters.ChecklistBaseAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.views.SmartlistItem;

public class LoginExpiredViewHolder
		extends RecyclerView.ViewHolder
		implements BaseViewHolder, View.OnClickListener {

    public SmartlistItem data;
    public LinearLayout row;

	public TextView title;
	public ImageView icon;
	
	ChecklistBaseAdapter adapter;

    public LoginExpiredViewHolder(ChecklistBaseAdapter adapter, View view) {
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
		//~ remember clicked position
		adapter.main.cursor = getAdapterPosition();
		
		//~ track
		ChecklistLogger.event(adapter.main.context, "dashboard", "login-expired", "login", null);
		
		//~ switch
		((BaseActivity)adapter.main.getActivity()).goToHome(null);
	}

	/**
	 * No position-dependent data is shown, so the row keeps whatever its layout set.
	 */
	@Override
	public void onBindViewHolder(int position) {

	}

}
