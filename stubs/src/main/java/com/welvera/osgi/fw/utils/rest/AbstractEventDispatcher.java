/*
 * Stand-in for the framework's event dispatcher base class (see README.md). When declarative
 * services activates the subclass, it registers itself as an EventHandler for the keys of
 * getTopics() and hands each event it receives to sendEvent with the mapped topic.
 */
package com.welvera.osgi.fw.utils.rest;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public abstract class AbstractEventDispatcher implements EventHandler {

    private ServiceRegistration<EventHandler> registration;

    public abstract void sendEvent(String topic, Map<String, Object> params);

    public abstract Map<String, String> getTopics();

    protected void activate(final ComponentContext context) {
        final Hashtable<String, Object> properties = new Hashtable<>();
        properties.put(EventConstants.EVENT_TOPIC, getTopics().keySet().toArray(new String[0]));
        registration = context.getBundleContext().registerService(EventHandler.class, this, properties);
    }

    protected void deactivate() {
        registration.unregister();
    }

    @Override
    public void handleEvent(final Event event) {
        final Map<String, Object> params = new HashMap<>();
        for (final String name : event.getPropertyNames()) {
            params.put(name, event.getProperty(name));
        }
        sendEvent(getTopics().get(event.getTopic()), params);
    }
}
