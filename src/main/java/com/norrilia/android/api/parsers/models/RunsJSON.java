/*
 * Wraps the runs list, which Jackson binds to a "runs" key through the getter and setter names.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RunsJSON {
    List<RunJSON> runs;

    public List<RunJSON> getRuns() {
        return runs;
    }

    public void setRuns(List<RunJSON> runs) {
        this.runs = runs;
    }
}
