// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

public class CraftingRecipe {
    private static final AssetMap<String, CraftingRecipe> ASSETS = AssetMap.load("recipes", CraftingRecipe.class, CraftingRecipe::getId);
    private String id;
    private MaterialQuantity output;
    private MaterialQuantity[] input;

    public static AssetMap<String, CraftingRecipe> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
    public MaterialQuantity getPrimaryOutput() { return output; }
    public MaterialQuantity[] getInput() { return input; }
}
