/*
 * Stand-in for the framework's report manager service (see README.md).
 */
package com.welvera.osgi.fw.services.reportmanager;

import com.welvera.osgi.fw.services.reportmanager.entity.ReportResult;

import java.util.Map;

public interface ReportManager {

    ReportResult generateReport(Map<String, String> description);

    boolean isGenerationInProgress();
}
