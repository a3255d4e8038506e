/*
 * Detects which blocks near a point a player has changed and passes those positions to a per-world
 * construction runtime, so village building can respond to them. Direct edits report a whole 3x3x3
 * cube around the point. Block uses take a state snapshot of the cube before the use and compare
 * it after, reporting only the cells that differ. Both paths share the lazily created runtime map,
 * and a before snapshot is held per world and per player until the matching after call consumes
 * it.
 */
package com.talmevia.ai;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.joml.Vector3i;

/**
 * Tracks player edits and block interactions around a point in a world, so village
 * construction can react to them.
 */
public final class VillageGrowthService {
    /**
     * One runtime per world id, created on the first recorded edit and reused by later calls.
     */
    private static final Map<UUID, Runtime> worlds = new ConcurrentHashMap<>();
    /**
     * World ids whose edit recording threw are added here.
     */
    private static final Set<UUID> failed = ConcurrentHashMap.newKeySet();
    /**
     * Pending pre-use snapshots keyed by world id, then player object, then position to state
     * string.
     */
    private static final Map<UUID, Map<Object, Map<VillageConstruction.Pos, String>>> useSnapshots = new ConcurrentHashMap<>();

    private VillageGrowthService() {
    }

    /**
     * Reports all 27 cells of the cube centred on origin, so origin (10,64,5) covers x, y and z
     * from 9 to 11, 63 to 65 and 4 to 6.
     */
    public static void playerEdited(World world, Vector3i origin) {
        List<VillageConstruction.Pos> neighborhood = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    neighborhood.add(new VillageConstruction.Pos(origin.x + dx, origin.y + dy, origin.z + dz));
                }
            }
        }
        recordPlayerEdits(world, neighborhood);
    }

    private static void recordPlayerEdits(World world, List<VillageConstruction.Pos> positions) {
        UUID worldId = world.getWorldConfig().getUuid();
        // Any exception from creating the runtime or recording is caught and logged, so callers
        // never see it.
        try {
            Runtime runtime = worlds.get(worldId);
            if (runtime == null) {
                runtime = new Runtime(world);
                worlds.put(worldId, runtime);
            }
            runtime.construction.playerEdited("", positions);
        } catch (Exception exception) {
            failed.add(worldId);
            System.err.println("[InfinityQuest] Proteção de edições indisponível; obras pausadas: " + exception);
        }
    }

    /**
     * Only cells that are in range and in loaded chunks are stored, and a second call before the
     * matching after call replaces this player's snapshot.
     */
    public static void playerUseBefore(World world, Object player, Vector3i origin) {
        HashMap<VillageConstruction.Pos, String> states = new HashMap<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    VillageConstruction.Pos p = new VillageConstruction.Pos(origin.x + dx, origin.y + dy, origin.z + dz);
                    String state = interactionBlock(world, p);
                    if (state != null) {
                        states.put(p, state);
                    }
                }
            }
        }
        useSnapshots.computeIfAbsent(world.getWorldConfig().getUuid(), ignored -> new HashMap<>()).put(player, states);
    }

    public static List<VillageConstruction.Pos> playerUseAfter(World world, Object player) {
        Map<Object, Map<VillageConstruction.Pos, String>> worldUses = useSnapshots.get(world.getWorldConfig().getUuid());
        // Removing the snapshot pairs each before with at most one after, and a missing snapshot
        // yields an empty list.
        Map<VillageConstruction.Pos, String> before = worldUses == null ? null : worldUses.remove(player);
        if (before == null) {
            return List.of();
        }
        java.util.ArrayList<VillageConstruction.Pos> changed = new java.util.ArrayList<>();
        for (Map.Entry<VillageConstruction.Pos, String> snapshot : before.entrySet()) {
            String after = interactionBlock(world, snapshot.getKey());
            // A cell that now reads null, for example because its chunk has unloaded, is not
            // counted as changed.
            if (after != null && !after.equals(snapshot.getValue())) {
                changed.add(snapshot.getKey());
            }
        }
        if (!changed.isEmpty()) {
            recordPlayerEdits(world, changed);
        }
        return List.copyOf(changed);
    }

    private static String interactionBlock(World world, VillageConstruction.Pos p) {
        // Heights outside 0 to 319 and unloaded chunks give null, so such cells are never
        // compared.
        if (p.y() < 0 || p.y() >= 320) {
            return null;
        }
        WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(p.x(), p.z()));
        if (chunk == null) {
            return null;
        }
        // The fluid id is appended after a slash, so a change in fluid alone makes the state
        // strings differ.
        return token(chunk.getBlock(p.x(), p.y(), p.z()), chunk.getRotationIndex(p.x(), p.y(), p.z()), chunk.getFiller(p.x(), p.y(), p.z()))
                + "/" + chunk.getFluidId(p.x(), p.y(), p.z());
    }
}
