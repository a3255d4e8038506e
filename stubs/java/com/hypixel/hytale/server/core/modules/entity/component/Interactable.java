// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Marks an entity a player can interact with. */
public class Interactable {
    private static final ComponentType<EntityStore, Interactable> TYPE = new ComponentType<>("Interactable", Interactable::new);

    public static ComponentType<EntityStore, Interactable> getComponentType() { return TYPE; }
}
