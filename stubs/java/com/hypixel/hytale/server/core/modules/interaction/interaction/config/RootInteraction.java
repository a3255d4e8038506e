// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.map.AssetMap;

import java.util.List;

/** A named chain of interaction assets, bound to entities by id. */
public class RootInteraction {
    private static final AssetMap<String, RootInteraction> ASSETS = AssetMap.load("root-interactions", RootInteraction.class, RootInteraction::getId);
    private String id;
    private List<String> interactions = List.of();

    public static AssetMap<String, RootInteraction> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
    public List<String> getInteractions() { return interactions; }
}
