/*
 * Shows the subtasks of parentTask as checklist rows for the DeepLink activity, drawing rows that
 * have subtasks or notes in bold. setTask swaps parentTask and redraws. Tapping a row with content
 * opens another DeepLink for that subtask through showSubtasks; tapping a row without content, or
 * any row's check area, asks through offerCustomize whether to call the activity's customize.
 * getItem and getItemId give null and 0, so rows are handled by position only.
 */
package com.norrilia.android.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilia.android.activities.DeepLink;
import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.models.Task;
import com.norrilia.android.views.CheckedImageView;

public class DeepLinkAdapter extends BaseAdapter {

	DeepLink context;
	
	/**
	 * Null until setTask is called; getCount then returns 0, so getView is not reached.
	 */
	Task parentTask=null;
	
	public DeepLinkAdapter(DeepLink ctxt){
		context = ctxt;
	}
	
	@Override
	public int getCount() {		
		if (parentTask != null)
			return parentTask.getSubTasksSize();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Holds the row's views, found once at inflation and reused through the row's tag when the
	 * list recycles the row.
	 */
	class ViewHolder {
		RelativeLayout checkLayout;
		ImageView check;
		TextView title;
		Button more;
		RelativeLayout moreLayout;

		ImageView importanceIndicator;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		final ViewHolder holder;

		if (row == null) {
			row = newView(position,parent);
			
			holder = new ViewHolder();
			holder.checkLayout = (RelativeLayout)row.findViewById(R.id.checkLayout);
			// The check view is a CheckedImageView, kept under its ImageView type.
			holder.check=(CheckedImageView)row.findViewById(R.id.check);
			holder.title = (TextView) row.findViewById(R.id.title);
			holder.more = (Button) row.findViewById(R.id.more);
			holder.moreLayout = (RelativeLayout) row.findViewById(R.id.moreLayout);
			holder.importanceIndicator = (ImageView) row.findViewById(R.id.important);
			row.setTag(holder);	

		} else
			holder = (ViewHolder) row.getTag();

		Task item = parentTask.getSubTaskAtPosition(position);

		// Populate the text
		holder.title.setText(item.getName());
		
		// Content means at least one subtask or some notes; it decides both the bold title and
		// what a row tap does.
		boolean hasContent= (item.getSubTasks().size() > 0 || item.hasNotes());
		if (hasContent){
			//has subtasks or notes
			holder.title.setTypeface(null, Typeface.BOLD);
		}
		else
			//no content -> not bold!		
			holder.title.setTypeface(null, Typeface.NORMAL);
		
		// Both colours are set on each bind because a recycled row may still show the marker of
		// its previous item.
		if (item.isImportant())
			holder.importanceIndicator.setBackgroundColor(Color.rgb(234,111,114));
		else
			holder.importanceIndicator.setBackgroundColor(Color.rgb(196,214,229));

		// Config more
		holder.moreLayout.setVisibility(View.GONE);

		// Selection
		row.setBackgroundColor(Color.WHITE);
	
		// The check area and the check view open the same customize prompt.
		holder.checkLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				offerCustomize();
			}
		});
		holder.check.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				offerCustomize();
			}
		});
		
		// only if the item has notes or subtasks, we display it...
		row.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {	
				// hasContent is captured at bind time, so a recycled row acts on its latest item.
				if(hasContent)
					showSubtasks(position);
				else
					offerCustomize();	
			}
		});	

		return row;
	}
	
	/**
	 * Only OK calls context.customize; Cancel just dismisses the dialog.
	 */
	private void offerCustomize(){
		new AlertDialog.Builder(context)
		.setTitle(context.getResources().getString(R.string.page_template_confirmCustomize_title))
		.setMessage(context.getResources().getString(R.string.page_template_confirmCustomize_message))
		.setNegativeButton(context.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
				return;
			}
		})
		.setPositiveButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();							
				context.customize();						
			}
		})
		.create().show();		
	}
	

	private View newView(int position,ViewGroup parent) {
		// Always the same layout, whatever the position.
		return context.getLayoutInflater().inflate(R.layout.row_checklist_item,parent,false);
	}

	/**
	 * Opens another DeepLink for the tapped subtask with the same template. The request code
	 * SHOW_SUBTASKS_REQUEST identifies the result in the activity.
	 */
	public void showSubtasks(int position) {	
		Intent i = new Intent(context,DeepLink.class);
		i.putExtra("task", parentTask.getSubTaskAtPosition(position));
		i.putExtra("template", context.template);
		context.startActivityForResult(i,Globals.SHOW_SUBTASKS_REQUEST);
		context.transitionInto();

	}
	
	/**
	 * A null task empties the list, since getCount then returns 0.
	 */
	public void setTask(Task task) {
		parentTask=task;
		this.notifyDataSetChanged();
	}

}
