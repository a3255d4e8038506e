/*
 * Records trade discounts that players earn by completing quests, stored per player and per scope,
 * where a scope is a world id and a race joined by a colon. completed resolves the NPC's race
 * through RaceReputation and its world from narrative_characters. It then calls earn, which reads
 * the current grant, lets QuestDiscount.earned compute the next one and upserts it. The public
 * read opens its own SQLite connection, and initialize must run first so the table exists.
 */
package com.talmevia.ai;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class QuestTradeBenefits {
    private QuestTradeBenefits() {}
    static void initialize(Statement s) throws SQLException {
        s.execute("CREATE TABLE IF NOT EXISTS quest_trade_discounts(player_uuid TEXT NOT NULL,scope TEXT NOT NULL,level INTEGER NOT NULL,issued_at INTEGER NOT NULL,expires_at INTEGER NOT NULL,PRIMARY KEY(player_uuid,scope))");
    }

    /**
     * Returns without writing when the NPC has no race or no world in narrative_characters, so
     * such NPCs never yield a discount; for example world w1 and race KLOPS give the scope
     * w1:KLOPS.
     */
    static void completed(Connection c, String player, String npc, long now) throws SQLException {
        String race = RaceReputation.race(c, npc); if (race == null) return;
        String world = null;
        try (PreparedStatement q = c.prepareStatement("SELECT world_id FROM narrative_characters WHERE npc_id=?")) {
            q.setString(1,npc);
            try (ResultSet r = q.executeQuery()) { if (r.next()) world = r.getString(1); }
        }
        if (world != null) earn(c, player, world + ":" + race, now);
    }
    static void earn(Connection c, String player, String scope, long now) throws SQLException {
        // The stored grant, or null when the scope has no row yet, goes into QuestDiscount.earned
        // together with now.
        QuestDiscount.Grant next = QuestDiscount.earned(read(c, player, scope), now);
        // The upsert overwrites level and both timestamps, so each player and scope pair holds one
        // grant at a time.
        try (PreparedStatement q = c.prepareStatement("INSERT INTO quest_trade_discounts VALUES(?,?,?,?,?) ON CONFLICT(player_uuid,scope) DO UPDATE SET level=excluded.level,issued_at=excluded.issued_at,expires_at=excluded.expires_at")) {
            q.setString(1,player); q.setString(2,scope); q.setInt(3,next.level()); q.setLong(4,next.issuedAt()); q.setLong(5,next.expiresAt()); q.executeUpdate();
        }
    }
    static QuestDiscount.Grant read(Connection c, String player, String scope) throws SQLException {
        try (PreparedStatement q = c.prepareStatement("SELECT level,issued_at,expires_at FROM quest_trade_discounts WHERE player_uuid=? AND scope=?")) {
            q.setString(1,player); q.setString(2,scope); try (ResultSet r = q.executeQuery()) { return r.next()?new QuestDiscount.Grant(r.getInt(1),r.getLong(2),r.getLong(3)):null; }
        }
    }
    /**
     * A null argument and an SQL failure both return null, the same value as having no grant, so
     * callers cannot tell these cases apart.
     */
    public static QuestDiscount.Grant read(String player, String world, String race) {
        if (player == null || world == null || race == null) return null;
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) { return read(c,player,world+":"+race); }
        catch (SQLException ignored) { return null; }
    }
}
