package com.norrilia.android.models;

import java.io.Serializable;

/**
 * Where a template came from; it travels inside a Serializable Task.
 */
public class Original implements Serializable {

    private String templateUrl;

    public String getTemplateUrl() {
        return templateUrl;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }
}
