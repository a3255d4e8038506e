/*
 * Keeps player reputation at two levels: a per-NPC total in player_reputation and a per-race total
 * in player_race_reputation that every change also feeds. An NPC's race comes from its narrative
 * character type, its archetype or its own id, each passed through NpcClassifier. initialize
 * creates the race table and once folds existing per-NPC points into race totals, while change
 * writes both levels. The public readers open their own SQLite connection and turn SQL failures
 * into 0, null or a message.
 */
package com.talmevia.ai;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public final class RaceReputation {
    private RaceReputation() {}

    /**
     * Maps the four known race ids to display names; null and any other id get the same
     * unidentified label.
     */
    public static String label(String race) {
        if (race == null) return "Raça não identificada";
        return switch (race) {
            case "HUMAN" -> "Humanos";
            case "KLOPS" -> "Klops";
            case "KWEEBEC" -> "Kweebecs";
            case "FERAN" -> "Ferans";
            default -> "Raça não identificada";
        };
    }

    /**
     * Both lookups run in one query, and the first returned row that NpcClassifier maps to a race
     * wins. With no such row the NPC id itself is classified, unless NpcIdentity.individual
     * accepts it, in which case the result is null.
     */
    static String race(Connection c, String npc) throws SQLException {
        try (PreparedStatement q = c.prepareStatement("SELECT type_id FROM narrative_characters WHERE npc_id=? UNION ALL SELECT archetype FROM npcs WHERE npc_id=?")) {
            q.setString(1, npc); q.setString(2, npc);
            try (ResultSet r = q.executeQuery()) {
                while (r.next()) { String race = NpcClassifier.race(r.getString(1)); if (race != null) return race; }
            }
        }
        return NpcIdentity.individual(npc) ? null : NpcClassifier.race(npc);
    }

    static void initialize(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS player_race_reputation(player_uuid TEXT NOT NULL,race_id TEXT NOT NULL,reputation_points INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(player_uuid,race_id))");
            s.execute("CREATE TABLE IF NOT EXISTS quest_migrations(name TEXT PRIMARY KEY)");
        }
        // Autocommit is off so the marker insert and the fold commit or roll back together. If the
        // fold fails, the marker goes with it and the fold runs again at the next initialize.
        c.setAutoCommit(false);
        // Existing per-NPC reputation is folded into race totals only once, guarded by the migration marker.
        try (PreparedStatement marker = c.prepareStatement("INSERT OR IGNORE INTO quest_migrations VALUES('race-reputation-v1')")) {
            if (marker.executeUpdate() == 1) {
                try (Statement q = c.createStatement(); ResultSet r = q.executeQuery("SELECT * FROM player_reputation")) {
                    // Rows whose target resolves to no race add nothing to any race total but keep
                    // their per-NPC points.
                    while (r.next()) { String race = race(c, r.getString("target_id")); if (race != null) addRace(c, r.getString("player_uuid"), race, r.getInt("reputation_points")); }
                }
            }
            c.commit();
        } catch (SQLException e) { c.rollback(); throw e; } finally { c.setAutoCommit(true); }
    }

    /**
     * The same points go to the NPC's own row and, when the NPC has a race, to that race's total;
     * for example +5 on a KWEEBEC NPC raises both by 5, and negative points lower both.
     */
    static void change(Connection c, String player, String npc, int points) throws SQLException {
        try (PreparedStatement q = c.prepareStatement("INSERT INTO player_reputation VALUES(?,?,?) ON CONFLICT(player_uuid,target_id) DO UPDATE SET reputation_points=reputation_points+excluded.reputation_points")) {
            q.setString(1, player); q.setString(2, npc); q.setInt(3, points); q.executeUpdate();
        }
        String race = race(c, npc);
        if (race != null) addRace(c, player, race, points);
    }

    private static void addRace(Connection c, String player, String race, int points) throws SQLException {
        try (PreparedStatement q = c.prepareStatement("INSERT INTO player_race_reputation VALUES(?,?,?) ON CONFLICT(player_uuid,race_id) DO UPDATE SET reputation_points=reputation_points+excluded.reputation_points")) {
            q.setString(1, player); q.setString(2, race); q.setInt(3, points); q.executeUpdate();
        }
    }

    /**
     * A null race, a missing row and a database error all return 0.
     */
    public static int points(String player, String race) {
        if (race == null) return 0;
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db"); PreparedStatement q = c.prepareStatement("SELECT reputation_points FROM player_race_reputation WHERE player_uuid=? AND race_id=?")) {
            q.setString(1, player); q.setString(2, race); try (ResultSet r = q.executeQuery()) { return r.next() ? r.getInt(1) : 0; }
        } catch (SQLException e) { return 0; }
    }

    public static String ofNpc(String npc) {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) { return race(c, npc); } catch (SQLException e) { return null; }
    }

    /**
     * NPCs without a race use the per-NPC value from DatabaseManager instead of a race total.
     */
    public static int forNpc(String player, String npc) {
        String race = ofNpc(npc);
        return race == null ? DatabaseManager.obterReputacao(player, npc) : points(player, race);
    }

    public static String summary(String player, String npc) {
        String race = ofNpc(npc);
        return label(race) + ": " + points(player, race) + " de reputação • Confiança individual: " + DatabaseManager.obterReputacao(player, npc);
    }

    public static String overview(String player) {
        HashMap<String,Integer> totals = new HashMap<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db"); PreparedStatement q = c.prepareStatement("SELECT race_id,reputation_points FROM player_race_reputation WHERE player_uuid=?")) {
            q.setString(1, player); try (ResultSet r = q.executeQuery()) { while (r.next()) totals.put(r.getString(1), r.getInt(2)); }
        } catch (SQLException e) { return "Reputação indisponível. Atualize o diário."; }
        // Races are listed in a fixed order and a race with no row shows 0, so the line always
        // names all four.
        return "Reputação • " + List.of("HUMAN","KLOPS","KWEEBEC","FERAN").stream().map(race -> label(race) + ": " + totals.getOrDefault(race, 0)).collect(Collectors.joining("  |  "));
    }
}
