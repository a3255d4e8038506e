// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

/** The NPC component: role name, NPC type, role and the damage it has taken and dealt. */
public class NPCEntity {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>("NPCEntity", null);
    private final String roleName;
    private final Role role;
    private final DamageData damageData = new DamageData();

    public NPCEntity(String roleName, Role role) {
        this.roleName = roleName;
        this.role = role;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() { return TYPE; }

    public String getRoleName() { return roleName; }
    public String getNPCTypeId() { return roleName; }
    public Role getRole() { return role; }
    public DamageData getDamageData() { return damageData; }

    /** Plays the animation in the slot; null stops it. */
    public void playAnimation(Ref<EntityStore> ref, AnimationSlot slot, String animation, ComponentAccessor<EntityStore> accessor) {
        ActiveAnimationComponent.set(ref, accessor, slot, animation);
    }
}
