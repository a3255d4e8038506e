// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;

/** A player's hotbar, storage, backpack, armor and tools. */
public class Inventory {
    private final ItemContainer hotbar = new SimpleItemContainer((short) 9);
    private final ItemContainer storage = new SimpleItemContainer((short) 36);
    private final ItemContainer backpack = new SimpleItemContainer((short) 0);
    private final ItemContainer armor = new SimpleItemContainer((short) 4);
    private final ItemContainer tools = new SimpleItemContainer((short) 0);

    public ItemContainer getHotbar() { return hotbar; }
    public ItemContainer getStorage() { return storage; }
    public ItemContainer getBackpack() { return backpack; }
    public ItemContainer getArmor() { return armor; }
    public ItemContainer getTools() { return tools; }
    /**
     * The item in hand is always hotbar slot 0 in this stub, while the real inventory returns the
     * stack in the player's selected hotbar slot.
     */
    public ItemStack getItemInHand() { return hotbar.getItemStack((short) 0); }
    public CombinedItemContainer getCombinedStorageHotbarBackpack() { return new CombinedItemContainer(storage, hotbar, backpack); }
    public CombinedItemContainer getCombinedHotbarFirst() { return new CombinedItemContainer(hotbar, storage, backpack); }
}
