// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class SimpleItemContainer extends ItemContainer {
    private final ItemStack[] slots;

    public SimpleItemContainer(short capacity) { this.slots = new ItemStack[capacity]; }

    @Override public short getCapacity() { return (short) slots.length; }
    @Override public ItemStack getItemStack(short slot) { return slots[slot]; }
    @Override public void setItemStackForSlot(short slot, ItemStack stack, boolean filter) { slots[slot] = ItemStack.isEmpty(stack) ? null : stack; }
}
