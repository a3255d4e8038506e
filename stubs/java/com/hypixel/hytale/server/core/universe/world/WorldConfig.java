// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe.world;

import java.util.UUID;

public class WorldConfig {
    private final UUID uuid;
    private final String displayName;
    private final String worldGenProvider;

    public WorldConfig(UUID uuid, String displayName, String worldGenProvider) {
        this.uuid = uuid;
        this.displayName = displayName;
        this.worldGenProvider = worldGenProvider;
    }

    public UUID getUuid() { return uuid; }
    public String getDisplayName() { return displayName; }
    public String getWorldGenProvider() { return worldGenProvider; }
}
