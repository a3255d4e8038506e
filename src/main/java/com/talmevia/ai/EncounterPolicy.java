/*
 * Decides whether combat encounters may happen near a position and retires pending battle quests
 * that involve protected temple characters. Every check reduces to gaia, a substring and prefix
 * test over identifiers such as world names, NPC roles, environment ids or database columns.
 * peaceful samples environments around a point through environment, identityProtected consults the
 * quest database for an NPC's type, and retireProtectedOffers uses identityProtected to pick
 * quests, then fails their encounters and cancels them in one transaction. None of the methods
 * keep state between calls.
 */
package com.talmevia.ai;

import com.google.gson.Gson;
import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.joml.Vector3dc;

public final class EncounterPolicy {
    /**
     * Half-width in blocks of the square that peaceful samples; with its step of 8 this gives 9
     * offsets per axis, so 81 columns.
     */
    public static final int PEACE_MARGIN = 32;
    public static final Set<String> RAID_ROLES = RaidDifficulty.roles();

    private EncounterPolicy() {}

    /**
     * Null entries are skipped, and the first match ends the scan. Each value is lowercased and
     * stripped of everything but letters and digits before the substring test, so
     * "Forgotten_Temple" becomes "forgottentemple" and matches.
     */
    static boolean gaia(String... metadata) {
        for (String value : metadata) {
            if (value == null) {
                continue;
            }
            String id = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (id.contains("forgottentemple") || id.contains("templeofgaia") || id.contains("gaiatemple")
                    || id.contains("templodegaia") || id.contains("zone1temple")) {
                return true;
            }
            // Tested on the unstripped value because stripping would remove the underscore this
            // prefix depends on.
            if (value.toLowerCase(Locale.ROOT).startsWith("temple_")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Temple environments are ruled out first, so they never get a raid role; otherwise the zone
     * prefix picks one, e.g. "Env_Zone2_Desert" lowercases to "env_zone2_desert" and returns
     * "Skeleton_Sand_Soldier". Unknown zones and null give null.
     */
    public static String raidRole(String environment) {
        if (environment == null || gaia(environment)) {
            return null;
        }
        String id = environment.toLowerCase(Locale.ROOT);
        if (id.startsWith("env_zone1")) return "Trork_Warrior";
        if (id.startsWith("env_zone2")) return "Skeleton_Sand_Soldier";
        if (id.startsWith("env_zone3")) return "Skeleton_Frost_Fighter";
        if (id.startsWith("env_zone4")) return "Skeleton_Burnt_Soldier";
        return null;
    }

    /**
     * Returns null when the chunk is not loaded, y is below 0 or at least 320, the stored index is
     * negative, or the asset is missing or UNKNOWN; the & 31 masks turn world coordinates into the
     * local column inside a 32-wide chunk.
     */
    static String environment(World world, double x, double y, double z) {
        WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(
                (int) Math.floor(x), (int) Math.floor(z)));
        if (chunk == null || y < 0 || y >= 320) {
            return null;
        }
        int index = chunk.getBlockChunk().getEnvironment(
                (int) Math.floor(x) & 31, (int) Math.floor(y), (int) Math.floor(z) & 31);
        if (index < 0) {
            return null;
        }
        Environment asset = Environment.getAssetMap().getAsset(index);
        return asset == null || asset == Environment.UNKNOWN ? null : asset.getId();
    }

    /**
     * Any missing input or undetermined environment counts as peaceful rather than hostile.
     */
    public static boolean peaceful(World world, Vector3dc position, String... roles) {
        if (world == null || position == null) {
            return true;
        }
        WorldConfig config = world.getWorldConfig();
        InstanceWorldConfig instance = InstanceWorldConfig.get(config);
        // World name, display name, generator and instance name are checked together with the
        // passed roles before any block lookup happens.
        if (gaia(world.getName(), config.getDisplayName(),
                String.valueOf(config.getWorldGenProvider()),
                instance == null ? null : instance.getInstanceName()) || gaia(roles)) {
            return true;
        }

        // An unloaded centre chunk also lands here and is treated as peaceful.
        String center = environment(world, position.x(), position.y(), position.z());
        if (center == null || gaia(center)) {
            return true;
        }
        // Samples at offsets -32, -24, ..., 32 on both axes. Columns in unloaded chunks give null,
        // which gaia ignores, so they never make the result peaceful.
        for (int dx = -PEACE_MARGIN; dx <= PEACE_MARGIN; dx += 8) {
            for (int dz = -PEACE_MARGIN; dz <= PEACE_MARGIN; dz += 8) {
                double x = position.x() + dx;
                double z = position.z() + dz;
                if (gaia(environment(world, x, position.y(), z))) {
                    return true;
                }
                // A second sample one block above the surface height of the same column catches
                // temple environments that lie above or below the actor's own y.
                WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(
                        (int) Math.floor(x), (int) Math.floor(z)));
                if (chunk != null && gaia(environment(world, x,
                        chunk.getHeight((int) Math.floor(x) & 31, (int) Math.floor(z) & 31) + 1, z))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Non-NPC actors pass null type and role, which gaia skips, so only location and world decide
     * for them.
     */
    public static boolean peaceful(Ref<EntityStore> actor) {
        if (actor == null || !actor.isValid()) {
            return true;
        }
        Store<EntityStore> store = actor.getStore();
        TransformComponent transform = store.getComponent(actor, TransformComponent.getComponentType());
        NPCEntity npc = store.getComponent(actor, NPCEntity.getComponentType());
        return peaceful(store.getExternalData().getWorld(),
                transform == null ? null : transform.getPosition(),
                npc == null ? null : npc.getNPCTypeId(), npc == null ? null : npc.getRoleName());
    }

    /**
     * The name test short-circuits before any database access; otherwise both the narrative type
     * and the archetype rows for the id are checked, and any single match protects the NPC.
     */
    static boolean identityProtected(String npc) {
        if (gaia(npc)) {
            return true;
        }
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
             PreparedStatement query = conn.prepareStatement(
                     "SELECT type_id FROM narrative_characters WHERE npc_id=? "
                             + "UNION ALL SELECT archetype FROM npcs WHERE npc_id=?")) {
            query.setString(1, npc);
            query.setString(2, npc);
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    if (gaia(rows.getString(1))) {
                        return true;
                    }
                }
            }
        } catch (SQLException ignored) {
            // Na dúvida, o NPC é tratado como protegido.
            return true;
        }
        return false;
    }

    /**
     * Rows are gathered in memory first so the read cursor is closed before the updates begin.
     * Only quests with a battle plan are considered, and they qualify when either the giving NPC
     * or the plan's ally is protected.
     */
    static void retireProtectedOffers(Connection conn) throws SQLException {
        Gson gson = new Gson();
        var pending = new ArrayList<String[]>();
        try (Statement s = conn.createStatement();
             ResultSet rows = s.executeQuery(
                     "SELECT quest_id,player_uuid,npc_id,quest_data FROM active_quests "
                             + "WHERE status IN ('ACTIVE','PENDING_ACCEPTANCE')")) {
            while (rows.next()) {
                try {
                    QuestModel quest = gson.fromJson(rows.getString(4), QuestModel.class);
                    if (quest != null && quest.getBattlePlan() != null && (identityProtected(rows.getString(3))
                            || identityProtected(quest.getBattlePlan().allyId()))) {
                        pending.add(new String[]{rows.getString(1), rows.getString(2)});
                    }
                } catch (RuntimeException ignored) {
                    // Uma linha corrompida não deve impedir a limpeza das demais.
                }
            }
        }
        // Both updates for every pending quest commit together; on SQLException all are rolled
        // back, the exception is rethrown, and auto-commit is restored either way.
        conn.setAutoCommit(false);
        try {
            for (var id : pending) {
                try (PreparedStatement stop = conn.prepareStatement(
                        "UPDATE world_encounters SET status='FAILED',ended_at=? WHERE quest_id=?")) {
                    stop.setLong(1, System.currentTimeMillis());
                    stop.setString(2, id[0]);
                    stop.executeUpdate();
                }
                try (PreparedStatement update = conn.prepareStatement(
                        "UPDATE active_quests SET status='CANCELLED' WHERE quest_id=? "
                                + "AND player_uuid=? AND status IN ('ACTIVE','PENDING_ACCEPTANCE')")) {
                    update.setString(1, id[0]);
                    update.setString(2, id[1]);
                    // The memory event is recorded only when this call actually moved the quest
                    // out of an open status, so a quest already closed elsewhere is not logged
                    // twice.
                    if (update.executeUpdate() == 1) {
                        NarrativeMemory.recordQuest(conn, id[1], id[0], NarrativeMemory.Event.CANCELLED);
                    }
                }
            }
            conn.commit();
        } catch (SQLException failure) {
            conn.rollback();
            throw failure;
        } finally {
            conn.setAutoCommit(true);
        }
        // The count is of quests selected, including any whose cancel update changed no row.
        if (!pending.isEmpty()) {
            System.out.println("[InfinityQuest] Defesas antigas de Gaia encerradas sem ataque: " + pending.size());
        }
    }

}
