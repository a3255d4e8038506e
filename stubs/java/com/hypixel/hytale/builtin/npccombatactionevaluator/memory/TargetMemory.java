// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.builtin.npccombatactionevaluator.memory;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The hostile a combat NPC remembers as closest. */
public class TargetMemory {
    private static final ComponentType<EntityStore, TargetMemory> TYPE = new ComponentType<>("TargetMemory", TargetMemory::new);
    private Ref<EntityStore> closestHostile;

    public static ComponentType<EntityStore, TargetMemory> getComponentType() { return TYPE; }

    public Ref<EntityStore> getClosestHostile() { return closestHostile; }
    public void setClosestHostile(Ref<EntityStore> ref) { closestHostile = ref; }
}
