// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.asset.type.item.config;

import java.util.List;

public class ItemDropContainer {
    private List<ItemDrop> drops = List.of();

    public List<ItemDrop> getAllDrops(List<ItemDrop> out) {
        out.addAll(drops);
        return out;
    }
}
