/*
 * Grows village populations in two steps. A census collects nearby NPCs, records deaths, binds
 * unhoused NPCs to a residence in a SQLite file and counts beds in loaded chunks that lie closest
 * to the village. It reports population and bed counts to the construction state and caches an
 * existing bed and an arrival prefab. Recruit then spawns one resident on the world thread near a
 * finished bed house or that cached bed, and stores its identity. A failed spawn or insert removes
 * the new entity, and errors set the per-world Runtime's disabled flag.
 */
package com.talmevia.ai;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.BlockSoundEvent;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.blocksound.config.BlockSoundSet;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.spawning.SpawnTestResult;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;
import org.joml.Vector3i;

public final class VillageGrowthService {
    /**
     * Per-world runtime state keyed by the world config UUID; guardSite finds its runtime through
     * this key and does nothing when the world has none.
     */
    private static final Map<UUID, Runtime> worlds = new ConcurrentHashMap<>();
    /**
     * Pairs a blueprint with its block holders keyed by position; census counts the bed blocks
     * among these holders as the village's spare bed capacity.
     */
    private record NativePrefab(VillageConstruction.Blueprint plan, Map<VillageConstruction.Pos, BlockSelection.BlockHolder> blocks) {}
    /**
     * Returns false, with no animation, unless the model defines an "Interact" animation and the
     * entity has both an NPC and an active-animation component; otherwise plays it in the server
     * action slot.
     */
    public static boolean workAnimation(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
        ModelComponent model = accessor.getComponent(ref, ModelComponent.getComponentType());
        if (model == null || model.getModel() == null || model.getModel().getAnimationSetMap() == null || !model.getModel().getAnimationSetMap().containsKey("Interact")) return false;
        NPCEntity npc = accessor.getComponent(ref, NPCEntity.getComponentType());
        if (npc == null || accessor.getComponent(ref, ActiveAnimationComponent.getComponentType()) == null) return false;
        npc.playAnimation(ref, AnimationSlot.ServerAction, "Interact", accessor);
        return true;
    }
    /**
     * Aims at the target block's centre, taking the vertical offset from a point 1.4 above the
     * entity position; e.g. target y 10 and entity y 9 give 10.5 - 9 - 1.4 = 0.1, almost level.
     * The head gets yaw and pitch, the body only yaw.
     */
    private static void faceBlock(Ref<EntityStore> ref, Store<EntityStore> store, VillageConstruction.Pos target) {
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        Vector3d position = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
        Rotation3f look = Rotation3f.lookAt(target.x() + .5 - position.x, target.y() + .5 - position.y - 1.4, target.z() + .5 - position.z);
        npc.getRole().getHeadSteering().setYaw(look.yaw()).setPitch(look.pitch()).setRelativeTurnSpeed(1);
        npc.getRole().getBodySteering().setYaw(look.yaw()).setRelativeTurnSpeed(1);
    }
    /**
     * Returns false when the target's chunk is not loaded; otherwise plays the build sound of
     * whatever block now stands there.
     */
    public static boolean placementSound(World world, VillageConstruction.Pos target, ComponentAccessor<EntityStore> accessor) {
        WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(target.x(), target.z()));
        if (chunk == null) return false;
        BlockType block = chunk.getBlockType(target.x(), target.y(), target.z());
        return materialSound(block, target, accessor);
    }
    /**
     * A missing block type, a missing sound set or a build sound index of zero or below all count
     * as no sound. Otherwise the sound plays at the block centre with the fixed factors 0.6 and 1.
     */
    private static boolean materialSound(BlockType block, VillageConstruction.Pos target, ComponentAccessor<EntityStore> accessor) {
        if (block == null) return false;
        BlockSoundSet sounds = BlockSoundSet.getAssetMap().getAsset(block.getBlockSoundSetIndex());
        if (sounds == null) return false;
        int sound = sounds.getSoundEventIndices().getInt(BlockSoundEvent.Build);
        if (sound <= 0) return false;
        SoundUtil.playSoundEvent3d(sound, SoundCategory.SFX, target.x() + .5, target.y() + .5, target.z() + .5,
                0.6f, 1, accessor);
        return true;
    }
    /**
     * A holder counts as a bed when its block type lists at least one bed entry.
     */
    private static boolean bed(BlockSelection.BlockHolder b) {
        BlockType type = BlockType.getAssetMap().getAsset(b.blockId());
        return type != null && type.getBeds() != null && type.getBeds().size() > 0;
    }
    private static void census(World world, Store<EntityStore> store, Runtime runtime,
                               VillageConstruction.Village v, VillageVisits.Village home, NativePrefab next, long now) throws Exception {
        List<Ref<EntityStore>> nearby = new ArrayList<>();
        // The sphere has radius 240 around y 160, so it reaches y -80 to 400 and covers every
        // height up to the 319 cap used below. Only its horizontal extent filters.
        store.getResource(EntityModule.get().getNetworkSendableSpatialResourceType()).getSpatialStructure()
                .collect(new Vector3d(home.x(), 160, home.z()), 240, nearby);
        int population;
        // One connection serves the whole loop, and the population count is read after binding, so
        // NPCs bound in this pass are counted.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            for (Ref<EntityStore> local : nearby) if (local.isValid()) {
                String id = NpcIdentity.key(local); if (id == null) continue;
                // Dead entities are reported to the prosperity records and skipped before any
                // other checks.
                if (store.getComponent(local, DeathComponent.getComponentType()) != null) {
                    VillageProsperity.residentDied(conn, id); continue;
                }
                NPCEntity npc = store.getComponent(local, NPCEntity.getComponentType());
                TransformComponent t = store.getComponent(local, TransformComponent.getComponentType());
                if (npc == null || t == null || NpcClassifier.isBlocked(npc.getNPCTypeId(), npc.getRoleName())
                        || npc.getRoleName().startsWith("InfinityQuest_")) continue;
                // 12_544 is 112 squared: only NPCs within 112 blocks horizontally of the
                // construction village centre are bound, although collection was centred on home.
                if (Math.pow(t.getPosition().x - v.x, 2) + Math.pow(t.getPosition().z - v.z, 2) > 12_544) continue;
                VillageVisits.Village residence = VillageProsperity.residence(conn, id);
                if (residence == null) { VillageProsperity.bind(conn, id, local);
                    residence = VillageProsperity.residence(conn, id); }
            }
            population = VillageProsperity.residentCount(conn, v.id);
        }
        // loaded stays true only if every column in the scanned square belongs to a loaded chunk;
        // housing receives it with the counts.
        boolean loaded = true; int beds = 0; VillageConstruction.Pos existingBed = null;
        // Scans a 225 by 225 square. The loaded check runs before the circle test, so unloaded
        // corner columns outside the 112-block circle also clear loaded.
        for (int x = v.x - 112; x <= v.x + 112; x++) for (int z = v.z - 112; z <= v.z + 112; z++) {
            WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z));
            if (chunk == null) { loaded = false; continue; }
            if ((x - v.x) * (x - v.x) + (z - v.z) * (z - v.z) > 12_544) continue;
            // Scans 49 layers downward from the column height, capped at 319; a height of 70 gives
            // y 22 to 70.
            int top = Math.min(319, chunk.getHeight(x, z));
            for (int y = Math.max(0, top - 48); y <= top; y++) {
                // Filler cells of multi-block beds are skipped, so each bed is counted once at its
                // origin block.
                if (chunk.getFiller(x, y, z) != 0) continue;
                BlockType type = chunk.getBlockType(x, y, z);
                if (type == null) continue;
                if (type.getBeds() == null || type.getBeds().size() == 0) continue;
                int bedX = x, bedZ = z;
                // A bed belongs to whichever village centre is horizontally nearest. The reference
                // comparison keeps only beds whose nearest village is this exact object.
                VillageConstruction.Village nearest = runtime.construction.villages().stream()
                        .min(Comparator.comparingDouble(s ->
                                (double) (s.x - bedX) * (s.x - bedX) + (double) (s.z - bedZ) * (s.z - bedZ))).orElse(null);
                if (nearest != v) continue;
                beds += type.getBeds().size();
                VillageConstruction.Pos point = new VillageConstruction.Pos(x, y, z);
                // Remembers the first bed not protected under the empty key; recruit falls back to
                // it when no bed house is finished.
                if (existingBed == null && !runtime.construction.protectedAt("", point)) existingBed = point;
            }
        }
        // Spare capacity is the number of bed origin cells in the next prefab, passed as at least
        // 1.
        int spare = (int) next.blocks.values().stream().filter(b -> b.filler() == 0 && bed(b)).count();
        runtime.construction.housing(v, population, beds, Math.max(1, spare), loaded);
        if (existingBed == null) runtime.existingBeds.remove(v.id); else runtime.existingBeds.put(v.id, existingBed);
        runtime.arrivalPrefabs.put(v.id, next);
        // Stores when the next census for this village is due, 20,000,000,000 units of now later.
        runtime.censuses.put(v.id, now + 20_000_000_000L);
    }
    private static void recruit(World world, Store<EntityStore> store, Runtime runtime,
                                VillageConstruction.Village v, VillageVisits.Village home, Ref<EntityStore> sponsor) {
        // A founding village proceeds only in its companion stage.
        if (v.founding() && v.foundingStage != VillageConstruction.FoundingStage.COMPANION) return;
        // In the companion stage, any resident other than the founder already recorded counts as
        // the companion arriving. A database error disables the runtime.
        if (v.foundingStage == VillageConstruction.FoundingStage.COMPANION) {
            try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
                 PreparedStatement query = conn.prepareStatement("SELECT npc FROM village_residents WHERE village=? AND npc<>? LIMIT 1")) {
                query.setString(1, v.id); query.setString(2, v.founder);
                try (ResultSet rows = query.executeQuery()) {
                    if (rows.next()) {
                        runtime.construction.companionArrived(v, rows.getString(1), System.currentTimeMillis());
                        return;
                    }
                }
            } catch (Exception e) { runtime.disabled = true; return; }
        }
        // Needs a finished census, more beds than residents, no active job and no spawn already in
        // flight for this village.
        if (!v.censusReady || v.beds <= v.population || v.active() != null || runtime.recruiting.contains(v.id)) return;
        String environment = v.style.toLowerCase(Locale.ROOT);
        NPCEntity sponsorNpc = store.getComponent(sponsor, NPCEntity.getComponentType());
        // The lowercased style picks the role: "kweebec_forest" gives Kweebec_Sapling, a style
        // containing "feran" gives Feran_Civilian, and anything else copies the sponsor's role.
        String role = environment.contains("kweebec") ? "Kweebec_Sapling"
                : environment.contains("feran") ? "Feran_Civilian" : sponsorNpc.getRoleName();
        if (role == null || !NPCPlugin.get().hasRoleName(role)) return;
        // Picks the first fully built and lit house, not a lighting-only job, whose prefab has a
        // cell whose block string contains "_Bed|".
        VillageConstruction.Job house = v.jobs.stream().filter(j -> j.complete && j.lightingComplete && !j.lightingOnly)
                .filter(j -> j.prefab.cells().stream().anyMatch(c -> c.block().contains("_Bed|"))).findFirst().orElse(null);
        VillageConstruction.Pos oldBed = runtime.existingBeds.get(v.id);
        // Without such a house, both the cached existing bed and the cached arrival prefab from
        // census are required.
        if (house == null && (oldBed == null || !runtime.arrivalPrefabs.containsKey(v.id))) return;
        // The village stays in recruiting until the queued task's finally clause runs, so one
        // spawn task at most is pending per village.
        runtime.recruiting.add(v.id);
        world.execute(() -> {
            try {
                if (!available(sponsor, store)) return;
                Port port = house == null ? new Port(world, store, runtime.arrivalPrefabs.get(v.id), oldBed)
                        : new Port(world, store, load(house.prefab.id()), house.origin);
                // For the fallback, the bed must still stand and be unprotected. For a house, at
                // least one prefab bed cell must match the world block at origin plus offset.
                boolean furnished = house == null ? existingBed(world, oldBed) && !port.protectedAt(oldBed)
                        : house.prefab.cells().stream().filter(c -> c.block().contains("_Bed|"))
                        .anyMatch(c -> c.block().equals(port.read(house.origin.add(c.x(), c.y(), c.z()))));
                if (!furnished) return;
                VillageConstruction.Pos point = arrivalPoint(port, house == null ? oldBed : house.workplace);
                if (point == null) return;
                // beginGrowth can refuse; then nothing is spawned.
                if (!runtime.construction.beginGrowth(v, System.currentTimeMillis())) return;
                ArrayList<Ref<EntityStore>> spawned = new ArrayList<>(1);
                // Spawns at the horizontal centre of the chosen block, and the callback collects
                // every reference the spawn creates.
                SpawnTestResult result = NPCPlugin.get().spawnNPCWithSpaceValidation(store, role, null,
                        new Vector3d(point.x() + .5, point.y(), point.z() + .5), new Rotation3f(),
                        (spawnedNpc, spawnedRef, current) -> { spawned.add(spawnedRef); });
                // Anything other than a clean test with exactly one entity removes whatever was
                // created.
                if (result != SpawnTestResult.TEST_OK || spawned.size() != 1) {
                    for (Ref<EntityStore> ref : spawned) if (ref.isValid()) store.removeEntity(ref, RemoveReason.REMOVE);
                    return;
                }
                // saved turns true only after the resident row is inserted; the finally clause
                // removes the entity when identity lookup or insert fails.
                Ref<EntityStore> ref = spawned.getFirst(); boolean saved = false;
                try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
                    String id = NpcIdentity.key(ref);
                    if (id == null) throw new IOException("New resident has no persistent identity");
                    try (PreparedStatement insert = conn.prepareStatement(
                            "INSERT INTO village_residents VALUES(?,?)")) {
                        insert.setString(1, id); insert.setString(2, home.id()); insert.executeUpdate();
                    }
                    // After a successful insert, the cached census due time for the village is
                    // dropped.
                    saved = true; runtime.censuses.remove(v.id);
                    if (v.foundingStage == VillageConstruction.FoundingStage.COMPANION)
                        runtime.construction.companionArrived(v, id, System.currentTimeMillis());
                } finally { if (!saved && ref.isValid()) store.removeEntity(ref, RemoveReason.REMOVE); }
            } catch (Exception e) { runtime.disabled = true;
                System.err.println("[InfinityQuest] Crescimento da população pausado: " + e);
            } finally { runtime.recruiting.remove(v.id); }
        });
    }
    /**
     * Candidates fill a radius-6 horizontal disc, which holds 113 columns, with 5 heights each,
     * 565 positions. They are sorted by squared 3D distance from door, so the closest passing one
     * wins.
     */
    private static VillageConstruction.Pos arrivalPoint(Port port, VillageConstruction.Pos door) {
        // With no construction on the port there are no site zones to avoid.
        List<VillageSites.Box> zones = port.construction == null ? List.of()
                : VillageSites.zones(port.construction, "");
        List<VillageConstruction.Pos> candidates = new ArrayList<>();
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) for (int y = -2; y <= 2; y++)
            if (x * x + z * z <= 36) candidates.add(door.add(x, y, z));
        candidates.sort(Comparator.comparingInt(p ->
                (p.x() - door.x()) * (p.x() - door.x()) + (p.y() - door.y()) * (p.y() - door.y())
                        + (p.z() - door.z()) * (p.z() - door.z())));
        // A spot needs the 1×2×1 body box outside every site zone and its own and the support
        // block unprotected. It also needs a foundation below, air at feet and head, no occupant
        // and block light of at least 8. The -1 from blockLight therefore rejects unloaded or
        // unlit sections.
        for (VillageConstruction.Pos p : candidates) if (!port.protectedAt(p) && !port.protectedAt(p.add(0, -1, 0))
                && !VillageSites.inside(zones, new VillageSites.Box(p.x(), p.y(), p.z(), p.x() + 1, p.y() + 2, p.z() + 1))
                && port.foundation(p.add(0, -1, 0))
                && "air".equals(port.read(p)) && "air".equals(port.read(p.add(0, 1, 0))) && !port.occupied(p)
                && blockLight(port.world, p) >= 8) return p;
        return null;
    }
    /**
     * Only a bed's origin cell qualifies, since filler cells and unloaded chunks return false.
     */
    private static boolean existingBed(World world, VillageConstruction.Pos p) {
        WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(p.x(), p.z()));
        if (chunk == null || chunk.getFiller(p.x(), p.y(), p.z()) != 0) return false;
        BlockType type = chunk.getBlockType(p.x(), p.y(), p.z());
        return type != null && type.getBeds() != null && type.getBeds().size() > 0;
    }
    /**
     * Returns -1 for an unloaded chunk or a y outside 0 to 319.
     */
    private static int blockLight(World world, VillageConstruction.Pos p) {
        WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(p.x(), p.z()));
        if (chunk == null || p.y() < 0 || p.y() >= 320) return -1;
        BlockSection section = chunk.getBlockChunk().getSectionAtBlockY(p.y());
        // When the section has no computed light, its 32-block section coordinates are queued for
        // lighting and -1 is returned, so a later attempt can succeed. For example, x = -1 gives
        // section -1 and local coordinate 31.
        if (!section.hasLocalLight()) {
            world.getChunkLighting().addToQueue(new Vector3i(p.x() >> 5, p.y() >> 5, p.z() >> 5)); return -1;
        }
        return Byte.toUnsignedInt(section.getLocalLight()
                .getBlockLightIntensity(p.x() & 31, p.y() & 31, p.z() & 31));
    }
    /**
     * Null when no bed stands at bed or the bed is protected; otherwise searches around the bed
     * using the prefab loaded by key.
     */
    public static VillageConstruction.Pos nativeExistingArrivalPoint(
            World world, String key, VillageConstruction.Pos bed) throws IOException {
        if (!existingBed(world, bed)) return null;
        Port port = new Port(world, world.getEntityStore().getStore(), load(key), bed);
        return port.protectedAt(bed) ? null : arrivalPoint(port, bed);
    }
    /**
     * Searches around the house's workplace with its prefab placed at the house origin.
     */
    public static VillageConstruction.Pos nativeArrivalPoint(World world, VillageConstruction.Job house)
            throws IOException {
        return arrivalPoint(new Port(world, world.getEntityStore().getStore(), load(house.prefab.id()), house.origin),
                house.workplace);
    }
    /**
     * Delegates with 2.5 as the extra argument.
     */
    private static boolean walk(VillageConstruction.Pos workplace, Ref<EntityStore> ref, Store<EntityStore> store) {
        return walk(workplace, ref, store, 2.5);
    }
    /**
     * Uses the runtime's cached site zones for the empty key.
     */
    public static void guardSite(Ref<EntityStore> ref, Store<EntityStore> store, float dt) {
        Runtime runtime = worlds.get(((EntityStore) store.getExternalData()).getWorld().getWorldConfig().getUuid());
        if (runtime == null) return; guardSite(ref, store, dt, runtime.construction, runtime.sites.zones(""));
    }
    /**
     * Computes the zones fresh from the given construction instead of a cached runtime.
     */
    public static void guardSite(Ref<EntityStore> ref, Store<EntityStore> store, float dt,
                                 VillageConstruction construction) {
        guardSite(ref, store, dt, construction, VillageSites.zones(construction, "")); }
}
