// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import org.joml.Vector3i;

/** An entity uses a block: Pre before the use takes effect, Post after. */
public final class UseBlockEvent {
    private UseBlockEvent() {}

    public static class Pre extends CancellableEcsEvent {
        private final InteractionType interactionType;
        private final Vector3i targetBlock;
        private final BlockType blockType;

        public Pre(InteractionType interactionType, Vector3i targetBlock, BlockType blockType) {
            this.interactionType = interactionType;
            this.targetBlock = targetBlock;
            this.blockType = blockType;
        }

        public InteractionType getInteractionType() { return interactionType; }
        public Vector3i getTargetBlock() { return targetBlock; }
        public BlockType getBlockType() { return blockType; }
    }

    public static class Post extends EcsEvent {
        private final InteractionType interactionType;
        private final Vector3i targetBlock;
        private final BlockType blockType;

        public Post(InteractionType interactionType, Vector3i targetBlock, BlockType blockType) {
            this.interactionType = interactionType;
            this.targetBlock = targetBlock;
            this.blockType = blockType;
        }

        public InteractionType getInteractionType() { return interactionType; }
        public Vector3i getTargetBlock() { return targetBlock; }
        public BlockType getBlockType() { return blockType; }
    }
}
