/*
 * Declares the REST contract for generating a report and downloading a saved report file.
 */
package com.welvera.osgi.fw.rest.reportmanager.services;

import javax.ws.rs.core.Response;

public interface ReportManagerRestService {

    Response generateReport(String language, String description);

    Response getReportHttp(String fileName, String displayname);
}
