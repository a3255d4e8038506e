// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.component.system.EcsEvent;
import org.joml.Vector3i;

/** An entity uses a block: Pre before the use takes effect, Post after. */
public final class UseBlockEvent {
    private UseBlockEvent() {}

    public static class Pre extends CancellableEcsEvent {
        private final Vector3i targetBlock;

        public Pre(Vector3i targetBlock) { this.targetBlock = targetBlock; }

        public Vector3i getTargetBlock() { return targetBlock; }
    }

    public static class Post extends EcsEvent {
    }
}
