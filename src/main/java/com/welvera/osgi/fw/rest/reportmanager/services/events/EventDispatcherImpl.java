/*
 * Publishes OSGi events through the bound EventAdmin service, filling in the abstract dispatcher.
 * It also supplies a topic map that pairs the report generator's progress topic with the progress
 * topic defined in EventDispatcherConstants. Both dispatching and unbinding act on the single
 * eventAdmin field set by declarative services.
 */
package com.welvera.osgi.fw.rest.reportmanager.services.events;

import com.welvera.osgi.fw.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class EventDispatcherImpl extends AbstractEventDispatcher {

    @Reference
    EventAdmin eventAdmin;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void sendEvent(final String topic, final Map<String, Object> params) {
        logger.debug("send event " + topic);
        final Event event = new Event( topic, params );
        // postEvent delivers asynchronously, so this returns without waiting for any handler to
        // run.
        this.eventAdmin.postEvent( event );
    }

    /**
     * Maps the framework progress topic to the topic published by this dispatcher.
     */
    @Override
    public Map<String, String> getTopics() {
        Map<String, String> topics = new HashMap<>();
        topics.put( "com/welvera/osgi/fw/services/reportgenerator/event/progress", EventDispatcherConstants.EVENT_PROGRESS );
        return topics;
    }
    protected void bindEventAdmin(final EventAdmin eventAdmin){
        this.eventAdmin = eventAdmin;
    }

    /**
     * The field is cleared only when the departing service is the one currently held, so a late
     * unbind of a replaced instance keeps the newer binding.
     */
    protected void unbindEventAdmin(final EventAdmin admin){
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }
}
