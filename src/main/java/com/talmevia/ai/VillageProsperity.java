/*
 * Records which village each NPC lives in and credits villages for completed quests, using three
 * tables over a JDBC connection. An NPC is bound by its position or by an explicit id. When it
 * offers a quest, its current village is stored as the quest's origin. When the quest completes,
 * that origin is copied into the prosperity table, so count gives completed quests per village.
 * initialize must run before the other calls touch these tables.
 */
package com.talmevia.ai;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;

import org.joml.Vector3d;

public final class VillageProsperity {
    private VillageProsperity() {}
    static void initialize(Connection conn) throws SQLException {
        try (Statement s = conn.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS village_residents(npc TEXT PRIMARY KEY,village TEXT NOT NULL)");
            s.execute("CREATE TABLE IF NOT EXISTS village_quest_origins(quest TEXT PRIMARY KEY,village TEXT NOT NULL)");
            s.execute("CREATE TABLE IF NOT EXISTS village_prosperity(quest TEXT PRIMARY KEY,village TEXT NOT NULL)");
        }
    }
    /**
     * Binds the NPC to the village around its position. It does nothing if the NPC has no
     * transform, stands outside a village environment or no village resolves, so any earlier
     * binding stays.
     */
    static void bind(Connection conn, String npc, Ref<EntityStore> ref) throws SQLException {
        Store<EntityStore> store = ref.getStore(); World world = store.getExternalData().getWorld();
        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType()); if (t == null) return;
        Vector3d p = t.getPosition(); String env = EncounterPolicy.environment(world, p.x, p.y, p.z); if (!VillageVisits.villageEnvironment(env)) return;
        // Starts from the NPC's own coordinates and a 96-block radius, compared squared (9216). If
        // no marker is closer, poi stays null and the NPC's position is passed on.
        String poi = null; double x = p.x, z = p.z, best = 96 * 96;
        for (Map.Entry<String, MapMarker> entry : world.getWorldMapManager().getPointsOfInterest().entrySet()) {
            MapMarker marker = entry.getValue(); String name = (entry.getKey() + ' ' + marker.markerImage).toLowerCase(Locale.ROOT);
            // Counts a marker only if its key or image name contains one of the three words and it
            // has a position.
            if ((!name.contains("village") && !name.contains("kweebec") && !name.contains("feran")) || marker.transform == null || marker.transform.position == null) continue;
            // Horizontal distance only; height is ignored.
            Position q = marker.transform.position; double d = (q.x - p.x) * (q.x - p.x) + (q.z - p.z) * (q.z - p.z); if (d < best) { best = d; poi = entry.getKey(); x = q.x; z = q.z; }
        }
        VillageVisits.Village village = VillageVisits.resolve(conn, world.getWorldConfig().getUuid().toString(), env, p.x, p.z, poi, x, z); if (village == null) return;
        // Upsert, so a rebound NPC moves to the new village instead of failing on the primary key.
        try (PreparedStatement s = conn.prepareStatement("INSERT INTO village_residents VALUES(?,?) ON CONFLICT(npc) DO UPDATE SET village=excluded.village")) { s.setString(1, npc); s.setString(2, village.id()); s.executeUpdate(); }
    }
    static void event(Connection conn, String npc, String questId, NarrativeMemory.Event event) throws SQLException {
        // Records an origin only if the NPC is bound and never replaces an existing one, so a
        // re-offered quest keeps its first village.
        if (event == NarrativeMemory.Event.OFFERED) try (PreparedStatement s = conn.prepareStatement("INSERT OR IGNORE INTO village_quest_origins SELECT ?,village FROM village_residents WHERE npc=?")) { s.setString(1, questId); s.setString(2, npc); s.executeUpdate(); }
        // Credits the origin village once per quest; a quest with no recorded origin credits no
        // village.
        if (event == NarrativeMemory.Event.COMPLETED) try (PreparedStatement s = conn.prepareStatement("INSERT OR IGNORE INTO village_prosperity SELECT ?,village FROM village_quest_origins WHERE quest=?")) { s.setString(1, questId); s.setString(2, questId); s.executeUpdate(); }
    }
    /**
     * Returns null when the NPC has no binding or its village row is missing.
     */
    static VillageVisits.Village residence(Connection conn, String npc) throws SQLException {
        try (PreparedStatement s = conn.prepareStatement("SELECT v.* FROM villages v JOIN village_residents r ON r.village=v.id WHERE r.npc=?")) { s.setString(1, npc); try (ResultSet r = s.executeQuery()) { return r.next() ? new VillageVisits.Village(r.getString("id"), r.getString("world"), r.getString("environment"), r.getDouble("x"), r.getDouble("z")) : null; } }
    }
    static int count(Connection conn, String village) throws SQLException {
        try (PreparedStatement s = conn.prepareStatement("SELECT COUNT(*) FROM village_prosperity WHERE village=?")) { s.setString(1, village); try (ResultSet r = s.executeQuery()) { return r.next() ? r.getInt(1) : 0; } }
    }

    static int residentCount(Connection conn, String village) throws SQLException {
        try (PreparedStatement s = conn.prepareStatement("SELECT COUNT(*) FROM village_residents WHERE village=?")) {
            s.setString(1, village);
            try (ResultSet r = s.executeQuery()) { return r.next() ? r.getInt(1) : 0; }
        }
    }

    /**
     * Removes only the binding; recorded origins and prosperity stay.
     */
    static void residentDied(Connection conn, String npc) throws SQLException {
        try (PreparedStatement s = conn.prepareStatement("DELETE FROM village_residents WHERE npc=?")) {
            s.setString(1, npc);
            s.executeUpdate();
        }
    }

    /**
     * Binds straight to a known village id, skipping bind's position lookup.
     */
    static void bindTo(Connection conn, String npc, String village) throws SQLException {
        try (PreparedStatement s = conn.prepareStatement("INSERT INTO village_residents VALUES(?,?) ON CONFLICT(npc) DO UPDATE SET village=excluded.village")) {
            s.setString(1, npc);
            s.setString(2, village);
            s.executeUpdate();
        }
    }
}
