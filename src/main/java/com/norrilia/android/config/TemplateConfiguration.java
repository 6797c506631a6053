package com.norrilia.android.config;

/**
 * One <template> of the configuration, such as the "report-bug" mail. Subject and body hold
 * string resource names, not text.
 */
public class TemplateConfiguration {

    private final String to;
    private final String subject;
    private final String body;

    public TemplateConfiguration(String name, String to, String subject, String body, String url, String tag) {
        this.to = to;
        this.subject = subject;
        this.body = body;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }
}
