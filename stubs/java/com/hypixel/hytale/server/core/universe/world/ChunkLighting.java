// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import org.joml.Vector3i;

import java.util.LinkedHashSet;
import java.util.Set;

/** Sections waiting for their block light; computed at the end of the next tick. */
public class ChunkLighting {
    private final World world;
    private final Set<Vector3i> queue = new LinkedHashSet<>();

    ChunkLighting(World world) { this.world = world; }

    public void addToQueue(Vector3i section) { queue.add(section); }

    void process() {
        for (Vector3i s : Set.copyOf(queue)) {
            BlockSection section = world.chunkAt(s.x << 5, s.z << 5).getBlockChunk().getSectionAtBlockY(s.y << 5);
            if (section != null) section.computeLight();
        }
        queue.clear();
    }
}
