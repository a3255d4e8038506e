// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The server's worlds. */
public class Universe {
    private static final Universe INSTANCE = new Universe();
    private final Map<UUID, World> worlds = new LinkedHashMap<>();

    public static Universe get() { return INSTANCE; }

    public World getWorld(UUID uuid) { return uuid == null ? null : worlds.get(uuid); }

    public void addWorld(World world) { worlds.put(world.getWorldConfig().getUuid(), world); }
}
