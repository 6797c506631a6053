package com.norrilia.android.models;

/**
 * The subject and text with which a task is shared.
 */
public class SendToTask {

    private final String subject;
    private final String body;

    public SendToTask(String subject, String body) {
        this.subject = subject;
        this.body = body;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }
}
