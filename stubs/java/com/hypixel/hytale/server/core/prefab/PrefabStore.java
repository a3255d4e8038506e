// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.prefab;

import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;

import java.nio.file.Path;

/** Base-game prefabs, read from the stand-in's data under /standin/prefabs/. */
public class PrefabStore {
    private static final PrefabStore INSTANCE = new PrefabStore();

    public static PrefabStore get() { return INSTANCE; }

    /** The prefab's file, or null when the base game has no such prefab. */
    public Path findAssetPrefabPath(String key) {
        java.net.URL url = PrefabStore.class.getResource("/standin/prefabs/" + key);
        try {
            return url == null ? null : Path.of(url.toURI());
        } catch (java.net.URISyntaxException e) {
            return null;
        }
    }

    public BlockSelection getAssetPrefabFromAnyPack(String key) { return BlockSelection.read("/standin/prefabs/" + key); }
}
