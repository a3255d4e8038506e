// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.plugin.EntityStoreRegistry;
import com.hypixel.hytale.server.core.universe.world.World;

/** A world's entities. */
public class EntityStore {
    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world) {
        this.world = world;
        this.store = new Store<>(this, EntityStoreRegistry.SYSTEMS);
    }

    public World getWorld() { return world; }
    public Store<EntityStore> getStore() { return store; }

    public Ref<EntityStore> getRefFromNetworkId(int id) {
        for (Ref<EntityStore> ref : store.getRefs()) if (ref.getIndex() == id) return ref;
        return null;
    }
}
