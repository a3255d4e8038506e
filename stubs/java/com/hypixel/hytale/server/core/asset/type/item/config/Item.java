// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;

/** An item kind of the base game, read from the stand-in's data. */
public class Item {
    private static final AssetMap<String, Item> ASSETS = AssetMap.load("items", Item.class, Item::getId);
    private String id;
    private int level;
    private double maxDurability;
    private String armor;
    private String weapon;

    public static AssetMap<String, Item> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
    public int getItemLevel() { return level; }
    public double getMaxDurability() { return maxDurability; }
    public String getArmor() { return armor; }
    public String getWeapon() { return weapon; }
    public Message getTranslationMessage() { return Message.translation("server.items." + id + ".name"); }

    /** Adds the recipes whose primary output is this item. */
    public void collectRecipesToGenerate(ArrayList<CraftingRecipe> out) {
        for (CraftingRecipe recipe : CraftingRecipe.getAssetMap().getAssetMap().values()) {
            if (recipe.getPrimaryOutput() != null && id.equals(recipe.getPrimaryOutput().getItemId())) out.add(recipe);
        }
    }
}
