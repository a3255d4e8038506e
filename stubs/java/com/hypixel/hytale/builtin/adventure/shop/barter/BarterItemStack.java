// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.builtin.adventure.shop.barter;

public class BarterItemStack {
    private String itemId;
    private int quantity;

    public String getItemId() { return itemId; }
    public int getQuantity() { return quantity; }
}
