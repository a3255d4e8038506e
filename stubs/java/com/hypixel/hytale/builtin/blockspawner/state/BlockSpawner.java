// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.builtin.blockspawner.state;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** A prefab cell that becomes one block of a spawner table. */
public class BlockSpawner {
    private static final ComponentType<ChunkStore, BlockSpawner> TYPE = new ComponentType<>("BlockSpawner", null);
    private final String blockSpawnerId;

    public BlockSpawner(String blockSpawnerId) { this.blockSpawnerId = blockSpawnerId; }

    public static ComponentType<ChunkStore, BlockSpawner> getComponentType() { return TYPE; }

    public String getBlockSpawnerId() { return blockSpawnerId; }
}
