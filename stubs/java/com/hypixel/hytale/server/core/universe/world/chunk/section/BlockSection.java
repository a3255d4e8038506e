// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import java.util.Map;

/** 32 heights of a chunk and their block light, once computed. */
public class BlockSection {
    private final WorldChunk chunk;
    private final int sectionY;
    private LocalLight light;

    public BlockSection(WorldChunk chunk, int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    public boolean hasLocalLight() { return light != null; }
    public LocalLight getLocalLight() { return light; }

    /** Block light: each light source gives its level less the block distance (taxicab) to a cell. */
    public void computeLight() {
        byte[] levels = new byte[32 * 32 * 32];
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            WorldChunk near = chunk.getWorld().getChunkIfLoaded(ChunkUtil.indexChunk(chunk.getX() + dx, chunk.getZ() + dz));
            for (Map.Entry<Integer, WorldChunk.Cell> cell : near.setCells().entrySet()) {
                BlockType type = BlockType.getAssetMap().getAsset(cell.getValue().id());
                if (type == null || type.getLight() == null) continue;
                int sx = WorldChunk.cellX(cell.getKey()) + 32 * dx, sy = WorldChunk.cellY(cell.getKey()) - 32 * sectionY;
                int sz = WorldChunk.cellZ(cell.getKey()) + 32 * dz, reach = type.getLight();
                // Only cells within the source's reach can get light from it.
                for (int x = Math.max(0, sx - reach); x < Math.min(32, sx + reach + 1); x++)
                    for (int y = Math.max(0, sy - reach); y < Math.min(32, sy + reach + 1); y++)
                        for (int z = Math.max(0, sz - reach); z < Math.min(32, sz + reach + 1); z++) {
                    int level = reach - Math.abs(x - sx) - Math.abs(y - sy) - Math.abs(z - sz);
                    int i = x | y << 5 | z << 10;
                    if (level > levels[i]) levels[i] = (byte) level;
                }
            }
        }
        light = new LocalLight(levels);
    }
}
