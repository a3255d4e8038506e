/*
 * Turns village styles and prefab asset keys into block layouts that villagers can build, and
 * keeps per-world village state for the running server. workshopPrefab and prefabKey choose an
 * asset path from the village style and its job count. For the house case, prefabKey first scans
 * nearby terrain to settle a family. load reads that asset, or makes a paved plaza, and returns a
 * blueprint whose cells and block holders use one local origin at zero. The public native* methods
 * wrap that result. The static maps keyed by world UUID hold the shared state, and shutdown clears
 * all of them together.
 */
package com.talmevia.ai;

import com.hypixel.hytale.builtin.blockspawner.BlockSpawnerEntry;
import com.hypixel.hytale.builtin.blockspawner.BlockSpawnerTable;
import com.hypixel.hytale.builtin.blockspawner.state.BlockSpawner;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.prefab.PrefabStore;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

public final class VillageGrowthService {

    /**
     * Runtime state for each world, keyed by the UUID in the world's config; describe only reads
     * it, and shutdown empties it.
     */
    private static final Map<UUID, Runtime> worlds = new ConcurrentHashMap<>();
    private static final Set<UUID> failed = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Map<Object, Map<VillageConstruction.Pos, String>>> useSnapshots = new ConcurrentHashMap<>();

    /**
     * Pairs a blueprint with the block holders to place; the holders are keyed by the same local
     * positions as the blueprint's cells.
     */
    private record NativePrefab(VillageConstruction.Blueprint plan, Map<VillageConstruction.Pos, BlockSelection.BlockHolder> blocks) {
    }

    /**
     * Returns a workshop asset path, or null when the style or family has no workshop. Style must
     * not be null, because it is lower-cased first. Level is floorMod(index, 3) + 1, so it is
     * always 1 to 3, even for negative indexes. For example, index -1 gives floorMod 2, which is
     * level 3, and Kweebec Oak at level 3 gives Shops dressing 5, so the path ends
     * "Kweebec_Oak_Shops_005.prefab.json".
     */
    public static String workshopPrefab(String style, String family, int index) {
        String key = style.toLowerCase(Locale.ROOT);
        int level = Math.floorMod(index, 3) + 1;
        if (key.contains("kweebec")) {
            if ("Oak".equals(family) || "Autumn".equals(family)) {
                String type = level == 2 ? "Bunny_Area" : "Shops";
                int dressing = level == 3 ? ("Oak".equals(family) ? 5 : 3) : 1;
                return "Npc/Kweebec/" + family + "/" + type + "/Kweebec_" + family + "_" + type + "_00" + dressing + ".prefab.json";
            }
            // Redwood level 1 or 3 uses the normal-plot farm 001 or 002, and level 2 uses the
            // small-plot farm 003.
            if ("Redwood".equals(family)) {
                return level == 2
                        ? "Npc/Kweebec/Redwood/Small_Plot/Farm/Kweebec_Redwood_Small_Plot_Farm_003.prefab.json"
                        : "Npc/Kweebec/Redwood/Normal_Plot/Farm/Kweebec_Redwood_Normal_Plot_Farm_00" + (level == 1 ? 1 : 2) + ".prefab.json";
            }
        }
        // A Kweebec style whose family is none of the three names falls through to this check, and
        // normally on to null.
        if (key.contains("zone4") && key.contains("village")) {
            boolean forest = key.contains("forest");
            if (key.contains("swamp")) {
                return null;
            }
            String type = forest
                    ? (level == 1 ? "Sawmill" : level == 2 ? "Marketstall" : "Storage")
                    : (level == 1 ? "Marketstall" : level == 2 ? "Storage" : "Grainsilo");
            String biome = forest ? "Forest" : "Farm";
            String prefix = forest ? "Encounter_Forest_" : "Encounter_Tier4_";
            return "Monuments/Encounter/Zone4/Tier4/Village/" + biome + "/" + type + "/" + prefix + type + "_001.prefab.json";
        }
        return null;
    }

    /**
     * Returns a house asset path, or null when the style or family has no house. The variant
     * suffix is 001 or 002, chosen by whether the count of non-civic jobs is even or odd. A
     * village with three non-civic jobs gets stable 1 and so "_002".
     */
    private static String prefabKey(World world, VillageConstruction.Village village, Vector3d sample) {
        String lower = village.style.toLowerCase(Locale.ROOT);
        int stable = (int) (village.jobs.stream().filter(j -> !j.civic).count() % 2);
        // Exact match, unlike the substring checks used for the other styles.
        if (lower.equals("env_zone2_feran")) {
            return "Npc/Feran/Tier2/Hut/Feran_Tier2_Hut_00" + (stable + 1) + ".prefab.json";
        }
        if (lower.contains("kweebec")) {
            String family = village.family;
            Map<String, Integer> votes = new HashMap<>();
            if (family == null) {
                // Samples a 9 by 9 grid of columns, three blocks apart, across ±12 blocks around
                // the sample point. Each column is read every second block from 0 to 24 above it,
                // which is 1053 reads. Columns in unloaded chunks are skipped, so the result can
                // differ with what is loaded.
                for (int x = -12; x <= 12; x += 3) for (int z = -12; z <= 12; z += 3) for (int y = 0; y <= 24; y += 2) {
                    WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock((int) sample.x + x, (int) sample.z + z));
                    if (chunk == null) continue;
                    BlockType block = chunk.getBlockType((int) sample.x + x, (int) sample.y + y, (int) sample.z + z);
                    if (block == null) continue;
                    String found = block.getId().toLowerCase(Locale.ROOT);
                    // One block id can vote for several families when it contains several of the
                    // words.
                    if (found.contains("cedar") || found.contains("redwood")) votes.merge("Redwood", 1, Integer::sum);
                    if (found.contains("autumn")) votes.merge("Autumn", 1, Integer::sum);
                    if (found.contains("willow") || found.contains("swamp")) votes.merge("Swamp", 1, Integer::sum);
                    if (found.contains("oak")) votes.merge("Oak", 1, Integer::sum);
                }
            }
            // The vote counts are never compared; any family that got at least one vote wins in
            // the fixed order Redwood, Autumn, Swamp, Oak.
            if (family == null) {
                if (votes.containsKey("Redwood")) family = "Redwood";
                else if (votes.containsKey("Autumn")) family = "Autumn";
                else if (votes.containsKey("Swamp")) family = "Swamp";
                else if (votes.containsKey("Oak")) family = "Oak";
                else return null;
                // Saving the family on the village means later calls skip the terrain scan and
                // keep the same family.
                village.family = family;
            }
            if (family.equals("Redwood")) return "Npc/Kweebec/Redwood/Small_Plot/House/Kweebec_Redwood_Small_Plot_House_00" + (stable + 1) + ".prefab.json";
            // A Swamp family has no house path, so the village gets no house prefab.
            if (family.equals("Swamp")) {
                return null;
            }
            return "Npc/Kweebec/" + family + "/Houses_Small/Kweebec_" + family + "_Houses_Small_00" + (stable + 1) + ".prefab.json";
        }
        if (lower.contains("zone4") && lower.contains("village")) {
            String biome = lower.contains("swamp") ? "Swamp" : lower.contains("forest") ? "Forest" : "Farm";
            return "Monuments/Encounter/Zone4/Tier4/Village/" + biome + "/House/"
                    + (biome.equals("Farm") ? "Encounter_Zone4_Tier4" : biome.equals("Forest") ? "Encounter_Tier4_Forest" : "Encounter_Tier4_Swamp")
                    + "_00" + (stable + 1) + ".prefab.json";
        }
        if (lower.contains("outlander") && lower.contains("village")) {
            return "Npc/Outlander/Houses/Tier0/Outlander_Houses_Tier0_00" + (stable + 1) + ".prefab.json";
        }
        return null;
    }

    /**
     * Throws IOException when the asset is missing, holds fluid, or cannot fit a required bed.
     * Throws IllegalStateException when a spawner table or block id cannot be resolved.
     */
    private static NativePrefab load(String key) throws IOException {
        // Plaza keys make a flat 9 by 9 pavement layer in code instead of reading an asset; keys
        // ending in "Feran" use sandstone cobble.
        if (key.startsWith("founding/plaza/")) {
            int floor = BlockType.getAssetMap().getIndex(key.endsWith("Feran") ? "Rock_Sandstone_Cobble" : "Rock_Stone_Cobble");
            // An index of zero or below is treated as a missing block type.
            if (floor <= 0) throw new IOException("Missing native plaza pavement");
            HashMap<VillageConstruction.Pos, BlockSelection.BlockHolder> blocks = new HashMap<>();
            ArrayList<VillageConstruction.Cell> cells = new ArrayList<>();
            for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) {
                VillageConstruction.Pos at = new VillageConstruction.Pos(x, 0, z);
                BlockSelection.BlockHolder holder = new BlockSelection.BlockHolder(floor, 0, 0, 0, null);
                blocks.put(at, holder);
                cells.add(new VillageConstruction.Cell(x, 0, z, token(floor, 0, 0)));
            }
            return new NativePrefab(new VillageConstruction.Blueprint(key, VillageConstruction.fingerprint(key + cells), 9, 1, 9, cells), blocks);
        }
        // The "#housing-v2" marker only asks for a bed to be added; the asset is looked up without
        // it.
        String assetKey = key.replace("#housing-v2", "");
        Path file = PrefabStore.get().findAssetPrefabPath(assetKey);
        BlockSelection prefab = PrefabStore.get().getAssetPrefabFromAnyPack(assetKey);
        if (file == null || prefab == null || prefab.getFluidCount() > 0) throw new IOException("Unsupported native village prefab: " + key);
        Map<VillageConstruction.Pos, BlockSelection.BlockHolder> contents = new HashMap<>();
        prefab.forEachBlock((x, y, z, holder) -> {
            // Empty cells with no filler are dropped, so they never reach the bounds, cells or
            // fingerprint.
            if (holder.blockId() == 0 && holder.filler() == 0) return;
            // Edits below are made to a clone of the prefab's component holder, not to the holder
            // itself.
            Holder<ChunkStore> components = holder.holder() == null ? null : holder.holder().clone();
            int blockId = holder.blockId();
            if (components != null) {
                BlockSpawner spawner = components.getComponent(BlockSpawner.getComponentType());
                if (spawner != null) {
                    BlockSpawnerTable table = BlockSpawnerTable.getAssetMap().getAsset(spawner.getBlockSpawnerId());
                    if (table == null) throw new IllegalStateException("Missing native prefab block palette");
                    // The random seed comes from the key and position, so each spawner resolves to
                    // the same entry on every load of the same key. This keeps the fingerprint
                    // stable.
                    BlockSpawnerEntry entry = table.getEntries().get(new Random(Objects.hash(key, x, y, z)));
                    blockId = BlockType.getAssetMap().getIndex(entry.getBlockName());
                    components = entry.getBlockComponents() == null ? null : entry.getBlockComponents().clone();
                }
                if (components != null) {
                    ItemContainerBlock container = components.getComponent(ItemContainerBlock.getComponentType());
                    if (container != null) {
                        // Chests lose their droplist and get a new empty container of the same
                        // capacity, so built houses come without loot.
                        container.setDroplist(null);
                        container.setItemContainer(new SimpleItemContainer(container.getCapacity()));
                    }
                }
            }
            // Checked again because the spawner entry may resolve to air.
            if (blockId == 0 && holder.filler() == 0) return;
            // Rejects negative ids and nonzero ids with no block asset; zero passes here only for
            // filler cells.
            if (blockId < 0 || blockId != 0 && BlockType.getAssetMap().getAsset(blockId) == null) throw new IllegalStateException("Unresolved prefab block");
            contents.put(new VillageConstruction.Pos(x, y, z), new BlockSelection.BlockHolder(blockId, holder.rotation(), holder.filler(), holder.supportValue(), components));
        });
        // A bed is added only when no base bed block (filler 0) already exists.
        if (key.endsWith("#housing-v2") && contents.values().stream().noneMatch(b -> b.filler() == 0 && bed(b))) {
            try { addBed(contents, assetKey); }
            catch (IOException noInterior) {
                // Fall back to the 001 layout when the 002 variant has no room for a bed.
                if (assetKey.endsWith("_002.prefab.json")) return load(assetKey.replace("_002.prefab.json", "_001.prefab.json") + "#housing-v2");
                throw noInterior;
            }
        }
        // Finding the minimum and maximum on every axis throws NoSuchElementException if the
        // prefab had no non-empty cells.
        int minX = contents.keySet().stream().mapToInt(VillageConstruction.Pos::x).min().orElseThrow(), minY = contents.keySet().stream().mapToInt(VillageConstruction.Pos::y).min().orElseThrow(), minZ = contents.keySet().stream().mapToInt(VillageConstruction.Pos::z).min().orElseThrow();
        int maxX = contents.keySet().stream().mapToInt(VillageConstruction.Pos::x).max().orElseThrow(), maxY = contents.keySet().stream().mapToInt(VillageConstruction.Pos::y).max().orElseThrow(), maxZ = contents.keySet().stream().mapToInt(VillageConstruction.Pos::z).max().orElseThrow();
        Map<VillageConstruction.Pos, BlockSelection.BlockHolder> blocks = new HashMap<>();
        List<VillageConstruction.Cell> cells = new ArrayList<>();
        contents.forEach((p, b) -> {
            // Shifts every position so the minimum corner is at 0,0,0. For example, x values from
            // -3 to 5 map to 0 to 8, and the width is 5 - (-3) + 1 = 9.
            VillageConstruction.Pos local = new VillageConstruction.Pos(p.x() - minX, p.y() - minY, p.z() - minZ);
            blocks.put(local, b);
            cells.add(new VillageConstruction.Cell(local.x(), local.y(), local.z(), token(b.blockId(), b.rotation(), b.filler())));
        });
        // Sorting by y, then z, then x fixes the cell order, so the fingerprint does not depend on
        // HashMap iteration order.
        cells.sort(Comparator.comparingInt(VillageConstruction.Cell::y).thenComparingInt(VillageConstruction.Cell::z).thenComparingInt(VillageConstruction.Cell::x));
        VillageConstruction.Blueprint plan = new VillageConstruction.Blueprint(
                key, VillageConstruction.fingerprint(Files.readString(file) + cells), maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1, cells);
        return new NativePrefab(plan, blocks);
    }

    /**
     * Copies one whole bed from a donor prefab onto the lowest free floor spot of contents, or
     * throws IOException. Kweebec houses borrow from the Oak small house 001, and other assets
     * borrow from their own 001 variant. The donor is loaded without the marker, so this never
     * calls itself again.
     */
    private static void addBed(Map<VillageConstruction.Pos, BlockSelection.BlockHolder> contents, String assetKey) throws IOException {
        String donor = assetKey.contains("Kweebec") ? "Npc/Kweebec/Oak/Houses_Small/Kweebec_Oak_Houses_Small_001.prefab.json" : assetKey.replace("_002.prefab.json", "_001.prefab.json");
        NativePrefab furnishing = load(donor);
        // The base bed block is the first bed entry with filler 0 in the donor's map order.
        Map.Entry<VillageConstruction.Pos, BlockSelection.BlockHolder> lowerDonor = furnishing.blocks.entrySet().stream()
                .filter(e -> e.getValue().filler() == 0 && bed(e.getValue())).findFirst().orElseThrow();
        // Collects every bed block whose position minus its filler offset lands on the base block.
        // Because the base has offset zero, the list holds the base and all its filler parts.
        List<Map.Entry<VillageConstruction.Pos, BlockSelection.BlockHolder>> upperDonor = furnishing.blocks.entrySet().stream()
                .filter(e -> bed(e.getValue()) && e.getKey().add(-com.hypixel.hytale.server.core.util.FillerBlockUtil.unpackX(e.getValue().filler()), -com.hypixel.hytale.server.core.util.FillerBlockUtil.unpackY(e.getValue().filler()), -com.hypixel.hytale.server.core.util.FillerBlockUtil.unpackZ(e.getValue().filler())).equals(lowerDonor.getKey())).toList();
        int minX = upperDonor.stream().mapToInt(e -> e.getKey().x()).min().orElseThrow();
        int minY = upperDonor.stream().mapToInt(e -> e.getKey().y()).min().orElseThrow();
        int minZ = upperDonor.stream().mapToInt(e -> e.getKey().z()).min().orElseThrow();
        // Supports are tried from the lowest y upward, so the bed goes on the lowest floor that
        // works.
        List<VillageConstruction.Pos> supports = contents.keySet().stream().sorted(Comparator.comparingInt(VillageConstruction.Pos::y)).toList();
        for (VillageConstruction.Pos support : supports) {
            BlockType type = BlockType.getAssetMap().getAsset(contents.get(support).blockId());
            // Only full cube blocks that give full support can act as floor.
            if (type == null || !type.isCubeDrawType() || !type.isFullySupportive()) continue;
            VillageConstruction.Pos origin = support.add(0, 1, 0);
            boolean fits = true;
            for (Map.Entry<VillageConstruction.Pos, BlockSelection.BlockHolder> part : upperDonor) {
                VillageConstruction.Pos place = origin.add(part.getKey().x() - minX, part.getKey().y() - minY, part.getKey().z() - minZ);
                // Each bed cell and the cell above it must be empty in the house.
                if (contents.containsKey(place) || contents.containsKey(place.add(0, 1, 0))) { fits = false; break; }
                BlockSelection.BlockHolder below = contents.get(new VillageConstruction.Pos(place.x(), support.y(), place.z()));
                // The block under each part, at the support's height, must also give full support,
                // so a bed cannot hang over an edge.
                if (below == null || !BlockType.getAssetMap().getAsset(below.blockId()).isFullySupportive()) { fits = false; break; }
                // Every bed part must be covered by something within the house.
                boolean roof = false;
                // For a part at y 5, this looks for any house block from y 7 to 17 in the same
                // column.
                for (int y = place.y() + 2; y <= place.y() + 12; y++) if (contents.containsKey(new VillageConstruction.Pos(place.x(), y, place.z()))) { roof = true; break; }
                if (!roof) { fits = false; break; }
            }
            if (!fits) continue;
            // Parts keep their offsets from the donor's minimum corner, so the base and filler
            // blocks line up again at origin.
            for (Map.Entry<VillageConstruction.Pos, BlockSelection.BlockHolder> part : upperDonor) contents.put(origin.add(part.getKey().x() - minX, part.getKey().y() - minY, part.getKey().z() - minZ), part.getValue());
            return;
        }
        throw new IOException("Native house has no safe interior for a bed: " + assetKey);
    }

    /**
     * Runs a full load on each call; this method keeps no cache.
     */
    public static VillageConstruction.Blueprint nativeBlueprint(String key) throws IOException {
        return load(key).plan;
    }

    public static VillageConstruction.World nativeWorld(World world, String key, VillageConstruction.Pos origin) throws IOException {
        return new Port(world, world.getEntityStore().getStore(), load(key), origin);
    }

    public static VillageConstruction.World nativeWorld(World world, String key, VillageConstruction.Pos origin, VillageConstruction construction) throws IOException {
        return new Port(world, world.getEntityStore().getStore(), load(key), origin, construction);
    }

    /**
     * Builds a cell token "blockId|rotation|filler", with "Empty" for block 0; the plaza cells
     * become "Rock_Stone_Cobble|0|0" or the sandstone form.
     */
    private static String token(int block, int rotation, int filler) {
        return (block == 0 ? "Empty" : BlockType.getAssetMap().getAsset(block).getId()) + "|" + rotation + "|" + filler;
    }

    public static VillageLighting.World nativeLightingWorld(World world, VillageConstruction.Job job) {
        return new LightPort(world, world.getEntityStore().getStore(), job);
    }

    /**
     * Finds the nearest village within 112 blocks on the x and z axes. It compares squared
     * distances, so the limit is 12544 and no square root is needed. With no runtime for the world
     * it returns the fixed message; with no village in range it passes null to
     * VillageConstruction.describe.
     */
    public static String describe(World world, double x, double z) {
        Runtime current = worlds.get(world.getWorldConfig().getUuid());
        if (current == null) return "A vila ganha prosperidade quando você conclui missões para seus moradores.";
        VillageConstruction.Village village = current.construction.villages().stream()
                .filter(v -> (v.x - x) * (v.x - x) + (v.z - z) * (v.z - z) <= 112.0 * 112.0)
                .min(Comparator.comparingDouble(v -> (v.x - x) * (v.x - x) + (v.z - z) * (v.z - z))).orElse(null);
        return VillageConstruction.describe(village);
    }

    /**
     * Clears all three static maps together so no world state is left for a later start.
     */
    public static void shutdown() {
        worlds.clear();
        failed.clear();
        useSnapshots.clear();
    }

    /**
     * Residence points for a village, together with the time they expire.
     */
    private record Residence(VillageVisits.Village village, int points, long expires) {
    }

    /**
     * A position paired with the time it was first recorded.
     */
    private record Isolation(VillageConstruction.Pos point, long since) {
    }

    /**
     * Mutable state for one world. Its collections are plain HashMap, HashSet and TreeMap, unlike
     * the concurrent static maps that hold it.
     */
    private static final class Runtime {
        final VillageConstruction construction;
        final VillageLighting lighting;
        final VillageFamilies families;
        final VillageSites.Index sites;
        final HytaleWorkRoutine routines;
        final VillageLoad load = new VillageLoad();
        /**
         * TreeMap keeps the sleepers in key order, so walking through them is repeatable.
         */
        final Map<String, Sleeping> sleepers = new TreeMap<>();
        final Map<String, Integer> birthsPending = new HashMap<>();
        final Map<String, Residence> residents = new HashMap<>();
        final Map<String, Isolation> isolation = new HashMap<>();
        final Map<String, Long> foundingPromptAt = new HashMap<>();
        final Map<String, NativePrefab> prefabs = new HashMap<>();
        final Map<String, Long> ticks = new HashMap<>();
        final Map<String, Integer> searches = new HashMap<>();
        final Map<String, Long> plotTicks = new HashMap<>();
        final Map<String, Ref<EntityStore>> builders = new HashMap<>();
        final Map<String, VillageConstruction.WorkCycle> workCycles = new HashMap<>();
        final Set<Ref<EntityStore>> workingAnimations = new HashSet<>();
        final Map<String, VillageRoads.Task> streetTasks = new HashMap<>();
        final Map<String, Long> streetAudits = new HashMap<>();
        final Map<String, VillageConstruction.Pos> streetTargets = new HashMap<>();
        final Map<Ref<EntityStore>, VillageLighting.Task> lampTasks = new HashMap<>();
        final Map<Ref<EntityStore>, VillageConstruction.Pos> lampTargets = new HashMap<>();
        final Map<Ref<EntityStore>, Long> lampTicks = new HashMap<>();
        final Set<String> covered = new HashSet<>();
        final Map<String, Long> censuses = new HashMap<>();
        final Set<String> recruiting = new HashSet<>();
        final Set<String> deceased = new HashSet<>();
        final Map<String, VillageConstruction.Pos> existingBeds = new HashMap<>();
        final Map<String, NativePrefab> arrivalPrefabs = new HashMap<>();
        boolean disabled;
        boolean nightPaused;
        boolean routinesFailed;
        boolean loadPaused;

        /**
         * Lighting, the site index and work routines all share the one construction instance
         * loaded from the world's save. Families are read from their own file. A failed read
         * throws IOException, so no Runtime is made.
         */
        Runtime(World world) throws IOException {
            construction = new VillageConstruction(world.getSavePath().resolve("data/infinityquest/village-construction.json"));
            lighting = new VillageLighting(construction);
            sites = new VillageSites.Index(construction);
            routines = new HytaleWorkRoutine(construction);
            families = new VillageFamilies(world.getSavePath().resolve("data/infinityquest/village-families.json"));
        }
    }

    /**
     * A villager asleep in a house bed: its entity ref, village, house, bed, a point, and the time
     * it lay down.
     */
    private record Sleeping(Ref<EntityStore> ref, String village, String house, VillageConstruction.Pos bed,
            VillageConstruction.Pos point, long since) {
    }
}
