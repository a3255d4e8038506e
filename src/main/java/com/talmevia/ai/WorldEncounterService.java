/*
 * Stores defense encounters in a SQLite table keyed by quest id, and each row moves from SCHEDULED
 * or ACTIVE to RESOLVED or FAILED. schedule inserts the row, due lists rows whose start time has
 * passed in one world, activate moves a SCHEDULED row to ACTIVE within its start window, and
 * finish closes the row and updates active_quests, narrative memory and story_arcs in one
 * transaction. Partial unique indexes on the ally and the quest giver enforce the
 * one-open-encounter rule, and busy extends that blocking through a cooldown after the end.
 * restoreOpen recreates rows for saved quests that have none, and initialize must have created the
 * schema before any other method runs.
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
import java.util.List;
import java.util.Map;

/**
 * Stores defense encounters in the shared world. A defense either starts after
 * a short warning or, when its attackers are already bound, starts at once;
 * there is at most one open encounter for each allied NPC instance and for each
 * quest giver.
 */
public final class WorldEncounterService {
    /**
     * Delay between scheduling and the start of an encounter whose attackers are not yet bound; it
     * is package-visible.
     */
    static final long WARNING_MILLIS = 10_000;
    /**
     * Time after starts_at during which activate can still succeed; for a SCHEDULED row it becomes
     * the stored deadline, so scheduling at t gives starts_at t+10000 and deadline t+70000.
     */
    private static final long START_WINDOW_MILLIS = 60_000;
    /**
     * Once ended_at is set, busy keeps reporting the NPC for another 120000 ms.
     */
    private static final long COOLDOWN_MILLIS = 120_000;
    private static final Gson GSON = new Gson();

    private WorldEncounterService() {
    }

    /**
     * Idempotent schema setup. ended_at defaults to 0, so open rows never satisfy busy's cooldown
     * test. The two unique indexes cover only SCHEDULED and ACTIVE rows, so finished encounters
     * never block a new one for the same ally or giver.
     */
    static void initialize(Statement stmt) throws SQLException {
        stmt.execute("CREATE TABLE IF NOT EXISTS world_encounters(" +
                "quest_id TEXT PRIMARY KEY,player_uuid TEXT NOT NULL,npc_id TEXT NOT NULL," +
                "world_id TEXT NOT NULL,ally_id TEXT NOT NULL,status TEXT NOT NULL," +
                "starts_at INTEGER NOT NULL,deadline INTEGER NOT NULL," +
                "ended_at INTEGER NOT NULL DEFAULT 0)");
        // A second open row for the same ally breaks this index, and INSERT OR IGNORE then skips
        // it; schedule turns that into an exception.
        stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS world_encounter_ally " +
                "ON world_encounters(ally_id) WHERE status IN ('SCHEDULED','ACTIVE')");
        stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS world_encounter_giver " +
                "ON world_encounters(npc_id) WHERE status IN ('SCHEDULED','ACTIVE')");
        // Supports due's lookup by world and status.
        stmt.execute("CREATE INDEX IF NOT EXISTS world_encounter_world " +
                "ON world_encounters(world_id,status)");
    }

    /**
     * Returns true when a new row is inserted. Returns false when there is no battle plan, when
     * the giver or ally is not individual or is identity-protected, or when this quest id already
     * has a row. Throws when the giver is outside the ally's world or the ally or giver already
     * has an open encounter.
     */
    static boolean schedule(Connection conn, String player, String npc, String id, QuestModel quest)
            throws SQLException {
        BattleDirector.Plan plan = quest == null ? null : quest.getBattlePlan();
        if (plan == null || !NpcIdentity.individual(npc) || !NpcIdentity.individual(plan.allyId())
                || EncounterPolicy.identityProtected(npc) || EncounterPolicy.identityProtected(plan.allyId())) {
            return false;
        }
        // The world is the second ':'-separated segment of the ally id.
        String world = plan.allyId().split(":")[1];
        if (!NpcIdentity.belongsToWorld(npc, world)) throw new SQLException("Defesa fora do mundo do solicitante");
        long now = System.currentTimeMillis();
        // Bound attackers make the row ACTIVE now with the plan's deadline; otherwise it waits as
        // SCHEDULED. For example, now=1000 gives starts_at 11000 and deadline 71000.
        boolean bound = plan.attackers() != null && !plan.attackers().isEmpty();
        try (PreparedStatement insert = conn.prepareStatement(
                "INSERT OR IGNORE INTO world_encounters(quest_id,player_uuid,npc_id,world_id,ally_id," +
                        "status,starts_at,deadline) VALUES(?,?,?,?,?,?,?,?)")) {
            insert.setString(1, id);
            insert.setString(2, player);
            insert.setString(3, npc);
            insert.setString(4, world);
            insert.setString(5, plan.allyId());
            insert.setString(6, bound ? "ACTIVE" : "SCHEDULED");
            insert.setLong(7, bound ? now : now + WARNING_MILLIS);
            insert.setLong(8, bound ? plan.deadlineMillis() : now + WARNING_MILLIS + START_WINDOW_MILLIS);
            // Any uniqueness conflict reports 0 updated rows: the quest id primary key or either
            // open-encounter index.
            if (insert.executeUpdate() == 1) return true;
        }
        // If the quest id already exists, the call is a repeat and returns false; otherwise the
        // conflict came from the ally or giver index.
        try (PreparedStatement query = conn.prepareStatement(
                "SELECT 1 FROM world_encounters WHERE quest_id=?")) {
            query.setString(1, id);
            try (ResultSet rows = query.executeQuery()) {
                if (rows.next()) return false;
            }
        }
        throw new SQLException("Este aliado já está envolvido em um ataque");
    }

    record Due(String player, String quest) { }

    /**
     * Returns ACTIVE rows as well as SCHEDULED ones once starts_at <= now, so an encounter appears
     * on every call until finish closes it. The order is unspecified.
     */
    static List<Due> due(Connection conn, String world, long now) throws SQLException {
        ArrayList<Due> result = new ArrayList<>();
        try (PreparedStatement query = conn.prepareStatement(
                "SELECT player_uuid,quest_id FROM world_encounters WHERE world_id=? " +
                        "AND status IN ('SCHEDULED','ACTIVE') AND starts_at<=?")) {
            query.setString(1, world);
            query.setLong(2, now);
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) result.add(new Due(rows.getString(1), rows.getString(2)));
            }
        }
        return result;
    }

    /**
     * Succeeds only for a SCHEDULED row whose start has passed and whose window is still open, and
     * it replaces the deadline. With starts_at 11000 and deadline 71000, a call at 80000 returns
     * false and the row stays SCHEDULED, still listed by due.
     */
    static boolean activate(Connection conn, String quest, long deadline) throws SQLException {
        try (PreparedStatement update = conn.prepareStatement(
                "UPDATE world_encounters SET status='ACTIVE',deadline=? " +
                        "WHERE quest_id=? AND status='SCHEDULED' AND starts_at<=? AND deadline>?")) {
            update.setLong(1, deadline);
            update.setString(2, quest);
            update.setLong(3, System.currentTimeMillis());
            update.setLong(4, System.currentTimeMillis());
            return update.executeUpdate() == 1;
        }
    }

    static boolean open(Connection conn, String quest) throws SQLException {
        try (PreparedStatement query = conn.prepareStatement(
                "SELECT 1 FROM world_encounters WHERE quest_id=? AND status IN ('SCHEDULED','ACTIVE')")) {
            query.setString(1, quest);
            try (ResultSet rows = query.executeQuery()) {
                return rows.next();
            }
        }
    }

    /**
     * Finds ACTIVE or PENDING_ACCEPTANCE quests with no encounter row and a readable battle plan.
     * They are gathered first so the result set is closed before schedule writes on the same
     * connection.
     */
    static void restoreOpen(Connection conn) throws SQLException {
        record Saved(String player, String npc, String id, QuestModel quest) { }
        ArrayList<Saved> saved = new ArrayList<>();
        try (Statement query = conn.createStatement();
             ResultSet rows = query.executeQuery(
                     "SELECT q.* FROM active_quests q LEFT JOIN world_encounters e " +
                             "ON e.quest_id=q.quest_id WHERE q.status IN ('ACTIVE','PENDING_ACCEPTANCE') " +
                             "AND e.quest_id IS NULL")) {
            while (rows.next()) {
                try {
                    QuestModel quest = GSON.fromJson(rows.getString("quest_data"), QuestModel.class);
                    if (quest != null && quest.getBattlePlan() != null) {
                        saved.add(new Saved(rows.getString("player_uuid"), rows.getString("npc_id"),
                                rows.getString("quest_id"), quest));
                    }
                } catch (RuntimeException ignored) {
                    // Rows whose quest data cannot be read are left untouched.
                }
            }
        }
        for (Saved q : saved) {
            try {
                // A false result, such as an ineligible NPC, leaves the quest as it is; only a
                // thrown SQLException cancels it.
                schedule(conn, q.player(), q.npc(), q.id(), q.quest());
            } catch (SQLException occupied) {
                try (PreparedStatement update = conn.prepareStatement(
                        "UPDATE active_quests SET status='CANCELLED' WHERE quest_id=?")) {
                    update.setString(1, q.id());
                    update.executeUpdate();
                }
            }
        }
    }

    /**
     * Uses its own connection. True when the NPC is giver or ally of an open encounter or of one
     * that ended within the cooldown; a database failure also counts as busy.
     */
    static boolean busy(String npc) {
        try (Connection conn = connection();
             PreparedStatement query = conn.prepareStatement(
                     "SELECT 1 FROM world_encounters WHERE (npc_id=? OR ally_id=?) " +
                             "AND (status IN ('SCHEDULED','ACTIVE') OR ended_at>?)")) {
            query.setString(1, npc);
            query.setString(2, npc);
            query.setLong(3, System.currentTimeMillis() - COOLDOWN_MILLIS);
            try (ResultSet rows = query.executeQuery()) {
                return rows.next();
            }
        } catch (SQLException failure) {
            return true;
        }
    }

    /**
     * Returns player-facing text for the encounter's status. Any status other than SCHEDULED or
     * ACTIVE gets the ended text. Returns null when there is no row or the query fails.
     */
    public static String warning(String quest) {
        try (Connection conn = connection();
             PreparedStatement query = conn.prepareStatement(
                     "SELECT status FROM world_encounters WHERE quest_id=?")) {
            query.setString(1, quest);
            try (ResultSet rows = query.executeQuery()) {
                if (!rows.next()) return null;
                return switch (rows.getString(1)) {
                    case "SCHEDULED" -> "Ataque iminente! Ele acontecerá mesmo sem aceitar. Assume a defesa?";
                    case "ACTIVE" -> "O ataque está acontecendo! Aceite para assumir a defesa.";
                    default -> "Este ataque já terminou. Confira o diário.";
                };
            }
        } catch (SQLException failure) {
            return null;
        }
    }

    /**
     * Runs one transaction on its own connection. Only the owning player can close an open row.
     * Returns false on no match or on any failure, which is rolled back and logged. A missing
     * active_quests row throws, which undoes the encounter update too.
     */
    static boolean finish(String player, String id, boolean won, String message) {
        String npc = null;
        try (Connection conn = connection()) {
            conn.setAutoCommit(false);
            try {
                try (PreparedStatement update = conn.prepareStatement(
                        "UPDATE world_encounters SET status=?,ended_at=? WHERE quest_id=? " +
                                "AND player_uuid=? AND status IN ('SCHEDULED','ACTIVE')")) {
                    // Records the outcome as RESOLVED or FAILED, with ended_at starting busy's
                    // cooldown.
                    update.setString(1, won ? "RESOLVED" : "FAILED");
                    update.setLong(2, System.currentTimeMillis());
                    update.setString(3, id);
                    update.setString(4, player);
                    if (update.executeUpdate() != 1) {
                        conn.rollback();
                        return false;
                    }
                }
                String participation = "Sem missão aceita";
                try (PreparedStatement query = conn.prepareStatement(
                        "SELECT npc_id,status FROM active_quests " +
                                "WHERE quest_id=?")) {
                    query.setString(1, id);
                    try (ResultSet rows = query.executeQuery()) {
                        if (!rows.next()) throw new SQLException("Encontro sem episódio de origem");
                        npc = rows.getString(1);
                        participation = rows.getString(2);
                    }
                }
                // A lost attack cancels the pending or accepted episode; a won
                // one only expires an offer that was never accepted.
                try (PreparedStatement update = conn.prepareStatement(
                        "UPDATE active_quests SET status=? WHERE quest_id=? " +
                                "AND (status='PENDING_ACCEPTANCE' OR (status='ACTIVE' AND ?=0))")) {
                    update.setString(1, won ? "EXPIRED" : "CANCELLED");
                    update.setString(2, id);
                    // The flag is 1 on a win, so the ACTIVE branch is false: a won encounter
                    // leaves an accepted quest ACTIVE, while a lost one cancels it.
                    update.setInt(3, won ? 1 : 0);
                    update.executeUpdate();
                }
                NarrativeMemory.Event event = won ? NarrativeMemory.Event.ENCOUNTER_RESOLVED
                        : NarrativeMemory.Event.ENCOUNTER_FAILED;
                // Receives this transaction's connection and stores the message together with the
                // quest's status at the time.
                NarrativeMemory.record(conn, player, npc, id, event,
                        GSON.toJson(Map.of("result", message, "participation", participation)));
                // The result becomes the current branch of the player's arc with this NPC.
                try (PreparedStatement update = conn.prepareStatement(
                        "UPDATE story_arcs SET branch=? WHERE player_uuid=? AND npc_id=?")) {
                    // Overwrites the arc branch with the message and participation, for example
                    // "... Participação do jogador: ACTIVE.".
                    update.setString(1, message + " Participação do jogador: " + participation + ".");
                    update.setString(2, player);
                    update.setString(3, npc);
                    update.executeUpdate();
                }
                conn.commit();
            } catch (Exception failure) {
                // Rolls back before rethrowing so that the outer handler logs the failure and
                // returns false.
                conn.rollback();
                throw failure;
            }
        } catch (Exception failure) {
            System.err.println("[InfinityQuest] Resultado do ataque indisponível: " + failure.getMessage());
            return false;
        }
        // Runs only after a successful commit, with the giver id read from active_quests.
        QuestDraftService.invalidate(player, npc);
        return true;
    }

    /**
     * Each call opens a new connection to a database file in the working directory, and the caller
     * must close it.
     */
    private static Connection connection() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
    }
}
