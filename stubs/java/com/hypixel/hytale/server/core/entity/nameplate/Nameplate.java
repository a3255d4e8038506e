// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.entity.nameplate;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Nameplate {
    private static final ComponentType<EntityStore, Nameplate> TYPE = new ComponentType<>("Nameplate", null);
    private final String text;

    public Nameplate(String text) { this.text = text; }

    public static ComponentType<EntityStore, Nameplate> getComponentType() { return TYPE; }

    public String getText() { return text; }
}
