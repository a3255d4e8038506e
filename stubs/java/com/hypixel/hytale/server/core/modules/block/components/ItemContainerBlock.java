// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.block.components;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** A block that holds items (a chest). */
public class ItemContainerBlock {
    private static final ComponentType<ChunkStore, ItemContainerBlock> TYPE = new ComponentType<>("ItemContainerBlock", null);
    private String droplist;
    private ItemContainer container;
    private short capacity = 18;

    public static ComponentType<ChunkStore, ItemContainerBlock> getComponentType() { return TYPE; }

    public void setDroplist(String droplist) { this.droplist = droplist; }
    public void setItemContainer(ItemContainer container) { this.container = container; }
    public short getCapacity() { return container == null ? capacity : container.getCapacity(); }
}
