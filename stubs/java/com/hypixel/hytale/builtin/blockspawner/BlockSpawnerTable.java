// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.builtin.blockspawner;

import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.assetstore.map.WeightedEntries;

import java.util.List;

public class BlockSpawnerTable {
    private static final AssetMap<String, BlockSpawnerTable> ASSETS = AssetMap.load("block-spawners", BlockSpawnerTable.class, BlockSpawnerTable::getId);
    private String id;
    private List<BlockSpawnerEntry> entries = List.of();

    public static AssetMap<String, BlockSpawnerTable> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
    public WeightedEntries<BlockSpawnerEntry> getEntries() { return new WeightedEntries<>(entries, BlockSpawnerEntry::getWeight); }
}
