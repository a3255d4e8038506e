// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

/** Records the buttons a page binds and the data each sends. */
public class UIEventBuilder {
    public record Binding(CustomUIEventBindingType type, String selector, EventData data) {}

    private final List<Binding> bindings = new ArrayList<>();

    public UIEventBuilder addEventBinding(CustomUIEventBindingType type, String selector, EventData data) {
        bindings.add(new Binding(type, selector, data));
        return this;
    }

    public List<Binding> getBindings() { return bindings; }
}
