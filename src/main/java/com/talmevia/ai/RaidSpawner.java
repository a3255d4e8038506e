/*
 * Spawns a small group of hostile NPCs around a sentinel entity, at ground positions no online
 * player can see, and tracks them in SQLite so stale attackers can be removed later. spawn builds
 * a ring of candidate positions and hands them to spawnGroup, which tries them in order through a
 * SpawnAccess and rolls back any partial group on failure. record stores one row per spawned
 * actor. cleanup reads this world's rows, decides each with retained, and passes the stale ones to
 * remove on the world thread. The trigger created by initialize drops rows for attackers whose
 * death is recorded.
 */
package com.talmevia.ai;

import com.google.gson.Gson;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.spawning.SpawnTestResult;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.joml.Vector3d;

/** Spawns raid attackers out of players' sight and tracks them for cleanup. */
public final class RaidSpawner {
    /**
     * Upper bound on count in spawnGroup; larger requests are rejected, not clamped.
     */
    static final int MAX_ATTACKERS = 3;
    /**
     * Used twice: spawn generates this many ring positions (3 rings of 24), and spawnGroup
     * examines at most this many candidates.
     */
    static final int MAX_ATTEMPTS = 72;
    /**
     * Parses the quest_data column into a QuestModel during cleanup.
     */
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();
    private RaidSpawner() {}

    /**
     * Thrown by spawn in place of any IllegalStateException from spawnGroup; as a subclass,
     * existing IllegalStateException handlers still catch it.
     */
    static final class BlindSpotUnavailable extends IllegalStateException {
        BlindSpotUnavailable() { super("Ainda não há um ponto cego com espaço para a incursão."); }
    }

    /**
     * Separates the placement loop from world access. A null from spawn means that position failed
     * and the next candidate is tried. remove must accept any actor that spawn returned.
     */
    interface SpawnAccess<T> {
        boolean permitted(Vector3d position);
        T spawn(String role, Vector3d position);
        void remove(T actor);
    }

    /**
     * Walks candidates in order, skipping those not permitted, until count actors exist. It
     * returns an immutable copy. Any RuntimeException, including the one thrown when candidates
     * run out, removes every actor spawned so far and is then rethrown. A partial group is
     * therefore never left behind.
     */
    static <T> List<T> spawnGroup(String role, int count,
            List<Vector3d> candidates, SpawnAccess<T> access) {
        // The null check must come before contains. Only roles listed in
        // EncounterPolicy.RAID_ROLES and counts from 0 to MAX_ATTACKERS pass.
        if (count < 0 || count > MAX_ATTACKERS || role == null
                || !EncounterPolicy.RAID_ROLES.contains(role)) {
            throw new IllegalArgumentException("Incursão fora dos limites autorizados");
        }
        List<T> spawned = new ArrayList<>();
        // Returns before any candidate is tested, so a zero count never touches the world.
        if (count == 0) return List.of();
        try {
            int attempts = 0;
            for (Vector3d candidate : candidates) {
                // Rejected candidates use up attempts too, so the 73rd candidate is never
                // examined.
                if (++attempts > MAX_ATTEMPTS) break;
                if (!access.permitted(candidate)) continue;
                T actor = access.spawn(role, candidate);
                if (actor != null) spawned.add(actor);
                // Checked after each add. With count 2 the method returns right after the second
                // successful spawn.
                if (spawned.size() == count) return List.copyOf(spawned);
            }
            // Reached when candidates or attempts run out. The catch below still removes the
            // partial group.
            throw new IllegalStateException("Não há posições válidas para iniciar a incursão neste local.");
        } catch (RuntimeException failure) {
            for (T actor : spawned) {
                try {
                    access.remove(actor);
                } catch (RuntimeException cleanupFailure) {
                    // Cleanup errors are attached to the original exception instead of replacing
                    // it, and removal of the remaining actors continues.
                    failure.addSuppressed(cleanupFailure);
                }
            }
            throw failure;
        }
    }

    /**
     * Refuses when the sentinel is peaceful or when the role does not match the raid role of the
     * sentinel's environment. Otherwise it collects candidate positions 32 to 48 blocks away and
     * spawns through a world-backed SpawnAccess.
     */
    static List<Ref<EntityStore>> spawn(Store<EntityStore> store,
            Ref<EntityStore> sentinel, String role, int count) {
        if (EncounterPolicy.peaceful(sentinel)) {
            throw new IllegalStateException("Gaia não permite incursões.");
        }
        World world = store.getExternalData().getWorld();
        Vector3d origin = store
                .getComponent(sentinel, TransformComponent.getComponentType())
                .getPosition();
        if (!RaidDifficulty.compatible(EncounterPolicy.raidRole(
                EncounterPolicy.environment(world, origin.x, origin.y, origin.z)), role)) {
            throw new IllegalStateException("O agressor não é compatível com esta região.");
        }
        List<Vector3d> candidates = new ArrayList<>();
        // A random starting bearing, so successive raids do not always try the same side first.
        double direction = ThreadLocalRandom.current().nextDouble(Math.PI * 2);
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            // There are 24 bearings per ring, 15 degrees apart. Attempt 30 lies 6 steps, or 90
            // degrees, past the start.
            double angle = direction + ((attempt % 24) * Math.PI * 2 / 24);
            // Integer division picks the ring. Attempts 0–23 give 32 blocks, 24–47 give 40 and
            // 48–71 give 48, so attempt 30 is at 40.
            double distance = 32 + (attempt / 24) * 16.0 / 2;
            int x = (int) Math.floor(origin.x + Math.cos(angle) * distance);
            int z = (int) Math.floor(origin.z + Math.sin(angle) * distance);
            // Columns in unloaded chunks are skipped, so fewer than MAX_ATTEMPTS candidates may
            // result.
            WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z));
            if (chunk == null) continue;
            // x & 31 gives the column inside a 32-wide chunk, also for negative x (−1 & 31 = 31).
            // Adding 1 puts the feet on top of the surface block.
            int y = chunk.getHeight(x & 31, z & 31) + 1;
            // Only surface points within 8 blocks vertically of the sentinel are kept. Each is
            // centred in its block.
            if (!(Math.abs(y - origin.y) > 8)) candidates.add(new Vector3d(x + 0.5, y, z + 0.5));
        }
        try {
            return spawnGroup(role, count, candidates, new SpawnAccess<>() {
                // A candidate must be non-peaceful, region-compatible with the role, and hidden
                // for an assumed 4-block height and 1-block footprint.
                @Override public boolean permitted(Vector3d position) {
                    return !EncounterPolicy.peaceful(world, position)
                            && RaidDifficulty.compatible(EncounterPolicy.raidRole(
                            EncounterPolicy.environment(world, position.x, position.y, position.z)), role)
                            && RaidVisibility.hidden(store, position, 4.0);
                }

                @Override public Ref<EntityStore> spawn(String type, Vector3d position) {
                    List<Ref<EntityStore>> created = new ArrayList<>(1);
                    SpawnTestResult result = NPCPlugin.get().spawnNPCWithSpaceValidation(store, type, null,
                            position, new Rotation3f(), (npc, ref, component) -> created.add(ref));
                    // Anything other than TEST_OK with exactly one created entity counts as a
                    // failure. Whatever was created is removed, and the null makes spawnGroup try
                    // the next candidate.
                    if (result != SpawnTestResult.TEST_OK || created.size() != 1) {
                        created.forEach(this::remove);
                        return null;
                    }
                    Ref<EntityStore> ref = created.getFirst();
                    BoundingBox bounds = store.getComponent(ref, BoundingBox.getComponentType());
                    // Without a bounding box, fall back to default height and footprint.
                    double height = bounds == null ? 4.0
                            : Math.max(4.0, bounds.getBoundingBox().getMax().y + 0.5);
                    TransformComponent transform = store.getComponent(ref,
                            TransformComponent.getComponentType());
                    // The footprint is the largest horizontal half-extent plus 0.2, but at least
                    // 1. A box spanning ±0.6 in x and ±0.8 in z gives 1.0; ±1.5 gives 1.7.
                    double footprint = 1.0;
                    if (bounds != null) {
                        Box box = bounds.getBoundingBox();
                        footprint = Math.max(footprint, Math.max(Math.max(Math.abs(box.getMin().x),
                                Math.abs(box.getMax().x)), Math.max(Math.abs(box.getMin().z),
                                Math.abs(box.getMax().z))) + 0.2);
                    }
                    // The real entity is checked again using its actual size and position. It must
                    // be alive and not peaceful, have a UUID (tracking keys on it) and a
                    // transform, and still be hidden. Otherwise it is removed and skipped.
                    if (!BattleDirector.alive(ref) || EncounterPolicy.peaceful(ref)
                            || store.getComponent(ref, UUIDComponent.getComponentType()) == null
                            || transform == null
                            || !RaidVisibility.hidden(store,
                            new Vector3d(transform.getPosition()), height, footprint)) {
                        remove(ref);
                        return null;
                    }
                    return ref;
                }

                @Override public void remove(Ref<EntityStore> actor) {
                    // Null or invalid refs are ignored, so removing twice does nothing.
                    if (actor != null && actor.isValid()) store.removeEntity(actor, RemoveReason.REMOVE);
                }
            });
        } catch (IllegalStateException unavailable) {
            // Applies to no-position failures and to IllegalStateExceptions thrown in the
            // callbacks. spawnGroup has already removed the partial group. Argument errors and
            // other exceptions pass through unchanged.
            throw new BlindSpotUnavailable();
        }
    }

    /**
     * actor_uuid is the primary key, so one row exists per actor. The world_id index serves
     * cleanup's filter. Inserting into quest_battle_deaths deletes the matching attacker row, and
     * SQLite requires that table to exist before the trigger can be created.
     */
    static void initialize(Statement s) throws SQLException {
        s.execute("CREATE TABLE IF NOT EXISTS quest_spawned_attackers("
                + "quest_id TEXT NOT NULL,world_id TEXT NOT NULL,actor_uuid TEXT PRIMARY KEY,"
                + "expires_at INTEGER NOT NULL)");
        s.execute("CREATE INDEX IF NOT EXISTS spawned_attackers_world ON quest_spawned_attackers(world_id)");
        s.execute("CREATE TRIGGER IF NOT EXISTS remove_dead_quest_spawns "
                + "AFTER INSERT ON quest_battle_deaths BEGIN "
                + "DELETE FROM quest_spawned_attackers WHERE quest_id=NEW.quest_id AND actor_uuid=NEW.victim_id; "
                + "END");
    }

    /**
     * The values bind in the table's column order. Every actor gets the same quest, world and
     * deadline. An actor UUID that is already stored makes the batch fail with SQLException.
     */
    static void record(java.sql.Connection c, String quest, String world,
            List<String> actors, long deadline) throws SQLException {
        try (PreparedStatement insert = c.prepareStatement(
                "INSERT INTO quest_spawned_attackers VALUES(?,?,?,?)")) {
            for (String actor : actors) {
                insert.setString(1, quest); insert.setString(2, world);
                insert.setString(3, actor); insert.setLong(4, deadline); insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    /**
     * Opens its own connection to hytale_ai_quests.db. The encounter status from world_encounters
     * takes precedence over active_quests through COALESCE. A row is stale when retained rejects
     * it or when its live entity is peaceful.
     */
    static void cleanup(Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        List<String> stale = new ArrayList<>();
        // Removal itself is deferred to the world thread.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
             PreparedStatement query = connection.prepareStatement(
                     "SELECT a.*,COALESCE(e.status,q.status) AS encounter_status,q.quest_data "
                             + "FROM quest_spawned_attackers a "
                             + "LEFT JOIN active_quests q ON q.quest_id=a.quest_id "
                             + "LEFT JOIN world_encounters e ON e.quest_id=a.quest_id "
                             + "WHERE a.world_id=?")) {
            // Rows match on the world config UUID string, so record must be given the world id in
            // that same form.
            query.setString(1, world.getWorldConfig().getUuid().toString());
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    QuestModel quest = null;
                    try {
                        // Without an active_quests row, quest_data is null, and Gson returns null
                        // for it. Unparsable JSON also leaves quest null, which retained always
                        // rejects.
                        quest = GSON.fromJson(rows.getString("quest_data"), QuestModel.class);
                    } catch (RuntimeException ignored) {}
                    String actor = rows.getString("actor_uuid");
                    boolean owned = retained(rows.getString("encounter_status"), quest, actor,
                            rows.getLong("expires_at"), System.currentTimeMillis());
                    // A malformed actor_uuid throws here, ending the scan through the outer catch.
                    Ref<EntityStore> ref = world.getEntityRef(UUID.fromString(actor));
                    if (!owned || (ref != null && EncounterPolicy.peaceful(ref))) stale.add(actor);
                }
            }
        } catch (Exception failure) {
            System.err.println("[InfinityQuest] Limpeza de incursões indisponível: " + failure.getMessage());
        }
        // Also runs after a failed scan, with whatever rows were collected before the error.
        if (!stale.isEmpty()) world.execute(() -> remove(store, stale));
    }

    /**
     * True only when the status is ACTIVE, the plan lists the actor in both attackers and
     * spawnedAttackers, and both the plan deadline and the row expiry are strictly later than now.
     * With now = 1000 and expiresAt = 1000 the result is false.
     */
    static boolean retained(String status, QuestModel quest, String actor,
            long expiresAt, long now) {
        BattleDirector.Plan plan = quest == null ? null : quest.getBattlePlan();
        return "ACTIVE".equals(status) && plan != null && plan.attackers() != null
                && plan.attackers().contains(actor)
                && plan.spawnedAttackers() != null
                && plan.spawnedAttackers().contains(actor)
                && plan.deadlineMillis() > now && expiresAt > now;
    }

    /**
     * Works on each UUID in turn. An actor is removed only while its ref is valid and it is alive.
     * Its row is deleted whenever the ref is valid, while actors with no valid ref keep their
     * rows. The first exception stops the loop, and earlier removals stand.
     */
    static void remove(Store<EntityStore> store, List<String> actors) {
        World world = store.getExternalData().getWorld();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
             PreparedStatement delete = connection.prepareStatement(
                     "DELETE FROM quest_spawned_attackers WHERE actor_uuid=? AND world_id=?")) {
            for (String actor : actors) {
                Ref<EntityStore> entity = world.getEntityRef(UUID.fromString(actor));
                if (entity != null && entity.isValid()) {
                    if (BattleDirector.alive(entity)) store.removeEntity(entity, RemoveReason.REMOVE);
                    delete.setString(1, actor);
                    delete.setString(2, world.getWorldConfig().getUuid().toString());
                    delete.executeUpdate();
                }
            }
        } catch (Exception failure) {
            System.err.println("[InfinityQuest] Falha ao remover ator de incursão: "
                    + failure.getMessage());
        }
    }

    /** Readable name for the group spawned with the given role. */
    static String label(String role) {
        if (role == null) return "criaturas hostis";
        // The role is normalised before matching, so prefix tests see the native role name.
        role = RaidDifficulty.nativeRole(role);
        // Prefixes map whole families, so any role beginning with Trork_ yields the same label.
        if (role.startsWith("Trork_")) return "Trorks";
        if (role.startsWith("Skeleton_Sand_")) return "esqueletos das areias";
        if (role.startsWith("Skeleton_Frost_")) return "esqueletos do gelo";
        if (role.startsWith("Skeleton_Burnt_")) return "esqueletos queimados";
        return switch (role) {
            case "Trork_Warrior" -> "guerreiros Trork";
            case "Skeleton_Sand_Soldier" -> "esqueletos das areias";
            case "Skeleton_Frost_Fighter" -> "esqueletos do gelo";
            case "Skeleton_Burnt_Soldier" -> "esqueletos queimados";
            default -> "criaturas hostis";
        };
    }
}
