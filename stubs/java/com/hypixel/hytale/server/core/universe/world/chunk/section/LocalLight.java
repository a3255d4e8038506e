// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

public class LocalLight {
    private final byte[] levels;

    LocalLight(byte[] levels) { this.levels = levels; }

    public byte getBlockLightIntensity(int x, int y, int z) { return levels[(x & 31) | (y & 31) << 5 | (z & 31) << 10]; }
}
