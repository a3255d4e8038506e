// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.math.util;

/** Chunks are 32 x 32 columns; a chunk index packs the chunk's x and z. */
public final class ChunkUtil {
    private ChunkUtil() {}

    public static long indexChunkFromBlock(int x, int z) { return indexChunk(x >> 5, z >> 5); }

    public static long indexChunk(int chunkX, int chunkZ) { return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL); }

    public static int xOfChunkIndex(long index) { return (int) (index >> 32); }

    public static int zOfChunkIndex(long index) { return (int) index; }
}
