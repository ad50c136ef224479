/*
 * Holds a tracking event as a name plus an optional string-to-string parameter map. Subclasses set
 * the name and add parameters in their constructors, and callers read both through the getters.
 */
package com.sydazo.utils.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Base event part for tracking give an event name & map data
 */
public class BaseEvent {

    String eventName = "";
    Map<String, String> eventParams = null;

    /**
     * Get event name
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * Get parameters as Map, or null if none were added
     */
    public Map<String, String> getParams() {
        // The map stays null until the first addEventParam call, so callers must check for null.
        return eventParams;
    }

    /**
     * Update Name for tracking event
     * @param name
     */
    public void setEventName(String name){
        this.eventName = name;
    }

    /**
     * Add parameter with name for given value
     * @param name
     * @param value
     */
    public void addEventParam(String name, String value){
        if(eventParams==null){
            eventParams = new HashMap<>();
        }

        // The map is created on the first add, and a repeated name overwrites the earlier value.
        eventParams.put(name, value);
    }

}
