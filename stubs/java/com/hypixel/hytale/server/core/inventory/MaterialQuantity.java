// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.inventory;

public class MaterialQuantity {
    private String itemId;

    public String getItemId() { return itemId; }
}
