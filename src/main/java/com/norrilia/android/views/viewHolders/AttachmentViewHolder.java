/*
 * Row holder for one attachment: binding copies the title and item id of the adapter's header item
 * at the position into the row, and clicks pass that id back to the adapter's main object. A tap
 * on the delete icon asks it to remove the attachment, and a tap anywhere else asks it to view it.
 * While the main object's multi-selector is selectable, the row is hidden and nothing is bound.
 */
package com.norrilia.android.views.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrilia.android.adapters.ChecklistBaseAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.views.SmartlistItem;
import com.norrilia.android.views.multi.SwappingHolder;

public class AttachmentViewHolder
	extends SwappingHolder
	implements BaseViewHolder, View.OnClickListener {

    public SmartlistItem data;
	public long itemId;
    public LinearLayout row;

	public ImageView icon;
	public TextView filename;
	public ImageView delete;
	
	ChecklistBaseAdapter adapter;

    /**
     * All four views share this holder as their click listener, so onClick tells them apart by
     * view id.
     */
    public AttachmentViewHolder(ChecklistBaseAdapter adapter, View view) {
		super(view);

    	this.adapter = adapter;

        this.row = (LinearLayout) view;
        this.icon = (ImageView) view.findViewById(R.id.attachmentIcon);
        this.filename = (TextView) view.findViewById(R.id.filename);
        this.delete = (ImageView) view.findViewById(R.id.delete);
                    	
        this.row.setOnClickListener(this);
        this.icon.setOnClickListener(this);
        this.filename.setOnClickListener(this);
        this.delete.setOnClickListener(this);
    }
	
	@Override
	public void onClick(View v) {
		//~ reset cursor
		adapter.main.cursor = -1;
		
		// Only the delete icon removes; the row, icon and file name all open the attachment.
		if (v.getId() == R.id.delete) {
			adapter.main.clickedRemoveAttachment(this.itemId);
		} else {
			adapter.main.clickedViewAttachment(this.itemId);
		}
	}

	@Override
	public void onBindViewHolder(int position) {
		if (adapter.main.mMultiSelector != null
				&& adapter.main.mMultiSelector.isSelectable()) {
			// The hidden branch leaves data and itemId as they were from the previous bind.
			this.row.setVisibility(View.GONE);
		} else {
			this.row.setVisibility(View.VISIBLE);

			int color = R.attr.editTextColor;
			adapter.main.tint(delete, color);
			adapter.main.tint(icon, color);

			this.data = adapter.mHeaderViews.get(position);
			
			this.filename.setText(this.data.title);
	        
	        // onClick sends this id, so it must be kept in step with the item bound to the row.
	        this.itemId = this.data.itemId;
		}
	}

}
