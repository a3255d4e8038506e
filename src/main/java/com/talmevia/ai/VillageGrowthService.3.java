/*
 * Drives settlement growth for NPC residents, keeping per-world state in a Runtime looked up by
 * world UUID. resolveResidence decides which village a resident belongs to by checking recorded
 * villages, then map points of interest, then the resident's own environment. If none applies, a
 * resident that stays isolated can request a founding, which a nearby player answers through
 * answerFoundation. prepareFounding then searches loaded terrain for a plaza or starter house,
 * while lightResident and streetWork walk residents to lamp and road targets and place blocks
 * there. Most steps are throttled by nanosecond deadlines stored in the Runtime maps.
 */
package com.talmevia.ai;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.Rotation;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;
import com.talmevia.ai.ui.VillageFoundingPage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;
import org.joml.Vector3i;

public final class VillageGrowthService {
    /**
     * Per-world runtime state keyed by world UUID; a world with no entry makes answerFoundation
     * return false and construction return null.
     */
    private static final Map<UUID, Runtime> worlds = new ConcurrentHashMap<>();

    /**
     * Cached blueprint for a prefab together with its block map; prepareFounding and
     * foundingHouseKey scan the block values for beds.
     */
    private record NativePrefab(VillageConstruction.Blueprint plan,
            Map<VillageConstruction.Pos, BlockSelection.BlockHolder> blocks) {}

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
        // saved; any recorded village within 150 blocks cancels the founding.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            if (VillageVisits.nearest(connection, world.getWorldConfig().getUuid().toString(),
                    position.x, position.z, 150) != null) return false;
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
}
