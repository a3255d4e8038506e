// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.prefab.selection.standard;

import com.google.gson.Gson;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** A prefab's blocks: {"blocks": [{"x", "y", "z", "name", "rotation", "filler"}]}. */
public class BlockSelection {
    /**
     * Gson reads a JSON resource into the blocks list, null if missing or unreadable; forEachBlock
     * passes each entry on, an unnamed block as id 0.
     */
    private List<Entry> blocks = List.of();
    private int fluids;

    private static class Entry {
        int x, y, z, rotation, filler;
        String name;
    }

    public record BlockHolder(int blockId, int rotation, int filler, int supportValue, Holder<ChunkStore> holder) {}

    public interface BlockConsumer {
        void accept(int x, int y, int z, BlockHolder holder);
    }

    public static BlockSelection read(String resource) {
        try (InputStream in = BlockSelection.class.getResourceAsStream(resource)) {
            return in == null ? null : new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), BlockSelection.class);
        } catch (Exception e) {
            return null;
        }
    }

    public int getFluidCount() { return fluids; }

    public void forEachBlock(BlockConsumer consumer) {
        for (Entry e : blocks) {
            int id = e.name == null ? 0 : BlockType.getAssetMap().getIndex(e.name);
            consumer.accept(e.x, e.y, e.z, new BlockHolder(id, e.rotation, e.filler, 0, null));
        }
    }
}
