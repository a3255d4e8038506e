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
 * Talk quests: the player presses F on the target NPC, hears both sides, records a decision in the
 * journal and returns to the giver.
 */
public final class SocialQuestService {
    /** Talk to targetName (targetId) on behalf of the giver npcId. */
    public record Objective(String targetId, String targetName, String npcId) {
        public boolean valid() {
            return targetId != null && !targetId.isBlank() && targetName != null && !targetName.isBlank()
                    && npcId != null && !npcId.isBlank() && !targetId.equals(npcId);
        }

        public String description() {
            return "Converse com " + targetName + " usando F e retorne ao solicitante.";
        }
    }

    /** handled: the NPC was the target of an open talk quest; questIds: those quests. */
    public record Interaction(boolean handled, List<String> questIds) {}

    private static final Gson GSON = new Gson();

    private SocialQuestService() {}

    static void initialize(Statement s) throws SQLException {
        s.execute("CREATE TABLE IF NOT EXISTS quest_conversations(quest_id TEXT NOT NULL,player_uuid TEXT NOT NULL,"
                + "target_id TEXT NOT NULL,PRIMARY KEY(quest_id,target_id))");
        SocialDecisionService.initialize(s);
    }

    /**
     * Records the conversation for each of the player's active talk quests that target this NPC, with
     * its memory event and its dilemma. Not handled when no such quest exists or on a failure.
     */
    public static Interaction converse(String player, String npc) {
        List<String> ids = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            conn.setAutoCommit(false);
            try {
                List<String[]> open = new ArrayList<>();
                try (PreparedStatement query = conn.prepareStatement("SELECT quest_id,quest_data FROM active_quests "
                        + "WHERE player_uuid=? AND status='ACTIVE'")) {
                    query.setString(1, player);
                    try (ResultSet rows = query.executeQuery()) {
                        while (rows.next()) open.add(new String[]{rows.getString(1), rows.getString(2)});
                    }
                }
                for (String[] row : open) {
                    final QuestModel quest;
                    // A row whose data cannot be parsed is skipped rather than failing the conversation.
                    try { quest = GSON.fromJson(row[1], QuestModel.class); } catch (RuntimeException invalid) { continue; }
                    if (quest == null || !quest.hasSocialObjective() || !npc.equals(quest.getSocialObjective().targetId())) continue;
                    try (PreparedStatement insert = conn.prepareStatement("INSERT OR IGNORE INTO quest_conversations"
                            + "(quest_id,player_uuid,target_id) VALUES (?,?,?)")) {
                        insert.setString(1, row[0]);
                        insert.setString(2, player);
                        insert.setString(3, npc);
                        insert.executeUpdate();
                    }
                    NarrativeMemory.record(conn, player, npc, row[0], NarrativeMemory.Event.CONVERSATION,
                            GSON.toJson(Map.of("requester", quest.getSocialObjective().npcId())));
                    SocialDecisionService.ensureDilemma(conn, player, row[0], quest);
                    ids.add(row[0]);
                }
                conn.commit();
            } catch (SQLException | RuntimeException failure) {
                conn.rollback();
                throw failure;
            }
        } catch (SQLException | RuntimeException failure) {
            System.err.println("[InfinityQuest] Conversa não registrada: " + failure.getMessage());
            return new Interaction(false, List.of());
        }
        return new Interaction(!ids.isEmpty(), List.copyOf(ids));
    }

    /** True once the player's decision for this quest is recorded. */
    static boolean completed(Connection conn, String questId, Objective objective) throws SQLException {
        try (PreparedStatement query = conn.prepareStatement("SELECT 1 FROM quest_decisions WHERE quest_id=? AND target_id=?")) {
            query.setString(1, questId);
            query.setString(2, objective.targetId());
            try (ResultSet rows = query.executeQuery()) { return rows.next(); }
        }
    }

    public static String progress(DatabaseManager.JournalQuest quest) {
        Objective objective = quest.socialObjective();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            if (completed(conn, quest.questId(), objective)) {
                return "Decisão registrada. Volte ao NPC para concluir (até 5 blocos).";
            }
            try (PreparedStatement heard = conn.prepareStatement("SELECT 1 FROM quest_conversations WHERE quest_id=? AND target_id=?")) {
                heard.setString(1, quest.questId());
                heard.setString(2, objective.targetId());
                try (ResultSet rows = heard.executeQuery()) {
                    return rows.next() ? "Você ouviu " + objective.targetName() + ". Escolha uma resposta no diálogo."
                            : "Converse com " + objective.targetName() + " usando F.";
                }
            }
        } catch (SQLException failure) {
            return "Progresso indisponível. Atualize o diário.";
        }
    }
}
