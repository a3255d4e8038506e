// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.prefab;

import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;

import java.nio.file.Path;

/** Base-game prefabs, read from the stand-in's data under /standin/prefabs/. */
public class PrefabStore {
    private static final PrefabStore INSTANCE = new PrefabStore();

    public static PrefabStore get() { return INSTANCE; }

    public Path findAssetPrefabPath(String key) {
        return PrefabStore.class.getResource("/standin/prefabs/" + key) == null ? null : Path.of("standin", "prefabs", key);
    }

    public BlockSelection getAssetPrefabFromAnyPack(String key) { return BlockSelection.read("/standin/prefabs/" + key); }
}
