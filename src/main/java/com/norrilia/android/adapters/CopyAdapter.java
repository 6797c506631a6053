/*
 * Lists the subtasks of one task so the user can pick where the tasks in the activity's origins
 * are copied, stepping down into subtasks and back up. current holds the task being shown, and
 * init says whether it is loaded; clearing init makes the next getCurrent call reload current from
 * the controller by its id, or by id 0 when current is null. goDeepClicked and goBack both change
 * current and clear init before notifyDataSetChanged, so the redraw uses the reloaded task.
 * copyClicked hands origins and the chosen subtask to the controller and closes the activity.
 */
package com.norrilia.android.adapters;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilia.android.activities.Copy;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;

public class CopyAdapter extends BaseAdapter {

	Copy context;
	TaskController controller;
	Task current;
	/**
	 * False means current is stale and must be fetched again by getCurrent before it is read.
	 */
	boolean init=false;//not initialized
	ListView lv;
	public CopyAdapter(Copy parent,TaskController controller, ListView list){

		this.controller=controller;
		this.context=parent;	
		this.lv=list;
		current=null;
		init=false;
	}

	@Override
	public int getCount() {
		// Zero while no task is loaded or the loaded task has no subtask list, so the list is
		// simply empty.
		Task cur=getCurrent();

		int count=0;
		if(cur!=null){
			if(cur.getSubTasks()!=null)
				count = cur.getSubTasks().size();
		}

		return count;

	}

	@Override
	public Object getItem(int position) {
		Task cur=getCurrent();
		if(cur!=null)
			return cur.getSubTaskAtPosition(position);
		else
			return null;	
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; rows are told apart by position only.
		return 0;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {

		final ViewHolder holder;

		// Used to indicate whether a brand new view for the row has been inflated
		if (row == null) {
			row = newView(parent);

			holder = new ViewHolder();
			holder.row=row;
			holder.title = (TextView) row.findViewById(R.id.title);
			holder.goDeep = (Button) row.findViewById(R.id.goDeep);
			holder.goDeepLayout=(RelativeLayout) row.findViewById(R.id.goDeepLayout);

			row.setTag(holder);

		} else {
			holder = (ViewHolder) row.getTag();
		}

		Task cur=getCurrent();
		// ListView asks only for positions below getCount, which is zero when cur is null, so cur
		// is loaded here.
		Task task =cur.getSubTaskAtPosition(position);

		// Populate the text
		holder.title.setText(task.getName());
		
		holder.pos=position;
		// Hidden first, so a recycled row that showed the arrow hides it unless this target has
		// subtasks.
		holder.goDeepLayout.setVisibility(View.GONE);

		// Rows that cannot receive the copy are greyed out, and lose the listeners a recycled row
		// may still hold from a task that could receive it.
		if(context.canCopyTaskTo(task)){
			holder.title.setTextColor(context.getColorFilter(R.attr.editTextColor));
			// Clicking the title or the row copies into this task
			holder.title.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					copyClicked(position);
				}
			});				
			holder.row.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					copyClicked(position);				
				}

			});	

			// Only targets that have subtasks get the arrow for stepping into them.
			if(task.getSubtasksCount()>0){
				holder.goDeepLayout.setVisibility(View.VISIBLE);
				holder.goDeepLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						goDeepClicked(position);
					}
				});
				holder.goDeep.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						goDeepClicked(position);
					}
				});

			}
		}else{ 			
			holder.title.setOnClickListener(null);
			holder.row.setOnClickListener(null);
			holder.title.setTextColor(context.getColorFilter(R.attr.colorDivider));	
		}

		return row;
	}
	protected void goDeepClicked(int position) {		
		ChecklistLogger.event(context,"task","copy-goDeep",null,null);
		Task cur=getCurrent();		
		// A null subtask at this position moves the list one level up instead.
		Task into=cur.getSubTaskAtPosition(position);
		if(into==null)
			goBack();
		else{
			// After this, getCurrent reloads the tapped subtask through getTasksList with its id,
			// bringing its own subtasks for the redraw.
			current=into;
			init=false;
			notifyDataSetChanged();
		}
	}
	/**
	 * Caches the row's views and the position bound to it; getView attaches its own listeners
	 * rather than this onClick.
	 */
	class ViewHolder implements View.OnClickListener{

		int pos;
		TextView title;
		View row;
		Button goDeep;
		RelativeLayout goDeepLayout;

		@Override
		public void onClick(View v) {
			copyClicked(pos);
		}
	}	
	
	protected void copyClicked(int position) {
		// Logs the copy together with the number of tasks being copied.
		ChecklistLogger.event(context,"task","copied",null,new Long(context.origins.size()));
		Task cur=getCurrent();
		// Copies every task in origins into the subtask at this position, then closes the picker.
		controller.copyTasks(context.origins,cur.getSubTaskAtPosition(position));		
		context.finish();
		context.transitionBack();
	}
	
	/**
	 * Returns the cached task while init is set; otherwise loads by the current task's id, or 0 at
	 * the top, e.g. after stepping into a subtask with id 42, the next call fetches
	 * getTasksList(42) and caches it.
	 */
	private Task getCurrent(){

		if(init)
			return current;
		else{
			long parent=0;
			if(current!=null)
				parent=current.getId();

			current=controller.getTasksList(parent);
			init=true;
			return current;
		}
	}
	private View newView(ViewGroup parent) {
		// Inflated without attaching, because the ListView adds the returned row itself.
		return context.getLayoutInflater().inflate(R.layout.row_move,parent,false);
	}

	public void goBack() {
		ChecklistLogger.event(context, "task", "copy-goBack", null, null);
		Task cur=getCurrent();
		// A null current or one without a name counts as the top level, so going back there closes
		// the picker.
		if(cur==null||cur.getName()==null){
			//we are already at the top, exit
			context.finish();
			context.transitionBack();
		}else{
			// Steps up to the parent of the shown task; init is cleared so the parent is reloaded
			// with its subtasks.
			Task parent=controller.getTask(cur.getParentId());
			current=parent;
			init=false;
			notifyDataSetChanged();
		}	

	}

}
