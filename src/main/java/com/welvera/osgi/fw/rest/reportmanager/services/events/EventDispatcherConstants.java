/*
 * Holds the event topic on which report generation progress is republished.
 */
package com.welvera.osgi.fw.rest.reportmanager.services.events;

public final class EventDispatcherConstants {

    public static final String EVENT_PROGRESS = "com/welvera/txa100/reportgenerator/event/progress";

    private EventDispatcherConstants() {
    }
}
