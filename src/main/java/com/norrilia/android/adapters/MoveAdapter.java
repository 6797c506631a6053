/*
 * Lists the subtasks of one task so the user can pick a new parent for the tasks in the activity's
 * origins, stepping down into subtasks and back up. current holds the shown task and init says
 * whether it is loaded; clearing init makes the next getCurrent call refetch current by its id, or
 * by id 0 when it is null. goDeepClicked and goBack change current and clear init before
 * notifyDataSetChanged, so the redraw reads the reloaded task. moveClicked hands origins and the
 * chosen subtask to the controller, sets a result and closes the activity.
 */
package com.norrilia.android.adapters;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilia.android.activities.Move;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;

public class MoveAdapter extends BaseAdapter {

	Move context;
	TaskController controller;
	Task current;
	/**
	 * False means current must be fetched again by getCurrent before it is read.
	 */
	boolean init=false;//not initialized
	ListView lv;
	public MoveAdapter(Move parent,TaskController controller, ListView list){

		this.controller=controller;
		this.context=parent;	
		this.lv=list;
		current=null;
		init=false;
	}

	@Override
	public int getCount() { 
		// Zero while no task is loaded or the loaded task has no subtask list.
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
		// All rows report id 0; they are told apart by position.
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
		Task task =cur.getSubTaskAtPosition(position);

		if(task==null)
			row=null;
		else{			

			// Populate the text
			holder.title.setText(task.getName());

			holder.pos=position;
			// Targets the activity rejects are greyed and lose their listeners, since a recycled
			// row may still carry listeners from a valid target.
			if(context.canMoveTaskTo(task)){
				holder.title.setTextColor(context.getColorFilter(R.attr.editTextColor));
				// Clicking the title or the row moves into this task
				holder.title.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						moveClicked(position);
					}
				});				
				holder.row.setOnClickListener(new OnClickListener(){

					@Override 
					public void onClick(View v) {
						moveClicked(position);				
					}

				});		

				// The arrow and its layout show only for targets with subtasks, and are hidden
				// otherwise because the row may be recycled.
				if(task.getSubtasksCount()>0){
					holder.goDeepLayout.setVisibility(View.VISIBLE);
					holder.goDeep.setVisibility(View.VISIBLE);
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
	
				}else{
					holder.goDeepLayout.setVisibility(View.GONE);
					holder.goDeep.setVisibility(View.GONE);
				}
			}else{
				holder.title.setOnClickListener(null);				
				holder.row.setOnClickListener(null);	

				holder.title.setTextColor(context.getColorFilter(R.attr.colorDivider));
				holder.goDeepLayout.setVisibility(View.GONE);
				holder.goDeep.setVisibility(View.GONE);
			}
		}

		return row;
	}
	protected void goDeepClicked(int position) {
		ChecklistLogger.event(context,"task","move-goDeep",null,null);
		Task cur=getCurrent();		
		// A null subtask at this position sends the list one level up instead.
		Task into=cur.getSubTaskAtPosition(position);
		if(into==null)
			goBack();
		else{
			// With init cleared, getCurrent reloads this subtask by its id so its own subtasks
			// fill the list.
			current=into;
			init=false;
			notifyDataSetChanged();
		}
	}
	/**
	 * Caches the row's views and its bound position; getView sets its own listeners rather than
	 * using this onClick.
	 */
	class ViewHolder implements View.OnClickListener{

		int pos;
		TextView title;
		View row;
		Button goDeep;
		RelativeLayout goDeepLayout;

		@Override
		public void onClick(View v) {
			moveClicked(pos);
		}
	}	

	protected void moveClicked(int position) {
		ChecklistLogger.event(context,"task","moved",null,null);
		Task cur=getCurrent();
		// Moves every task in origins under the subtask at this position.
		controller.moveTasks(context.origins,cur.getSubTaskAtPosition(position));	
		Intent intent = context.getIntent();
		// Hands result code 1024 and the activity's own intent back to the caller before closing.
		context.setResult(1024,intent);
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
		return context.getLayoutInflater().inflate(R.layout.row_move,parent,false);
	}

	public void goBack() {
		ChecklistLogger.event(context, "task", "move-goBack", null, null);
		Task cur=getCurrent();
		// A null current or one without a name is the top level, so going back there closes the
		// picker.
		if(cur==null||cur.getName()==null){
			//we are already at the top, exit
			context.finish();
			context.transitionBack();
		}else{
			// Steps up to the parent of the shown task, which the next getCurrent reloads with its
			// subtasks.
			Task parent=controller.getTask(cur.getParentId());
			current=parent;
			init=false;
			notifyDataSetChanged();
		}	

	}

}
