/*
 * Runs village growth from a per-NPC tick, keeping one Runtime per world (keyed by world UUID)
 * that every NPC in that world shares. Each call first handles load sampling and deaths, then
 * either pauses all work at night or under heavy load, or works out the NPC's home village and
 * gives it a role. Depending on the village's state, the NPC builds the active construction job,
 * searches for a new plot, does street work, or only lights the area. The finally block then runs
 * the visual routines and flushes construction status. Any exception turns construction off for
 * that world for good.
 */
package com.talmevia.ai;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

/**
 * Has only static members, so all state lives in the two maps below and in each world's Runtime.
 */
public final class VillageGrowthService {
    /**
     * Filled lazily on the first tick seen for a world; nothing here ever removes an entry.
     */
    private static final Map<UUID, Runtime> worlds = new ConcurrentHashMap<>();
    /**
     * Worlds whose tick threw. Once a world's UUID is in this set, tick returns at once for every
     * NPC there, and nothing here clears the set.
     */
    private static final Set<UUID> failed = ConcurrentHashMap.newKeySet();

    /**
     * Pairs a blueprint with its blocks keyed by position; instances are cached in runtime.prefabs
     * under the same key passed to load.
     */
    private record NativePrefab(VillageConstruction.Blueprint plan, Map<VillageConstruction.Pos, BlockSelection.BlockHolder> blocks) {
    }

    /**
     * Cached answer to "which village does this character live in": village may be null, points
     * comes from VillageProsperity.count, and expires is a System.nanoTime deadline.
     */
    private record Residence(VillageVisits.Village village, int points, long expires) {
    }

    /**
     * A sleeping NPC with its bed and point; on the first daytime tick each valid sleeper's Status
     * animation slot is cleared and the map is emptied.
     */
    private record Sleeping(Ref<EntityStore> ref, String village, String house, VillageConstruction.Pos bed, VillageConstruction.Pos point, long since) {
    }

    /**
     * Called once per NPC ref per tick; the order of steps matters because night and load pauses
     * return before any village lookup, while the finally block still runs on every return.
     */
    public static void tick(Ref<EntityStore> ref, Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
        World world = ((EntityStore)store.getExternalData()).getWorld();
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
                        NPCEntity npc = (NPCEntity)store.getComponent(worker, NPCEntity.getComponentType());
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
                        NPCEntity npc = (NPCEntity)store.getComponent(sleeping.ref, NPCEntity.getComponentType());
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
                        NPCEntity npc = (NPCEntity)store.getComponent(worker, NPCEntity.getComponentType());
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
            Vector3d currentPosition = ((TransformComponent)store.getComponent(ref, TransformComponent.getComponentType())).getPosition();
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
            TransformComponent transform = (TransformComponent) store.getComponent(ref, TransformComponent.getComponentType());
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
            // Circle test of radius 112 (squared 12544): dx 120 and dz 0 gives 14400, so the NPC
            // is inside the 154 square but too far out to build and only lights.
            if ((position.x - home.x()) * (position.x - home.x())
                    + (position.z - home.z()) * (position.z - home.z()) > 112 * 112) {
                lightResident(world, store, runtime, v, ref, now);
                return;
            }
            runtime.construction.lightingArea(v, new VillageConstruction.Pos(
                    (int)Math.floor(position.x), (int)Math.floor(position.y), (int)Math.floor(position.z)));
            // The covered set makes the 224-by-224 lighting extent around the village centre get
            // requested once per village id for this world.
            if (runtime.covered.add(v.id)) runtime.construction.lightingExtent(v, v.x - 112, v.z - 112,
                    v.x + 112, v.z + 112, (int)Math.floor(position.y));
            Ref<EntityStore> owner = runtime.builders.get(home.id());
            // Another builder blocks this NPC only while it is available and within the 112
            // radius; otherwise this NPC may take over the village below.
            if (owner != null && !owner.equals(ref) && available(owner, store)) {
                Vector3d ownerPosition = ((TransformComponent)store.getComponent(owner, TransformComponent.getComponentType())).getPosition();
                if ((ownerPosition.x - home.x()) * (ownerPosition.x - home.x())
                        + (ownerPosition.z - home.z()) * (ownerPosition.z - home.z()) <= 112 * 112) {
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
                        Vector3d at = ((TransformComponent)store.getComponent(ref, TransformComponent.getComponentType())).getPosition();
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
            Vector3d at = ((TransformComponent)store.getComponent(ref, TransformComponent.getComponentType())).getPosition();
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
            // Any exception turns construction off for this world until the failed set is cleared,
            // which happens nowhere here.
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
}
