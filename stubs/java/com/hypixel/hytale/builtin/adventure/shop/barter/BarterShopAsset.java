// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.builtin.adventure.shop.barter;

import com.hypixel.hytale.assetstore.map.AssetMap;

/** A barter shop of the base game, read from the stand-in's data. */
public class BarterShopAsset {
    private static final AssetMap<String, BarterShopAsset> ASSETS = AssetMap.load("barter-shops", BarterShopAsset.class, BarterShopAsset::getId);
    private String id;
    private String displayNameKey;
    private BarterTrade[] trades = new BarterTrade[0];

    public static AssetMap<String, BarterShopAsset> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
    public String getDisplayNameKey() { return displayNameKey; }
    public BarterTrade[] getTrades() { return trades; }
}
