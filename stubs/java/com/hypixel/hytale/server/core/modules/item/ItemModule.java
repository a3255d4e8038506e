// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.item;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

public final class ItemModule {
    private ItemModule() {}

    public static boolean exists(String itemId) { return itemId != null && Item.getAssetMap().getAsset(itemId) != null; }
}
