// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** Several containers seen as one, their slots one after another. */
public class CombinedItemContainer extends ItemContainer {
    private final ItemContainer[] parts;

    public CombinedItemContainer(ItemContainer... parts) { this.parts = parts; }

    @Override public short getCapacity() {
        int total = 0;
        for (ItemContainer part : parts) total += part.getCapacity();
        return (short) total;
    }

    @Override public ItemStack getItemStack(short slot) {
        for (ItemContainer part : parts) {
            if (slot < part.getCapacity()) return part.getItemStack(slot);
            slot -= part.getCapacity();
        }
        throw new IndexOutOfBoundsException(slot);
    }

    @Override public void setItemStackForSlot(short slot, ItemStack stack, boolean filter) {
        for (ItemContainer part : parts) {
            if (slot < part.getCapacity()) {
                part.setItemStackForSlot(slot, stack, filter);
                return;
            }
            slot -= part.getCapacity();
        }
        throw new IndexOutOfBoundsException(slot);
    }
}
