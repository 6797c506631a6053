/*
 * Keeps the local database in step with the server by two paths. The latest sync replays stored
 * local commands, then pulls batches of changes newer than the saved LAST_CHANGE epoch and applies
 * each one through MessageProcessor. The full sync replays the same queue, fetches a whole
 * snapshot and rebuilds user settings, contacts, media, checklists, runs and run tasks from it.
 * The static isFullRunning flag links the two: startFullSync waits for it and claims it, and the
 * latest loop checks it between steps and stops once it is set. Commands passed to add are stored
 * in the queue and, by default, sent at once by starting the latest sync service.
 */
package com.norrilia.android.api.sync;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.norrilia.android.DAO.CommandDAO;
import com.norrilia.android.DAO.ContactDAO;
import com.norrilia.android.DAO.MediaDAO;
import com.norrilia.android.DAO.RunDAO;
import com.norrilia.android.DAO.RunTaskDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.api.API;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.user.Full;
import com.norrilia.android.api.commands.user.Latest;
import com.norrilia.android.api.gcm.ChecklistGCMService;
import com.norrilia.android.api.gcm.MessageProcessor;
import com.norrilia.android.api.gcm.MessageProcessorException;
import com.norrilia.android.api.parsers.ChecklistsParserJson;
import com.norrilia.android.api.parsers.ContactsParserJson;
import com.norrilia.android.api.parsers.UserAPIParserJson;
import com.norrilia.android.api.parsers.models.ChangeJSON;
import com.norrilia.android.api.parsers.models.ChangesJSON;
import com.norrilia.android.api.parsers.models.ContactCache;
import com.norrilia.android.api.parsers.models.MediaJSON;
import com.norrilia.android.api.parsers.models.ResponseJSON;
import com.norrilia.android.api.parsers.models.RunJSON;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.app.widget.WidgetUpdater;
import com.norrilia.android.bus.BusProvider;
import com.norrilia.android.bus.SyncServiceResult;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.controllers.RunController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Contact;
import com.norrilia.android.models.Media;
import com.norrilia.android.models.Run;
import com.norrilia.android.models.RunTask;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SyncManager {

    Context context;
    SyncQueue queue;
    CommandDAO commandDAO;
    API api;

    /**
     * Milliseconds startFullSync sleeps between checks while another full sync still holds
     * isFullRunning.
     */
    public static final int SLEEP_TIME_PARTIAL = 1000;

    /**
     * Volatile so a value set by startFullSync on one thread is seen by a latest sync on another
     * thread, which reads it without taking the class lock.
     */
    static volatile boolean isFullRunning = false;

    /**
     * Each instance builds its own queue, API client and command DAO from the given context;
     * startFullSync creates a fresh instance for every full sync.
     */
    public SyncManager(Context context) {
        this.context = context;
        queue = new SyncQueue(context);
        api = new API(context);
        commandDAO = new CommandDAO();
        ChecklistApp.setAppContext(context);
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * the result is false.
     */
    public static boolean isConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Returns false when a full sync holds the flag, when there is no access token or connection,
     * when the queue fails to play, when the Latest call fails or its result cannot be read, or
     * when a fallback full sync fails. Otherwise it returns true, including after an exception
     * that the outer handler logs.
     */
    public boolean runSyncLatest() {
        boolean isDirty = false;
        try {
            if (isFullRunning)
                return false;

            if (!api.hasAccessToken())
                return false;

            if (!isConnectivity(context)) {
                return false;
            }

            boolean isContinue = true;
            boolean success;
            // Stored local commands are sent before any server changes are pulled; if the queue
            // stops with false, this sync ends here.
            success = queue.play();
            if (!success) {
                if (AppConfig.isDebug())
                    Log.d("SyncManager.syncLatest", "Got bad credentials when trying to play Queue");
                return false;
            }

            // Each pass fetches one batch, and the loop repeats while the server's batch reports
            // hasMore. LAST_CHANGE is read again on every pass, so a new pass picks up from the
            // epochs saved by the pass before it, or from the snapshot epoch after a fallback full
            // sync.
            while (isContinue) {
                if (isFullRunning)
                    return false;

                // Falls back to -1 when no epoch has been saved yet.
                Long currentLastChange = Globals.getLong("LAST_CHANGE", -1L, context);
                Latest cmd = new Latest(currentLastChange);
                success = false;
                try {
                    success = cmd.execute(this.context);
                } catch (BadCredentials e) {
                    return false;
                } catch (IOException e) {
                    return false;
                }

                if (!success) {
                    return false;
                }

                if (isFullRunning)
                    return false;

                ChangesJSON changes = null;
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    if (cmd.getResult() != null)
                        changes = mapper.readValue(cmd.getResult(), ChangesJSON.class);
                } catch (Exception e) {
                    return false;
                }

                if (isFullRunning)
                    return false;

                isContinue = changes.hasMore();

                MessageProcessor messageProcessor = new MessageProcessor(this.context);

                // An empty batch still moves LAST_CHANGE to the batch epoch and leaves isDirty
                // unchanged, so no change event is posted for it.
                if (changes.getChanges().size() == 0) {
                    Globals.saveLong("LAST_CHANGE", changes.getEpoch(), this.context);
                    continue;
                }
                // Once set, isDirty makes the finally block update the widget and post a
                // SyncServiceResult, even if a later step returns false.
                isDirty = true;
                for (ChangeJSON change : changes.getChanges()) {
                    if (isFullRunning)
                        return false;

                    // Only changes newer than the epoch read for this batch are applied. For
                    // example, with currentLastChange 100 and changes at epochs 90 and 120, the
                    // change at 90 is logged as too late and the change at 120 is processed.
                    if (change.getEpoch() > currentLastChange) {
                        try {
                            success = messageProcessor.process(change);
                        } catch (MessageProcessorException e) {
                            success = false;
                            ChecklistLogger.exception("SyncManager.runSyncLatest:" + change.toString() + ":" + e.toString() + ":" + e.getStackTrace());
                        }
                        if (success) {
                            // Saving after each applied change means the next sync resumes right
                            // after the last change that succeeded, not at the start of the batch.
                            Globals.saveLong("LAST_CHANGE", change.getEpoch(), this.context);
                        } else {
                            // A change that cannot be applied falls back to a full snapshot under
                            // the full-sync flag, and the rest of this batch is abandoned; a
                            // failed snapshot ends this sync.
                            if (!startFullSync(context))
                                return false;
                            // Only the for loop ends here. If the batch reported hasMore, the
                            // while loop continues from the LAST_CHANGE value the full sync saved.
                            break;
                        }
                    } else
                        ChecklistLogger.exception("SyncManager:Process is too late:" + currentLastChange + ":" + change);
                }
            }
        } catch (Exception e) {
            // A logged exception does not change the return value, which stays true.
            ChecklistLogger.exception(e);
        } finally {
            // The finally block also runs for the early returns inside the try, so updateWidgets
            // runs on every call.
            if (isDirty) {
                WidgetUpdater.updateWidget(context);
                BusProvider.getInstance().post(new SyncServiceResult(true));
            }
            WidgetUpdater.updateWidgets(context);
        }
        return true;
    }

    /**
     * Any failure up to the Full response being parsed returns false before local user, contact or
     * checklist data is replaced. After that, the result comes from parseChecklists, or is false
     * if parsing threw. Runs are rebuilt either way. This method does not check or set
     * isFullRunning; startFullSync does.
     */
    public boolean runSyncFull() {
        boolean success = true;

        if (!api.hasAccessToken())
            return false;

        if (!isConnectivity(context)) {
            return false;
        }

        success = queue.play();
        if (!success) {
            if (AppConfig.isDebug())
                Log.d("SyncManager.sync", "Got bad credentials/IOException when trying to play Queue");
            return false;
        }

        commandDAO.deleteProcessed();

        // The messaging token from ChecklistGCMService is sent with the Full request.
        String gcm = (new ChecklistGCMService(context)).getToken();

        Date start = new Date();
        if (AppConfig.isDebug())
            Log.d("SyncManager.sync", "Start:" + start);
        Full cmd = new Full(gcm);

        success = false;
        try {
            success = cmd.execute(this.context);
        } catch (BadCredentials e) {
            if (AppConfig.isDebug())
                Log.d("SyncManager.sync", "Got bad credentials when trying to get FULL");
            return false;
        } catch (IOException e) {
            Log.d("SyncManager.sync", "IOException when trying to get FULL");
            return false;
        }

        if (!success)
            return false;

        String result = cmd.getResult();
        // An empty result is treated as a failure, before any parsing is tried.
        if (StringUtils.isEmpty(result))
            return false;

        if (AppConfig.isDebug())
            Log.d("SyncManager.sync", "Finished API call:" + new Date() + ":\n" + result);

        ResponseJSON response = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            response = mapper.readValue(result, ResponseJSON.class);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (AppConfig.isDebug())
            Log.d("SyncManager.sync", "Finished parsing response:" + new Date() + ":" + response.toString());

        // Save user settings
        User user = User.getInstance(context);
        try {
            UserAPIParserJson userParser = new UserAPIParserJson(response.getUser(), user);
            user = userParser.parse(false);
            // Each section is cleared from the response once it has been parsed into models, so
            // the response no longer holds it; contacts.clear() below does the same for the
            // contact list.
            response.setUser(null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // The user is saved only after its section parsed without error.
        User.setUser(context, user);
        ChecklistLogger.updateUserDetails(context);

        if (AppConfig.isDebug())
            Log.d("SyncManager.sync", "Finished updating user:" + new Date());
        // update datafields
        UserController userController = new UserController(context);
        // Every setting key and value goes through updateSpecialField.
        Map<String, String> settings = user.getSettings();
        String value;
        for (String key : settings.keySet()) {
            value = settings.get(key);
            userController.updateSpecialField(key, value);
        }

        Globals.saveString("SUBSCRIBER_ID", response.getSubscriberId(), context);

        //******** Save Contacts
        List<Contact> contacts;
        // The contact cache built here is handed to the checklist parser below, so contacts must
        // be parsed before the tasks.
        ContactCache contactCache;
        try {
            ContactsParserJson contactsParser = new ContactsParserJson(response.getContacts());
            contacts = contactsParser.parse();
            contactCache = contactsParser.getContactCache();
            response.setContacts(null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // The next latest sync resumes from this snapshot epoch, saved once no step can return
        // before the snapshot is applied.
        Globals.saveLong("LAST_CHANGE", response.getEpoch(), this.context);

        ContactDAO contactDAO = new ContactDAO();

        // Contacts are replaced as a whole: every stored row is deleted, then each parsed contact
        // is inserted.
        contactDAO.deleteAll();

        // For example, five parsed contacts of which two are both inviter and pending give
        // PENDING_CONTACTS 2 and CONTACTS_COUNTER 5.
        int pendingContacts = 0;
        int contactsCounter = 0;
        for (Contact contact : contacts) {
            contactDAO.insert(contact);
            if (contact.isInviter() && contact.isPending())
                pendingContacts++;
            contactsCounter++;
        }
        contacts.clear();

        Globals.saveInteger("PENDING_CONTACTS", pendingContacts, context);
        Globals.saveInteger("CONTACTS_COUNTER", contactsCounter, context);

        if (AppConfig.isDebug())
            Log.d("SyncManager.sync", "Finished updating contacts:" + new Date());
        //******** Save Tasks
        TaskDAO taskDAO = new TaskDAO();
        // The tasks are deleted before the checklist parser writes new ones through this same DAO,
        // so they stay deleted if parsing throws.
        taskDAO.deleteAll();

        if (AppConfig.isDebug())
            Log.d("SyncManager.sync", "Finished deleting all tasks:" + new Date());

        //******** Save MEDIAS
        MediaDAO mediaDAO = new MediaDAO();
        // Media is replaced as a whole; if the response has no media list, the table is left
        // empty.
        mediaDAO.deleteAll();
        if (response.getMedias() != null && response.getMedias().getMedias() != null) {
            Media media;
            for (MediaJSON jMedia : response.getMedias().getMedias()) {
                media = new Media(jMedia);
                mediaDAO.insert(media);
            }
        }
        try {
            // Whatever parseChecklists returns becomes the method's final result. If it throws,
            // the raw Full result is logged with the exception.
            ChecklistsParserJson parser = new ChecklistsParserJson(response.getTasks(), taskDAO, contactCache, context);
            success = parser.parseChecklists();
            response.setTasks(null);
            if (AppConfig.isDebug())
                Log.d("SyncManager.sync", "Finished updating checklists:" + new Date());
        } catch (Exception e) {
            ChecklistLogger.exception("Could not parse Task:" + ((cmd == null) ? "" : cmd.getResult()), e);
            success = false;
        }
        if (AppConfig.isDebug())
            Log.d("SyncManager.sync", "Finished adding tutorial:" + new Date());

        //******** Save Runs
        RunDAO runDAO = new RunDAO();
        // Runs and run tasks are cleared even when the response carries no runs.
        runDAO.deleteAll();

        RunTaskDAO runTaskDAO = new RunTaskDAO();
        runTaskDAO.deleteAll();

        RunController runController = new RunController(this.context);

        Long taskId;
        Run run;
        Long contactId;

        // Owner ids equal to this account id are mapped to Contact.MYSELF rather than looked up
        // among the contacts.
        String accountId = User.getAccountId(context);

        // Handle Runs
        if (response.getRuns() != null && response.getRuns().getRuns() != null) {
            for (RunJSON jRun : response.getRuns().getRuns()) {
                run = new Run(jRun);
                // Maps the server checklist id to a local id. This only finds checklists because
                // the parser above has already stored them.
                taskId = taskDAO.getIdFromExt(run.getExtChecklistId());
                if (taskId != null) {
                    run.setChecklistId(taskId);
                }
                else
                    // Skip runs whose checklist is not known locally
                    continue;
                if (StringUtils.equals(run.getOwnerId(), accountId))
                    run.setContactId(Contact.MYSELF);
                else {
                    contactId = contactDAO.getIdByAccountId(run.getOwnerId());
                    if (contactId == null) {
                        // TODO: If contact doesn't exist
                        run.setContactId(Contact.MYSELF);
                    } else
                        run.setContactId(contactId);
                }
                // The stored run that insert returns supplies the id for its run tasks. A null
                // result skips both the tasks and the totals.
                run = runDAO.insert(run);
                if (run != null && run.getTasks() != null) {
                    // Handle Run Tasks
                    for (RunTask tr : run.getTasks()) {
                        tr.setRunId(run.getId());
                        // Unlike a run, a run task is skipped when either its task or its owner
                        // contact is unknown locally; it gets no fallback to MYSELF.
                        taskId = taskDAO.getIdFromExt(tr.getExtTaskId());
                        if (taskId != null) {
                            tr.setTaskId(taskId);
                        }
                        else
                            continue;
                        // resolve the contact Id of the task owner
                        if (StringUtils.equals(tr.getExtOwnerId(), accountId))
                            tr.setContactId(Contact.MYSELF);
                        else {
                            contactId = contactDAO.getIdByAccountId(tr.getExtOwnerId());
                            if (contactId == null)
                                continue;
                            else
                                tr.setContactId(contactId);
                        }
                        runTaskDAO.insert(tr);
                    }
                }
                // Totals are computed after the run tasks are inserted, so they count the stored
                // rows; a run that was not stored has none.
                if (run != null)
                    runController.updateTotalsCounter(run.getId(), run.getChecklistId());
            }
        }

        // The widgets refresh only when the full sync reaches this point; every early return skips
        // it.
        WidgetUpdater.updateWidget(context);
        WidgetUpdater.updateWidgets(context);

        Date end = new Date();
        if (AppConfig.isDebug())
            Log.d("SyncManager.sync", "Time to sync:" + (end.getTime() - start.getTime()));

        return success;
    }

    /**
     * The one-argument form always sends the command immediately.
     */
    public void add(Command command) {
        add(command, true);
    }

    public void add(Command command, boolean sendImmediately) {
        // The command is stored before the service is started, so the queue play at the start of
        // that sync finds it.
        queue.add(command);
        // The widgets refresh once the sync that sends this change has run (updateWidgets).
        Globals.saveBoolean(Globals.UPDATE_WIDGET, true, context);
        if (sendImmediately) {
            this.startLatestSyncService(context);
        }
    }

    /**
     * Each call enqueues fresh work for SyncLatestService; the service itself decides whether a
     * sync runs.
     */
    public static void startLatestSyncService(final Context context) {

        Intent syncIntentService = new Intent(context, SyncLatestService.class);
        SyncLatestService.enqueueWork(context, syncIntentService);
    }

    /**
     * The calling thread blocks until no full sync is running, polling every SLEEP_TIME_PARTIAL ms
     * while holding the class lock, so other callers wait on that lock. Then it claims the flag
     * and runs runSyncFull. It returns that method's result, or false on any exception, and the
     * finally block always clears the flag.
     */
    public static boolean startFullSync(final Context context) {
        boolean success = true;
        try {
            // The check and the set are one step, so two callers never both pass.
            synchronized (SyncManager.class) {
                while (isFullRunning) {
                    Thread.sleep(SLEEP_TIME_PARTIAL);
                }
                isFullRunning = true;
            }

            Intent syncIntentService = new Intent(context, SyncLatestService.class);
            // Asks the system to stop SyncLatestService before the snapshot is applied; a latest
            // sync already running also sees isFullRunning and returns.
            context.stopService(new Intent(syncIntentService));
            SyncManager syncManager = new SyncManager(context);
            success = syncManager.runSyncFull();
        } catch (Exception e) {
            success = false;
            ChecklistLogger.exception(e);
        } finally {
            isFullRunning = false;
        }
        return success;
    }
}
