/*
 * Unit-tests ReportManagerRestServiceImpl with fakes bound through its bind methods. The report
 * manager returns a fixed result, the file manager only echoes the file name, and the event admin
 * records each event's step property in steps. Each test changes one fake or input and checks the
 * HTTP status, and some tests also check which steps were recorded.
 */
package com.welvera.osgi.fw.rest.reportmanager.services.impl;

import static org.junit.Assert.assertEquals;

import com.welvera.osgi.fw.services.reportmanager.ReportManager;
import com.welvera.osgi.fw.services.reportmanager.entity.ReportResult;
import com.welvera.osgi.fw.services.usb.MassStoragePeripheral;
import com.welvera.osgi.fw.services.usb.exception.MassStoragePeripheralException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class ReportManagerRestServiceImplTest {

    /**
     * JUnit 4 makes a new instance for each test method, so this list starts empty in every test.
     */
    private final List<Object> steps = new ArrayList<>();

    /**
     * Passing null makes the fake report manager return no result at all. No mass storage service
     * is bound here.
     */
    private ReportManagerRestServiceImpl service(final ReportResult result) {
        final ReportManagerRestServiceImpl service = new ReportManagerRestServiceImpl();
        service.bindReportManager(new ReportManager() {
            public ReportResult generateReport(final Map<String, String> description) {
                return result;
            }

            public boolean isGenerationInProgress() {
                return false;
            }
        });
        // Writes nothing and returns the given name unchanged.
        service.bindReportFileManager((report, fileName) -> fileName);
        service.bindEventAdmin(new EventAdmin() {
            public void postEvent(final Event event) {
                // Keeps only the step property; sendEvent forwards here, so posted and sent events
                // go to the same list.
                steps.add(event.getProperty("step"));
            }

            public void sendEvent(final Event event) {
                postEvent(event);
            }
        });
        return service;
    }

    private static ReportResult done() {
        return new ReportResult(ReportResult.State.DONE, "report", "r.txt", "d.txt");
    }

    @Test
    public void resultNotDoneOrNullIsServerError() {
        // Both a FAILED result and a null result give 500, and the check after them shows that
        // neither one produced an event.
        assertEquals(500, service(new ReportResult(ReportResult.State.FAILED, null, null, null))
                .generateReport("en", "{}").getStatus());
        assertEquals(500, service(null).generateReport("en", "{}").getStatus());
        assertEquals(0, steps.size());
    }

    @Test
    public void failedSaveIsServerErrorWithoutFinishedEvent() {
        final ReportManagerRestServiceImpl service = service(done());
        // Rebinding replaces the echoing file manager with one that always throws. The single
        // recorded step, saveFileStarted, shows that the start event comes before the save and
        // that no later step follows the failure.
        service.bindReportFileManager((report, fileName) -> {
            throw new IOException("disk full");
        });
        assertEquals(500, service.generateReport("en", "{}").getStatus());
        assertEquals(1, steps.size());
        assertEquals("saveFileStarted", steps.get(0));
    }

    @Test
    public void failedUsbMoveIsServerError() {
        final ReportManagerRestServiceImpl service = service(done());
        // moveTo always throws here, and isdevice true in the request sends the report to this
        // service, so the move failure becomes 500.
        service.bindMassStoragePeripheral(new MassStoragePeripheral() {
            public void moveTo(final String source, final String folder, final String name) throws MassStoragePeripheralException {
                throw new MassStoragePeripheralException("no stick", null);
            }

            public boolean isUsbDeviceAvailable() {
                return false;
            }
        });
        assertEquals(500, service.generateReport("en", "{\"isdevice\":\"true\"}").getStatus());
    }

    @Test
    public void downloadOutsideInstallationsIsNoContent() {
        // A name that climbs out of the installations directory with ../ gets 204 No Content and
        // not a file.
        assertEquals(204, service(done()).getReportHttp("../../../etc/passwd", "x.txt").getStatus());
    }
}
