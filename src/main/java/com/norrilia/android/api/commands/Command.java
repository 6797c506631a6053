package com.norrilia.android.api.commands;

import android.content.Context;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every API command. A command names its class string (rebuilt by CommandFactory), the
 * local object it is about, and its arguments in ext, which CommandDAO stores as JSON so that a
 * queued command can be replayed later. The cid is sent as the x-client-uuid header.
 */
public abstract class Command {

    protected long id;
    protected String command;
    protected long objectId;
    protected Date created;
    protected Date processed;
    protected Map<String, String> ext;
    protected String cid;

    public Command(String commandClass) {
        this.command = commandClass;
        this.ext = new HashMap<String, String>();
        // The queue replays commands in the order of this date.
        this.created = new Date();
    }

    public Command(String commandClass, long id, long objectId, Date created, Date processed, Map<String, String> ext) {
        this.command = commandClass;
        this.id = id;
        this.objectId = objectId;
        this.created = created;
        this.processed = processed;
        this.ext = ext == null ? new HashMap<String, String>() : ext;
    }

    /**
     * Runs the command against the server. Returns true on success; BadCredentials and
     * IOException keep a queued command for a later retry.
     */
    public abstract boolean execute(Context context) throws BadCredentials, IOException;

    /**
     * Adds the client id, when there is one, to the request parameters.
     */
    protected void addCID(Map<String, String> params) {
        if (cid != null) {
            params.put("cid", cid);
        }
    }

    /**
     * A value that went through the stored JSON can come back as null or as the text "null";
     * both are sent as "".
     */
    protected String getRemovedNull(String value) {
        if (value == null || "null".equals(value)) {
            return "";
        }
        return value;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCommand() {
        return command;
    }

    public long getObjectId() {
        return objectId;
    }

    public Date getCreated() {
        return created;
    }

    public Date getProcessed() {
        return processed;
    }

    public Map<String, String> getExt() {
        return ext;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    @Override
    public String toString() {
        return "Command{" + command + ", id=" + id + ", objectId=" + objectId + ", created=" + created
                + ", cid=" + cid + ", ext=" + ext + "}";
    }
}
