// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public class HarvestDrop {
    private String itemId;
    private String dropListId;

    public String getItemId() { return itemId; }
    public String getDropListId() { return dropListId; }
}
