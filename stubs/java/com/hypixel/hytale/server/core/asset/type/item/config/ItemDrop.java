// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.asset.type.item.config;

public class ItemDrop {
    private String itemId;
    private int quantityMax = 1;

    public String getItemId() { return itemId; }
    public int getQuantityMax() { return quantityMax; }
}
