/*
 * Decides whether a spawn position is out of every nearby player's view. The store-based hidden
 * collects two eye points per live player in the same store within view range and delegates to the
 * geometric hidden. That method samples 27 points over the target's body and casts a voxel ray
 * from each eye to each point through occluded. Cells are read lazily from loaded chunks and
 * cached for the call. Unknown cells count as see-through, so any doubt makes the target count as
 * visible.
 */
package com.talmevia.ai;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.Opacity;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;

/** Line-of-sight checks that keep raid spawns out of players' view. */
public final class RaidVisibility {
    static final double MIN_VILLAGE_DISTANCE = 32.0;
    static final double MAX_VILLAGE_DISTANCE = 48.0;
    /**
     * An eye closer than 24 blocks makes the target visible, whatever lies between.
     */
    static final double MIN_PLAYER_DISTANCE = 24.0;
    /** Minimum view range assumed for a player. */
    static final double OBSERVER_RANGE = 192.0;

    /**
     * UNKNOWN covers heights outside the world, unloaded chunks and unrecognised blocks.
     */
    enum Cell { OPEN, OPAQUE, UNKNOWN }

    /**
     * Block lookup behind an interface, so the ray geometry can run without a world.
     */
    interface Blocks { Cell at(int x, int y, int z); }

    private RaidVisibility() {}

    /**
     * Uses a footprint of 1.0.
     */
    static boolean hidden(Vector3d target, List<Vector3d> eyes,
            double targetHeight, Blocks blocks) {
        return hidden(target, eyes, targetHeight, 1.0, blocks);
    }

    /** Hidden only if every sample point of the body is occluded from every eye and no eye is too close. */
    static boolean hidden(Vector3d feet, List<Vector3d> eyes,
            double height, double footprint, Blocks blocks) {
        for (Vector3d eye : eyes) {
            // Compares squared distances. An eye 20 blocks away gives 400 < 576, so the target is
            // visible.
            if (eye.distanceSquared(feet) < MIN_PLAYER_DISTANCE * MIN_PLAYER_DISTANCE) return false;
            // Samples three heights times a 3×3 horizontal grid, giving 27 rays per eye. With no
            // eyes the loops never run and the target counts as hidden.
            for (double y : new double[]{0.2, height * 0.5, height}) {
                for (double x : new double[]{-footprint, 0.0, footprint}) {
                    for (double z : new double[]{-footprint, 0.0, footprint}) {
                        if (!occluded(eye, new Vector3d(feet).add(x, y, z), blocks)) return false;
                    }
                }
            }
        }
        return true;
    }

    /** Voxel traversal from start to end with a bounded step count; unknown cells count as visible. */
    static boolean occluded(Vector3d start, Vector3d end, Blocks blocks) {
        // Starts in the eye's own cell, so an eye inside an opaque block counts as occluded.
        int x = (int) Math.floor(start.x), y = (int) Math.floor(start.y), z = (int) Math.floor(start.z);
        int endX = (int) Math.floor(end.x), endY = (int) Math.floor(end.y), endZ = (int) Math.floor(end.z);
        double dx = end.x - start.x, dy = end.y - start.y, dz = end.z - start.z;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        // next* holds the ray fraction (0 at start, 1 at end) where the next cell boundary on each
        // axis is crossed. delta* is the fraction one cell takes.
        double nextX = first(start.x, x, dx, stepX);
        double nextY = first(start.y, y, dy, stepY);
        double nextZ = first(start.z, z, dz, stepZ);
        double deltaX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
        double deltaY = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dy);
        double deltaZ = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dz);
        // Caps the walk at 768 cells. A longer ray stops here and is treated as visible.
        for (int iteration = 0; iteration < 768; iteration++) {
            Cell cell = blocks.at(x, y, z);
            if (cell == Cell.UNKNOWN) return false;   // treated as not blocking
            // Checked before the end test, so an opaque block in the target's own cell still
            // occludes.
            if (cell == Cell.OPAQUE) return true;
            if (x == endX && y == endY && z == endZ) return false;
            double next = Math.min(nextX, Math.min(nextY, nextZ));
            // Axes tied within 1e-10 advance together, so the ray passes diagonally through an
            // edge or corner.
            if (nextX <= next + 1e-10) { x += stepX; nextX += deltaX; }
            if (nextY <= next + 1e-10) { y += stepY; nextY += deltaY; }
            if (nextZ <= next + 1e-10) { z += stepZ; nextZ += deltaZ; }
        }
        return false;
    }

    /**
     * For start 0.25 moving to 4.25 (delta 4), the first boundary is x = 1, at fraction (1 − 0.25)
     * / 4 = 0.1875. A zero step returns infinity, so that axis never advances.
     */
    private static double first(double start, int cell, double delta, int step) {
        if (step == 0) return Double.POSITIVE_INFINITY;
        return ((step > 0 ? cell + 1 : cell) - start) / delta;
    }

    static boolean hidden(Store<EntityStore> store, Vector3d target, double height) {
        return hidden(store, target, height, 1.0);
    }

    /** Checks the target against the eyes of online players in the same store. */
    static boolean hidden(Store<EntityStore> store, Vector3d target,
            double height, double footprint) {
        List<Vector3d> eyes = new ArrayList<>();
        World world = store.getExternalData().getWorld();
        for (PlayerRef player : HytaleModCore.getInstance().getOnlinePlayers()) {
            Ref<EntityStore> ref = player.getReference();
            // Dead players and players in another store are ignored.
            if (!BattleDirector.alive(ref) || ref.getStore() != store) continue;
            TransformComponent transform = store.getComponent(ref,
                    TransformComponent.getComponentType());
            // One live player without a transform makes the whole check report visible, even if
            // that player is far away.
            if (transform == null) return false;
            Player live = store.getComponent(ref, Player.getComponentType());
            // Uses the view radius plus one, in 32-block chunks, times √2, but never less than
            // 192. A radius of 6 gives about 316.8, while 3 gives about 181, raised to 192.
            double range = live == null ? OBSERVER_RANGE : Math.max(OBSERVER_RANGE,
                    (live.getViewRadius() + 1) * 32 * Math.sqrt(2.0));
            if (transform.getPosition().distanceSquared(target) > range * range) continue;
            double eyeHeight = ModelComponent.getEyeHeight(ref, store);
            Vector3d eye = new Vector3d(transform.getPosition()).add(0, eyeHeight, 0);
            eyes.add(eye);
            // A second eye point 3 blocks above the real one.
            eyes.add(new Vector3d(eye).add(0, 3.0, 0));
        }
        // The cache is keyed by "x:y:z" and lasts only for this call, so overlapping rays read
        // each block once.
        Map<String, Cell> columns = new HashMap<>();
        return hidden(target, eyes, height, footprint, (x, y, z) -> columns.computeIfAbsent(x + ":" + y + ":" + z,
                key -> {
                    if (y < 0 || y >= 320) return Cell.UNKNOWN;
                    WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z));
                    if (chunk == null) return Cell.UNKNOWN;
                    int block = chunk.getBlock(x, y, z);
                    // Ids 0 and 1 count as open without an asset lookup.
                    if (block == 0 || block == 1) return Cell.OPEN;
                    BlockType type = BlockType.getAssetMap().getAsset(block);
                    if (type == null || type.isUnknown()) return Cell.UNKNOWN;
                    // Only cube-drawn blocks with solid opacity block sight; all other known
                    // blocks are open.
                    return type.getOpacity() == Opacity.Solid && type.isCubeDrawType()
                            ? Cell.OPAQUE : Cell.OPEN;
                }));
    }
}
