// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemStackTransaction {
    private final boolean succeeded;
    private final ItemStack remainder;

    public ItemStackTransaction(boolean succeeded, ItemStack remainder) {
        this.succeeded = succeeded;
        this.remainder = remainder;
    }

    public boolean succeeded() { return succeeded; }
    public ItemStack getRemainder() { return remainder; }
}
