// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class AnimationUtils {
    private AnimationUtils() {}

    public static void playAnimation(Ref<EntityStore> ref, AnimationSlot slot, String animation, CommandBuffer<EntityStore> buffer) {
        buffer.run(store -> ActiveAnimationComponent.set(ref, store, slot, animation));
    }

    public static void stopAnimation(Ref<EntityStore> ref, AnimationSlot slot, CommandBuffer<EntityStore> buffer) {
        playAnimation(ref, slot, null, buffer);
    }
}
