/*
 * Applies one incoming change record to local data. process reads the change's object type and
 * hands it to one handler per type. Each handler switches on the change's method, pulls the fields
 * that method needs from the ChangeJSON, and calls the matching controller. The five controllers
 * are built once in the constructor from the same Context and reused for every change. An unknown
 * object type returns false. An unknown method throws MessageProcessorException for task, media,
 * user and run, but is only logged for contacts. Other exceptions are logged and give false,
 * except in processContact, which rethrows them wrapped.
 */
package com.norrilia.android.api.gcm;

import android.content.Context;

import com.norrilia.android.api.parsers.models.ChangeJSON;
import com.norrilia.android.api.parsers.models.ContactJSON;
import com.norrilia.android.api.parsers.models.TaskJSON;
import com.norrilia.android.controllers.ContactController;
import com.norrilia.android.controllers.MediaController;
import com.norrilia.android.controllers.RunController;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.log.ChecklistLogger;

import java.util.List;
import java.util.Map;

public class MessageProcessor {


    /**
     * The context is kept alongside the controllers built from it; one instance can process many
     * changes in turn.
     */
    Context context;
    TaskController taskController;
    MediaController mediaController;
    ContactController contactController;
    UserController userController;
    RunController runController;


    /**
     * Every controller is created here, so constructing a processor is the only setup needed
     * before calling process.
     */
    public MessageProcessor(Context context){
        this.context = context;
        this.taskController = new TaskController(context);
        this.mediaController = new MediaController(context);
        this.contactController = new ContactController(context);
        this.userController = new UserController(context);
        this.runController = new RunController(context);
    }

    /**
     * Returns the handler's boolean result, or false when the object type matches none of the five
     * cases. Only MessageProcessorException is declared, and it comes from the handlers.
     */
    public boolean process(ChangeJSON change) throws MessageProcessorException {
        String objType = change.getObjType();
        boolean success = false;
        // Matching is exact and case-sensitive, so a type such as "Task" falls to default and
        // returns false without any error.
        switch (objType) {
            case "task":
                success = processTask(change);
                break;
            case "contact":
                success = processContact(change);
                break;
            case "media":
                success = processMedia(change);
                break;
            case "user":
                success = processUser(change);
                break;
            case "run":
                success = processRun(change);
                break;
            default:
                break;
        }
        return success;

    }

    /**
     * The change's object ID is the external task ID and is passed first to every task controller
     * call. Each case reads only the fields its method needs, so a change carries just the fields
     * that fit its method.
     */
    private boolean processTask(ChangeJSON change) throws MessageProcessorException {
        boolean success = false;
        try {
            String extTaskId = change.getObjId();
            switch (change.getMethod()) {
                case "add":
                    String name = change.getName();
                    int position = change.getPosition();
                    String extParentId = change.getParentId();
                    // The position and parent ID given here place the new task under its external
                    // parent.
                    success = taskController.addExt(extTaskId, extParentId, name, position);
                    break;
                case "full":
                    TaskJSON jTask = change.getFull();
                    success = taskController.processFull(extTaskId, jTask);
                    break;
                case "status":
                    int toStatus = change.getTo();
                    success = taskController.updateStatusExt(extTaskId, toStatus);
                    break;
                case "importance":
                    int toImportance = change.getImportance();
                    success = taskController.updateImportanceExt(extTaskId, toImportance);
                    break;
                case "name":
                    String toName = change.getName();
                    success = taskController.updateNameExt(extTaskId, toName);
                    break;
                case "notes":
                    String toNotes = change.getNotes();
                    success = taskController.updateNotesExt(extTaskId, toNotes);
                    break;
                // move reads the target parent and position from the toParentId and toPosition
                // fields, not from parentId and position as add does.
                case "move":
                    String toParentId = change.getToParentId();
                    int toPosition = change.getToPosition();
                    success = taskController.moveTaskExt(extTaskId, toParentId, toPosition);
                    break;
                // Date, time and reminder value and term are all forwarded as strings; any parsing
                // is left to updateDueExt.
                case "due":
                    String date = change.getDate();
                    String time = change.getTime();
                    String reminderValue = change.getReminderValue();
                    String reminderTerm = change.getReminderTerm();
                    success = taskController.updateDueExt(extTaskId, date, time, reminderValue, reminderTerm);
                    break;
                case "repeat":
                    String type = change.getType();
                    String when = change.getWhen();
                    success = taskController.updateRepeatExt(extTaskId, type, when);
                    break;
                case "share":
                    String extContactId = change.getContactId();
                    success = taskController.shareTaskExt(extTaskId, extContactId);
                    break;
                case "unshare":
                    // Reuses the extContactId declared in the share case, because all cases of one
                    // switch share a single scope.
                    extContactId = change.getContactId();
                    success = taskController.unShareTaskExt(extTaskId, extContactId);
                    break;
                case "media":
                    List<String> ids = change.getIds();
                    success = taskController.updateMediaExt(extTaskId, ids);
                    break;
                case "assign":
                    String extAccountId = change.getAccountId();
                    success = taskController.assignTaskExt(extTaskId, extAccountId);
                    break;
                case "answer":
                    String answer = change.getAnswer();
                    success = taskController.updateAnswerExt(extTaskId, answer);
                    break;
                case "anotes":
                    String aNote = change.getANotes();
                    success = taskController.updateANotesExt(extTaskId, aNote);
                    break;
                // This case and each one down to removePicture reports success without touching
                // local data, so the change counts as handled.
                case "publish":
                    success = true;
                    break;
                case "unpublish":
                    success = true;
                    break;
                case "property":
                    success = true;
                    break;
                case "link":
                    success = true;
                    break;
                case "unlink":
                    success = true;
                    break;
                case "language":
                    success = true;
                    break;
                case "picture":
                    success = true;
                    break;
                case "removePicture":
                    success = true;
                    break;
                default:
                    // The method text and the whole change go into the message. The catch just
                    // below rethrows this, so it reaches the caller.
                    throw new MessageProcessorException("processTask:no such method:" + change.getMethod() + ":" + change);
            }
        } catch(MessageProcessorException e){
            // Rethrown on its own so the general catch below does not log and swallow it.
            throw e;
        } catch (Exception e){
            // A controller or field-access failure is logged here. success keeps its false value,
            // because the failing assignment never completed.
            ChecklistLogger.exception("MessageProcessor.processTask:" + change + ":" + e.getMessage() + ":" + e.getStackTrace());
        }
        return success;
    }

    /**
     * Media values come from a generic payload map rather than typed getters. The handler follows
     * the same throw-or-log rules as processTask.
     */
    private boolean processMedia(ChangeJSON change) throws MessageProcessorException {

        boolean success = false;
        try {
            Map<String, Object> payload = change.getPayload();
            String extMediaId = change.getObjId();
            String filename = null;
            int size = 0;
            String caption = null;
            switch (change.getMethod()) {
                case "upload":
                    // Values are cast from Object. size is unboxed from Integer, so a missing
                    // size, or one stored as another number type, throws; the catch below logs it
                    // and false is returned.
                    filename = (String) payload.get("filename");
                    caption = (String) payload.get("caption");
                    size = (Integer) payload.get("size");
                    success = mediaController.uploadMediaExt(extMediaId, filename, size, caption);
                    break;
                case "reupload":
                    filename = (String) payload.get("filename");
                    caption = (String) payload.get("caption");
                    size = (Integer) payload.get("size");
                    success = mediaController.reUploadMediaExt(extMediaId, filename, size, caption);
                    break;
                case "delete":
                    // delete needs only the media ID; no payload fields are read in this case.
                    success = mediaController.removeExt(extMediaId);
                    break;
                default:
                    // An unknown media method is thrown to the caller, as in processTask.
                    throw new MessageProcessorException("processMedia:not such method:" + change.getMethod() + ":" + change);
            }
        } catch(MessageProcessorException e){
            throw e;
        } catch (Exception e){
            ChecklistLogger.exception("MessageProcessor.processMedia:" + change + ":" + e.getMessage() + ":" + e.getStackTrace());
        }
        return success;
    }

    /**
     * Unlike the other handlers, an unknown method is only logged and returns false. Every other
     * exception is rethrown wrapped in MessageProcessorException, so controller failures reach the
     * caller as thrown errors, not as false.
     */
    private boolean processContact(ChangeJSON change) throws MessageProcessorException {

        try {
            boolean success = false;
            switch (change.getMethod()) {
                case "invite":
                    ContactJSON contact = change.getContact();
                    success = contactController.inviteExt(contact);
                    break;
                case "accept":
                    // invite and accept both pass the whole ContactJSON, while decline needs only
                    // the contact's object ID.
                    contact = change.getContact();
                    success = contactController.acceptExt(contact);
                    break;
                case "decline":
                    String extContactId = change.getObjId();
                    success = contactController.declineExt(extContactId);
                    break;
                default:
                    // The method is logged here and not thrown, so success stays false and is
                    // returned normally.
                    ChecklistLogger.exception(new Exception("MessageProcessor.processContact:not such method:" + change.getMethod() + ":" + change));
                    break;
            }
            return success;
        } catch(MessageProcessorException e){
            throw e;
        } catch (Exception e){
            // Any failure inside the switch becomes a checked MessageProcessorException, with the
            // change and the cause's message in its text.
            throw new MessageProcessorException("processContact:" + change + ":" + e.getMessage() + ":" + e.getStackTrace());
        }
    }

    /**
     * Covers four user methods. field passes a name and value to setFieldExt. avatar and
     * removeAvatar succeed with no local change. close returns whatever logout reports.
     */
    private boolean processUser(ChangeJSON change)  throws MessageProcessorException {
        boolean success = false;
        try {
            switch (change.getMethod()) {
                case "field":
                    String name = change.getField();
                    String value = change.getValue();
                    success = userController.setFieldExt(name, value);
                    break;
                case "avatar":
                    success = true;
                    break;
                case "removeAvatar":
                    success = true;
                    break;
                case "close":
                    success = userController.logout();
                    break;
                default:
                    // An unknown user method is thrown, and the catch just below lets it through
                    // unchanged.
                    throw new MessageProcessorException("processUser:not such method:" + change.getMethod() + ":" + change);
            }
        } catch(MessageProcessorException e){
            throw e;
        } catch (Exception e){
            // Other failures are logged, and false is returned.
            ChecklistLogger.exception("MessageProcessor.processUser:" + change + ":" + e.getMessage() + ":" + e.getStackTrace());
        }
        return success;
    }

    /**
     * created passes every run attribute to addExt, update-task records one task result within a
     * run, and delete needs only the run ID.
     */
    private boolean processRun(ChangeJSON change) throws MessageProcessorException {
        boolean success = false;
        try {
            switch(change.getMethod()){
                case "created":
                    String runId = change.getObjId();
                    String checklistId = change.getChecklistId();
                    int status = change.getStatus();
                    String start = change.getStart();
                    String end = change.getEnd();
                    String ownerId = change.getOwnerId();
                    Boolean openTasks = change.getOpenTasks();
                    success = runController.addExt(runId, checklistId, status, start, end, ownerId, openTasks);
                    break;
                case "update-task":
                    // runId and ownerId reuse the locals declared in the created case, since the
                    // cases share one scope.
                    runId = change.getObjId();
                    String timestamp = change.getTimestamp();
                    String taskId = change.getTaskId();
                    ownerId = change.getOwnerId();
                    // result is kept as a boxed Integer and handed on as is, so no unboxing
                    // happens in this method.
                    Integer result = change.getResult();
                    String notes = change.getNotes();
                    success = runController.updateTaskExt(runId, timestamp, taskId, ownerId, result, notes);
                    break;
                case "delete":
                    runId = change.getObjId();
                    success = runController.deleteExt(runId);
                    break;
                default:
                    // An unknown run method is thrown, and the catch just below lets it through
                    // unchanged.
                    throw new MessageProcessorException("processRun:not such method:" + change.getMethod() + ":" + change);
            }
        } catch(MessageProcessorException e){
            throw e;
        } catch (Exception e){
            ChecklistLogger.exception("MessageProcessor.processRun:" + change + ":" + e.getMessage() + ":" + e.getStackTrace());
        }
        // Holds the controller's result, or false when a caught exception interrupted the call.
        return success;
    }


}
