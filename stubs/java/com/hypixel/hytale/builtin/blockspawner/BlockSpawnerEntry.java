// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.builtin.blockspawner;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class BlockSpawnerEntry {
    private String blockName;
    private double weight = 1;

    public String getBlockName() { return blockName; }
    public double getWeight() { return weight; }
    public Holder<ChunkStore> getBlockComponents() { return null; }
}
