/*
 * Periodically spawns guard NPCs around villages stored in a SQLite table and records each guard
 * in a per-world roster file. It also marks a guard's roster slot as fallen when that entity dies.
 * tick runs at most once every ten seconds per world and hands a recruitment pass to the world's
 * executor. fallen is fed the dying entity. Each world gets a lazily created Runtime, which holds
 * the roster, the next deadline and a disabled flag. Any error in a pass or in recording a death
 * sets that flag, and work for that world then stops until shutdown clears the maps.
 */
package com.talmevia.ai;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.spawning.SpawnTestResult;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

public final class VillageGuardService {
    /**
     * Ten seconds in nanoseconds, compared against System.nanoTime().
     */
    private static final long INTERVAL_NS = 10_000_000_000L;
    /**
     * Keyed by the world config UUID; entries are created in tick and dropped only by shutdown.
     */
    private static final Map<UUID, Runtime> worlds = new ConcurrentHashMap<>();
    /**
     * Worlds whose roster file could not be read; tick returns at once for these until shutdown
     * clears the set.
     */
    private static final Set<UUID> failed = ConcurrentHashMap.newKeySet();

    private VillageGuardService() {}

    /**
     * Matches every role that VillageGuards.hytaleRole can return, so guards spawned here are
     * recognised by prefix alone.
     */
    public static boolean guard(String role) {
        return role != null && role.startsWith("InfinityQuest_Guard_");
    }

    public static void tick(Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        UUID id = world.getWorldConfig().getUuid();
        if(failed.contains(id)) return;
        try {
            Runtime runtime = worlds.get(id);
            if(runtime == null) {
                // The Runtime constructor reads the roster file; an IOException lands in the catch
                // below and marks the world as failed instead of disabling a Runtime.
                runtime = new Runtime(world);
                worlds.put(id, runtime);
            }
            long now = System.nanoTime();
            // next starts at 0, so the first tick after creation always schedules a pass.
            if(runtime.disabled || now < runtime.next) return;
            // The deadline is advanced before scheduling, so ticks that arrive while this pass is
            // still queued do not queue another.
            runtime.next = now + INTERVAL_NS;
            Runtime current = runtime;
            // The pass is deferred through world.execute rather than run inside the tick; the copy
            // on the previous line exists only so the lambda can capture it.
            world.execute(() -> recruit(world, store, current));
        } catch(IOException failure) {
            failed.add(id);
            System.err.println("[InfinityQuest] Guard roster unavailable: " + failure.getMessage());
        }
    }

    /**
     * Deaths of entities with no UUID are ignored, as are deaths in worlds without a live Runtime.
     * The roster only changes a slot holding this UUID that has not already fallen, so calling
     * this for any NPC does nothing unless it is a rostered guard.
     */
    public static void fallen(Ref<EntityStore> ref, Store<EntityStore> store) {
        Runtime runtime = worlds.get(store.getExternalData().getWorld().getWorldConfig().getUuid());
        if(runtime == null || runtime.disabled) return;
        UUIDComponent uuid = store.getComponent(ref, UUIDComponent.getComponentType());
        if(uuid == null) return;
        try {
            runtime.roster.fallen(uuid.getUuid(), System.currentTimeMillis());
        } catch(IOException failure) {
            pause(runtime, failure);
        }
    }

    /**
     * Takes a snapshot of every living NPC (those without a DeathComponent). Then, for each
     * village row of this world, it counts the same-race NPCs nearby and spawns guards into open
     * roster slots until native defenders plus guards reach the village capacity.
     */
    private static void recruit(World world, Store<EntityStore> store, Runtime runtime) {
        if(runtime.disabled) return;
        try {
            ArrayList<Actor> actors = new ArrayList<>();
            store.forEachChunk(NPCEntity.getComponentType(), (chunk, buffer) -> {
                for(int i = 0; i < chunk.size(); i++) {
                    NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                    TransformComponent transform = chunk.getComponent(i, TransformComponent.getComponentType());
                    if(npc != null && transform != null && chunk.getComponent(i, DeathComponent.getComponentType()) == null) {
                        // The position is copied into a new vector so the later distance tests use
                        // the values from this snapshot.
                        actors.add(new Actor(chunk.getReferenceTo(i), npc.getRoleName(), new Vector3d(transform.getPosition())));
                    }
                }
            });
            // One connection serves both the village query and the prosperity counts for this
            // pass.
            try(Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
                    PreparedStatement query = conn.prepareStatement("SELECT * FROM villages WHERE world=?")) {
                query.setString(1, world.getWorldConfig().getUuid().toString());
                try(ResultSet result = query.executeQuery()) {
                    while(result.next()) {
                        String village = result.getString("id");
                        String environment = result.getString("environment");
                        // Skips rows whose environment yields no guard role: those neither
                        // containing "kweebec" nor equal to env_zone2_feran, ignoring case.
                        if(VillageGuards.hytaleRole(environment, 0) == null) continue;
                        double x = result.getDouble("x"), z = result.getDouble("z");
                        // Past the check above, anything without "kweebec" is the Feran
                        // environment.
                        String race = environment.toLowerCase(Locale.ROOT).contains("kweebec") ? "KWEEBEC" : "FERAN";
                        // Horizontal squared distance up to 9216, i.e. 96 blocks; for example, an
                        // NPC 60 blocks east and 70 north gives 3600 + 4900 = 8500 and counts as
                        // local.
                        List<Actor> locals = actors.stream().filter(a -> Math.pow(a.position.x - x, 2)
                                + Math.pow(a.position.z - z, 2) <= 96L * 96L && race.equals(NpcClassifier.race(a.role))).toList();
                        // A village is handled only if at least one local non-guard NPC is not
                        // peaceful according to EncounterPolicy.
                        if(locals.stream().noneMatch(a -> !guard(a.role) && !EncounterPolicy.peaceful(a.ref))) continue;

                        int prosperity = VillageProsperity.count(conn, village);
                        int nativeDefenders = (int)locals.stream().filter(a -> !guard(a.role) && nativeDefender(a.role)).count();
                        int capacity = VillageGuards.capacity(prosperity);
                        int added = (int)locals.stream().filter(a -> guard(a.role)).count();
                        // Example: capacity 3 with one native defender and one guard already
                        // present stops after a single spawn. Indices run from 0, and each one is
                        // a roster slot.
                        for(int index = 0; index < capacity && nativeDefenders + added < capacity; index++) {
                            long now = System.currentTimeMillis();
                            // Occupancy here comes from the roster, while the count in the loop
                            // condition comes from NPCs seen nearby.
                            if(!runtime.roster.available(village, index, prosperity, now)) continue;
                            String role = VillageGuards.hytaleRole(environment, index);
                            if(!NPCPlugin.get().hasRoleName(role)) continue;
                            // Spiral outwards around the village centre, widening the ring every 8 attempts
                            for(int attempt = 0; attempt < 24; attempt++) {
                                // Angles step by 15°, and index*6 rotates each slot's start by
                                // 90°. Integer division gives a radius of 8 for attempts 0–7, 13
                                // for 8–15 and 18 for 16–23. For example, index 1, attempt 9 gives
                                // 225° at radius 13.
                                double angle = (index * 6 + attempt) * Math.PI / 12.0;
                                int px = (int)Math.floor(x + Math.cos(angle) * (8 + attempt / 8 * 5));
                                int pz = (int)Math.floor(z + Math.sin(angle) * (8 + attempt / 8 * 5));
                                // Attempts over unloaded chunks are skipped instead of loading
                                // them.
                                WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(px, pz));
                                if(chunk == null) continue;
                                // px & 31 is the column within a 32-block chunk; the point is
                                // centred in the block, one above the reported height.
                                Vector3d point = new Vector3d(px + 0.5, chunk.getHeight(px & 31, pz & 31) + 1, pz + 0.5);
                                // A point is rejected if its environment differs from the
                                // village's, if it is peaceful, or if it lies within 2 blocks
                                // (squared distance under 4) of a local NPC.
                                if(!Objects.equals(environment, EncounterPolicy.environment(world, point.x, point.y, point.z))
                                        || EncounterPolicy.peaceful(world, point)
                                        || locals.stream().anyMatch(a -> a.position.distanceSquared(point) < 4)) continue;
                                ArrayList<Ref<EntityStore>> spawned = new ArrayList<>(1);
                                SpawnTestResult spawn = NPCPlugin.get().spawnNPCWithSpaceValidation(store, role, null, point, new Rotation3f(), (npc, ref, target) -> spawned.add(ref));
                                // Any result other than exactly one successful spawn removes
                                // whatever did appear and moves on to the next angle.
                                if(spawn != SpawnTestResult.TEST_OK || spawned.size() != 1) {
                                    for(Ref<EntityStore> ref : spawned) if(ref.isValid()) store.removeEntity(ref, RemoveReason.REMOVE);
                                    continue;
                                }
                                Ref<EntityStore> ref = spawned.getFirst();
                                boolean assigned = false;
                                // If the identity lookup or the roster write fails, finally
                                // removes the new entity so no unrostered guard is left. The
                                // exception then reaches the outer catch and pauses the world.
                                try {
                                    UUIDComponent uuid = store.getComponent(ref, UUIDComponent.getComponentType());
                                    if(uuid == null) throw new IOException("Defender has no persistent identity");
                                    runtime.roster.assign(village, index, uuid.getUuid(), prosperity, now);
                                    assigned = true;
                                } finally {
                                    if(!assigned && ref.isValid()) store.removeEntity(ref, RemoveReason.REMOVE);
                                }
                                // Counting the new guard lets the slot loop stop at capacity;
                                // break moves on to the next slot index.
                                added++;
                                break;
                            }
                        }
                    }
                }
            }
        } catch(IOException | SQLException | RuntimeException failure) {
            pause(runtime, failure);
        }
    }

    private static boolean nativeDefender(String role) {
        return role != null && (role.startsWith("Kweebec_Razorleaf") || role.startsWith("Feran_Sharptooth")
                || role.startsWith("Feran_Longtooth"));
    }

    private static void pause(Runtime runtime, Exception failure) {
        // Nothing here clears this flag; only shutdown, by discarding the Runtime, allows
        // recruitment again.
        runtime.disabled = true;
        System.err.println("[InfinityQuest] Guard recruitment paused: " + failure.getMessage());
    }

    /**
     * After clearing, the next tick for each world builds a new Runtime and rereads its roster,
     * which also retries worlds that failed before.
     */
    public static void shutdown() {
        worlds.clear();
        failed.clear();
    }

    private static final class Runtime {
        final VillageGuards roster;
        long next;
        boolean disabled;

        Runtime(World world) throws IOException {
            // Each world keeps its own roster file under its save path.
            roster = new VillageGuards(world.getSavePath().resolve("data/infinityquest/village-guards.json"));
        }
    }

    /**
     * Snapshot of one living NPC, used for village membership, counting and spacing checks.
     */
    private record Actor(Ref<EntityStore> ref, String role, Vector3d position) {}
}
