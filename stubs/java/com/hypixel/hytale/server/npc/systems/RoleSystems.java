// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.npc.systems;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.Steering;

public final class RoleSystems {
    private RoleSystems() {}

    /**
     * The system that runs NPC behaviour each tick, before the plug-in's systems. A stand-in role
     * has no behaviour of its own, so it rewrites each NPC's body steering to none: an NPC that
     * nothing steers this tick stands still.
     */
    public static class BehaviourTickSystem {
        public static void tick(Store<EntityStore> store) {
            for (Ref<EntityStore> ref : store.matching(NPCEntity.getComponentType())) {
                Steering steering = store.getComponent(ref, NPCEntity.getComponentType()).getRole().getBodySteering();
                steering.clearTranslation();
                steering.setTranslationRelativeSpeed(1);
                steering.clearMaxDistance();
            }
        }
    }
}
