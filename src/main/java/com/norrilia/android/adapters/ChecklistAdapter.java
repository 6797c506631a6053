/*
 * Shows the current task's subtasks as a depth-first flattened list (the ordered subtasks), so
 * each row carries a level and a parent id, and an adapter position maps to an ordered index by
 * subtracting the header count. It overrides the base adapter's counting and lookups to use that
 * ordered list. Its edits (move, remove, insert, status change) act on a row together with the
 * deeper rows that follow it, then renumber the positions of the remaining siblings sharing its
 * parent. Moves, removals and inserts change the ordered list in place, while removeCompleted goes
 * through the fragment's controller and reloads.
 */
package com.norrilia.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.norrilia.android.fragments.ChecklistBaseFragment;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChecklistAdapter extends ChecklistBaseAdapter {

    public ChecklistAdapter(ChecklistBaseFragment baseFragment, Context context, RecyclerView listView, boolean allowDnD) {
        super(baseFragment, context, listView, allowDnD);
    }


    @Override
    public Task getTask(int cursor) {
        Task task = null;
        if (main.currentTask != null) {
            List<Task> orderedSubTasks = main.currentTask.getOrderedSubTasks();
            if (orderedSubTasks != null) {
                int pos = cursor - getHeaderCount();
                if (pos < orderedSubTasks.size() && pos >= 0) {
                    task = orderedSubTasks.get(pos);
                }
            }
        }
        return task;
    }


    @Override
    public List<Task> getSubTasks() {
        return main.currentTask == null ? null : main.currentTask.getOrderedSubTasks();
    }

    @Override
    public int getSubTasksSize() {
        return main.currentTask == null ? 0 : main.currentTask.getOrderedSubTasksSize();
    }

    @Override
    public int getTasksCount() {
        return main.currentTask == null ? 0 : main.currentTask.getOrderedSubTasksSize();
    }

    @Override
    public void moveTaskToEndOfSub(int fromPosition){
        int from = fromPosition-getHeaderCount();
        // A negative index means the position was on a header row; it is logged with the header
        // state and treated as the first task.
        if(from<0){
            String s = mHeaderViews==null?"NULL":mHeaderViews.toString();
            ChecklistLogger.exception("ChecklistAdapter.moveTaskToEndOfSub:fromPosition:"+fromPosition
                    +":from:"+from+":getHeaderCount:"+getHeaderCount()+":headers:"+s+":"+main.currentTask);
            from = 0;
        }
        List<Task> list = main.currentTask.getOrderedSubTasks();
        Task task = list.get(from);
        long parentId = task.getParentId();

        List<Task> moving = new ArrayList<>();
        moving.add(list.remove(from));
        //take its subtasks along, up to the next sibling
        int cursor = from;
        int level = task.getLevel();
        int currentPosition = task.getPosition();
        // Rows after the task are taken out until the next row with the same parent id, so its
        // nested rows travel with it.
        while (cursor<list.size() && list.get(cursor).getParentId()!=parentId){
            moving.add(list.remove(cursor));
        }
        // Example: siblings A(0), B(1) with child B1, and C(2); moving A takes out only A, this
        // walk gives B position 0 and C position 1 while passing over B1, and stops at the end,
        // where the loop below inserts A with position 2.
        while (cursor<list.size() && list.get(cursor).getLevel() >= level){
            Task t = list.get(cursor);
            if(t.getLevel() == level){
                t.setPosition(currentPosition++);
            }
            cursor++;
        }
        // Only rows sharing the task's parent get a new position; nested rows keep theirs and are
        // reinserted in their original order right after it.
        for (Task t : moving) {
            if(t.getParentId() == parentId){
                t.setPosition(currentPosition++);
            }
            list.add(cursor++, t);
        }
    }

    @Override
    public void updateStatus (int cursor, int toStatus){
        Task task = getTask(cursor);
        if(task !=null) {
            task.setStatus(toStatus);
            //if it has subtasks, change its status too
            int level = task.getLevel();
            // Rows deeper than the task that directly follow it are its descendants in the
            // flattened list; the first row at its level or shallower ends the run.
            for (int pos = cursor - getHeaderCount() + 1; pos < getSubTasksSize(); pos++) {
                Task t = main.currentTask.getOrderedSubTasks().get(pos);
                if (t == null || t.getLevel() <= level) {
                    break;
                }
                t.setStatus(toStatus);
            }
        }
    }


    @Override
    public List<Integer> removeTask(int pos) {
        List<Integer> result = new ArrayList<>();
        int from = pos-getHeaderCount();
        List<Task> list = main.currentTask.getOrderedSubTasks();
        Task task = list.get(from);
        long parentId = task.getParentId();
        list.remove(from);
        pos++;
        result.add(pos-1);
        //remove its children too, if it has any
        while (from<list.size() && task.getLevel() < list.get(from).getLevel()){
            list.remove(from);
            result.add(pos++);
        }

        // The later siblings close the gap starting at the removed task's own position; rows under
        // other parents are not renumbered.
        int currentPosition = task.getPosition();
        for (int i = from; i < list.size(); i++) {
            Task t = list.get(i);
            if(t.getParentId() == parentId) {
                t.setPosition(currentPosition++);
            }
        }
        return result;
    }



    @Override
    public void toggleSelectAll() {
        if(main!=null && main.currentTask != null) {
            if (lastSelectAll) {
                main.mMultiSelector.clearSelections();
                lastSelectAll = false;
            } else {
                List<Task> subs = getSubTasks();
                for (int i = 0; i < subs.size(); i++) {
                    main.mMultiSelector.setSelected(i, -1, true);
                }
                lastSelectAll = true;
            }
        }
    }

    @Override
    public void addTasksAtCursor(Task task) {
        if(main.currentTask!=null && main.cursor < getHeaderCount() + main.currentTask.getOrderedSubTasksSize()) {
            int pos = main.cursor - getHeaderCount();
            List<Task> flatTasks = main.currentTask.getSubTasks();
            if(flatTasks==null) {
                flatTasks = new ArrayList<>();
                main.currentTask.setSubtasks(flatTasks);
            }
            //flatten
            int newPos = task.getPosition()+1;
            if(newPos>flatTasks.size()){
                newPos = flatTasks.size();
            }else if(newPos<0){
                newPos = 0;
            }
            flatTasks.add(newPos, task);

            //readd orderedTasks
            int cur = addTaskRecursively(task, pos);

            //update position: the later siblings move down one, as they do in the database; rows
            //at the same level under another parent keep theirs
            for (int i = cur + getHeaderCount(); i < getHeaderCount() + main.currentTask.getOrderedSubTasksSize(); i++) {
                Task t = getTask(i);
                if (t.getParentId() == task.getParentId()) {
                    t.setPosition(t.getPosition() + 1);
                }
            }
        }
    }

    /**
     * Inserts the task and then each subtask depth-first starting at pos, and returns the index
     * just after the last row inserted; a task with two childless subtasks placed at 3 fills 3, 4
     * and 5 and returns 6.
     */
    private int addTaskRecursively(Task task, int pos) {
        if(task != null) {
            // A maxLevels of -1 means no limit. Levels start at 0, so a task at level maxLevels or
            // deeper is left out of the ordered list together with its whole subtree.
            if (main.maxLevels == -1 || task.getLevel() < main.maxLevels) {
                main.currentTask.getOrderedSubTasks().add(pos++, task);
                if (task.getSubTasks() != null) {
                    for (Task t : task.getSubTasks()) {
                        pos = addTaskRecursively(t, pos++);
                    }
                }
            }
        }
        return pos;
    }

    @Override
    public void removeCompleted() {
        if(main.currentTask != null && main.currentTask.getOrderedSubTasks()!=null){
            for( Iterator<Task> iterator = main.currentTask.getOrderedSubTasks().iterator() ; iterator.hasNext();) {
                Task sub = iterator.next();
                if(sub.isCompleted()) {
                    main.taskController.removeTask(sub);
                }
            }
            main.loadContents();
        }
    }

    @Override
    public boolean shouldHideCompleted(){
        return main==null?false:main.shouldHideCompleted();
    }

}
