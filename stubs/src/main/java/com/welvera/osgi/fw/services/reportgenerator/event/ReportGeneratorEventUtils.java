/*
 * Stand-in for the report generator's event helper (see README.md): builds its progress event.
 */
package com.welvera.osgi.fw.services.reportgenerator.event;

import java.util.Collections;

import org.osgi.service.event.Event;

public final class ReportGeneratorEventUtils {

    public static final String TOPIC_PROGRESS = "com/welvera/osgi/fw/services/reportgenerator/event/progress";

    private ReportGeneratorEventUtils() {
    }

    public static Event buildGenerationProgressEvent(final String step) {
        return new Event(TOPIC_PROGRESS, Collections.singletonMap("step", step));
    }
}
