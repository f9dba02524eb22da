/*
 * Pairs an event name with its data dictionary in two public, mutable fields.
 */
package com.telvevia.beacons;

import org.appcelerator.kroll.KrollDict;

public class NamedEvent {
    public NamedEvent(String name, KrollDict object) {
        eventName = name;
        eventData = object;
    }

    public String eventName;
    public KrollDict eventData;
}
