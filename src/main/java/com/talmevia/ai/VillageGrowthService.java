/*
 * Detects which blocks near a point a player has changed and passes those positions to a per-world
 * construction runtime, so village building can respond to them. Direct edits report a whole 3x3x3
 * cube around the point. Block uses take a state snapshot of the cube before the use and compare
 * it after, reporting only the cells that differ. Both paths share the lazily created runtime map,
 * and a before snapshot is held per world and per player until the matching after call consumes
 * it.
 *
 * Runs village growth from a per-NPC tick, keeping one Runtime per world (keyed by world UUID)
 * that every NPC in that world shares. Each call first handles load sampling and deaths, then
 * either pauses all work at night or under heavy load, or works out the NPC's home village and
 * gives it a role. Depending on the village's state, the NPC builds the active construction job,
 * searches for a new plot, does street work, or only lights the area. The finally block then runs
 * the visual routines and flushes construction status. Any exception turns construction off for
 * that world until shutdown.
 *
 * Drives settlement growth for NPC residents, keeping per-world state in a Runtime looked up by
 * world UUID. resolveResidence decides which village a resident belongs to by checking recorded
 * villages, then map points of interest, then the resident's own environment. If none applies, a
 * resident that stays isolated can request a founding, which a nearby player answers through
 * answerFoundation. prepareFounding then searches loaded terrain for a plaza or starter house,
 * while lightResident and streetWork walk residents to lamp and road targets and place blocks
 * there. Most steps are throttled by nanosecond deadlines stored in the Runtime maps.
 *
 * Grows village populations in two steps. A census collects nearby NPCs, records deaths, binds
 * unhoused NPCs to a residence in a SQLite file and counts beds in loaded chunks that lie closest
 * to the village. It reports population and bed counts to the construction state and caches an
 * existing bed and an arrival prefab. Recruit then spawns one resident on the world thread near a
 * finished bed house or that cached bed, and stores its identity. A failed spawn or insert removes
 * the new entity, and errors set the per-world Runtime's disabled flag.
 *
 * Steers village NPCs each time these helpers run: guardSite keeps a body out of construction
 * zones, and sleepAndFamily walks idle Kweebec_Sapling NPCs to a free spot beside a bed, holds
 * them in the Sleep animation and spawns a Kweebec_Seedling once a household has slept. Both rely
 * on walkAt, which sets body steering toward a target and reports arrival, so callers repeat it
 * every tick until it returns true. Shared state lives in Runtime: sleepers keyed by NPC identity,
 * pending births per village, families, censuses and the disabled flag. Spawns run later through
 * world.execute, so the pending count is raised before queuing and lowered when the task ends.
 *
 * Turns village styles and prefab asset keys into block layouts that villagers can build, and
 * keeps per-world village state for the running server. workshopPrefab and prefabKey choose an
 * asset path from the village style and its job count. For the house case, prefabKey first scans
 * nearby terrain to settle a family. load reads that asset, or makes a paved plaza, and returns a
 * blueprint whose cells and block holders use one local origin at zero. The public native* methods
 * wrap that result. The static maps keyed by world UUID hold the shared state, and shutdown clears
 * all of them together.
 *
 * Adapts live world chunks and entities to the village planners by implementing their world
 * interfaces for roads, lights and prefab construction. Each adapter resolves chunks only if
 * loaded and only for y in 0..319, reads block id, rotation, filler, fluid and component-entity
 * data, and writes blocks only after checks on protection, free space and entity presence. Road
 * and light placements are reported back to the VillageConstruction instance, while prefab
 * placements are checked against the stored block map. Port and LightPort take one snapshot of
 * nearby entity positions when built, so later movement is not seen by their occupancy tests.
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
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.Objects;
import org.joml.Vector3d;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;
import com.talmevia.ai.ui.VillageFoundingPage;
import java.io.UncheckedIOException;
import java.time.ZoneOffset;
import java.util.Locale;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.BlockSoundEvent;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.blocksound.config.BlockSoundSet;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.spawning.SpawnTestResult;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Comparator;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.builtin.blockspawner.BlockSpawnerEntry;
import com.hypixel.hytale.builtin.blockspawner.BlockSpawnerTable;
import com.hypixel.hytale.builtin.blockspawner.state.BlockSpawner;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.prefab.PrefabStore;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.TreeMap;
import com.hypixel.hytale.protocol.BlockMaterial;

/**
 * Tracks player edits and block interactions around a point in a world, so village
 * construction can react to them. Has only static members, so all state lives in the static maps
 * below and in each world's Runtime.
 */
public final class VillageGrowthService {
    /**
     * Runtime state per world, keyed by the world config UUID; filled lazily on the first tick or
     * recorded edit seen for a world, and emptied by shutdown. describe only reads it. LightPort
     * reads it for protection and lamp spacing, and a missing entry turns those two checks off. A
     * world with no entry makes answerFoundation return false and construction return null, and
     * guardSite does nothing there.
     */
    private static final Map<UUID, Runtime> worlds = new ConcurrentHashMap<>();

    /**
     * Worlds whose tick or edit recording threw. Once a world's UUID is in this set, tick returns
     * at once for every NPC there, until shutdown clears the set.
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

    /**
     * Pairs a blueprint with its block holders, keyed by offset from the build origin (the same
     * local positions as the blueprint's cells), as Port.place subtracts origin before the lookup.
     * Instances are cached in runtime.prefabs under the same key passed to load. census counts the
     * bed blocks among these holders as the village's spare bed capacity, and prepareFounding and
     * foundingHouseKey scan them for beds.
     */
    private record NativePrefab(VillageConstruction.Blueprint plan, Map<VillageConstruction.Pos, BlockSelection.BlockHolder> blocks) {}

    /**
     * Cached answer to "which village does this character live in": village may be null, points
     * comes from VillageProsperity.count, and expires is a System.nanoTime deadline.
     */
    private record Residence(VillageVisits.Village village, int points, long expires) {
    }

    /**
     * One claimed bed: house is the village id joined to the job origin by a slash, point is the
     * free block beside the bed where the NPC stands, and since is the System.nanoTime at which
     * Sleep started, with 0 meaning still walking or interrupted. On the first daytime tick each
     * valid sleeper's Status animation slot is cleared and the map of sleepers is emptied.
     */
    private record Sleeping(Ref<EntityStore> ref, String village, String house, VillageConstruction.Pos bed, VillageConstruction.Pos point, long since) {}

    /**
     * Called once per NPC ref per tick; the order of steps matters because night and load pauses
     * return before any village lookup, while the finally block still runs on every return.
     */
    public static void tick(Ref<EntityStore> ref, Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
        World world = store.getExternalData().getWorld();
        UUID id = world.getWorldConfig().getUuid();
        if (failed.contains(id)) return;
        Runtime runtime = worlds.get(id);
        boolean available = false;
        try {
            // The first tick for a world builds its Runtime, so later NPCs in the same world reuse
            // the same construction, builder and timer maps.
            if (runtime == null) worlds.put(id, runtime = new Runtime(world));
            if (runtime.disabled) return;
            // Millisecond clock used only for load sampling and work cycles; residence and poll
            // deadlines below use raw nanoseconds.
            long observedAt = System.nanoTime() / 1_000_000L;
            // Compares the world's average buffered tick length with its configured tick step; the
            // resulting settings later decide the load pause and the work poll interval.
            if (runtime.load.due(observedAt)) runtime.load.sample(world.getBufferedTickLengthMetricSet().getAverage(0), world.getTickStepNanos(), observedAt);
            if (store.getComponent(ref, DeathComponent.getComponentType()) != null) {
                String dead = NpcIdentity.key(ref);
                // The deceased set makes residentDied run once per character key even though the
                // death component stays on later ticks; the cached residence is dropped and all
                // census deadlines are cleared so villages recount.
                if (dead != null && runtime.deceased.add(dead)) {
                    try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
                        VillageProsperity.residentDied(conn, dead);
                    }
                    runtime.residents.remove(dead);
                    runtime.censuses.clear();
                }
            }
            // At night the pause work runs only once, guarded by nightPaused; every night tick
            // after that only handles sleep and family and then returns.
            if (!workDay(world)) {
                if (!runtime.nightPaused) {
                    runtime.routines.pause(buffer);
                    HashSet<Ref<EntityStore>> workers = new HashSet<>(runtime.builders.values());
                    workers.addAll(runtime.lampTargets.keySet());
                    // Only workers in this same store are stopped, since a Ref from another store
                    // cannot be read through this store.
                    for (Ref<EntityStore> worker : workers) if (worker.isValid() && worker.getStore() == store) {
                        NPCEntity npc = store.getComponent(worker, NPCEntity.getComponentType());
                        if (npc != null && npc.getRole() != null) NpcConversationService.stopWalking(npc.getRole().getBodySteering());
                        stopWorkAnimation(runtime, worker, buffer);
                    }
                    runtime.builders.clear();
                    runtime.workCycles.clear();
                    runtime.streetTargets.clear();
                    runtime.lampTasks.clear();
                    runtime.lampTargets.clear();
                    // Street task rhythms are reset rather than removed, so the tasks themselves
                    // survive the night.
                    for (VillageRoads.Task task : runtime.streetTasks.values()) task.rhythm.reset();
                    for (VillageConstruction.Village village : runtime.construction.villages())
                        runtime.construction.status(village, "Pausa noturna; a obra retoma durante o dia.");
                    runtime.nightPaused = true;
                }
                sleepAndFamily(world, store, runtime, ref, buffer);
                return;
            }
            // First daytime tick after a night: wakes the sleepers and clears the status only
            // where it still holds the night message, which keeps any newer status. Clearing ticks
            // lets every village poll at once.
            if (runtime.nightPaused) {
                for (Sleeping sleeping : runtime.sleepers.values())
                    if (sleeping.ref.isValid()) {
                        NPCEntity npc = store.getComponent(sleeping.ref, NPCEntity.getComponentType());
                        if (npc != null) npc.playAnimation(sleeping.ref, AnimationSlot.Status, null, buffer);
                    }
                runtime.sleepers.clear();
                for (VillageConstruction.Village village : runtime.construction.villages())
                    if ("Pausa noturna; a obra retoma durante o dia.".equals(village.waiting))
                        runtime.construction.status(village, "");
                runtime.ticks.clear();
                runtime.nightPaused = false;
            }
            // Unlike the night pause, the status message is rewritten on every paused tick, and
            // sleepers are left alone.
            if (runtime.load.settings().paused()) {
                if (!runtime.loadPaused) {
                    runtime.routines.pause(buffer);
                    HashSet<Ref<EntityStore>> workers = new HashSet<>(runtime.builders.values());
                    workers.addAll(runtime.lampTargets.keySet());
                    for (Ref<EntityStore> worker : workers) if (worker.isValid() && worker.getStore() == store) {
                        NPCEntity npc = store.getComponent(worker, NPCEntity.getComponentType());
                        if (npc != null && npc.getRole() != null) NpcConversationService.stopWalking(npc.getRole().getBodySteering());
                        stopWorkAnimation(runtime, worker, buffer);
                    }
                    runtime.builders.clear();
                    runtime.workCycles.clear();
                    runtime.streetTargets.clear();
                    runtime.lampTasks.clear();
                    runtime.lampTargets.clear();
                    for (VillageRoads.Task task : runtime.streetTasks.values()) task.rhythm.reset();
                    runtime.loadPaused = true;
                }
                for (VillageConstruction.Village village : runtime.construction.villages())
                    runtime.construction.status(village, "Pausa de expansão para reduzir a sobrecarga do mundo.");
                return;
            }
            // Leaving the load pause clears both work cycles and poll deadlines, so work restarts
            // from a fresh cycle.
            if (runtime.loadPaused) {
                runtime.workCycles.clear();
                runtime.ticks.clear();
                runtime.loadPaused = false;
            }
            // An unavailable NPC gives up its lamp job and any village it was building; resetting
            // the street rhythm keeps the next builder from inheriting a half-finished cadence.
            if (!available(ref, store)) {
            runtime.lampTargets.remove(ref);
            runtime.lampTasks.remove(ref);
            runtime.lampTicks.remove(ref);
            for (String village : List.copyOf(runtime.builders.keySet())) if (ref.equals(runtime.builders.get(village))) {
                runtime.workCycles.remove(village);
                runtime.builders.remove(village);
                VillageRoads.Task task = runtime.streetTasks.get(village);
                if (task != null) task.rhythm.reset();
            }
            stopWorkAnimation(runtime, ref, buffer);
            return;
            }
            // Only from here on does the finally block tell the routines that this NPC is
            // available.
            available = true;
            String character = NpcIdentity.key(ref);
            if (character == null) return;
            long now = System.nanoTime();
            Residence residence = runtime.residents.get(character);
            Vector3d currentPosition = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
            // The residence is resolved again when missing, older than ten seconds (the expiry
            // added below), or when its village is in another world or more than 150 blocks away
            // per VillageConstruction.near.
            if (residence == null || now >= residence.expires || residence.village != null
                    && (!residence.village.world().equals(id.toString())
                    || !VillageConstruction.near(currentPosition.x, currentPosition.z, residence.village.x(), residence.village.z(), 150))) {
                try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
                    VillageVisits.Village v = resolveResidence(conn, world, store, runtime, character, ref, now);
                    residence = new Residence(v, v == null ? 0 : VillageProsperity.count(conn, v.id()), now + 10_000_000_000L);
                    runtime.residents.put(character, residence);
                }
            }
            // NPCs with no home village stop here, and only the finally block's routines still run
            // for them.
            if (residence.village == null) return;
            VillageVisits.Village home = residence.village;
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            Vector3d position = transform.getPosition();
            // Registers or updates the construction-side village at the home's integer
            // coordinates, passing the prosperity points from the cached residence.
            VillageConstruction.Village v = runtime.construction.observe(home.id(), home.environment(), (int)home.x(), (int)home.z(), residence.points);
            // Square test of 154 blocks per axis: for example, dx 160 and dz 0 sends the NPC back
            // to the village centre, one block above ground, but only if that chunk is loaded.
            if (Math.abs(position.x - home.x()) > 154.0 || Math.abs(position.z - home.z()) > 154.0) {
                runtime.lampTargets.remove(ref);
                runtime.lampTasks.remove(ref);
                WorldChunk homeChunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(v.x, v.z));
                if (homeChunk != null) walk(new VillageConstruction.Pos(v.x, homeChunk.getHeight(v.x, v.z) + 1, v.z), ref, store);
                return;
            }
            // Circle test of the village radius (112, squared 12544): dx 120 and dz 0 gives 14400,
            // so the NPC is inside the 154 square but too far out to build and only lights.
            if (!VillageConstruction.near(position.x, position.z, home.x(), home.z(), VillageConstruction.RADIUS)) {
                lightResident(world, store, runtime, v, ref, now);
                return;
            }
            runtime.construction.lightingArea(v, new VillageConstruction.Pos(
                    (int)Math.floor(position.x), (int)Math.floor(position.y), (int)Math.floor(position.z)));
            // The covered set makes the 224-by-224 lighting extent around the village centre get
            // requested once per village id for this world.
            if (runtime.covered.add(v.id)) runtime.construction.lightingExtent(v, v.x - VillageConstruction.RADIUS, v.z - VillageConstruction.RADIUS,
                    v.x + VillageConstruction.RADIUS, v.z + VillageConstruction.RADIUS, (int)Math.floor(position.y));
            Ref<EntityStore> owner = runtime.builders.get(home.id());
            // Another builder blocks this NPC only while it is available and within the village
            // radius; otherwise this NPC may take over the village below.
            if (owner != null && !owner.equals(ref) && available(owner, store)) {
                Vector3d ownerPosition = store.getComponent(owner, TransformComponent.getComponentType()).getPosition();
                if (VillageConstruction.near(ownerPosition.x, ownerPosition.z, home.x(), home.z(), VillageConstruction.RADIUS)) {
                    lightResident(world, store, runtime, v, ref, now);
                    return;
                }
            }
            // Keep geometry and lighting moving every frame, but do not publish a new construction
            // target more often than the configured work cadence.
            if (now < runtime.ticks.getOrDefault(home.id(), 0L)) {
                // Between polls the current builder only keeps moving: to its street target if it
                // has one, else to the approach point of the active job, loading and caching that
                // job's prefab if needed.
                if (Objects.equals(runtime.builders.get(home.id()), ref)) {
                    VillageConstruction.Village current = runtime.construction.get(home.id());
                    if (runtime.streetTargets.containsKey(home.id())) walk(runtime.streetTargets.get(home.id()), ref, store);
                    else if (current != null && current.active() != null) {
                        VillageConstruction.Job job2 = current.active();
                        NativePrefab nativePrefab = runtime.prefabs.get(job2.prefab.id());
                        if (nativePrefab == null) { nativePrefab = load(job2.prefab.id()); runtime.prefabs.put(job2.prefab.id(), nativePrefab); }
                        Port port = new Port(world, store, nativePrefab, job2.origin);
                        Vector3d at = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
                        // Standing room is checked for a one-block footprint centred on the NPC,
                        // from position minus 0.5 to plus 0.5 on both axes.
                        boolean ready = walkConstruction(job2, runtime.construction.approach(job2, port, VillageConstruction.needsStandingRoom(job2,
                                at.x - .5, at.z - .5, at.x + .5, at.z + .5)), ref, store);
                        if (ready) faceBlock(ref, store, VillageConstruction.nextBlock(job2));
                        else {
                            // When the approach fails, the work cycle is dropped, so the next poll
                            // starts a new cycle once the NPC arrives.
                            runtime.workCycles.remove(home.id());
                            stopWorkAnimation(runtime, ref, buffer);
                        }
                    }
                    return;
                }
                lightResident(world, store, runtime, v, ref, now);
                return;
            }
            // The next poll is at least workPollMillis away; a village with nothing to build,
            // expand, workshop, farm or pave waits at least 1 s, else 50 ms. With workPollMillis
            // 20 and work pending, the next poll is 50 ms later.
            runtime.ticks.put(home.id(), now + Math.max(runtime.load.settings().workPollMillis() * 1_000_000L,
                    v.active() == null && !v.canExpand() && !v.canWorkshop() && !v.canFarm()
                            && !runtime.streetTasks.containsKey(v.id)
                            ? 1_000_000_000L : 50_000_000L));
            String nextKey = prefabKey(world, v, position);
            // The census loads the housing prefab with the #housing-v2 suffix and runs only after
            // the village's census deadline and when a housing prefab key exists.
            if (now >= runtime.censuses.getOrDefault(v.id, 0L) && nextKey != null) census(world, store, runtime, v, home, load(nextKey + "#housing-v2"), now);
            recruit(world, store, runtime, v, home, ref);
            // While the village is founding, a successful preparation uses up this poll and the
            // NPC only lights.
            if (v.founding() && prepareFounding(world, store, runtime, v, position)) {
                lightResident(world, store, runtime, v, ref, now);
                return;
            }
            // Workshops come before farms: farm is chosen only when no workshop is chosen. The
            // count of existing jobs of each kind picks which prefab comes next.
            String workKey = workshopPrefab(v.style, v.family, (int)v.jobs.stream().filter(job -> job.workshop).count());
            boolean workshop = v.active() == null && v.canWorkshop() && workKey != null;
            String farmKey = farmPrefab(v.style, v.family, (int)v.jobs.stream().filter(job -> job.farm).count());
            boolean farm = !workshop && v.active() == null && v.canFarm() && farmKey != null;
            // With nothing to build, street work is tried first; if it takes the NPC, the builder
            // state is left as streetWork set it.
            if (v.active() == null && !v.canExpand() && !workshop && !farm
                    && streetWork(world, store, buffer, runtime, v, ref, now)) return;
            // Builder and street target are cleared before being claimed again at the end, so a
            // village never keeps a stale builder across polls.
            runtime.streetTargets.remove(v.id);
            runtime.builders.remove(v.id);
            if (v.active() == null && !v.canExpand() && !workshop && !farm) {
                runtime.workCycles.remove(v.id);
                stopWorkAnimation(runtime, ref, buffer);
                lightResident(world, store, runtime, v, ref, now);
                return;
            }
            runtime.lampTasks.remove(ref);
            runtime.lampTargets.remove(ref);
            VillageConstruction.Job j = v.active();
            // An active job always keeps its own prefab. Otherwise the key is the workshop or farm
            // prefab, or housing, and it is null when no housing prefab fits.
            String key = j == null
                    ? workshop ? workKey : farm ? farmKey : nextKey == null ? null : nextKey + "#housing-v2"
                    : j.prefab.id();
            if (key == null) { runtime.construction.status(v, "Aguardando um prefab completo compatível com esta vila."); return; }
            NativePrefab prefab = runtime.prefabs.get(key);
            if (prefab == null) { prefab = load(key); runtime.prefabs.put(key, prefab); }
            if (j == null) {
                // Plot searches are throttled to one every 250 ms per village.
                if (now < runtime.plotTicks.getOrDefault(v.id, 0L)) return;
                runtime.plotTicks.put(v.id, now + 250_000_000L);
                VillageConstruction.PlotBudget searchBudget = new VillageConstruction.PlotBudget();
                for (int attempt = 0; attempt < 128 && j == null && searchBudget.available(); attempt++) {
                    // The searches counter for each village and kind keeps growing, so each search
                    // takes up probe indices where the last one stopped instead of retrying the
                    // same plots.
                    int index = runtime.searches.merge(v.id + (workshop ? "/workshop" : farm ? "/farm" : ""), 1, Integer::sum) - 1;
                    VillageConstruction.Pos probe = VillageConstruction.plotProbe(v, prefab.plan, index);
                    if (runtime.construction.overlaps(v, prefab.plan, probe)) continue;
                    WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(probe.x(), probe.z()));
                    // Overlapping probes and unloaded chunks are skipped before the budget is
                    // charged; only probes that reach terrain use up searchBudget.
                    if (chunk == null) continue;
                    if (!searchBudget.next()) break;
                    VillageConstruction.Pos ground = new VillageConstruction.Pos(probe.x(), chunk.getHeight(probe.x(), probe.z()) + 1, probe.z());
                    NativePrefab nativePrefab = prefab;
                    VillageConstruction.Job preview = runtime.construction.previewAtGround(v, prefab.plan, ground, p -> new Port(world, store, nativePrefab, p));
                    // A preview is placed on the ground (height plus one) and then committed by
                    // the planner for its kind; a successful plan makes v.active() return the new
                    // job.
                    if (preview != null && (farm ? runtime.construction.planFarm(v, prefab.plan, preview.origin,
                            new Port(world, store, prefab, preview.origin), preview.groundOffset, List.of())
                            : workshop ? runtime.construction.planWorkshop(v, prefab.plan, preview.origin,
                            new Port(world, store, prefab, preview.origin), preview.groundOffset)
                            : runtime.construction.plan(v, prefab.plan, preview.origin,
                            new Port(world, store, prefab, preview.origin), preview.groundOffset))) j = v.active();
                }
                // When no plot was found, the fallbacks run in order: status message, then street
                // work, then lighting only.
                if (j == null) runtime.construction.status(v, "Aguardando terreno natural livre, com desnível seguro e carregado.");
                if (j == null && streetWork(world, store, buffer, runtime, v, ref, now)) return;
                if (j == null) { lightResident(world, store, runtime, v, ref, now); return; }
            }
            // Claiming the builder slot here is what later makes other NPCs of this village light
            // instead of build.
            runtime.builders.put(v.id, ref);
            Port port = new Port(world, store, prefab, j.origin);
            Vector3d at = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
            boolean ready = walkConstruction(j, runtime.construction.approach(j, port, VillageConstruction.needsStandingRoom(j,
                    at.x - .5, at.z - .5, at.x + .5, at.z + .5)), ref, store);
            VillageConstruction.Pos target = VillageConstruction.nextBlock(j);
            if (ready) faceBlock(ref, store, target);
            // One work cycle per village; it is polled with milliseconds and returns SWING, PLACE
            // or WAIT, or another value that does nothing.
            VillageConstruction.WorkCycle cycle = runtime.workCycles.computeIfAbsent(v.id, keyId -> new VillageConstruction.WorkCycle());
            switch (cycle.poll(j, ref, ready, now / 1_000_000L)) {
                case SWING -> { if (workAnimation(ref, buffer)) runtime.workingAnimations.add(ref); }
                case PLACE -> {
                    stopWorkAnimation(runtime, ref, buffer);
                    WorldChunk changed = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(target.x(), target.z()));
                    // The old block type is read before step changes the world, so a material
                    // sound can still play for the replaced block.
                    BlockType previous = changed == null ? null : changed.getBlockType(target.x(), target.y(), target.z());
                    // The material sound plays only when step placed a block, placementSound
                    // returned false, and the old block type is known.
                    if (runtime.construction.step(j, prefab.plan.fingerprint(), true, port)
                            && !placementSound(world, target, buffer) && previous != null)
                        materialSound(previous, target, buffer);
                }
                case WAIT -> {
                    // Waiting while not in position calls step with false, which reports progress
                    // without placing.
                    if (!ready) {
                        stopWorkAnimation(runtime, ref, buffer);
                        runtime.construction.step(j, prefab.plan.fingerprint(), false, port);
                    }
                }
                default -> {}
            }
            // A finished job frees the builder slot and clears the census deadline, so the next
            // poll recounts housing.
            if (j.complete) {
                runtime.workCycles.remove(v.id);
                runtime.builders.remove(v.id);
                runtime.censuses.remove(v.id);
            }
        } catch (Exception failure) {
            // Any exception turns construction off for this world until shutdown clears the failed
            // set.
            failed.add(id);
            if (runtime != null) runtime.disabled = true;
            System.err.println("[InfinityQuest] Construção de vilas pausada para preservar o mundo: " + failure);
        } finally {
            // Runs after every return above as well; routines only run in the daytime, and a
            // routine failure turns off routines alone, not construction.
            if (runtime != null && !runtime.disabled && !runtime.routinesFailed && workDay(world)) {
                try {
                    String character = NpcIdentity.key(ref);
                    Residence home = runtime.residents.get(character);
                    VillageConstruction.Village village = home != null && home.village != null
                            ? runtime.construction.get(home.village.id()) : null;
                    // The busy flag tells the routines that this NPC is currently a builder or
                    // lamp worker.
                    runtime.routines.tick(world, store, buffer, ref, village, available,
                            runtime.builders.containsValue(ref) || runtime.lampTargets.containsKey(ref),
                            runtime.load.settings());
                } catch (RuntimeException failure) {
                    runtime.routinesFailed = true;
                    runtime.routines.pause(buffer);
                    System.err.println("[InfinityQuest] Rotina visual pausada: " + failure);
                }
            }
            // Status is flushed on every tick that reaches here; a write failure turns off
            // construction the same way an exception does.
            if (runtime != null && !runtime.disabled) try {
                runtime.construction.flushStatus();
            } catch (IOException failure) {
                runtime.disabled = true;
                failed.add(id);
                System.err.println("[InfinityQuest] Gravação da vila indisponível; obras pausadas: " + failure);
            }
        }
    }

    /**
     * Block position where a resident was first seen without a village, with the nanosecond time
     * of that sighting.
     */
    private record Isolation(VillageConstruction.Pos point, long since) {}

    /**
     * Returns the village the resident belongs to, or null while none can be settled yet. The
     * checks run in a fixed order, and the first that succeeds wins: a recorded village within 150
     * blocks, a village-like map point of interest within 150 blocks, the resident's own village
     * environment, and finally a founding. Successful binds also clear the resident's isolation
     * record. `now` is in nanoseconds.
     */
    private static VillageVisits.Village resolveResidence(
            Connection connection, World world, Store<EntityStore> store, Runtime state,
            String resident, Ref<EntityStore> ref, long now) throws Exception {
        Vector3d position = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
        String worldId = world.getWorldConfig().getUuid().toString();
        // Read before any rebinding below, so the founding branch can still inherit the culture of
        // the resident's previous home.
        VillageVisits.Village existing = VillageProsperity.residence(connection, resident);
        VillageVisits.Village discovered =
                VillageVisits.nearest(connection, worldId, position.x, position.z, 150);
        if (discovered != null) {
            VillageProsperity.bindTo(connection, resident, discovered.id());
            state.isolation.remove(resident);
            return discovered;
        }
        // Only markers whose key or image name mentions village, kweebec or feran and that carry a
        // position are considered. The loop stops at the first one within 150 blocks.
        for (Map.Entry<String, MapMarker> entry : world.getWorldMapManager().getPointsOfInterest().entrySet()) {
            MapMarker marker = entry.getValue();
            String label = (entry.getKey() + " " + marker.markerImage).toLowerCase(Locale.ROOT);
            if (!(label.contains("village") || label.contains("kweebec")
                    || label.contains("feran")) || marker.transform == null
                    || marker.transform.position == null) {
                continue;
            }
            Position interest = marker.transform.position;
            if (VillageConstruction.near(position.x, position.z, interest.x, interest.z, 150)) {
                String environment = EncounterPolicy.environment(
                        world, interest.x, interest.y, interest.z);
                // If the world environment at the marker is not a village environment, the culture
                // is taken from the marker label instead. For example, a label containing "feran"
                // gives Env_Zone2_Feran.
                if (!VillageVisits.villageEnvironment(environment)) {
                    environment = label.contains("feran") ? "Env_Zone2_Feran"
                            : label.contains("kweebec") ? "Env_Zone1_Kweebec" : null;
                }
                // A nearby marker with no usable environment ends the whole lookup with null;
                // later markers are not tried.
                if (environment == null) return null;
                VillageVisits.Village native_ = VillageVisits.resolve(connection, worldId,
                        environment, position.x, position.z, entry.getKey(), interest.x, interest.z);
                VillageProsperity.bindTo(connection, resident, native_.id());
                state.isolation.remove(resident);
                return native_;
            }
        }
        String existingEnvironment = EncounterPolicy.environment(
                world, position.x, position.y, position.z);
        // Only when the resident already stands in a village environment is it bound by entity,
        // and the resulting home is used only if it lies in this world within 150 blocks.
        if (VillageVisits.villageEnvironment(existingEnvironment)) {
            VillageProsperity.bind(connection, resident, ref);
            VillageVisits.Village home = VillageProsperity.residence(connection, resident);
            if (home != null && home.world().equals(worldId)
                    && VillageConstruction.near(position.x, position.z, home.x(), home.z(), 150)) {
                return home;
            }
        }
        // Floored block coordinates of the resident, used as the isolation point and as the
        // default founding origin.
        VillageConstruction.Pos origin = new VillageConstruction.Pos(
                (int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
        // A resident that stays isolated at the same spot for five seconds may found a settlement.
        Isolation waiting = state.isolation.get(resident);
        // Moving more than 4 blocks from the recorded point falls through to the else branch,
        // which restarts the timer at the new spot.
        if (waiting != null && VillageConstruction.near(position.x, position.z,
                waiting.point.x(), waiting.point.z(), 4)) {
            // Five seconds in nanoseconds. A resident recorded at time t gets null again at t +
            // 3e9 and may proceed from t + 5e9 onward.
            if (now - waiting.since < 5_000_000_000L) return null;
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            String role = npc.getRoleName().toLowerCase(Locale.ROOT);
            // The culture comes from the previous home's environment if there is one. Otherwise it
            // comes from the NPC role name, so a role containing "kweebec" yields
            // Env_Zone1_Kweebec, and a role matching neither name yields null and returns below.
            String culture = existing != null ? existing.environment()
                    : role.contains("kweebec") ? "Env_Zone1_Kweebec"
                    : role.contains("feran") ? "Env_Zone2_Feran" : null;
            if (!VillageVisits.villageEnvironment(culture)) return null;
            VillageConstruction.Village inherited = existing == null ? null
                    : state.construction.get(existing.id());
            // The building family defaults to Oak when there is no previous construction village
            // or it has no family. A Kweebec founder whose inherited family is Swamp is refused.
            String family = inherited != null && inherited.family != null
                    ? inherited.family : "Oak";
            if (culture.toLowerCase(Locale.ROOT).contains("kweebec")
                    && family.equals("Swamp")) return null;
            // The request is timestamped in game seconds from foundingTime. A null request aborts
            // this call.
            VillageConstruction.FoundingRequest request = state.construction.requestFoundation(
                    resident, "", origin, foundingTime(world));
            if (request == null) return null;
            // Any decision other than YES gives nearby players a chance to answer; offerFoundation
            // itself acts only on PENDING requests.
            if (request.decision() != VillageConstruction.FoundingDecision.YES) {
                offerFoundation(world, store, state, ref, request);
                return null;
            }
            // The founding is placed at the position stored in the request, not at the resident's
            // current spot.
            origin = request.position();
            // Deterministic id made from world UUID and resident key, so repeated calls for the
            // same founder reuse the same construction village.
            String foundingId = worldId + ":settlement:" + resident;
            VillageConstruction.Village emerging = state.construction.observe(
                    foundingId, culture, origin.x(), origin.z(), 0);
            if (culture.toLowerCase(Locale.ROOT).contains("kweebec")
                    && emerging.family == null) {
                emerging.family = family;
                if (emerging.family.equals("Swamp")) return null;
            }
            String center = culture.toLowerCase(Locale.ROOT).contains("feran")
                    ? "founding/plaza/Feran" : "founding/plaza/Stone";
            // The plaza prefab is laid out only once, while the stage is still NONE, with its
            // origin shifted four blocks toward negative x and z.
            if (emerging.foundingStage == VillageConstruction.FoundingStage.NONE) {
                state.construction.found(emerging, resident, center, origin.add(-4, 0, -4));
            }
            // Creating the village row and binding the founder run as one transaction. On failure
            // both are rolled back and the exception is rethrown, and the connection's previous
            // auto-commit setting is always restored.
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                VillageVisits.Village foundedVillage = VillageVisits.found(connection,
                        foundingId, worldId, culture, emerging.x, emerging.z);
                VillageProsperity.bindTo(connection, resident, foundingId);
                connection.commit();
                // Reached only after the commit succeeds, so isolation and censuses are cleared
                // only once both rows exist.
                state.isolation.remove(resident);
                state.censuses.clear();
                return foundedVillage;
            } catch (Exception exception) {
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        } else {
            // First sighting, or a resident that moved away: start or restart the five-second wait
            // at the current block.
            state.isolation.put(resident, new Isolation(origin, now));
            return null;
        }
    }

    /**
     * Game clock as epoch seconds read in UTC; this is the time unit stored on founding requests.
     */
    private static long foundingTime(World world) {
        WorldTimeResource time = world.getEntityStore().getStore().getResource(
                WorldTimeResource.getResourceType());
        return time.getGameDateTime().toEpochSecond(ZoneOffset.UTC);
    }

    /**
     * Opens the founding page for at most one player per call, then suppresses further prompts for
     * this founder for 30 seconds. A founder with no stored deadline defaults to 0 and may be
     * prompted at once.
     */
    private static void offerFoundation(World world, Store<EntityStore> store, Runtime state,
                                        Ref<EntityStore> npc, VillageConstruction.FoundingRequest request) {
        if (request.decision() != VillageConstruction.FoundingDecision.PENDING
                || System.nanoTime() < state.foundingPromptAt.getOrDefault(request.founder(), 0L)) return;
        Vector3d position = store.getComponent(npc, TransformComponent.getComponentType()).getPosition();
        for (PlayerRef playerRef : HytaleModCore.getInstance().getOnlinePlayers()) {
            Ref<EntityStore> playerRefValue = playerRef.getReference();
            // Skips player references that are missing, invalid, or belong to another entity store
            // than the NPC's.
            if (playerRefValue == null || !playerRefValue.isValid()
                    || playerRefValue.getStore() != store) continue;
            var player = store.getComponent(playerRefValue, Player.getComponentType());
            var transform = store.getComponent(playerRefValue, TransformComponent.getComponentType());
            // A candidate must be alive, have no custom page already open, be within 5 blocks
            // (squared distance 25), and be judged friendly toward the NPC.
            if (player == null || transform == null || player.getPageManager().getCustomPage() != null
                    || store.getComponent(playerRefValue, DeathComponent.getComponentType()) != null
                    || position.distanceSquared(transform.getPosition()) > 25D
                    || !LocalQuestEnvironment.friendlyToPlayer(
                    WorldSupport.get(npc, store), npc, playerRefValue, store)) continue;
            state.foundingPromptAt.put(request.founder(), System.nanoTime() + 30_000_000_000L);
            player.getPageManager().openCustomPage(playerRefValue, store,
                    new VillageFoundingPage(playerRef, npc, request));
            return;
        }
    }

    /**
     * Records a player's answer to a founding request and returns whether it was saved. Every
     * guard below returns false without saving: a missing or disabled runtime, a failed workDay
     * check, an invalid, foreign, dead or threatened NPC, or an NPC whose key differs from the
     * request's founder.
     */
    public static boolean answerFoundation(Store<EntityStore> store, Ref<EntityStore> npc,
                                           VillageConstruction.FoundingRequest request,
                                           VillageConstruction.FoundingDecision decision)
            throws Exception {
        World world = store.getExternalData().getWorld();
        Runtime state = worlds.get(world.getWorldConfig().getUuid());
        if (state == null || state.disabled || !workDay(world)
                || !npc.isValid() || npc.getStore() != store
                || store.getComponent(npc, DeathComponent.getComponentType()) != null
                || BattleDirector.hasActiveThreat(npc)
                || !Objects.equals(NpcIdentity.key(npc), request.founder())) return false;
        Vector3d position = store.getComponent(
                npc, TransformComponent.getComponentType()).getPosition();
        // The founder must still stand within 4 blocks of the requested spot.
        if (!VillageConstruction.near(position.x, position.z,
                request.position().x(), request.position().z(), 4)) return false;
        // Opens a fresh SQLite connection just for this check and closes it before the answer is
        // saved; any recorded village within the founding distance cancels the founding.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            if (VillageVisits.nearest(connection, world.getWorldConfig().getUuid().toString(),
                    position.x, position.z, VillageConstruction.FOUNDING_DISTANCE) != null) return false;
        }
        boolean saved = state.construction.answerFoundation(
                request, decision, foundingTime(world), WorldTimeResource.SECONDS_PER_DAY);
        // A saved answer drops the founder from state.residents.
        if (saved) state.residents.remove(request.founder());
        return saved;
    }

    /**
     * Advances the founding of a village by one step. It returns false when the village has an
     * active job, when the plaza is ready, or right after a plot is planned. It returns true while
     * the founding is waiting, throttled or still searching, and when the starter houses are
     * declared ready.
     */
    private static boolean prepareFounding(World world, Store<EntityStore> store, Runtime state,
            VillageConstruction.Village village, Vector3d source) throws Exception {
        if (village.active() != null) return false;
        if (village.foundingStage == VillageConstruction.FoundingStage.COMPANION) return true;
        if (village.foundingStage == VillageConstruction.FoundingStage.CENTER
                && state.construction.centerReady(village)) return false;
        if (village.foundingStage == VillageConstruction.FoundingStage.CENTER
                && village.jobs.stream().anyMatch(job -> job.civic)) return true;
        // Counts beds in completed non-civic jobs, considering only blocks whose filler() is 0.
        // Two finished houses with one bed each give beds = 2, which marks the starter houses
        // ready.
        if (village.foundingStage == VillageConstruction.FoundingStage.HOUSE) {
            int beds = 0;
            for (VillageConstruction.Job job : village.jobs) {
                if (!job.complete || job.civic) continue;
                beds += (int) load(job.prefab.id()).blocks.values().stream()
                        .filter(block -> block.filler() == 0 && bed(block)).count();
            }
            if (beds >= 2) {
                state.construction.starterReady(village, beds);
                return true;
            }
        }
        boolean center = village.foundingStage == VillageConstruction.FoundingStage.CENTER;
        // The plaza uses the prefab chosen at founding. A house uses foundingHouseKey, whose null
        // result means no bed-bearing native prefab exists, so only a status message is set.
        String selected = center ? village.centerPrefab : foundingHouseKey(world, village, source);
                if (selected == null) {
            state.construction.status(village,
                    "Aguardando um prefab nativo completo para os primeiros moradores.");
            return true;
        }
        // Prefabs are cached in state.prefabs. The IOException is wrapped because the mapping
        // function cannot throw checked exceptions; it escapes this method, and no cache entry is
        // stored for that key.
        NativePrefab plan = state.prefabs.computeIfAbsent(selected, key -> {
            try { return load(key); } catch (IOException error) { throw new UncheckedIOException(error);
            }
        });
        String key = village.id + (center ? "/center" : "/starter");
        long now = System.nanoTime();
        // Each village and phase searches at most once every 250 ms.
        if (now < state.plotTicks.getOrDefault(key, 0L)) return true;
        state.plotTicks.put(key, now + 250_000_000L);
        VillageConstruction.PlotBudget budget = new VillageConstruction.PlotBudget();
        // Up to 64 probes per batch, also bounded by the plot budget. The shared search counter
        // keeps advancing across batches, so a probe index is never retried.
        for (int attempt = 0; attempt < 64 && budget.available(); attempt++) {
            // merge returns the incremented count, so the first probe for a key gets index 0, the
            // next gets 1, and so on.
            int index = state.searches.merge(key, 1, Integer::sum) - 1;
            VillageConstruction.Pos probe =
                    center ? VillageConstruction.centerProbe(village, index)
                            : VillageConstruction.foundingProbe(village, plan.plan, 9, 9, index);
            if (probe == null || state.construction.overlaps(village, plan.plan, probe)) continue;
            WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(
                    probe.x(), probe.z()));
            // Probes in unloaded chunks, null probes and overlapping probes are skipped without
            // spending budget; only loaded candidates consume it.
            if (chunk == null) continue;
            if (!budget.next()) break;
            // Ground is one block above the chunk's height at that column.
            var ground = new VillageConstruction.Pos(probe.x(),
                    chunk.getHeight(probe.x(), probe.z()) + 1, probe.z());
            var preview = state.construction.previewAtGround(village, plan.plan, ground,
                    point -> new Port(world, store, plan, point));
            // The preview supplies the adjusted origin and ground offset, and a successful plan
            // ends the search for this call.
            if (preview != null && state.construction.planFounding(village, plan.plan,
                    preview.origin, new Port(world, store, plan, preview.origin),
                    center, preview.groundOffset)) return false;
        }
        state.construction.status(village, center
                ? "Aguardando terreno natural preservado para a praça central."
                : "Procurando terreno próximo para a moradia inicial.");
        return true;
    }

    /**
     * Kweebec Redwood and Oak villages use fixed house prefabs. Other villages take prefabKey's
     * choice if it has a bed, otherwise its _001 variant if that has one. A key without the _002
     * suffix is unchanged by the replace, so it is reloaded and yields null.
     */
    private static String foundingHouseKey(World world, VillageConstruction.Village village,
            Vector3d source) throws IOException {
        if (village.style.toLowerCase(Locale.ROOT).contains("kweebec")) {
            if ("Redwood".equals(village.family)) return "Npc/Kweebec/Redwood/"
                    + "Normal_Plot/House/Kweebec_Redwood_Normal_Plot_House_002.prefab.json";
            if ("Oak".equals(village.family)) return "Npc/Kweebec/Oak/"
                    + "Houses_Guard/Kweebec_Oak_Houses_Guard_002.prefab.json";
        }
        String key = prefabKey(world, village, source);
        if (key == null) return null;
        if (load(key).blocks.values().stream().anyMatch(block ->
                block.filler() == 0 && bed(block))) return key;
        String first = key.replace("_002.prefab.json", "_001.prefab.json");
        return load(first).blocks.values().stream().anyMatch(block ->
                block.filler() == 0 && bed(block)) ? first : null;
    }

    /**
     * Drives one resident through the lighting cycle: pick a lamp task and target, walk there,
     * then place. Reassignment happens at most once per second; between ticks the resident only
     * keeps walking toward its current target.
     */
    private static void lightResident(World world, Store<EntityStore> store, Runtime state,
            VillageConstruction.Village village, Ref<EntityStore> ref, long now) throws IOException {
        // An unavailable resident loses its target and task immediately.
        if (!available(ref, store)) {
            state.lampTasks.remove(ref);
            state.lampTargets.remove(ref);
            return;
        }
        VillageConstruction.Pos assigned = state.lampTargets.get(ref);
        if (now < state.lampTicks.getOrDefault(ref, 0L)) {
            if (assigned != null) walk(assigned, ref, store);
            return;
        }
        state.lampTicks.put(ref, now + 1_000_000_000L);
        // Once per tick, targets held by invalid or unavailable residents are purged, and tasks
        // are kept only for residents that still have a target.
        state.lampTargets.keySet().removeIf(resident -> !resident.isValid() || !available(resident, store));
        state.lampTasks.keySet().retainAll(state.lampTargets.keySet());
        VillageLighting.Task task = state.lampTasks.get(ref);
        if (assigned != null) {
            LightPort port = new LightPort(world, store, task.job());
            WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(
                    assigned.x(), assigned.z()));
            // A held target is dropped if its chunk is unloaded, its block is not empty (id 0), it
            // lies in a protected area, or its light level is already 8 or more.
            if (chunk == null || chunk.getBlock(assigned.x(), assigned.y(), assigned.z()) != 0
                    || state.construction.protectedAt("", assigned)
                    || port.light(assigned) >= 8) {
                state.lampTargets.remove(ref);
                state.lampTasks.remove(ref);
                assigned = null;
            }
        }
        if (assigned == null) {
            Vector3d position = store.getComponent(ref,
                    TransformComponent.getComponentType()).getPosition();
            VillageConstruction.Pos origin = new VillageConstruction.Pos(
                    (int) Math.floor(position.x), (int) Math.floor(position.y),
                    (int) Math.floor(position.z));
            // Jobs held by other residents are excluded first. If that leaves nothing, the search
            // is repeated with no exclusions, so residents may share a job.
            Set<VillageConstruction.Job> reserved = new HashSet<>();
            for (VillageLighting.Task active : state.lampTasks.values()) {
                reserved.add(active.job());
            }
            // The lighting planner receives game-clock seconds, derived from the nanosecond `now`,
            // and a factory that builds a light port per job.
            task = state.lighting.next(village, now / 1_000_000_000L, job -> new LightPort(
                    world, store, job), origin, reserved);
            if (task == null) {
                task = state.lighting.next(village, now / 1_000_000_000L, job -> new LightPort(
                        world, store, job), origin, Set.of());
            }
            // Tasks whose area is not loaded are left for a later tick.
            if (task == null || !task.report().loaded()) return;
            assigned = state.lighting.target(village, task, origin);
            if (assigned == null) {
                state.lighting.blocked(task, "Aguardando espaço livre fora das áreas editadas por jogadores.");
                return;
            }
            state.lampTasks.put(ref, task);
            state.lampTargets.put(ref, assigned);
        }
        // walk returns false until the resident has arrived. The task is then re-inspected with a
        // fresh port so placement sees the current world, and the target is released only if
        // placement succeeds.
        if (!walk(assigned, ref, store)) return;
        LightPort port = new LightPort(world, store, task.job());
        task = new VillageLighting.Task(task.job(),
                VillageLighting.inspect(task.job(), port), port);
        if (state.lighting.place(village, task, assigned, true)) {
            state.lampTargets.remove(ref);
            state.lampTasks.remove(ref);
        }
    }

    /**
     * Advances one village's road building by a worker. It returns false when construction cannot
     * change blocks, while no task exists and the 5-second audit cooldown is running, or when no
     * task is found; otherwise it returns true.
     */
    private static boolean streetWork(
            World world,
            Store<EntityStore> store,
            CommandBuffer<EntityStore> commands,
            Runtime runtime,
            VillageConstruction.Village village,
            Ref<EntityStore> worker,
            long now) {
        if (!runtime.construction.canMutate()) return false;
        RoadPort gateway = new RoadPort(world, store);
        VillageRoads.Task task = runtime.streetTasks.get(village.id);
        // A cached task is rechecked each call against the world and all villages, and discarded
        // when VillageRoads.safe rejects it.
        if (task != null && !VillageRoads.safe(village, task, gateway,
                runtime.construction.villages())) {
            runtime.streetTasks.remove(village.id);
            task = null;
        }
        if (task == null) {
            if (now < runtime.streetAudits.getOrDefault(village.id, 0L)) return false;
            runtime.streetAudits.put(village.id, now + 5_000_000_000L);
            Vector3d position = store.getComponent(worker,
                    TransformComponent.getComponentType()).getPosition();
            task = VillageRoads.find(village, new VillageConstruction.Pos(
                            (int) Math.floor(position.x),
                            (int) Math.floor(position.y),
                            (int) Math.floor(position.z)), gateway,
                    runtime.construction.villages());
            if (task == null) return false;
            runtime.streetTasks.put(village.id, task);
        }
        // Records this worker and its workplace as the village's current builder and street
        // target.
        runtime.builders.put(village.id, worker);
        runtime.streetTargets.put(village.id, task.workplace);
        // Work counts only when the worker is within 1 block of the workplace and the target block
        // is unoccupied.
        boolean working = walk(task.workplace, worker, store, 1D)
                && !gateway.occupied(task.target);
        if (working) faceBlock(worker, store, task.target);
        // The rhythm is polled with milliseconds and decides whether to swing, place or wait. A
        // swing is tracked in workingAnimations only when workAnimation reports that it started.
        switch (task.rhythm.poll(task.gesture, worker, working, now / 1_000_000L)) {
            case SWING -> {
                if (workAnimation(worker, commands)) runtime.workingAnimations.add(worker);
            }
            case PLACE -> {
                stopWorkAnimation(runtime, worker, commands);
                VillageConstruction.Pos changed = task.target;
                if (VillageRoads.place(village, task, true, gateway,
                        runtime.construction.villages())) {
                    placementSound(world, changed, commands);
                    // A finished road task clears the village's task, target and builder, so the
                    // next call audits for new work.
                    if (task.complete()) {
                        runtime.streetTasks.remove(village.id);
                        runtime.streetTargets.remove(village.id);
                        runtime.builders.remove(village.id);
                    }
                }
            }
            case WAIT -> {
                if (!working) stopWorkAnimation(runtime, worker, commands);
            }
            default -> {
            }
        }
        return true;
    }

    /**
     * Road-world adapter for a world's own entity store; the second overload also passes a
     * construction instance to the port.
     */
    public static VillageRoads.World nativeRoadWorld(World world) {
        return new RoadPort(world, world.getEntityStore().getStore());
    }

    public static VillageRoads.World nativeRoadWorld(
            World world, VillageConstruction construction) {
        return new RoadPort(world, world.getEntityStore().getStore(), construction);
    }

    /**
     * Null when the world has no runtime entry.
     */
    private static VillageConstruction construction(World world) {
        Runtime runtime = worlds.get(world.getWorldConfig().getUuid());
        return runtime == null ? null : runtime.construction;
    }

    /**
     * Returns the index of the yaw rotation that turns the north vector (0, 0, -1) into the given
     * cardinal step. For (0, -1), the rotation that leaves the vector unchanged matches. A zero or
     * diagonal step matches no rotation and throws.
     */
    public static int stairRotation(int dx, int dz) {
        for (Rotation yaw : Rotation.NORMAL) {
            RotationTuple rotation = RotationTuple.of(yaw, Rotation.None, Rotation.None);
            Vector3i direction = new Vector3i(0, 0, -1);
            rotation.applyRotationTo(direction);
            if (direction.x == dx && direction.z == dz) return rotation.index();
        }
        throw new IllegalArgumentException("Street slope must be cardinal");
    }

    /**
     * Stops the animation only for workers that were tracked as animating and are still valid;
     * untracked workers get no stop call.
     */
    private static void stopWorkAnimation(
            Runtime runtime, Ref<EntityStore> worker, ComponentAccessor<EntityStore> commands) {
        if (runtime.workingAnimations.remove(worker) && worker.isValid()) {
            stopWorkAnimation(worker, commands);
        }
    }

    /**
     * Entities without an NPCEntity component are left untouched.
     */
    public static void stopWorkAnimation(Ref<EntityStore> worker, ComponentAccessor<EntityStore> commands) {
        NPCEntity npc = commands.getComponent(worker, NPCEntity.getComponentType());
        if (npc != null) npc.playAnimation(worker, AnimationSlot.ServerAction, null, commands);
    }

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
                // Only NPCs within the village radius horizontally of the
                // construction village centre are bound, although collection was centred on home.
                if (!VillageConstruction.near(t.getPosition().x, t.getPosition().z, v.x, v.z, VillageConstruction.RADIUS)) continue;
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
        for (int x = v.x - VillageConstruction.RADIUS; x <= v.x + VillageConstruction.RADIUS; x++) for (int z = v.z - VillageConstruction.RADIUS; z <= v.z + VillageConstruction.RADIUS; z++) {
            WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z));
            if (chunk == null) { loaded = false; continue; }
            if (!VillageConstruction.near(x, z, v.x, v.z, VillageConstruction.RADIUS)) continue;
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
        Runtime runtime = worlds.get(store.getExternalData().getWorld().getWorldConfig().getUuid());
        if (runtime == null) return; guardSite(ref, store, dt, runtime.construction, runtime.sites.zones(""));
    }

    /**
     * Computes the zones fresh from the given construction instead of a cached runtime.
     */
    public static void guardSite(Ref<EntityStore> ref, Store<EntityStore> store, float dt,
                                 VillageConstruction construction) {
        guardSite(ref, store, dt, construction, VillageSites.zones(construction, "")); }

    /**
     * Either leads an NPC already overlapping a zone out to a nearby standing spot, or trims its
     * predicted next step so it stops at the zone edge.
     */
    private static void guardSite(Ref<EntityStore> ref, Store<EntityStore> store, float dt, VillageConstruction construction, List<VillageSites.Box> zones) {
        if (zones.isEmpty()) return;
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (npc == null || npc.getRole() == null || transform == null || store.getComponent(ref, DeathComponent.getComponentType()) != null) return;
        MotionController motion = npc.getRole().getActiveMotionController();
        com.hypixel.hytale.math.shape.Box nativeBox = motion.getCollisionBoundingBox();
        Vector3d at = transform.getPosition();
        // The collision box is relative to the entity, so it is offset by the position to get the
        // world-space body tested against the zones.
        VillageSites.Box body = new VillageSites.Box(at.x + nativeBox.min.x, at.y + nativeBox.min.y, at.z + nativeBox.min.z, at.x + nativeBox.max.x, at.y + nativeBox.max.y, at.z + nativeBox.max.z);
        Steering steering = npc.getRole().getBodySteering();
        if (VillageSites.inside(zones, body)) {
            World world = store.getExternalData().getWorld();
            ArrayList<VillageConstruction.Pos> points = new ArrayList<>();
            for (VillageSites.Box zone : zones) {
                if (!zone.intersects(body)) continue;
                // Rows run two blocks below the minimum and one above the maximum, e.g. a zone
                // spanning x 10 to 14 gives rows at x 8 and x 15, and each column is tried at five
                // heights from two below to two above the feet.
                for (int x = (int) zone.minX() - 2; x <= zone.maxX() + 1; x++) for (int z = (int) zone.minZ() - 2; z <= zone.maxZ() + 1; z++) if (x == (int) zone.minX() - 2 || x == (int) zone.maxX() + 1 || z == (int) zone.minZ() - 2 || z == (int) zone.maxZ() + 1) for (int y = (int) Math.floor(at.y) - 2; y <= Math.floor(at.y) + 2; y++) points.add(new VillageConstruction.Pos(x, y, z));
            }
            // Vertical offset is weighted four times, so a spot one block up ranks like one two
            // blocks away on flat ground.
            points.sort(Comparator.comparingDouble(p -> (p.x() + .5 - at.x) * (p.x() + .5 - at.x) + (p.z() + .5 - at.z) * (p.z() + .5 - at.z) + 4.0 * (p.y() - at.y) * (p.y() - at.y)));
            RoadPort port = new RoadPort(world, store, construction);
            for (VillageConstruction.Pos p : points) {
                // A spot needs loaded terrain, unprotected blocks, a solid non-fluid block below
                // and two free blocks for the body.
                if (port.protectedAt(p) || port.protectedAt(p.add(0, -1, 0)) || port.chunk(p) == null || port.chunk(p).getFluidId(p.x(), p.y() - 1, p.z()) != 0 || port.chunk(p).getBlock(p.x(), p.y() - 1, p.z()) == 0 || !port.clear(p) || !port.clear(p.add(0, 1, 0))) continue;
                // Rejects spots where the moved body would still overlap some zone, such as a
                // neighbouring one.
                if (VillageSites.inside(zones, body.move(p.x() + .5 - at.x, p.y() - at.y, p.z() + .5 - at.z))) continue;
                // Only the nearest valid spot is used, and steering is renewed each call until the
                // NPC leaves the zones.
                walk(p, ref, store, .5);
                return;
            }
            // With no usable spot the NPC is held still rather than pushed deeper in.
            NpcConversationService.stopWalking(steering);
            return;
        }
        // Predicts this tick's motion from the controller estimate, or the steering request if
        // that is faster, plus external pushes.
        Vector3d velocity = new Vector3d();
        motion.estimateVelocity(steering, velocity);
        if (steering.hasTranslation()) {
            Vector3d requested = new Vector3d(steering.getTranslation()).mul(motion.getMaximumSpeed() * steering.getSpeed());
            if (requested.lengthSquared() > velocity.lengthSquared()) velocity.set(requested);
        }
        velocity.add(motion.getExternalVelocity());
        // Short ticks are raised to 0.05 s, so at 4 blocks per second the step tested is 0.2
        // blocks even when dt is 0.016.
        double seconds = Math.max(dt, .05);
        VillageSites.Move move = VillageSites.clip(zones, body, velocity.x * seconds, velocity.y * seconds, velocity.z * seconds);
        // Steering is only overridden when clipping changed some axis by more than 1e-5, so free
        // movement is left untouched.
        if (Math.abs(move.x() - velocity.x * seconds) > 1e-5 || Math.abs(move.z() - velocity.z * seconds) > 1e-5 || Math.abs(move.y() - velocity.y * seconds) > 1e-5) {
            double distance = Math.sqrt(move.x() * move.x() + move.y() * move.y() + move.z() * move.z());
            // A clipped move under 0.05 blocks halts the NPC and drops knockback; otherwise it is
            // steered exactly to the clipped end point.
            if (distance < .05) { NpcConversationService.stopWalking(steering); motion.clearExternalForces(); }
            else { steering.setTranslation(move.x(), move.y(), move.z()); steering.setMaxDistance(distance); motion.requirePreciseMovement(new Vector3d(at).add(move.x(), move.y(), move.z())); }
        }
    }

    /**
     * A state machine per NPC: claim a bed, walk to it, start Sleep, then feed long-enough
     * sleepers of the same house into the family check that may yield a birth.
     */
    private static void sleepAndFamily(World world, Store<EntityStore> store, Runtime runtime, Ref<EntityStore> ref, CommandBuffer<EntityStore> buffer) throws Exception {
        String id = NpcIdentity.key(ref); if (id == null) return;
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        // Any NPC that stops qualifying loses its bed claim and has its Status animation cleared.
        if (npc == null || transform == null || npc.getRoleName() == null || !npc.getRoleName().startsWith("Kweebec_Sapling") || !available(ref, store)) { if (runtime.sleepers.remove(id) != null && npc != null) npc.playAnimation(ref, AnimationSlot.Status, null, buffer); return; }
        Sleeping sleeping = runtime.sleepers.get(id); long now = System.nanoTime(); Vector3d at = transform.getPosition();
        // Candidates are free blocks in the 3x3 around each existing, unclaimed bed of a finished,
        // lit, non-civic house within 112 blocks, kept inside the house footprint, with walking
        // support below and air at feet and head.
        if (sleeping == null) { ArrayList<Sleeping> candidates = new ArrayList<>(); for (VillageConstruction.Village v : runtime.construction.villages()) for (VillageConstruction.Job j : v.jobs) if (j.complete && !j.civic && !j.lightingOnly && j.lightingComplete && VillageConstruction.near(at.x, at.z, j.origin.x(), j.origin.z(), 112)) { Port port = new Port(world, store, load(j.prefab.id()), j.origin, runtime.construction); for (VillageConstruction.Cell c : j.prefab.cells()) if (c.block().contains("_Bed|")) { VillageConstruction.Pos bed = j.origin.add(c.x(), c.y(), c.z()); if (existingBed(world, bed) && runtime.sleepers.values().stream().noneMatch(s -> s.bed.equals(bed))) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) { VillageConstruction.Pos p = bed.add(x, 0, z); if (p.x() < j.origin.x() || p.x() >= j.origin.x() + j.prefab.width() || p.z() < j.origin.z() || p.z() >= j.origin.z() + j.prefab.depth() || !port.walkingSupport(p.add(0, -1, 0)) || !"air".equals(port.read(p)) || !"air".equals(port.read(p.add(0, 1, 0)))) continue; candidates.add(new Sleeping(ref, v.id, v.id + "/" + j.origin, bed, p, 0L)); } } }
            // The nearest spot by horizontal distance is claimed; if none exists the search simply
            // repeats on the next call.
            sleeping = candidates.stream().min(Comparator.comparingDouble(s -> (s.point.x() - at.x) * (s.point.x() - at.x) + (s.point.z() - at.z) * (s.point.z() - at.z))).orElse(null); if (sleeping == null) return; runtime.sleepers.put(id, sleeping); }
        if (!existingBed(world, sleeping.bed)) { runtime.sleepers.remove(id); npc.playAnimation(ref, AnimationSlot.Status, null, buffer); return; }
        // Not yet arrived: if the NPC had been sleeping it has drifted, so Sleep is cleared and
        // since reset to 0.
        if (!walk(sleeping.point, ref, store, .7)) { if (sleeping.since != 0L) { npc.playAnimation(ref, AnimationSlot.Status, null, buffer); runtime.sleepers.put(id, new Sleeping(ref, sleeping.village, sleeping.house, sleeping.bed, sleeping.point, 0L)); } return; }
        // On arrival Sleep starts and since records the time, which begins the two-second count
        // used below.
        if (sleeping.since == 0L) { npc.playAnimation(ref, AnimationSlot.Status, "Sleep", buffer); runtime.sleepers.put(id, new Sleeping(ref, sleeping.village, sleeping.house, sleeping.bed, sleeping.point, now)); return; }
        ActiveAnimationComponent animation = store.getComponent(ref, ActiveAnimationComponent.getComponentType());
        // If another Status animation replaced Sleep, it is replayed and the timer restarts, so
        // interrupted sleep does not count.
        if (animation == null || !"Sleep".equals(animation.getActiveAnimations()[AnimationSlot.Status.ordinal()])) { npc.playAnimation(ref, AnimationSlot.Status, "Sleep", buffer); runtime.sleepers.put(id, new Sleeping(ref, sleeping.village, sleeping.house, sleeping.bed, sleeping.point, now)); return; }
        VillageConstruction.Village v = runtime.construction.get(sleeping.village); if (v == null) return;
        String house = sleeping.house;
        // Adults are the sleeper ids of this house that have slept at least 2 seconds (2e9 ns),
        // still qualify, still show Sleep and stand within 0.7 blocks of their spot's centre
        // horizontally and 1 vertically.
        List<String> adults = runtime.sleepers.entrySet().stream().filter(e -> e.getValue().house.equals(house) && e.getValue().since > 0 && now - e.getValue().since >= 2000000000L && e.getValue().ref.isValid() && available(e.getValue().ref, store)).filter(e -> { ActiveAnimationComponent a = store.getComponent(e.getValue().ref, ActiveAnimationComponent.getComponentType()); return a != null && "Sleep".equals(a.getActiveAnimations()[AnimationSlot.Status.ordinal()]); }).filter(e -> { Sleeping s = e.getValue(); Vector3d p = store.getComponent(s.ref, TransformComponent.getComponentType()).getPosition(); return Math.abs(p.x - s.point.x() - .5) < .7 && Math.abs(p.z - s.point.z() - .5) < .7 && Math.abs(p.y - s.point.y()) < 1; }).map(Map.Entry::getKey).toList();
        // Index of the current in-game night, counted from the end of daytime.
        WorldTimeResource clock = store.getResource(WorldTimeResource.getResourceType()); long night = Math.floorDiv(clock.getGameDateTime().toEpochSecond(ZoneOffset.UTC) - WorldTimeResource.SUNRISE_SECONDS - WorldTimeResource.DAYTIME_SECONDS, WorldTimeResource.SECONDS_PER_DAY);
        // Each pair is skipped while the census is not ready or residents plus pending births
        // already reach the bed count, e.g. 3 residents and 1 pending with 4 beds; orElseThrow
        // throws out of this method if no job of the village matches the house key. The pending
        // count is raised before the spawn task is queued, a spawn that fails validation or
        // insertion is removed, any exception sets runtime.disabled, and the finally step lowers
        // the count, deleting the entry at zero.
        for (VillageFamilies.Pair pair : runtime.families.observe(world.getWorldConfig().getUuid().toString(), house, night, adults)) { try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) { if (!v.censusReady || VillageProsperity.residentCount(conn, v.id) + runtime.birthsPending.getOrDefault(v.id, 0) >= v.beds) continue; } VillageConstruction.Pos point = arrivalPoint(new Port(world, store, load(v.jobs.stream().filter(j -> (v.id + "/" + j.origin).equals(house)).findFirst().orElseThrow().prefab.id()), sleeping.bed), sleeping.point); if (point == null || !NPCPlugin.get().hasRoleName("Kweebec_Seedling") || runtime.families.claim(pair) == null) continue; runtime.birthsPending.merge(v.id, 1, Integer::sum); world.execute(() -> { boolean saved = false; try { ArrayList<Ref<EntityStore>> spawned = new ArrayList<>(); com.hypixel.hytale.server.spawning.SpawnTestResult result = NPCPlugin.get().spawnNPCWithSpaceValidation(store, "Kweebec_Seedling", null, new Vector3d(point.x() + .5, point.y(), point.z() + .5), new com.hypixel.hytale.math.vector.Rotation3f(), (spawnedEntity, spawnedRef, spawnedStore) -> spawned.add(spawnedRef)); if (result != com.hypixel.hytale.server.spawning.SpawnTestResult.TEST_OK || spawned.size() != 1) { for (Ref<EntityStore> r : spawned) if (r.isValid()) store.removeEntity(r, com.hypixel.hytale.component.RemoveReason.REMOVE); return; } Ref<EntityStore> child = spawned.getFirst(); try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db"); PreparedStatement insert = conn.prepareStatement("INSERT INTO village_residents VALUES(?,?)")) { insert.setString(1, NpcIdentity.key(child)); insert.setString(2, v.id); insert.executeUpdate(); saved = true; runtime.censuses.remove(v.id); } finally { if (!saved && child.isValid()) store.removeEntity(child, com.hypixel.hytale.component.RemoveReason.REMOVE); } } catch (Exception failure) { runtime.disabled = true; System.err.println("[InfinityQuest] Nascimento pausado: " + failure); } finally { runtime.birthsPending.computeIfPresent(v.id, (key, count) -> count > 1 ? count - 1 : null); } }); }
    }

    /**
     * Targets the workplace block, counting arrival only once the worker's one-block footprint is
     * outside the job area.
     */
    private static boolean walkConstruction(VillageConstruction.Job job, VillageConstruction.Pos workplace, Ref<EntityStore> ref, Store<EntityStore> store) {
        Vector3d at = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
        boolean outside = VillageConstruction.workerOutside(job, at.x - .5, at.z - .5, at.x + .5, at.z + .5);
        int margin = 2;
        // A workplace more than two blocks beyond the footprint on a side gets its target nudged a
        // quarter block further out on that axis.
        double dx = workplace.x() < job.origin.x() - margin ? -.25 : workplace.x() >= job.origin.x() + job.prefab.width() + margin ? .25 : 0.0;
        double dz = workplace.z() < job.origin.z() - margin ? -.25 : workplace.z() >= job.origin.z() + job.prefab.depth() + margin ? .25 : 0.0;
        return walkAt(new Vector3d(workplace.x() + .5 + dx, workplace.y(), workplace.z() + .5 + dz), ref, store, 1.5, outside);
    }

    /**
     * Targets the centre of the block and may report arrival.
     */
    private static boolean walk(VillageConstruction.Pos workplace, Ref<EntityStore> ref, Store<EntityStore> store, double reach) {
        return walkAt(new Vector3d(workplace.x() + .5, workplace.y(), workplace.z() + .5), ref, store, reach, true);
    }

    /**
     * Sets one tick of steering toward the target and returns whether the NPC is within reach;
     * when mayStop is false it never reports arrival.
     */
    private static boolean walkAt(Vector3d workplace, Ref<EntityStore> ref, Store<EntityStore> store, double reach, boolean mayStop) {
        World world = store.getExternalData().getWorld();
        Vector3d position = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        Steering steering = npc.getRole().getBodySteering();
        double dx = workplace.x - position.x, dz = workplace.z - position.z, d = Math.sqrt(dx * dx + dz * dz);
        boolean ready = mayStop && d < reach && Math.abs(workplace.y - position.y) < 2.0;
        if (!ready) {
            // Looks 1.5 blocks ahead along the direction; dividing by max(d, 1) shortens this when
            // the target is under a block away.
            int aheadX = (int) Math.floor(position.x + dx / Math.max(d, 1.0) * 1.5);
            int aheadZ = (int) Math.floor(position.z + dz / Math.max(d, 1.0) * 1.5);
            VillageConstruction.Pos ahead = new VillageConstruction.Pos(aheadX, (int) Math.floor(position.y), aheadZ);
            WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(aheadX, aheadZ));
            // Moves only if the ahead cell is loaded, has solid ground, and is passable and dry at
            // the feet and passable at head height; otherwise the NPC stops.
            if (chunk != null && ahead.y() > 0 && ahead.y() < 318 && chunk.getBlock(aheadX, ahead.y() - 1, aheadZ) != 0 && passable(chunk, aheadX, ahead.y(), aheadZ) && chunk.getFluidId(aheadX, ahead.y(), aheadZ) == 0 && passable(chunk, aheadX, ahead.y() + 1, aheadZ)) {
                // Max distance stops short of the target by reach minus 0.5, e.g. d 5 and reach
                // 0.7 gives 4.8.
                steering.clearMaxDistance(); steering.clearMaxDistanceComponentSelector(); steering.setTranslation(dx / Math.max(d, 1.0), 0.0, dz / Math.max(d, 1.0)).setTranslationRelativeSpeed(.55); steering.setMaxDistance(Math.max(0.0, d - (mayStop ? reach - .5 : 0.0)));
            } else NpcConversationService.stopWalking(steering);
        } else NpcConversationService.stopWalking(steering);
        return ready;
    }

    /** Air, or a block of Empty material that a body passes through, such as a placed light. */
    private static boolean passable(WorldChunk chunk, int x, int y, int z) {
        var type = chunk.getBlockType(x, y, z); return chunk.getBlock(x, y, z) == 0 || type != null && type.getMaterial() == BlockMaterial.Empty;
    }

    /**
     * False when the world has no clock resource; otherwise the time of day is checked by
     * VillageConstruction.workDay.
     */
    public static boolean workDay(World world) {
        WorldTimeResource clock = world.getEntityStore().getStore().getResource(WorldTimeResource.getResourceType());
        return clock != null && VillageConstruction.workDay(clock.getGameDateTime().toLocalTime().toSecondOfDay(), WorldTimeResource.SECONDS_PER_DAY, WorldTimeResource.SUNRISE_SECONDS, WorldTimeResource.DAYTIME_SECONDS);
    }

    /**
     * True only for a live NPC in this store that is not blocked, a seedling or sproutling, a
     * shopkeeper, busy, threatened, or ever involved in damage, and is friendly to at least one
     * player in the same store.
     */
    private static boolean available(Ref<EntityStore> ref, Store<EntityStore> store) {
        if (!ref.isValid() || ref.getStore() != store) return false; NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType()); if (npc == null || npc.getRole() == null || NpcClassifier.isBlocked(npc.getNPCTypeId(), npc.getRoleName()) || npc.getRoleName() != null && (npc.getRoleName().contains("Seedling") || npc.getRoleName().contains("Sproutling")) || NpcShops.hasShop(npc) || store.getComponent(ref, TransformComponent.getComponentType()) == null || store.getComponent(ref, DeathComponent.getComponentType()) != null) return false;
        if (BattleDirector.hasActiveThreat(ref) || NpcConversationService.shouldWait(ref, store) || VillageWelcomeService.isApproaching(ref) || npc.getDamageData().getMaxDamageSuffered() > 0 || npc.getDamageData().getMaxDamageInflicted() > 0) return false;
        // The loop keeps scanning after a match; one friendly player is enough.
        boolean friendly = false; for (PlayerRef player : store.getExternalData().getWorld().getPlayerRefs()) { Ref<EntityStore> p = player.getReference(); if (p != null && p.isValid() && p.getStore() == store && LocalQuestEnvironment.friendlyToPlayer(com.hypixel.hytale.server.npc.role.support.WorldSupport.get(ref, store), ref, p, store)) friendly = true; } return friendly;
    }

    /**
     * Kweebec styles map the Oak, Autumn and Redwood families to a garden or farm prefab path;
     * other families fall through to the check below.
     */
    public static String farmPrefab(String style, String family, int index) {
        if (style.toLowerCase(Locale.ROOT).contains("kweebec")) { if ("Oak".equals(family)) return "Npc/Kweebec/Oak/Garden/Small/Kweebec_Oak_Garden_Small_001.prefab.json"; if ("Autumn".equals(family)) return "Npc/Kweebec/Autumn/Garden_Small/Kweebec_Autumn_Garden_Small_001.prefab.json"; if ("Redwood".equals(family)) return "Npc/Kweebec/Redwood/Small_Plot/Farm/Kweebec_Redwood_Small_Plot_Farm_003.prefab.json"; }
        // Lowercased styles containing zone4 and village plus farm or forest get the grasslands
        // fields prefab, and anything else gets null.
        String e = style.toLowerCase(Locale.ROOT); if (e.contains("zone4") && e.contains("village") && (e.contains("farm") || e.contains("forest"))) return "Monuments/Incidental/Grasslands/Farms/Fields/Incidental_Grasslands_Fields_001.prefab.json"; return null;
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
     * Finds the nearest village within the village radius on the x and z axes. With no runtime for
     * the world it returns the fixed message; with no village in range it passes null to
     * VillageConstruction.describe.
     */
    public static String describe(World world, double x, double z) {
        Runtime current = worlds.get(world.getWorldConfig().getUuid());
        if (current == null) return "A vila ganha prosperidade quando você conclui missões para seus moradores.";
        VillageConstruction.Village village = current.construction.villages().stream()
                .filter(v -> VillageConstruction.near(x, z, v.x, v.z, VillageConstruction.RADIUS))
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
            var spatial = store.getResource(EntityModule.get().getNetworkSendableSpatialResourceType());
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
            var spatial = store.getResource(EntityModule.get().getNetworkSendableSpatialResourceType());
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
        private boolean open(WorldChunk c, int x, int y, int z) { return c.getFiller(x, y, z) == 0 && c.getFluidId(x, y, z) == 0 && passable(c, x, y, z); }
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
            var refs = new ArrayList<Ref<EntityStore>>(); var spatial = store.getResource(EntityModule.get().getNetworkSendableSpatialResourceType());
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
