// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

/** The key/value data a button sends when pressed. */
public class EventData {
    private final Map<String, String> values = new LinkedHashMap<>();

    public static EventData of(String key, String value) { return new EventData().append(key, value); }

    public EventData append(String key, String value) {
        values.put(key, value);
        return this;
    }

    public Map<String, String> values() { return values; }

    @Override public String toString() { return values.toString(); }
}
