// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DeathSystems {
    private DeathSystems() {}

    /** Runs when a DeathComponent is added to an entity its query selects. */
    public abstract static class OnDeathSystem extends RefChangeSystem<EntityStore, DeathComponent> {
        protected OnDeathSystem() {}

        @Override public final ComponentType<EntityStore, DeathComponent> componentType() { return DeathComponent.getComponentType(); }
    }
}
