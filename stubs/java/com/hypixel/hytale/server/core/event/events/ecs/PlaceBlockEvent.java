// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import org.joml.Vector3i;

/** An entity is about to place a block. */
public class PlaceBlockEvent extends CancellableEcsEvent {
    private final ItemStack itemInHand;
    private final Vector3i targetBlock;
    private final RotationTuple rotation;

    public PlaceBlockEvent(ItemStack itemInHand, Vector3i targetBlock, RotationTuple rotation) {
        this.itemInHand = itemInHand;
        this.targetBlock = targetBlock;
        this.rotation = rotation;
    }

    public ItemStack getItemInHand() { return itemInHand; }
    public Vector3i getTargetBlock() { return targetBlock; }
    public RotationTuple getRotation() { return rotation; }
}
