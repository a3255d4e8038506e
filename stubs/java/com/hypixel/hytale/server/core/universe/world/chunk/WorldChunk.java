// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.HashMap;
import java.util.Map;

/**
 * 32 x 32 columns, y 0 to 319: stone below 61, dirt to 63, grass at 64, air above, then the layout's
 * blocks and what was set; the environment comes from the layout.
 * Coordinates are world or local; only their low five bits are used for x and z.
 */
public class WorldChunk {
    public static final int HEIGHT = 320;
    public static final int GROUND = 64;
    private final World world;
    private final int chunkX;
    private final int chunkZ;
    private final Map<Integer, Cell> cells = new HashMap<>();
    private final Map<Integer, Holder<ChunkStore>> components = new HashMap<>();
    private final BlockChunk blockChunk = new BlockChunk(this);
    private boolean needsSaving;

    /** A set block: its id, rotation index and filler. */
    public record Cell(int id, int rotation, int filler) {}

    public WorldChunk(World world, int chunkX, int chunkZ, com.hypixel.hytale.server.core.universe.world.WorldLayout layout) {
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        blockChunk.setEnvironment(layout.environment(chunkX, chunkZ));
        for (com.hypixel.hytale.server.core.universe.world.WorldLayout.Fill fill : layout.fills) {
            int id = Math.max(0, BlockType.getAssetMap().getIndex(fill.name));
            for (int x = fill.x1; x <= fill.x2; x += fill.step) for (int z = fill.z1; z <= fill.z2; z += fill.step) {
                if (x >> 5 != chunkX || z >> 5 != chunkZ) continue;
                for (int y = fill.y1; y <= fill.y2; y++) cells.put(key(x, y, z), new Cell(id, 0, 0));
            }
        }
    }

    public World getWorld() { return world; }
    public int getX() { return chunkX; }
    public int getZ() { return chunkZ; }

    private static int key(int x, int y, int z) { return (x & 31) | (z & 31) << 5 | y << 10; }

    public Map<Integer, Cell> setCells() { return cells; }

    public static int cellX(int key) { return key & 31; }
    public static int cellZ(int key) { return key >> 5 & 31; }
    public static int cellY(int key) { return key >> 10; }

    private static int terrain(int y) {
        String name = y > GROUND ? "Empty" : y == GROUND ? "Soil_Grass" : y > GROUND - 4 ? "Soil_Dirt" : "Rock_Stone";
        return Math.max(0, BlockType.getAssetMap().getIndex(name));
    }

    public int getBlock(int x, int y, int z) {
        if (y < 0 || y >= HEIGHT) return 0;
        Cell cell = cells.get(key(x, y, z));
        return cell != null ? cell.id() : terrain(y);
    }

    public BlockType getBlockType(int x, int y, int z) { return BlockType.getAssetMap().getAsset(getBlock(x, y, z)); }

    public int getFiller(int x, int y, int z) {
        Cell cell = y < 0 || y >= HEIGHT ? null : cells.get(key(x, y, z));
        return cell == null ? 0 : cell.filler();
    }

    public int getRotationIndex(int x, int y, int z) {
        Cell cell = y < 0 || y >= HEIGHT ? null : cells.get(key(x, y, z));
        return cell == null ? 0 : cell.rotation();
    }

    public int getFluidId(int x, int y, int z) { return 0; }

    /** The highest y whose block is not air. */
    public int getHeight(int x, int z) {
        for (int y = HEIGHT - 1; y > 0; y--) if (getBlock(x, y, z) != 0) return y;
        return 0;
    }

    public boolean setBlock(int x, int y, int z, int id, BlockType type, int rotation, int filler, int settings) {
        if (y < 0 || y >= HEIGHT) return false;
        Cell old = cells.get(key(x, y, z));
        Cell cell = new Cell(id, rotation, filler);
        if (old == null ? id == terrain(y) && rotation == 0 && filler == 0 : old.equals(cell)) return false;
        cells.put(key(x, y, z), cell);
        components.remove(key(x, y, z));
        blockChunk.lightChanged();
        return true;
    }

    /** Sets the block with its block components (a chest's contents, a spawner). */
    public void setState(int x, int y, int z, BlockType type, int rotation, Holder<ChunkStore> holder) {
        int id = BlockType.getAssetMap().getIndex(type.getId());
        setBlock(x, y, z, id, type, rotation, 0, 0);
        if (holder != null) components.put(key(x, y, z), holder);
    }

    public Holder<ChunkStore> getBlockComponentEntity(int x, int y, int z) { return components.get(key(x, y, z)); }

    public void markNeedsSaving() { needsSaving = true; }

    public BlockChunk getBlockChunk() { return blockChunk; }
}
