/*
 * Holder for the row that shows the current task as a checklist. Its title and checkbox come from
 * the adapter main object's currentTask, not from the bound item. Tapping the checkbox logs an
 * event and checks the checklist, asking for confirmation first when the task has more than three
 * subtasks. Tapping the row or the title calls switchCommand with the action bar title layout.
 */
package com.norrilia.android.views.viewHolders;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrilia.android.adapters.ChecklistBaseAdapter;
import com.norrilia.android.base.R;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.views.SmartlistItem;
import com.norrilia.android.views.multi.SwappingHolder;

public class ChecklistViewHolder
	extends SwappingHolder
	implements BaseViewHolder, View.OnClickListener {

    public SmartlistItem data;
	public long itemId;
    public LinearLayout row;

	public TextView title;
	public CheckBox checkbox;
	public ImageView edit;
	
	ChecklistBaseAdapter adapter;

    public ChecklistViewHolder(ChecklistBaseAdapter adapter, View view) {
		super(view);

    	this.adapter = adapter;

        this.row = (LinearLayout) view;
        this.checkbox = (CheckBox) view.findViewById(R.id.check);
        this.title = (TextView) view.findViewById(R.id.taskTitle);
                    	
        this.row.setOnClickListener(this);
        this.checkbox.setOnClickListener(this);
        this.title.setOnClickListener(this);
    }
	
	@Override
	public void onClick(View v) {
		//~ reset cursor
		adapter.main.cursor = -1;
		
		// The logged state is read before checkChecklist runs, and the last value is 0 for a task
		// whose parent id is 0 and 1 otherwise.
		if (v.getId() == R.id.check) {
				ChecklistLogger.event(
					adapter.context, 
					"checklist", 
					"checklist-completed", 
					adapter.main.currentTask.isCompleted() ? "complete" : "open", 
					(long) (adapter.main.currentTask.getParentId() == 0 ? 0 : 1));
				
				// With 4 or more subtasks a dialog confirms first; with 3 or fewer, for example 3,
				// the checklist is checked at once.
				if (adapter.main.currentTask.getSubTasksSize() > 3) {
					new AlertDialog.Builder(adapter.main.context)
						.setTitle(adapter.main.getResources().getString(R.string.popup_confirm))
						.setMessage(adapter.main.getResources().getString(R.string.popup_confirmClearChecklist))
						.setNegativeButton(adapter.main.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The checkbox has already toggled on the tap, so cancelling flips
								// it back to match the unchanged task.
								checkbox.setChecked(!checkbox.isChecked());
		
								dialog.dismiss();
							}
	
						})
						.setPositiveButton(adapter.main.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
	
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
			
								// The dialog is dismissed before the checklist is checked, so it
								// is closed by the time checkChecklist runs.
								adapter.main.checkChecklist();
							}
	
						})
						// Back or a tap outside cancels too, and flips the checkbox back the same way.
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								checkbox.setChecked(!checkbox.isChecked());
							}
						}).create().show();
				} else {
					adapter.main.checkChecklist();			
				}
		} else {
				adapter.main.switchCommand(R.layout.actionbar_title);
		}
	}

	@Override
	public void onBindViewHolder(int position) {
		// data is stored, but the title and checkbox are read from currentTask, so every row bound
		// by this holder shows the same task.
		this.data = adapter.mHeaderViews.get(position);
		
		this.title.setText(adapter.main.currentTask.getName());
		
		this.checkbox.setChecked(adapter.main.currentTask.isCompleted());
	}

}
