/*
 * Persists quest, NPC and reputation state in a local SQLite file, opening a new JDBC connection
 * for each call. initializeDatabase creates the tables and then hands the same connection to
 * related services for their own setup and restore steps, so it should run before the other
 * methods. Quests are stored as JSON in active_quests and move between statuses through guarded
 * conditional writes. Each write is committed in one transaction with a NarrativeMemory record.
 * Journal reads parse that JSON back into JournalQuest records, and cleanup deletes finished rows
 * unless a scheduled or active world encounter still points at them.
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

public class DatabaseManager {
    /**
     * A relative SQLite URL, so the database file is resolved against the server process's working
     * directory.
     */
    private static final String URL = "jdbc:sqlite:hytale_ai_quests.db";
    /**
     * A single Gson instance is shared by every method that turns quest_data JSON into QuestModel;
     * Gson is safe to share across threads.
     */
    private static final Gson GSON = new Gson();

    static {
        // Loads the driver so DriverManager can find it. A failure is only logged, so later
        // getConnection calls fail and each method's own catch handles them.
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            System.err.println("[Mod Hytale] Driver org.sqlite.JDBC não encontrado no classpath do plugin: " + e.getMessage());
        }
    }

    /**
     * Journal view of one quest row, built from the row's ids and status plus the fields parsed
     * from its quest_data JSON.
     */
    public record JournalQuest(String questId, String npcId, String missionName, String description,
                               String riskLevel, String rewardItemId, String status,
                               QuestModel.CollectionObjective objective,
                               QuestModel.KillObjective killObjective,
                               SocialQuestService.Objective socialObjective) {
        /**
         * Counts the objective kinds that are present and valid and accepts only exactly one. For
         * example, a valid kill objective plus a valid collection objective sums to 2 and is
         * unsupported, and a row with no valid objective sums to 0.
         */
        public boolean supported() {
            return (objective != null && objective.valid() ? 1 : 0)
                    + (killObjective != null && killObjective.valid() ? 1 : 0)
                    + (socialObjective != null && socialObjective.valid() ? 1 : 0) == 1;
        }
    }

    /**
     * Every CREATE uses IF NOT EXISTS, so this can run on each start without touching existing
     * rows. Any exception stops the remaining steps and is only logged, so callers are never told
     * that setup failed.
     */
    public static void initializeDatabase() {
        try (Connection conn = DriverManager.getConnection(URL);
             Statement stmt = conn.createStatement()) {
            NarrativeMemory.initialize(stmt);
            String sqlNpcs = "CREATE TABLE IF NOT EXISTS npcs (" +
                             "npc_id TEXT PRIMARY KEY, " +
                             "archetype TEXT NOT NULL, " +
                             "zone_id TEXT NOT NULL" +
                             ");";
            stmt.execute(sqlNpcs);

            String sqlRep = "CREATE TABLE IF NOT EXISTS player_reputation (" +
                            "player_uuid TEXT, " +
                            "target_id TEXT, " +
                            "reputation_points INTEGER DEFAULT 0, " +
                            "PRIMARY KEY (player_uuid, target_id)" +
                            ");";
            stmt.execute(sqlRep);

            // The status column defaults to 'ACTIVE', but every insert in this class passes an
            // explicit status.
            String sqlQuests = "CREATE TABLE IF NOT EXISTS active_quests (" +
                               "quest_id TEXT PRIMARY KEY, " +
                               "player_uuid TEXT, " +
                               "npc_id TEXT, " +
                               "quest_data TEXT, " +
                               "status TEXT DEFAULT 'ACTIVE'" +
                               ");";
            stmt.execute(sqlQuests);
            // The victim UUID is the primary key, so each victim can be stored at most once.
            stmt.execute("CREATE TABLE IF NOT EXISTS credited_deaths (victim_uuid TEXT PRIMARY KEY)");
            stmt.execute("CREATE TABLE IF NOT EXISTS quest_kill_progress "
                    + "(quest_id TEXT PRIMARY KEY, kills INTEGER NOT NULL DEFAULT 0)");
            VillageVisits.initialize(conn);
            VillageProsperity.initialize(conn);
            RaceReputation.initialize(conn);
            // The cleanup and restore calls run only after every table above exists. If one of
            // them throws, the later ones and the success message are skipped.
            SocialDecisionService.retireInvalidRequests(conn);
            EncounterPolicy.retireProtectedOffers(conn);
            WorldEncounterService.restoreOpen(conn);
            NpcPersonalNames.restoreCompleted(conn);
            
            System.out.println("[Mod Hytale] Banco de dados SQLite criado/carregado com sucesso!");
            
        } catch (Exception e) {
            System.err.println("[Mod Hytale] Erro ao criar banco de dados: " + e.getMessage());
        }
    }

    /**
     * First asks the classifier using the id alone. Otherwise it looks up the registered
     * archetype, plus the narrative character's type_id, which is null when there is no narrative
     * row because of the LEFT JOIN. An unregistered NPC, or a failed query, gives false, so a
     * database error never marks an NPC as a golem.
     */
    public static boolean isGolemQuestGiver(String npcId) {
        if (NpcClassifier.isGolem(npcId)) return true;
        try (Connection conn = DriverManager.getConnection(URL);
             PreparedStatement query = conn.prepareStatement(
                     "SELECT n.archetype, c.type_id FROM npcs n "
                             + "LEFT JOIN narrative_characters c ON c.npc_id = n.npc_id "
                             + "WHERE n.npc_id = ?")) {
            query.setString(1, npcId);
            try (ResultSet rs = query.executeQuery()) {
                return rs.next() && NpcClassifier.isGolem(rs.getString(1), rs.getString(2));
            }
        } catch (Exception failure) {
            System.err.println("[InfinityQuest] Falha ao consultar emissor da missão: "
                    + failure.getMessage());
            return false;
        }
    }

    /**
     * New offers always start as PENDING_ACCEPTANCE and must be accepted through
     * aceitarMissaoPendente.
     */
    public static void salvarMissaoAtiva(String playerUuid, String npcId, String questId, String questDataJson) {
        salvarMissaoComStatus(playerUuid, npcId, questId, questDataJson, "PENDING_ACCEPTANCE");
    }

    /**
     * The INSERT ... SELECT ... WHERE NOT EXISTS checks and inserts in one statement. The row is
     * added only if this player has no ACTIVE, PENDING_ACCEPTANCE or DELIVERING quest from this
     * NPC, matched either by npc_id or by the type_id its narrative character maps to.
     */
    public static void salvarMissaoComStatus(
            String playerUuid, String npcId, String questId, String questDataJson, String status) {
        final String sql =
                "INSERT INTO active_quests (quest_id, player_uuid, npc_id, quest_data, status) "
                        + "SELECT ?, ?, ?, ?, ? "
                        + "WHERE NOT EXISTS (SELECT 1 FROM active_quests "
                        + "WHERE player_uuid = ? AND (npc_id = ? OR npc_id = "
                        + "(SELECT type_id FROM narrative_characters WHERE npc_id = ?)) "
                        + "AND status IN ('ACTIVE', 'PENDING_ACCEPTANCE', 'DELIVERING'))";
        // This check runs outside the try, so the IllegalArgumentException reaches the caller
        // unwrapped and no connection is opened.
        if (isGolemQuestGiver(npcId)) throw new IllegalArgumentException("Golems não podem emitir missões");
        try (Connection conn = DriverManager.getConnection(URL)) {
            // Manual commit makes the insert, the memory record and the encounter scheduling
            // succeed or roll back together.
            conn.setAutoCommit(false);
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, questId);
                pstmt.setString(2, playerUuid);
                pstmt.setString(3, npcId);
                pstmt.setString(4, questDataJson);
                pstmt.setString(5, status);
                // Parameters 6 to 8 feed the NOT EXISTS guard. npcId is bound twice: once for the
                // direct match and once for the narrative type_id lookup.
                pstmt.setString(6, playerUuid);
                pstmt.setString(7, npcId);
                pstmt.setString(8, npcId);
                // Zero rows means the guard found an open quest. A reused quest_id would instead
                // raise a primary-key SQLException. Either way the catch below rolls back.
                if (pstmt.executeUpdate() != 1) {
                    throw new SQLException("Este NPC já tem uma missão em aberto com o jogador");
                }
                NarrativeMemory.recordQuest(conn, playerUuid, questId, NarrativeMemory.Event.OFFERED);
                // Only offered or active quests get a world encounter; other statuses are stored
                // without one. A JSON parse failure here also rolls back the insert.
                if ("PENDING_ACCEPTANCE".equals(status) || "ACTIVE".equals(status)) {
                    WorldEncounterService.schedule(
                            conn, playerUuid, npcId, questId,
                            GSON.fromJson(questDataJson, QuestModel.class));
                }
                conn.commit();
                // The draft cache is cleared only after a successful commit, so a failed save
                // leaves existing drafts untouched.
                QuestDraftService.invalidate(playerUuid, npcId);
            } catch (Exception failure) {
                conn.rollback();
                throw failure;
            }
        } catch (Exception failure) {
            throw new IllegalStateException("Não foi possível salvar a missão e sua memória", failure);
        }
    }

    // Busca o NPC de origem de uma missão específica no SQLite
    public static String obterNpcIdPorQuestId(String questId) {
        String sql = "SELECT npc_id FROM active_quests WHERE quest_id = ?";
        
        try (Connection conn = DriverManager.getConnection(URL);
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setString(1, questId);
            ResultSet rs = pstmt.executeQuery();
            
            if (rs.next()) {
                return rs.getString("npc_id");
            }
        } catch (Exception e) {
            System.err.println("[Mod Hytale] Erro ao buscar NPC do questId: " + e.getMessage());
        }
        
        return null;
    }

    // Atualiza o status da missão pendente no SQLite para 'ACTIVE'
    public static boolean aceitarMissaoPendente(String playerUuid, String questId) {
        // Refuses to accept when the issuing NPC classifies as a golem, before any status change
        // is tried.
        if (isGolemQuestGiver(obterNpcIdPorQuestId(questId))) return false;
        boolean accepted = transition(
                playerUuid, questId, "ACTIVE", "PENDING_ACCEPTANCE", NarrativeMemory.Event.ACCEPTED);
        // BattleDirector is notified only after a committed acceptance and only while the core
        // instance exists.
        if (accepted && HytaleModCore.getInstance() != null) {
            BattleDirector.accepted(playerUuid, questId);
        }
        return accepted;
    }

    public static boolean recusarMissaoPendente(String playerUuid, String questId) {
        return transition(
                playerUuid, questId, "CANCELLED", "PENDING_ACCEPTANCE", NarrativeMemory.Event.DECLINED);
    }

    /**
     * Tries ACTIVE to CANCELLED first, recorded as CANCELLED. If no row matched, it tries a
     * pending offer, recorded as DECLINED. Because || short-circuits, at most one transition is
     * applied.
     */
    public static boolean cancelarMissao(String playerUuid, String questId) {
        return transition(
                playerUuid, questId, "CANCELLED", "ACTIVE", NarrativeMemory.Event.CANCELLED)
                || transition(
                        playerUuid, questId, "CANCELLED", "PENDING_ACCEPTANCE", NarrativeMemory.Event.DECLINED);
    }

    /**
     * A conditional UPDATE that matches quest, owner and expected current status. A stale status
     * or another player's UUID updates zero rows and returns false. The memory event is written in
     * the same transaction as the status change.
     */
    private static boolean transition(
            String player, String quest, String to, String from, NarrativeMemory.Event event) {
        try (Connection conn = DriverManager.getConnection(URL)) {
            conn.setAutoCommit(false);
            try (PreparedStatement update = conn.prepareStatement(
                    "UPDATE active_quests SET status = ? WHERE quest_id = ? "
                            + "AND player_uuid = ? AND status = ?"
                            + ("ACTIVE".equals(to)
                            ? " AND NOT EXISTS (SELECT 1 FROM world_encounters e WHERE "
                                    + "e.quest_id=active_quests.quest_id AND (e.status NOT IN "
                                    + "('SCHEDULED','ACTIVE') OR e.deadline<=strftime('%s','now')*1000 OR "
                                    + "(e.status='ACTIVE' AND (SELECT COUNT(*) FROM quest_battle_deaths d "
                                    + "WHERE d.quest_id=e.quest_id)>=json_extract("
                                    + "active_quests.quest_data,'$.killObjective.quantity'))))"
                            : ""))) {
                update.setString(1, to);
                update.setString(2, quest);
                update.setString(3, player);
                update.setString(4, from);
                // The rollback ends the open transaction before returning false.
                if (update.executeUpdate() != 1) {
                    conn.rollback();
                    return false;
                }
                NarrativeMemory.recordQuest(conn, player, quest, event);
                conn.commit();
                // After the commit, looks up the NPC on a separate connection so the draft cache
                // for that player and NPC can be cleared.
                String npcId = obterNpcIdPorQuestId(quest);
                if (npcId != null) {
                    QuestDraftService.invalidate(player, npcId);
                }
                return true;
            } catch (Exception failure) {
                conn.rollback();
                throw failure;
            }
        } catch (Exception failure) {
            System.err.println("[InfinityQuest] Falha ao atualizar missão e memória: "
                    + failure.getMessage());
            return false;
        }
    }

    /**
     * Wraps RaceReputation.change in one transaction so all of its writes commit or roll back
     * together. Failures are logged and not rethrown.
     */
    public static void alterarReputacao(String playerUuid, String targetId, int pontosVariacao) {
        try (Connection conn = DriverManager.getConnection(URL)) {
            conn.setAutoCommit(false);
            try {
                RaceReputation.change(conn, playerUuid, targetId, pontosVariacao);
                conn.commit();
            } catch (Exception failure) {
                conn.rollback();
                throw failure;
            }
        } catch (Exception failure) {
            System.err.println("[InfinityQuest] Erro ao atualizar reputação: " + failure.getMessage());
        }
    }

    /**
     * Returns 0 when no row exists or the query fails, so both cases look the same as zero points.
     */
    public static int obterReputacao(String playerUuid, String targetId) {
        String sql = "SELECT reputation_points FROM player_reputation WHERE player_uuid = ? AND target_id = ?";
        try (Connection conn = DriverManager.getConnection(URL);
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, playerUuid);
            pstmt.setString(2, targetId);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getInt("reputation_points");
            }
        } catch (Exception e) {
            System.err.println("[Mod Hytale] Erro ao buscar reputação: " + e.getMessage());
        }
        return 0;
    }

    public static void limparMissoesExpiradas() {
        // Deletes EXPIRED and CANCELLED rows, but keeps any row that a SCHEDULED or ACTIVE world
        // encounter still references.
        String sqlDelete = "DELETE FROM active_quests WHERE status IN ('EXPIRED','CANCELLED') "
                + "AND NOT EXISTS (SELECT 1 FROM world_encounters e WHERE "
                + "e.quest_id=active_quests.quest_id AND e.status IN ('SCHEDULED','ACTIVE'))";
        
        try (Connection conn = DriverManager.getConnection(URL);
             Statement stmt = conn.createStatement()) {
            int rowsAffected = stmt.executeUpdate(sqlDelete);
            System.out.println("[Mod Hytale] Limpeza de estado concluída: " + rowsAffected + " missões antigas/expiradas removidas do banco.");
        } catch (Exception e) {
            System.err.println("[Mod Hytale] Erro ao limpar missões expiradas: " + e.getMessage());
        }
    }

    // registra o NPC e o arquétipo no banco de dados do servidor
    public static void registrarNpcOficial(String npcId, String archetype, String zoneId) {
        // INSERT OR REPLACE means registering an existing npc_id overwrites its archetype and
        // zone.
        String sql = "INSERT OR REPLACE INTO npcs (npc_id, archetype, zone_id) VALUES (?, ?, ?)";
        try (Connection conn = DriverManager.getConnection(URL);
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, npcId);
            pstmt.setString(2, archetype);
            pstmt.setString(3, zoneId);
            pstmt.executeUpdate();
        } catch (Exception e) {
            System.err.println("[Erro SQLite] Falha ao registrar NPC: " + e.getMessage());
        }
    }

    /**
     * Returns null when the NPC is not registered or the query fails.
     */
    public static String obterArquétipoNpc(String npcId) {
        String sql = "SELECT archetype FROM npcs WHERE npc_id = ?";
        try (Connection conn = DriverManager.getConnection(URL);
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, npcId);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getString("archetype");
            }
        } catch (Exception e) {
            System.err.println("[Mod Hytale] Erro ao buscar arquétipo do NPC: " + e.getMessage());
        }
        return null;
    }

    /**
     * Retorna o resumo da primeira missão do diário do jogador.
     */
    public static QuestModel obterMissaoAtivaDoJogador(String playerUuid) {
        // Uses the journal's ordering, so the first entry is the newest ACTIVE quest, or the
        // newest pending one if none is active. Only name, description, risk and reward are copied
        // into the result.
        List<JournalQuest> quests = listarMissoesDoDiario(playerUuid);
        if (quests.isEmpty()) return null;
        JournalQuest entry = quests.get(0);
        QuestModel quest = new QuestModel();
        quest.setMissionName(entry.missionName());
        quest.setDescription(entry.description());
        quest.setRiskLevel(entry.riskLevel());
        quest.setRewardItemId(entry.rewardItemId());
        return quest;
    }

    public static List<JournalQuest> listarMissoesDoDiario(String playerUuid) {
        // ACTIVE rows sort before pending ones, and within each group higher rowid, meaning later
        // insertion, comes first. So an ACTIVE quest precedes a newer pending offer.
        String sql = "SELECT quest_id, npc_id, quest_data, status FROM active_quests "
                + "WHERE player_uuid = ? AND status IN ('ACTIVE', 'PENDING_ACCEPTANCE') "
                + "ORDER BY CASE status WHEN 'ACTIVE' THEN 0 ELSE 1 END, rowid DESC";
        List<JournalQuest> quests = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(URL);
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, playerUuid);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                final QuestModel quest;
                try {
                    quest = GSON.fromJson(rs.getString("quest_data"), QuestModel.class);
                } catch (RuntimeException invalid) {
                    continue;
                }
                // Rows whose JSON parses to null or cannot be parsed are skipped rather than failing the whole list.
                if (quest != null) {
                    quests.add(new JournalQuest(
                            rs.getString("quest_id"), rs.getString("npc_id"),
                            quest.getMissionName(), quest.getDescription(), quest.getRiskLevel(),
                            quest.getRewardItemId(), rs.getString("status"),
                            quest.getCollectionObjective(), quest.getKillObjective(),
                            quest.getSocialObjective()));
                }
            }
        } catch (Exception e) {
            // On a query failure it returns whatever rows were collected before the error, which
            // may be an empty list.
            System.err.println("[DatabaseManager] Erro ao buscar missão do diário: " + e.getMessage());
        }
        return quests;
    }
}
