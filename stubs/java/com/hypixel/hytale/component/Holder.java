// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** Components of an entity or block that is not (yet) in a store. */
public class Holder<ECS> {
    final Map<ComponentType<ECS, ?>, Object> components = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<ECS, T> type) { return (T) components.get(type); }

    public <T> Holder<ECS> putComponent(ComponentType<ECS, T> type, T value) {
        components.put(type, value);
        return this;
    }

    @Override public Holder<ECS> clone() {
        Holder<ECS> copy = new Holder<>();
        copy.components.putAll(components);
        return copy;
    }
}
