// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The animation playing in each slot (null for none). */
public class ActiveAnimationComponent {
    private static final ComponentType<EntityStore, ActiveAnimationComponent> TYPE =
            new ComponentType<>("ActiveAnimationComponent", ActiveAnimationComponent::new);
    private final String[] active = new String[AnimationSlot.values().length];

    public static ComponentType<EntityStore, ActiveAnimationComponent> getComponentType() { return TYPE; }

    public String[] getActiveAnimations() { return active; }

    public static void set(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor, AnimationSlot slot, String animation) {
        if (!ref.isValid()) return;
        ActiveAnimationComponent component = accessor.getComponent(ref, TYPE);
        if (component == null) accessor.putComponent(ref, TYPE, component = new ActiveAnimationComponent());
        component.active[slot.ordinal()] = animation;
    }
}
