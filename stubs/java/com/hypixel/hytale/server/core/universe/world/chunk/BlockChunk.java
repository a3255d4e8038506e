// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;

/** A chunk's blocks by section of 32 heights, and its environment. */
public class BlockChunk {
    private final WorldChunk chunk;
    private final BlockSection[] sections = new BlockSection[WorldChunk.HEIGHT / 32];
    private String environment;

    BlockChunk(WorldChunk chunk) { this.chunk = chunk; }

    public void setEnvironment(String environment) { this.environment = environment; }

    /** The environment's asset index, or -1 when it is not known. */
    public int getEnvironment(int x, int y, int z) {
        int index = Environment.getAssetMap().getIndex(environment);
        return index < 0 ? -1 : index;
    }

    public BlockSection getSectionAtBlockY(int y) {
        if (y < 0 || y >= WorldChunk.HEIGHT) return null;
        if (sections[y >> 5] == null) sections[y >> 5] = new BlockSection(chunk, y >> 5);
        return sections[y >> 5];
    }

    /** A block change here or next door queues the computed sections nearby for new light; they keep the old until then. */
    void lightChanged() {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            WorldChunk near = chunk.getWorld().getChunkIfLoaded(
                    com.hypixel.hytale.math.util.ChunkUtil.indexChunk(chunk.getX() + dx, chunk.getZ() + dz));
            BlockSection[] nearSections = near.getBlockChunk().sections;
            for (int y = 0; y < nearSections.length; y++) {
                if (nearSections[y] != null && nearSections[y].hasLocalLight()) {
                    chunk.getWorld().getChunkLighting().addToQueue(new org.joml.Vector3i(near.getX(), y, near.getZ()));
                }
            }
        }
    }
}
