// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Who runs an interaction and on what. */
public class InteractionContext {
    private final Ref<EntityStore> entity;
    private final Ref<EntityStore> target;

    public InteractionContext(Ref<EntityStore> entity, Ref<EntityStore> target) {
        this.entity = entity;
        this.target = target;
    }

    public Ref<EntityStore> getEntity() { return entity; }
    public Ref<EntityStore> getTargetEntity() { return target; }
}
