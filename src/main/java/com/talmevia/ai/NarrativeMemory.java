/*
 * Keeps an append-only event log per persistent NPC and player in a SQLite database and exposes it
 * as a snapshot for prompt building. initialize creates this log's tables along with those of
 * related services. recordQuest turns an active quest row into a facts JSON and passes it to
 * record, which deduplicates by an event key. Trade benefits and story-arc updates run only when
 * that insert is new. read opens its own connection and, in one transaction, loads the NPC's
 * world, counters for three event types and the eight newest events. Type-level NPC ids are
 * skipped: record returns false, recordQuest returns, and read yields an empty snapshot.
 */
package com.talmevia.ai;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Append-only personal memory scoped to a permanent NPC and a player. */
public final class NarrativeMemory {
    private static final Gson GSON = new Gson();
    /**
     * Events are stored as text through name(), and read and the prompt compare them as literal
     * strings, so renaming a constant stops existing rows from matching.
     */
    public enum Event { MET, OFFERED, ACCEPTED, DECLINED, CANCELLED, COMPLETED, ENCOUNTER_STARTED, ENCOUNTER_RESOLVED, ENCOUNTER_FAILED, CONVERSATION, DECIDED }
    /**
     * facts holds the stored JSON text, not a parsed object.
     */
    public record Episode(long eventId, String event, String questId, String facts) {}
    public record Snapshot(String worldId, int completed, int cancelled, int accepted, List<Episode> recent) {
        /**
         * recent is newest first, so the most recent CANCELLED or COMPLETED decides the label and
         * other events are passed over. Example: [ACCEPTED, CANCELLED, COMPLETED] gives the
         * cancellation label. Only when neither event appears among the eight recent ones does the
         * total completed count decide.
         */
        public String relationship() {
            for (Episode episode : recent) {
                if (episode.event().equals("CANCELLED")) return "Retomando contato após um cancelamento";
                if (episode.event().equals("COMPLETED")) return "Confiança construída com ajuda anterior";
            }
            return completed > 0 ? "Já recebeu sua ajuda" : "Conhecendo você";
        }
    }

    private NarrativeMemory() {}

    /**
     * The related services' tables are created first, then the character and event tables. The
     * statements here use IF NOT EXISTS, so running them again leaves existing data untouched.
     */
    static void initialize(Statement stmt) throws SQLException {
        QuestTradeBenefits.initialize(stmt);
        StoryArcService.initialize(stmt);
        SocialQuestService.initialize(stmt);
        stmt.execute("CREATE TABLE IF NOT EXISTS quest_battle_deaths(" +
                "quest_id TEXT NOT NULL,victim_id TEXT NOT NULL,PRIMARY KEY(quest_id,victim_id))");
        RaidSpawner.initialize(stmt);
        WorldEncounterService.initialize(stmt);
        stmt.execute("CREATE TABLE IF NOT EXISTS narrative_characters (" +
                "npc_id TEXT PRIMARY KEY, world_id TEXT NOT NULL, entity_uuid TEXT NOT NULL, type_id TEXT NOT NULL, display_name TEXT NOT NULL, UNIQUE(world_id, entity_uuid))");
        stmt.execute("CREATE TABLE IF NOT EXISTS narrative_events (" +
                "event_id INTEGER PRIMARY KEY AUTOINCREMENT, event_key TEXT NOT NULL UNIQUE, world_id TEXT NOT NULL, player_uuid TEXT NOT NULL, npc_id TEXT NOT NULL, quest_id TEXT, event_type TEXT NOT NULL, facts TEXT NOT NULL, created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        // The index matches read's filter on world, player and NPC and its ORDER BY event_id.
        stmt.execute("CREATE INDEX IF NOT EXISTS narrative_events_character ON narrative_events(world_id, player_uuid, npc_id, event_id)");
        NpcPersonalNames.initialize(stmt);
    }

    /**
     * Returns true only when a new row was inserted. A duplicate event key is skipped by INSERT OR
     * IGNORE, so the method returns false. It throws when the NPC has no narrative_characters row,
     * because the world id comes from there.
     */
    static boolean record(java.sql.Connection conn, String player, String npc, String quest, Event event, String facts) throws SQLException {
        if (!NpcIdentity.individual(npc)) return false;
        String world;
        try (PreparedStatement query = conn.prepareStatement("SELECT world_id FROM narrative_characters WHERE npc_id = ?")) {
            query.setString(1, npc);
            try (ResultSet rs = query.executeQuery()) {
                if (!rs.next()) throw new SQLException("Personagem sem identidade persistida");
                world = rs.getString(1);
            }
        }
        // The event key decides deduplication. MET is stored once per NPC and player. Other events
        // are stored once per quest and event type, so reporting the same quest's COMPLETED twice
        // stores one row. DECIDED also appends the NPC, so one quest can hold a DECIDED row per
        // NPC.
        String eventKey = event == Event.MET
                ? "met:" + npc + ":" + player
                : "quest:" + quest + ":" + event;
        if (event == Event.DECIDED) eventKey = eventKey + ":" + npc;
        try (PreparedStatement insert = conn.prepareStatement("""
                INSERT OR IGNORE INTO narrative_events (event_key, world_id, player_uuid, npc_id,
                    quest_id, event_type, facts) VALUES (?, ?, ?, ?, ?, ?, ?)
                """)) {
            insert.setString(1, eventKey);
            insert.setString(2, world);
            insert.setString(3, player);
            insert.setString(4, npc);
            insert.setString(5, quest);
            insert.setString(6, event.name());
            insert.setString(7, facts);
            return insert.executeUpdate() == 1;
        }
    }

    /**
     * Throws if this player's quest row is missing, and returns silently for type-level NPCs. The
     * facts hold the title cut to 120 characters, the plan version and scope, the story episode
     * when present, and at most one objective. Objectives are checked in the order collection,
     * social, kill. Example: a collection quest for 10 of an item gives action COLLECT_DELIVER,
     * its resource and quantity 10.
     */
    static void recordQuest(java.sql.Connection conn, String player, String questId, Event event) throws SQLException {
        try (PreparedStatement query = conn.prepareStatement(
                "SELECT npc_id, quest_data FROM active_quests WHERE quest_id = ? AND player_uuid = ?")) {
            query.setString(1, questId);
            query.setString(2, player);
            try (ResultSet rs = query.executeQuery()) {
                if (!rs.next()) throw new SQLException("Missão ausente ao registrar memória");
                String npc = rs.getString("npc_id");
                if (!NpcIdentity.individual(npc)) return;
                QuestModel model = GSON.fromJson(rs.getString("quest_data"), QuestModel.class);
                Map<String, Object> facts = new LinkedHashMap<>();
                if (model != null) {
                    facts.put("episodeTitle", shortText(model.getMissionName(), 120));
                    if (model.getExecutionPlan() != null) {
                        facts.put("planVersion", model.getExecutionPlan().version());
                        facts.put("scope", model.getExecutionPlan().scope());
                    }
                    if (model.hasCollectionObjective()) {
                        facts.put("action", "COLLECT_DELIVER");
                        facts.put("resource", model.getCollectionObjective().itemId());
                        facts.put("quantity", model.getCollectionObjective().quantity());
                    } else if (model.hasSocialObjective()) {
                        facts.put("action", "TALK_TO_ALLY");
                        facts.put("interlocutor", model.getSocialObjective().targetId());
                    } else if (model.hasKillObjective()) {
                        facts.put("action", "KILL");
                        facts.put("category", model.getKillObjective().category());
                        facts.put("quantity", model.getKillObjective().quantity());
                    }
                }
                if (model != null && model.getStoryEpisode() != null) {
                    facts.put("story", model.getStoryEpisode());
                }
                // Runs on every call, before the insert. The two calls below run only when record
                // inserted a new row, so repeated reports of one event grant trade benefits and
                // story progress once.
                VillageProsperity.event(conn, npc, questId, event);
                if (record(conn, player, npc, questId, event, GSON.toJson(facts))) {
                    // The current wall-clock time in milliseconds is passed to the trade-benefit
                    // grant.
                    if (event == Event.COMPLETED) QuestTradeBenefits.completed(conn, player, npc, System.currentTimeMillis());
                    StoryArcService.recordQuest(conn, player, npc, model, questId, event);
                }
            }
        }
    }

    /**
     * Opens a fresh connection on each call. The three queries share one transaction so the
     * counters and episodes come from the same database state. Any SQLException rolls back and is
     * rethrown.
     */
    public static Snapshot read(String player, String npc) throws SQLException {
        if (!NpcIdentity.individual(npc)) return new Snapshot(null, 0, 0, 0, List.of());
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            conn.setAutoCommit(false);
            try {
                String world;
                try (PreparedStatement query = conn.prepareStatement(
                        "SELECT world_id FROM narrative_characters WHERE npc_id = ?")) {
                    query.setString(1, npc);
                    try (ResultSet rs = query.executeQuery()) {
                        // An individual NPC without a registered character row raises an error
                        // instead of returning an empty snapshot.
                        if (!rs.next()) throw new SQLException("Personagem não registrado");
                        world = rs.getString(1);
                    }
                }
                int completed = 0; int cancelled = 0; int accepted = 0;
                try (PreparedStatement query = conn.prepareStatement(
                        "SELECT event_type, COUNT(*) FROM narrative_events WHERE world_id = ? AND player_uuid = ? AND npc_id = ? GROUP BY event_type")) {
                    query.setString(1, world); query.setString(2, player); query.setString(3, npc);
                    try (ResultSet rs = query.executeQuery()) {
                        // Only three event types are counted. Rows of other types are grouped but
                        // skipped, and a type with no rows keeps its 0.
                        while (rs.next()) switch (rs.getString(1)) {
                            case "COMPLETED" -> completed = rs.getInt(2);
                            case "CANCELLED" -> cancelled = rs.getInt(2);
                            case "ACCEPTED" -> accepted = rs.getInt(2);
                        }
                    }
                }
                List<Episode> recent = new ArrayList<>();
                // Returns at most eight rows, newest first. This is why Plan reads indexes 0 and 1
                // as the latest two, and why relationship and plan see only these eight.
                try (PreparedStatement query = conn.prepareStatement("""
                        SELECT event_id, event_type, quest_id, facts FROM narrative_events
                        WHERE world_id = ? AND player_uuid = ? AND npc_id = ? ORDER BY event_id DESC LIMIT 8
                        """)) {
                    query.setString(1, world); query.setString(2, player); query.setString(3, npc);
                    try (ResultSet rs = query.executeQuery()) {
                        while (rs.next()) recent.add(new Episode(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4)));
                    }
                }
                conn.commit();
                // copyOf yields an unmodifiable list for the snapshot.
                return new Snapshot(world, completed, cancelled, accepted, List.copyOf(recent));
            } catch (SQLException failure) {
                conn.rollback();
                throw failure;
            }
        }
    }

    /**
     * Never throws: type-level NPCs and read failures both map to fixed labels.
     */
    public static String label(String player, String npc) {
        if (!NpcIdentity.individual(npc)) return "Vínculo antigo por tipo de NPC";
        try { return read(player, npc).relationship(); }
        catch (SQLException failure) { return "Memória temporariamente indisponível"; }
    }

    /**
     * Null becomes an empty string; otherwise the text keeps its first max characters. Example: a
     * 150-character title with max 120 keeps its first 120.
     */
    private static String shortText(String text, int max) { return text == null ? "" : text.substring(0, Math.min(text.length(), max)); }
}
