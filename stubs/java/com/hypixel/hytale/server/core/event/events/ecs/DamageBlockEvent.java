// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import org.joml.Vector3i;

/** An entity damages a block (mining progress). */
public class DamageBlockEvent extends CancellableEcsEvent {
    private final ItemStack itemInHand;
    private final Vector3i targetBlock;
    private final BlockType blockType;
    private final float damage;

    public DamageBlockEvent(ItemStack itemInHand, Vector3i targetBlock, BlockType blockType, float damage) {
        this.itemInHand = itemInHand;
        this.targetBlock = targetBlock;
        this.blockType = blockType;
        this.damage = damage;
    }

    public ItemStack getItemInHand() { return itemInHand; }
    public Vector3i getTargetBlock() { return targetBlock; }
    public BlockType getBlockType() { return blockType; }
    public float getDamage() { return damage; }
}
