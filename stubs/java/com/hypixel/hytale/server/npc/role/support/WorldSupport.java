// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.HashMap;
import java.util.Map;

/** An NPC's attitude toward others: its role's default, or an override until it runs out. */
public class WorldSupport {
    private final Attitude defaultAttitude;
    private final Map<Ref<EntityStore>, Override> overrides = new HashMap<>();
    private boolean cache;

    private record Override(Attitude attitude, long until) {}

    public WorldSupport(Attitude defaultAttitude) { this.defaultAttitude = defaultAttitude; }

    public static WorldSupport get(Ref<EntityStore> ref, Store<EntityStore> store) {
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        return npc == null ? null : npc.getRole().worldSupport();
    }

    public void requireAttitudeCache() { cache = true; }

    public Attitude getAttitude(Ref<EntityStore> self, Ref<EntityStore> other, ComponentAccessor<EntityStore> accessor) {
        if (!cache) throw new IllegalStateException("Attitude cache not required");
        Override override = overrides.get(other);
        return override != null && override.until() > System.nanoTime() ? override.attitude() : defaultAttitude;
    }

    public void overrideAttitude(Ref<EntityStore> other, Attitude attitude, double seconds) {
        overrides.put(other, new Override(attitude, System.nanoTime() + (long) (seconds * 1e9)));
    }
}
