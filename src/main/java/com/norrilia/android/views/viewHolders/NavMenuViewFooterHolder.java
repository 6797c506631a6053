/*
 * Holder for a footer entry of the navigation menu: binding takes the adapter's footer item at the
 * position and shows its title and icon drawable. The item's id becomes the row's view id. A tap
 * on the row passes that view id to switchCommand, so the menu command travels with the view
 * itself.
 */
package com.norrilia.android.views.viewHolders;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrilia.android.adapters.ChecklistBaseAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.views.SmartlistItem;
import com.norrilia.android.views.multi.SwappingHolder;

public class NavMenuViewFooterHolder
		extends SwappingHolder
		implements BaseViewHolder, View.OnClickListener {

    public SmartlistItem data;
    public LinearLayout row;

	public TextView title;
	public ImageView icon;
	
	ChecklistBaseAdapter adapter;

    public NavMenuViewFooterHolder(ChecklistBaseAdapter adapter, View view) {
		super(view);

    	this.adapter = adapter;

        this.row = (LinearLayout) view;
        this.title = (TextView) view.findViewById(R.id.title);
        this.icon = (ImageView) view.findViewById(R.id.icon);
                    	
        // Only the row is registered for clicks, so v in onClick is always the row, carrying the
        // id set at bind.
        this.row.setOnClickListener(this);
    }
	
	@Override
	public void onClick(View v) {
		//~ reset cursor
		adapter.main.cursor = -1;
		
		//~ switch
		adapter.main.switchCommand(v.getId());
	}

	@Override
	public void onBindViewHolder(int position) {
		this.data = adapter.getFooter(position);
		
		this.title.setText(this.data.title);
		Drawable drawable = adapter.main.getResources().getDrawable(this.data.icon);
		this.icon.setImageDrawable(drawable);

        // Tints the icon white whatever the drawable's own colors.
        this.icon.setColorFilter(Color.WHITE);
		
		this.row.setId(this.data.id);

	}

}
