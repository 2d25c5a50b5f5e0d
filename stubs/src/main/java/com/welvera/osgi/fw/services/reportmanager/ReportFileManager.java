/*
 * Stand-in for the framework's report file service (see README.md).
 */
package com.welvera.osgi.fw.services.reportmanager;

import java.io.IOException;

public interface ReportFileManager {

    String saveToFile(String report, String fileName) throws IOException;
}
