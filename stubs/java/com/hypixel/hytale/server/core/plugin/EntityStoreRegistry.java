// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

/** Systems registered for every world's entity store, in registration order. */
public class EntityStoreRegistry {
    public static final List<ISystem<EntityStore>> SYSTEMS = new ArrayList<>();

    public void registerSystem(ISystem<EntityStore> system) { SYSTEMS.add(system); }
}
