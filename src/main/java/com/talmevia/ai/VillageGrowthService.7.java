/*
 * Adapts live world chunks and entities to the village planners by implementing their world
 * interfaces for roads, lights and prefab construction. Each adapter resolves chunks only if
 * loaded and only for y in 0..319, reads block id, rotation, filler, fluid and component-entity
 * data, and writes blocks only after checks on protection, free space and entity presence. Road
 * and light placements are reported back to the VillageConstruction instance, while prefab
 * placements are checked against the stored block map. Port and LightPort take one snapshot of
 * nearby entity positions when built, so later movement is not seen by their occupancy tests.
 */
package com.talmevia.ai;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;
import org.joml.Vector3i;

public final class VillageGrowthService {
    /**
     * Runtime state per world, keyed by the world config UUID; LightPort reads it for protection
     * and lamp spacing, and a missing entry turns those two checks off.
     */
    private static final Map<UUID, Runtime> worlds = new ConcurrentHashMap<>();
    /**
     * blocks is keyed by offset from the build origin, as Port.place subtracts origin before the
     * lookup.
     */
    private record NativePrefab(VillageConstruction.Blueprint plan, Map<VillageConstruction.Pos, BlockSelection.BlockHolder> blocks) {}
    private static final class RoadPort implements VillageRoads.World {
        final World world; final Store<EntityStore> store; final VillageConstruction construction;
        RoadPort(World world, Store<EntityStore> store) { this(world, store, construction(world)); }
        RoadPort(World world, Store<EntityStore> store, VillageConstruction construction) { this.world = world; this.store = store; this.construction = construction; }
        /**
         * Returns false when no construction is attached, so roads then ignore protection.
         */
        public boolean protectedAt(VillageConstruction.Pos p) { return construction != null && construction.protectedAt("", p); }
        /**
         * Yields null below 0, at 320 or above, or when the chunk is not loaded; callers read null
         * as "unknown" rather than "empty".
         */
        private WorldChunk chunk(VillageConstruction.Pos p) { return p.y() < 0 || p.y() >= 320 ? null : world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(p.x(), p.z())); }
        /**
         * Lists standing spots at (x,z) whose block below is a road; null means the column's chunk
         * is not loaded, while an empty list means it was loaded but no spot was found.
         */
        public List<VillageConstruction.Pos> streets(int x, int z, int nearY) {
            WorldChunk c = chunk(new VillageConstruction.Pos(x, nearY, z)); if (c == null) return null; var roads = new ArrayList<VillageConstruction.Pos>();
            int top = c.getHeight(x, z) + 1;
            // The scan is bounded by both nearY±8 and the surface (height+1); for example nearY=70
            // and height 64 give top 65 and y from max(1,62,57)=62 to min(319,65,78)=65.
            for (int y = Math.max(1, Math.max(nearY - 8, top - 8)); y <= Math.min(319, Math.min(top, nearY + 8)); y++) {
                var p = new VillageConstruction.Pos(x, y, z);
                if (road(p.add(0, -1, 0))) roads.add(p);
            }
            return roads;
        }
        public boolean road(VillageConstruction.Pos p) {
            var c = chunk(p); if (c == null) return false;
            var b = c.getBlockType(p.x(), p.y(), p.z());
            // Only a bare pathway block counts: no filler piece, no fluid and no block component
            // entity at that spot.
            return b != null && "Soil_Pathway".equals(b.getId()) && c.getFiller(p.x(), p.y(), p.z()) == 0
                    && c.getFluidId(p.x(), p.y(), p.z()) == 0 && c.getBlockComponentEntity(p.x(), p.y(), p.z()) == null;
        }
        public boolean clear(VillageConstruction.Pos p) {
            var c = chunk(p); return c != null && c.getBlock(p.x(), p.y(), p.z()) == 0 && c.getFiller(p.x(), p.y(), p.z()) == 0 && c.getFluidId(p.x(), p.y(), p.z()) == 0;
        }
        /**
         * Queries entities live from the spatial structure in a box slightly larger than the cell,
         * then keeps those whose 2-high body overlaps the block; e.g. p=(10,64,10) and an entity
         * at (10.2,63.5,11.3) match, since 0.3<1, 0.8<1, 63.5<65 and 65.5>64.
         */
        public boolean occupied(VillageConstruction.Pos p) {
            var refs = new ArrayList<Ref<EntityStore>>();
            var spatial = (SpatialResource<Ref<EntityStore>, EntityStore>)store.getResource(EntityModule.get().getNetworkSendableSpatialResourceType());
            spatial.getSpatialStructure().collectBox(new Vector3d(p.x() - 1, p.y() - 2, p.z() - 1), new Vector3d(p.x() + 2, p.y() + 2, p.z() + 2), refs);
            return refs.stream().filter(Ref::isValid).anyMatch(ref -> {
                var transform = store.getComponent(ref, TransformComponent.getComponentType());
                if (transform == null) return false;
                var at = transform.getPosition();
                return Math.abs(at.x - (p.x() + 0.5)) < 1 && Math.abs(at.z - (p.z() + 0.5)) < 1
                        && at.y < p.y() + 1 && at.y + 2 > p.y();
            });
        }
        public boolean place(VillageConstruction.Pos p, int dx, int dz) {
            // clear() runs first and also proves the chunk is loaded, which setOwned relies on
            // when it calls chunk(p) without a null check.
            return clear(p) && !occupied(p) && setOwned(p, "Soil_Dirt_Stairs", stairRotation(dx, dz));
        }
        public boolean fill(VillageConstruction.Pos p) { return clear(p) && !occupied(p) && setOwned(p, "Rock_Stone", 0); }
        private boolean setOwned(VillageConstruction.Pos p, String key, int rotation) {
            // Protection is checked again here because place and fill reach this point only after
            // clear() and occupied().
            if (protectedAt(p)) return false;
            int id = BlockType.getAssetMap().getIndex(key); var type = BlockType.getAssetMap().getAsset(id);
            if (id <= 0 || type == null) return false;
            var c = chunk(p); boolean placed = c.setBlock(p.x(), p.y(), p.z(), id, type, rotation, 0, 0);
            if (placed) {
                c.markNeedsSaving();
                // Ownership is recorded only after setBlock reports a change, and an IOException
                // from the record becomes unchecked so that the interface signature stays the
                // same.
                if (construction != null) try { construction.roadOwned("", p, token(id, rotation, 0)); } catch (IOException failure) { throw new UncheckedIOException(failure); }
            }
            return placed;
        }
        /**
         * Confirms a previously built step is still intact: the block must be exactly the stair
         * with the rotation for (dx,dz), or stone with rotation 0 when support is set, the
         * construction must still own it, and no fluid may be present.
         */
        public boolean placed(VillageConstruction.Pos p, int dx, int dz, boolean support) {
            var c = chunk(p); if (c == null || construction == null) return false;
            String actual = token(c.getBlock(p.x(), p.y(), p.z()), c.getRotationIndex(p.x(), p.y(), p.z()), c.getFiller(p.x(), p.y(), p.z()));
            String expected = support ? "Rock_Stone|0|0" : "Soil_Dirt_Stairs|" + stairRotation(dx, dz) + "|0";
            return expected.equals(actual) && construction.ownsRoad("", p, actual) && c.getFluidId(p.x(), p.y(), p.z()) == 0;
        }
    }
    private static final class LightPort implements VillageLighting.World {
        private final World world; private final Runtime runtime; private final int torch; private final List<Vector3d> entities = new ArrayList<>();
        LightPort(World world, Store<EntityStore> store, VillageConstruction.Job job) {
            this.world = world; runtime = worlds.get(world.getWorldConfig().getUuid());
            // Prefab ids containing "Feran/" get the Feran torch and all others the crude torch.
            String key = job.prefab.id().contains("Feran/") ? "Furniture_Feran_Torch" : "Furniture_Crude_Torch";
            torch = BlockType.getAssetMap().getIndex(key); var type = BlockType.getAssetMap().getAsset(torch);
            // A torch asset that is missing, or that has no light, fails fast here, so no
            // LightPort exists without a valid light block.
            if (torch <= 0 || type == null || type.getLight() == null)
                throw new IllegalStateException("Missing native village light: " + key);
            var refs = new ArrayList<Ref<EntityStore>>();
            var spatial = (SpatialResource<Ref<EntityStore>, EntityStore>)store.getResource(EntityModule.get().getNetworkSendableSpatialResourceType());
            // Entity positions are captured once, covering the full height 0..320 and a 10-block
            // margin around the prefab footprint.
            spatial.getSpatialStructure().collectBox(new Vector3d(job.origin.x() - 10, 0, job.origin.z() - 10),
                    new Vector3d(job.origin.x() + job.prefab.width() + 10, 320, job.origin.z() + job.prefab.depth() + 10), refs);
            for (var ref : refs) if (ref.isValid()) {
                var transform = store.getComponent(ref, TransformComponent.getComponentType());
                if (transform != null) entities.add(new Vector3d(transform.getPosition()));
            }
        }
        private WorldChunk chunk(VillageConstruction.Pos p) { return p.y() < 0 || p.y() >= 320 ? null : world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(p.x(), p.z())); }
        /**
         * A cell counts as open when it has no filler and no fluid and is either air or a block
         * whose material is Empty.
         */
        private boolean open(WorldChunk c, int x, int y, int z) { var b = c.getBlockType(x, y, z); return c.getFiller(x, y, z) == 0 && c.getFluidId(x, y, z) == 0 && (c.getBlock(x, y, z) == 0 || b != null && b.getMaterial() == BlockMaterial.Empty); }
        public List<VillageConstruction.Pos> surfaces(int x, int z, VillageConstruction.Job j) {
            var c = chunk(new VillageConstruction.Pos(x, j.origin.y(), z)); if (c == null) return null; var result = new ArrayList<VillageConstruction.Pos>();
            // Candidate y runs from origin.y-10 (at least 1) up to one above the surface (at most
            // 318), so that y+1 stays below 320.
            for (int y = Math.max(1, j.origin.y() - 10); y <= Math.min(318, c.getHeight(x, z) + 1); y++) {
                var floor = c.getBlockType(x, y - 1, z);
                if (floor != null && floor.isCubeDrawType() && floor.isFullySupportive() && c.getFluidId(x, y - 1, z) == 0
                        && open(c, x, y, z) && open(c, x, y + 1, z)) result.add(new VillageConstruction.Pos(x, y, z));
            }
            return result;
        }
        public int light(VillageConstruction.Pos p) {
            // Returns -1 both for an unloaded chunk and for a section that has no computed light
            // yet.
            var c = chunk(p); if (c == null) return -1; var chunk = c.getBlockChunk(); var section = chunk.getSectionAtBlockY(p.y());
            // The shifts by 5 and masks with 31 split a block coordinate into a 32-wide section
            // index and an offset inside it; e.g. x=70 gives section 2 and offset 6. Queuing the
            // section lets a later call read a real value.
            if (!section.hasLocalLight()) { world.getChunkLighting().addToQueue(new Vector3i(p.x() >> 5, p.y() >> 5, p.z() >> 5)); return -1; }
            return Byte.toUnsignedInt(section.getLocalLight().getBlockLightIntensity(p.x() & 31, p.y() & 31, p.z() & 31));
        }
        public boolean canPlace(VillageConstruction.Pos p) {
            var c = chunk(p); if (c == null || p.y() < 1 || p.y() > 318) return false;
            var floor = c.getBlockType(p.x(), p.y() - 1, p.z());
            // Because && binds tighter than ||, a missing runtime skips both the protection checks
            // on p and on the block below and the spacing check on lamp targets.
            return floor != null && floor.isCubeDrawType() && floor.isFullySupportive() && (runtime == null || !runtime.construction.protectedAt("", p)
                    && !runtime.construction.protectedAt("", p.add(0, -1, 0)))
                    && (runtime == null || runtime.lampTargets.values().stream().noneMatch(q -> !q.equals(p)
                    && (q.x() - p.x()) * (q.x() - p.x()) + (q.z() - p.z()) * (q.z() - p.z()) < 16
                    && Math.abs(q.y() - p.y()) < 4))
                    && c.getBlockComponentEntity(p.x(), p.y() - 1, p.z()) == null
                    && c.getFluidId(p.x(), p.y() - 1, p.z()) == 0
                    && c.getBlock(p.x(), p.y(), p.z()) == 0 && c.getFiller(p.x(), p.y(), p.z()) == 0 && c.getFluidId(p.x(), p.y(), p.z()) == 0
                    && c.getBlock(p.x(), p.y() + 1, p.z()) == 0 && c.getFiller(p.x(), p.y() + 1, p.z()) == 0 && c.getFluidId(p.x(), p.y() + 1, p.z()) == 0
                    && entities.stream().noneMatch(e -> Math.abs(e.x - (p.x() + 0.5)) < 1 && Math.abs(e.z - (p.z() + 0.5)) < 1
                    && e.y < p.y() + 1 && e.y + 2 > p.y());
        }
        public boolean place(VillageConstruction.Pos p) {
            if (!canPlace(p)) return false; var c = chunk(p); var type = BlockType.getAssetMap().getAsset(torch);
            // The torch is always placed with rotation 0, and the chunk is marked for saving only
            // when setBlock reports a change.
            boolean changed = c.setBlock(p.x(), p.y(), p.z(), torch, type, 0, 0, 0);
            if (changed) c.markNeedsSaving();
            return changed;
        }
        /**
         * Reads the raw token even for air, unlike Port.read, which maps empty cells to "air".
         */
        public String lightToken(VillageConstruction.Pos p) { var c = chunk(p); return token(c.getBlock(p.x(), p.y(), p.z()), c.getRotationIndex(p.x(), p.y(), p.z()), c.getFiller(p.x(), p.y(), p.z())); }
    }
    private static final class Port implements VillageConstruction.World {
        private final World world; private final NativePrefab prefab; private final VillageConstruction.Pos origin; private final List<Vector3d> entities = new ArrayList<>();
        private final VillageConstruction construction;
        Port(World world, Store<EntityStore> store, NativePrefab prefab, VillageConstruction.Pos origin) { this(world, store, prefab, origin, construction(world)); }
        Port(World world, Store<EntityStore> store, NativePrefab prefab, VillageConstruction.Pos origin, VillageConstruction construction) { this.world = world; this.prefab = prefab; this.origin = origin; this.construction = construction;
            var refs = new ArrayList<Ref<EntityStore>>(); var spatial = (SpatialResource<Ref<EntityStore>, EntityStore>)store.getResource(EntityModule.get().getNetworkSendableSpatialResourceType());
            // Captures entities once, with a 12-block horizontal and 4-block vertical margin
            // around the prefab's bounds.
            spatial.getSpatialStructure().collectBox(new Vector3d(origin.x() - 12, origin.y() - 4, origin.z() - 12), new Vector3d(origin.x() + prefab.plan.width() + 12, origin.y() + prefab.plan.height() + 4, origin.z() + prefab.plan.depth() + 12), refs);
            for (var ref : refs) if (ref.isValid()) { var transform = store.getComponent(ref, TransformComponent.getComponentType()); if (transform != null) entities.add(new Vector3d(transform.getPosition())); } }
        private WorldChunk chunk(VillageConstruction.Pos p) { return p.y() < 0 || p.y() >= 320 ? null : world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(p.x(), p.z())); }
        /**
         * null means not loaded; "air" requires no block, no filler and no fluid, so a water-only
         * cell is given a token and not "air".
         */
        public String read(VillageConstruction.Pos p) { var c = chunk(p); if (c == null) return null; int b = c.getBlock(p.x(), p.y(), p.z()), f = c.getFiller(p.x(), p.y(), p.z());
            if (b == 0 && f == 0 && c.getFluidId(p.x(), p.y(), p.z()) == 0) return "air";
            return token(b, c.getRotationIndex(p.x(), p.y(), p.z()), f); }
        public boolean matches(VillageConstruction.Pos p, String expected, String actual) { return matchesNative(p, expected, actual, false); }
        public boolean matchesReadOnly(VillageConstruction.Pos p, String expected, String actual) { return matchesNative(p, expected, actual, true); }
        // A differing block still matches when it is a farming growth state of the expected block with the same rotation and filler.
        private boolean matchesNative(VillageConstruction.Pos p, String expected, String actual, boolean readOnly) {
            if (Objects.equals(expected, actual)) return true;
            if (expected == null || actual == null || !readOnly && protectedAt(p)) return false;
            // The -1 limit keeps trailing empty fields, so the three-field length check sees the
            // real shape of each token.
            var wanted = expected.split("\\|", -1);
            var live = actual.split("\\|", -1);
            if (wanted.length != 3 || live.length != 3 || !wanted[1].equals(live[1]) || !wanted[2].equals(live[2])) return false;
            var nativeBlock = BlockType.getAssetMap().getAsset(wanted[0]); var actualBlock = BlockType.getAssetMap().getAsset(live[0]);
            // The expected block must define farming and accept the live block as one of its
            // states; otherwise a differing block fails.
            return nativeBlock != null && actualBlock != null && nativeBlock.getFarming() != null && nativeBlock.getStateForBlock(actualBlock) != null;
        }
        public boolean foundation(VillageConstruction.Pos p) { var c = chunk(p); if (c == null || c.getFluidId(p.x(), p.y(), p.z()) != 0 || c.getBlockComponentEntity(p.x(), p.y(), p.z()) != null) return false; var block = c.getBlockType(p.x(), p.y(), p.z()); return block != null && block.isCubeDrawType() && block.isFullySupportive(); }
        private static final Set<String> NATURAL_SOIL = Set.of("Soil_Dirt", "Soil_Dirt_Cold", "Soil_Dirt_Dry", "Soil_Dirt_Lush", "Soil_Dirt_Wet", "Soil_Grass", "Soil_Grass_Full", "Soil_Grass_Cold", "Soil_Grass_Cold_Full", "Soil_Grass_Deep", "Soil_Grass_Deep_Full", "Soil_Grass_Dry", "Soil_Grass_Dry_Full", "Soil_Grass_Sunny", "Soil_Grass_Sunny_Full", "Soil_Grass_Wet", "Soil_Grass_Wet_Full");
        /**
         * foundation() returns false for an unloaded chunk before getFiller runs, so the
         * short-circuit order is what keeps c non-null here.
         */
        public boolean soil(VillageConstruction.Pos p) { var c = chunk(p); var b = c == null ? null : c.getBlockType(p.x(), p.y(), p.z()); return !protectedAt(p) && foundation(p) && c.getFiller(p.x(), p.y(), p.z()) == 0 && b != null && NATURAL_SOIL.contains(b.getId()); }
        public String fillMaterial(VillageConstruction.Pos p) { int dirt = BlockType.getAssetMap().getIndex("Soil_Dirt"); return soil(p) && dirt > 0 ? token(dirt, 0, 0) : null; }
        public boolean level(VillageConstruction.Pos p, String before, String after) {
            // The cell must still read exactly as the caller saw it in before; a changed cell is
            // left alone.
            if (protectedAt(p) || occupied(p) || !Objects.equals(before, read(p))) return false; boolean cut = "air".equals(after);
            int id = cut ? 0 : BlockType.getAssetMap().getIndex("Soil_Dirt");
            // Cutting (after is "air") removes only natural soil and only if no one stands in the
            // block above; filling places plain dirt only into air, only when after is the dirt
            // token, and only over a foundation.
            if ((cut ? !soil(p) || occupied(p.add(0, 1, 0)) : id <= 0 || !"air".equals(before) || !after.equals(token(id, 0, 0)) || !foundation(p.add(0, -1, 0)))) return false;
            var c = chunk(p); var type = BlockType.getAssetMap().getAsset(id);
            if (!c.setBlock(p.x(), p.y(), p.z(), id, type, 0, 0, 0)) return false; c.markNeedsSaving(); return true; }
        public boolean occupied(VillageConstruction.Pos p) { return entities.stream().anyMatch(e -> Math.abs(e.x - (p.x() + 0.5)) < 1 && Math.abs(e.z - (p.z() + 0.5)) < 1 && e.y < p.y() + 1 && e.y + 2 > p.y()); }
        public boolean place(VillageConstruction.Pos p, String token) {
            if (protectedAt(p) || !"air".equals(read(p))) return false;
            // The world position is turned into a prefab offset, and the requested token must
            // equal the prefab's own block there, so callers cannot place arbitrary blocks.
            var b = prefab.blocks.get(new VillageConstruction.Pos(p.x() - origin.x(), p.y() - origin.y(), p.z() - origin.z()));
            if (b == null || !token.equals(token(b.blockId(), b.rotation(), b.filler()))) return false;
            var c = chunk(p); var type = BlockType.getAssetMap().getAsset(b.blockId());
            if (!c.setBlock(p.x(), p.y(), p.z(), b.blockId(), type, b.rotation(), b.filler(), 0)) return false;
            // The block state is set from a clone of the holder, not the holder object stored in
            // the prefab map.
            if (b.holder() != null) c.setState(p.x(), p.y(), p.z(), type, b.rotation(), b.holder().clone());
            c.markNeedsSaving(); return true; }
        public boolean protectedAt(VillageConstruction.Pos p) { return construction != null && construction.protectedAt("", p); }
        /**
         * Ownership is checked against the current read() token, so a light that was changed or
         * swapped since it was recorded no longer counts as owned.
         */
        public boolean ownedLight(VillageConstruction.Pos p) { var c = chunk(p); return construction != null && c != null && c.getFluidId(p.x(), p.y(), p.z()) == 0
                && c.getBlockComponentEntity(p.x(), p.y(), p.z()) == null && construction.ownsLight("", p, read(p)); }
        public boolean removeLight(VillageConstruction.Pos p) { if (!ownedLight(p) || occupied(p)) return false; var c = chunk(p); var air = BlockType.getAssetMap().getAsset(0);
            // The construction learns of the removal only after the air block is set, and an
            // IOException is rethrown unchecked.
            if (!c.setBlock(p.x(), p.y(), p.z(), 0, air, 0, 0, 0)) return false; c.markNeedsSaving(); try { construction.lightRemoved("", p); return true; }
            catch (IOException failure) { throw new UncheckedIOException(failure); } }
    }
}
