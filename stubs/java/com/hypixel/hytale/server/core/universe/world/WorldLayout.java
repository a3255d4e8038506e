// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe.world;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The stand-in world's generation, read from /standin/world.json: environments by chunk region, map markers, boxes of blocks (trees, lanterns). */
public class WorldLayout {
    public String defaultEnvironment = "Env_Zone1_Plains";
    public List<Region> regions = List.of();
    public List<Marker> markers = List.of();
    public List<Fill> fills = List.of();

    public static class Region {
        public String environment;
        public int minChunkX, maxChunkX, minChunkZ, maxChunkZ;
    }

    public static class Marker {
        public String id, image;
        public double x, y, z;
    }

    /** A box of one block; with a step, only every step-th column of it (a row of lanterns). */
    public static class Fill {
        public String name;
        public int x1, x2, y1, y2, z1, z2, step = 1;
    }

    static WorldLayout load() {
        try (InputStream in = WorldLayout.class.getResourceAsStream("/standin/world.json")) {
            return in == null ? new WorldLayout() : new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), WorldLayout.class);
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in world layout: " + e, e);
        }
    }

    public String environment(int chunkX, int chunkZ) {
        for (Region r : regions) {
            if (chunkX >= r.minChunkX && chunkX <= r.maxChunkX && chunkZ >= r.minChunkZ && chunkZ <= r.maxChunkZ) return r.environment;
        }
        return defaultEnvironment;
    }
}
