package com.norrilia.android.api.sync;

import android.content.Context;

import com.norrilia.android.DAO.CommandDAO;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.log.ChecklistLogger;

import java.io.IOException;

/*
 * Replays stored commands in order, deleting each one after it has run.
 */

public class SyncQueue {

    CommandDAO commandDAO;
    Context context;

    public SyncQueue(Context context) {
        this.context = context;
        commandDAO = new CommandDAO();
    }

    /**
     * Returns false on bad credentials or an IO error and keeps that command stored, so the next
     * play retries it first. A command that cannot be deleted after it ran also ends the play with
     * false, rather than being run again and again.
     */
    public boolean play() {
        Command command = commandDAO.getNextCommand();

        while (command != null) {
            // A command with no command body is deleted without running.
            if (command.getCommand() != null) {
                try {
                    command.execute(context);
                } catch (BadCredentials | IOException e) {
                    return false;
                } catch (Exception e) {
                    // Any other failure is only logged, and the command is still deleted below.
                    ChecklistLogger.exception("SyncQueue.play.execute", e);
                }
            }
            try {
                if (!commandDAO.delete(command.getId()))
                    return false;
            } catch (Exception e) {
                ChecklistLogger.exception("SyncQueue.play.processed", e);
                return false;
            }
            command = commandDAO.getNextCommand();
        }

        return true;
    }

    public Command add(Command command) {
        return commandDAO.insert(command);
    }
}
