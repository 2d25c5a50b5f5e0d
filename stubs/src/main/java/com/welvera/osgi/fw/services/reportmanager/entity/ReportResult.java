/*
 * Stand-in for the framework's report result (see README.md).
 */
package com.welvera.osgi.fw.services.reportmanager.entity;

public class ReportResult {

    public enum State { DONE, FAILED }

    private final State state;
    private final String report;
    private final String fileName;
    private final String displayName;

    public ReportResult(final State state, final String report, final String fileName, final String displayName) {
        this.state = state;
        this.report = report;
        this.fileName = fileName;
        this.displayName = displayName;
    }

    public State getState() {
        return state;
    }

    public String getReport() {
        return report;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
