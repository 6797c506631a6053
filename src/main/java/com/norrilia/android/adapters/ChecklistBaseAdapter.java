/*
 * Backs a RecyclerView whose positions fall in three bands: header items from mHeaderViews, then
 * the current task's subtasks, then footer items from mFooterViews, so with H headers and T tasks
 * a task index is the position minus H and footer i sits at H + T + i. Header and footer items
 * choose their row layout and holder by type, task rows share one layout, and each holder binds
 * itself. While the fragment's multi-selector is selectable, both bands count as empty, which
 * shifts every task row to start at 0. Drag and drop swaps adjacent rows on each move step and
 * asks the fragment to accept the drop, and the task-editing methods here work on the plain
 * subtasks list, which subclasses such as ChecklistAdapter replace with their own list.
 */
package com.norrilia.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrilia.android.base.R;
import com.norrilia.android.fragments.ChecklistBaseFragment;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.StringUtils;
import com.norrilia.android.views.SmartlistItem;
import com.norrilia.android.views.dnd.ItemTouchHelperAdapter;
import com.norrilia.android.views.multi.SwappingHolder;
import com.norrilia.android.views.viewHolders.AttachmentViewHolder;
import com.norrilia.android.views.viewHolders.BaseViewHolder;
import com.norrilia.android.views.viewHolders.ChecklistViewHolder;
import com.norrilia.android.views.viewHolders.DashboardRunViewHolder;
import com.norrilia.android.views.viewHolders.HomeViewHolder;
import com.norrilia.android.views.viewHolders.LoginExpiredViewHolder;
import com.norrilia.android.views.viewHolders.NavMenuViewFooterHolder;
import com.norrilia.android.views.viewHolders.NavMenuViewHeaderHolder;
import com.norrilia.android.views.viewHolders.NotesViewHolder;
import com.norrilia.android.views.viewHolders.SmartListViewHolder;
import com.norrilia.android.views.viewHolders.TaskItemViewHolder;
import com.norrilia.android.views.viewHolders.TemplatesViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ChecklistBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

	/* Context used to inflate views and retrieve resources */
    public final Context context;

    /**
     * Records whether the last toggleSelectAll selected everything; subclasses read and flip it.
     */
    boolean lastSelectAll = false;

    /**
     * Starts at -1 and is only changed and read through setSelectPosition and getSelectPosition.
     */
    int selectPosition = -1;

	/* List view which uses this adapter */
	final RecyclerView listView;

	/* Array containing header views */
	public List<SmartlistItem> mHeaderViews;

	/* Array containing footer views */
	public List<SmartlistItem> mFooterViews;


	/**
	 * The owning fragment supplies currentTask, the multi-selector, the cursor, and the drop and
	 * remove actions used below.
	 */
	public ChecklistBaseFragment main;
    //id of the task being dragged
    Long dndFromTaskId;
    boolean mAllowDnD;

	/**
	 * Constructor
	 *
	 * @param context
	 * 		Context used to inflate our views and load our resources
	 * @param listView
	 * 		ListView which uses this adapter
	 */
	public ChecklistBaseAdapter(ChecklistBaseFragment baseFragment, Context context, RecyclerView listView, boolean allowDnD) {
        this.main = baseFragment;
        this.context = context;
        this.listView = listView;
        this.mHeaderViews = new ArrayList<>();
        this.mFooterViews = new ArrayList<>();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		RecyclerView.ViewHolder holder = null;
		View rowView;
		// A task row has TYPE_TASK and every other type comes from a header or footer item. An
		// unmatched type returns a null holder.
		if (viewType == SmartlistItem.TYPE_TASK) {
			// Inflate a new view
			rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_checklist, parent, false);
			holder = new TaskItemViewHolder(this, rowView, main.mMultiSelector);
		} else {
			if (viewType == SmartlistItem.TYPE_CHECKLIST) {
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_checklist, parent, false);
				holder = new ChecklistViewHolder(this, rowView);
			} else if (viewType == SmartlistItem.TYPE_NOTES) {
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_notes, parent, false);
				holder = new NotesViewHolder(this, rowView);
			} else if (viewType == SmartlistItem.TYPE_SMARTLIST) {
				// TYPE_SMARTLIST and TYPE_DASHBOARD_HINT share the same layout and holder.
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_smartlist, parent, false);
				holder = new SmartListViewHolder(this, rowView);
			} else if (viewType == SmartlistItem.TYPE_DASHBOARD_HINT) {
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_smartlist, parent, false);
				holder = new SmartListViewHolder(this, rowView);
			} else if (viewType == SmartlistItem.TYPE_ATTACHMENT) {
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_attachment, parent, false);
				holder = new AttachmentViewHolder(this, rowView);
			} else if (viewType == SmartlistItem.TYPE_NAV_MENU_HEADER) {
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_nav_menu, parent, false);
				holder = new NavMenuViewHeaderHolder(this, rowView);
			} else if (viewType == SmartlistItem.TYPE_NAV_MENU_FOOTER) {
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_nav_menu, parent, false);
				holder = new NavMenuViewFooterHolder(this, rowView);
			} else if (viewType == SmartlistItem.TYPE_HOME) {
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home, parent, false);
				holder = new HomeViewHolder(this, rowView);
			} else if (viewType == SmartlistItem.TYPE_TEMPLATES) {
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_templates, parent, false);
				holder = new TemplatesViewHolder(this, rowView);
			} else if (viewType == SmartlistItem.TYPE_RUN) {
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_dashboard_run, parent, false);
				holder = new DashboardRunViewHolder(this, rowView);
			} else if (viewType == SmartlistItem.TYPE_LOGIN_EXPIRED) {
				rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_login_expired, parent, false);
				holder = new LoginExpiredViewHolder(this, rowView);
			}
		}
        return holder;

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder pHolder, int position) {
		if (pHolder instanceof BaseViewHolder) {
			BaseViewHolder holder = (BaseViewHolder) pHolder;
			holder.onBindViewHolder(position);
		}
		// the row shows the multi-select mode and selection of the position it now holds
		if (pHolder instanceof SwappingHolder && main.mMultiSelector != null) {
			main.mMultiSelector.bindHolder((SwappingHolder) pHolder, position, pHolder.getItemId());
		}
	}


    public Task getTask(int position){
        // Converts the adapter position to an index into the plain subtasks list; returns null
        // when there is no current task.
        return main.currentTask==null?null:main.currentTask.getSubTaskAtPosition(position-getHeaderCount());
    }

    public List<Task> getSubTasks(){
        return main.currentTask==null?null:main.currentTask.getSubTasks();
    }

    public int getSubTasksSize(){
        return main.currentTask==null?0:main.currentTask.getSubTasksSize();
    }


	public SmartlistItem getHeader(int position) {
		return mHeaderViews.get(position);
	}
	/**
	 * Despite the parameter name, this matches the item's id field, returning the index of the
	 * first match in mHeaderViews or -1.
	 */
	public int getHeaderPositionByType(int viewId){
		if (mHeaderViews!=null) {
			int i =0;
			for (SmartlistItem item : mHeaderViews) {
				if (item instanceof SmartlistItem && item.id==viewId) {
					return i;
				}
				i++;
			}
		}
		return -1;
	}

	public SmartlistItem getFooter(int position) {
		// The footer index is the position past the headers and tasks; with 1 header and 3 tasks,
		// position 4 is footer 0.
		return mFooterViews.get(position-getHeaderCount() - getTasksCount());

	}
	/**
	 * Turns an adapter position into a task index by dropping the header count; header positions
	 * give negative values.
	 */
	public int getPosition(int position) {
		return position-getHeaderCount();
	}

	@Override
	public int getItemCount() {
        // Built from the counting methods, so both a subclass overriding getTasksCount and a
        // selectable multi-selector change the total.
        return getHeaderCount() + getTasksCount() + getFooterCount();
	}

    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
    }

    public int getSelectPosition() {
        return selectPosition;
    }
	public int getTasksCount() {
		return main.currentTask==null?0:main.currentTask.getSubTasksSize();
	}
	/**
	 * Every position conversion in this class and its subclasses goes through this, so switching
	 * selection mode moves each task row by the header list's size while mHeaderViews itself is
	 * kept.
	 */
	public int getHeaderCount(){
		//if header -> header size
		//if selected mode -> 0
		//else header.size
		return main.mMultiSelector==null?mHeaderViews.size():main.mMultiSelector.isSelectable()?0:mHeaderViews.size();
	}
	public int getFooterCount(){
		return main.mMultiSelector==null?mFooterViews.size():main.mMultiSelector.isSelectable()?0:mFooterViews.size();
	}

	public void resetHeaders(){
		mHeaderViews.clear();
	}
	public void resetFooters(){
		mFooterViews.clear();
	}
	/**
	 * Each overload appends to the end of the header list, so headers show in the order they were
	 * added.
	 */
	public void addHeaderSmart(int type,int id, int icon, String title, int counter) {
		SmartlistItem item = new SmartlistItem(type, id, icon, title, counter);
		mHeaderViews.add(item);
	}
	public void addHeaderSmart(int type,int id, int icon, String title) {
		SmartlistItem item = new SmartlistItem(type, id, icon, title);
		mHeaderViews.add(item);
	}
	public void addHeaderSmart(int type,int id, int icon, String title, int counter, int closeId) {
		SmartlistItem item = new SmartlistItem(type, id, icon, title, counter, closeId);
		mHeaderViews.add(item);
	}
    public void addHeaderSmart(int type,String filename, long id){
        SmartlistItem item = new SmartlistItem(type, filename, id);
        mHeaderViews.add(item);
    }
	public void addHeaderSmart(int type, int id){
		SmartlistItem item = new SmartlistItem(type, id);
		mHeaderViews.add(item);
	}
	public void addHeaderSmart(int type){
		SmartlistItem item = new SmartlistItem(type);
		mHeaderViews.add(item);
	}

	public void addFooterSmart(int type,int id, int icon, String title) {
		SmartlistItem item = new SmartlistItem(type, id, icon, title);
		mFooterViews.add(item);
	}

	/**
	 * The three remove methods differ only in the field they match (itemId, id or type); each
	 * drops only the first match and returns the index it held, or -1 when nothing matched.
	 */
	public int removeHeaderByItemId(long id) {
		Iterator<SmartlistItem> itr = mHeaderViews.iterator();
		int i = 0;
		while (itr.hasNext()) {
			SmartlistItem item = itr.next();
			if (item.itemId == id) {
				itr.remove();
				return i;
			}
			i++;
		}
		return -1;
	}
	public int removeHeader(long id) {
		Iterator<SmartlistItem> itr = mHeaderViews.iterator();
		int i = 0;
		while (itr.hasNext()) {
			SmartlistItem item = itr.next();
			if (item.id == id) {
				itr.remove();
				return i;
			}
			i++;
		}
		return -1;
	}
	public int removeHeaderByType(long type) {
		Iterator<SmartlistItem> itr = mHeaderViews.iterator();
		int i = 0;
		while (itr.hasNext()) {
			SmartlistItem item = itr.next();
			if (item.type == type) {
				itr.remove();
				return i;
			}
			i++;
		}
		return -1;
	}


	@Override
	public int getItemViewType(int position) {
		// Headers use their item type, tasks always use TYPE_TASK, and footers follow the tasks. For
		// example, with 2 headers and 5 tasks, position 8 is footer 1.
		return isPositionHeader(position)?mHeaderViews.get(position).type:isPositionFooter(position)?mFooterViews.get(position-getHeaderCount()-getTasksCount()).type:SmartlistItem.TYPE_TASK;
	}

	/**
	 * Indicates if the item at position is a header
	 *
	 * @param position
	 *            Position of the item to check
	 * @return true if item is a header, false otherwise.
	 */
	private boolean isPositionHeader(int position) {
		return position < getHeaderCount();
	}
	/**
	 * Indicates if the item at position is a footer
	 *
	 * @param position
	 *            Position of the item to check
	 *
	 * @return true if item is a footer, false otherwise.
	 */
	private boolean isPositionFooter(int position) {
		// Anything from the first footer onward counts, so this relies on the position being below
		// getItemCount.
		int headerAndTasksSize=getHeaderCount()+getTasksCount();
		return position >= headerAndTasksSize;
	}

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        //only handle moves of a single step
        if (java.lang.Math.abs(fromPosition - toPosition) <= 1) {
            int from = getPosition(fromPosition);
            int to = getPosition(toPosition);

            //remember the dragged task
            if (dndFromTaskId == null) {
                // Kept across the steps of one drag so the drop reports the task first picked up;
                // it stays set until onItemDrop clears it.
                dndFromTaskId =
                        getTask(fromPosition).getId();
            }
            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(getSubTasks(), i, i + 1);
                }
            } else {
                for (int i = from; i > to; i--) {
                    Collections.swap(getSubTasks(), i, i - 1);
                }
            }

            //sync positions
			getTask(fromPosition).setPosition(from);
            getTask(toPosition).setPosition(to);

            // Tells the RecyclerView about the swap so it moves the row's view to match the list.
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public void onItemDrop(int fromPosition, int toPosition) {
        if (dndFromTaskId != null) {
			int from = getPosition(fromPosition);
			int to = getPosition(toPosition);

			// The drop is reported in task indices. When it is rejected, the same swap is applied
			// again between the two rows, which puts them back when they are adjacent; onItemMove
			// also tells the list of that move, in adapter positions.
			if(!main.drop(dndFromTaskId, from, to)) {
                //change back
                ChecklistLogger.exception("ChecklistAdapter.onItemDrop: drop returned false:" + fromPosition + ":" + toPosition + ":" + from + ":" + to);
                onItemMove(fromPosition, toPosition);
            }
            //stop dnd
            dndFromTaskId = null;
        }

    }

    @Override
    public void onItemDismiss(int position, int direction) {
        main.cursor = position;
        main.clickedRemoveTask();
    }

    public void updateNotes() {
		// Removes the existing notes header and appends a new one only for non-empty notes, so the
		// notes header ends up last among the headers.
		String notes = main.currentTask.getNotes();
		removeHeaderByType(SmartlistItem.TYPE_NOTES);
		if(!StringUtils.isEmpty(notes)){
			addHeaderSmart(SmartlistItem.TYPE_NOTES);
		}
	}

    public int getTaskPosition(long newTaskId) {
		// Searches currentTask's plain subtasks list directly, not the overridable getSubTasks,
		// and returns the adapter position including headers, or -1 when the id is not found.
		if (main.currentTask!=null && main.currentTask.getSubTasksSize()!=0) {
			int i=0;
			for (Task task : main.currentTask.getSubTasks()) {
				if (task.getId() == newTaskId) {
					return getHeaderCount()+i;
				}
				i++;
			}
		}
        return -1;
    }

    public void toggleSelectAll() {
        // Subclasses must supply their own selection handling; reaching this base version throws.
        throw new RuntimeException("Do not call ChecklistBaseAdapter.toggleSelectAll. Must override");
    }

    public void moveTaskToEndOfSub(int from) {
        // Moves the task to the end of the plain list and renumbers the rest; with 4 tasks, moving
        // index 1 gives the later two positions 1 and 2 and the moved task position 3.
        int cursor = from - getHeaderCount();
        List<Task> list = main.currentTask.getSubTasks();
        Task task = list.remove(cursor);
        while (cursor < list.size()) {
            Task t = list.get(cursor);
            t.setPosition(cursor++);
        }
        task.setPosition(cursor);
        list.add(task);
    }

    public List<Integer> removeTask(int pos) {
        // Removes one task, renumbers each later one to its new index, and returns the removed
        // adapter position as the only entry.
        List<Integer> result = new ArrayList<>();
        int from = pos - getHeaderCount();
        List<Task> list = main.currentTask.getSubTasks();
        list.remove(from);
        while (from < list.size()) {
            Task t = list.get(from);
            t.setPosition(from++);
        }
        pos++;
        result.add(pos - 1);
        return result;
    }

    public void addTasksAtCursor(Task task) {
        // Only acts when main.cursor is at or beyond the number of subtasks; the new task's own
        // ordered list is reset to empty.
        if(main.currentTask != null && main.currentTask.getSubTasksSize() <= main.cursor) {
			task.setOrderedSubTasks(new ArrayList<Task>());//refresh ordered
            // Inserts one slot after the task's stored position, and an out-of-range slot is
            // logged and the task appended instead. With position 2 in a list of 5, the task lands
            // at index 3 and rows 3 to 5 get positions 3 to 5.
            int newPos = task.getPosition()+1;
            List<Task> list = main.currentTask.getSubTasks();
            if (newPos > list.size() || newPos < 0) {
                ChecklistLogger.exception("ChecklistBaseAdapter.addTasksAtCursor:newPos:"+newPos+":"+task);
                newPos = list.size();
            }
            //add at position
            list.add(newPos, task);
            //update positions, from the new task's slot to the end
            for (int i = newPos; i < main.currentTask.getSubTasksSize(); i++) {
                Task t = list.get(i);
                t.setPosition(i);
            }
        }
    }

    public void updateStatus(int cursor, int toStatus) {
        // Only the row's own task changes here, whereas ChecklistAdapter also updates the deeper
        // rows under it.
        Task task = getTask(cursor);
        if (task != null) {
            task.setStatus(toStatus);
        }
    }

    public void removeCompleted() {
        // This loop never removes through the iterator; completed tasks go to the controller, and
        // loadContents runs once after the loop.
        if(main.currentTask != null && main.currentTask.getSubTasks()!=null){
            for( Iterator<Task> iterator = main.currentTask.getSubTasks().iterator() ; iterator.hasNext();) {
                Task sub = iterator.next();
                if(sub.isCompleted()) {
                    main.taskController.removeTask(sub);
                }
            }
            main.loadContents();
        }
    }

    /**
     * Completed tasks are never hidden at this level, while ChecklistAdapter asks the fragment
     * instead.
     */
    public boolean shouldHideCompleted(){
        return false;
    }
}
