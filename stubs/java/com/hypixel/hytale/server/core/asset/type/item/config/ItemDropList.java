// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.AssetMap;

public class ItemDropList {
    private static final AssetMap<String, ItemDropList> ASSETS = AssetMap.load("drop-lists", ItemDropList.class, ItemDropList::getId);
    private String id;
    private ItemDropContainer container;

    public static AssetMap<String, ItemDropList> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
    public ItemDropContainer getContainer() { return container; }
}
