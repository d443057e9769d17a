/*
 * Keeps one registry that maps event names to ordered receiver lists; notifyEvent calls each
 * receiver registered under a name, in registration order, with the given parameters. The instance
 * is created by the first getInstance call, and reset discards every registration.
 */
package com.calbelia.android.sdk.common.utils;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public final class EventManager {

    private static EventManager instance;

    private Dictionary<String, Event> events = null;

    private EventManager() {
        reset();
    }

    public static EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    public void reset() {
        events = new Hashtable<String, Event>();
    }

    /**
     * Hashtable rejects null keys, so eventName must be non-null here and in the other lookups;
     * adding the same receiver twice makes it called twice per notification.
     */
    public void addReceiver(String eventName, EventReceiver receiver) {
        Event event = this.findEvent(eventName);
        if (event == null) {
            event = new Event(eventName);
            events.put(eventName, event);
        }
        event.addReceiver(receiver);
    }

    /**
     * Returns true whenever the event exists, even if the receiver was not in its list; an event
     * left with no receivers stays in the table.
     */
    public boolean removeReceiver(String eventName, EventReceiver receiver) {
        Event event = this.findEvent(eventName);
        if (event != null) {
            event.removeReceiver(receiver);
            return true;
        }
        return false;
    }

    public boolean notifyEvent(String eventName, Dictionary<String, Object> parameters) {
        Event event = this.findEvent(eventName);
        if (event != null) {
            event.notifyEvent(parameters);
        }
        return false;
    }

    private Event findEvent(String eventName) {
        return events.get(eventName);
    }

    public interface EventReceiver {
        void onEvent(String eventName, Dictionary<String, Object> parameters);
    }

    private class Event {
        public String eventName;
        public List<EventReceiver> receivers;

        public Event(String eventName) {
            this.eventName = eventName;
            receivers = new ArrayList<EventReceiver>();
        }

        public void addReceiver(EventReceiver receiver) {
            receivers.add(receiver);
        }

        public void removeReceiver(EventReceiver receiver) {
            receivers.remove(receiver);
        }

        public void notifyEvent(Dictionary<String, Object> parameters) {
            // Receivers must not add or remove receivers of this same event inside onEvent: the
            // list is iterated directly, and ArrayList then throws
            // ConcurrentModificationException.
            for (EventReceiver receiver : this.receivers) {
                receiver.onEvent(eventName, parameters);
            }
        }
    }
}
