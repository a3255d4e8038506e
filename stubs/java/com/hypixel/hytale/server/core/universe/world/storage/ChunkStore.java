// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe.world.storage;

/** The store type of block components. */
public class ChunkStore {
}
