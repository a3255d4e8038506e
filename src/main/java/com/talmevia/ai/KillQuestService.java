/*
 * Counts kills toward kill quests stored in the local SQLite file hytale_ai_quests.db. A map from
 * role name to kill category is loaded from kill-targets.json when the class initializes, and
 * classify reads it. recordKill credits ordinary kill objectives at most once per death.
 * recordBattleDeath sets battle-plan progress from the deaths recorded for that quest. progress
 * formats the journal line. Each write runs in one transaction that is rolled back on failure, and
 * errors are printed rather than thrown.
 */
package com.talmevia.ai;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class KillQuestService {
  private static final Gson GSON = new Gson();
  /**
   * A load failure throws from class initialization, so the class cannot be used.
   */
  private static final Map<String, QuestModel.KillCategory> TARGETS = loadTargets();

  private KillQuestService() {
  }

  /**
   * For each category, reads the JSON array named after the enum constant. A role listed twice, in
   * any category, fails the load, as does a missing resource or array.
   */
  private static Map<String, QuestModel.KillCategory> loadTargets() {
    Map<String, QuestModel.KillCategory> targets = new HashMap<>();
    try (var stream = Objects.requireNonNull(
        KillQuestService.class.getResourceAsStream("/kill-targets.json"));
        var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
      var json = GSON.fromJson(reader, JsonObject.class);
      for (var category : QuestModel.KillCategory.values()) {
        for (var id : json.getAsJsonArray(category.name())) {
          if (targets.put(id.getAsString(), category) != null) {
            throw new IllegalStateException("Alvo duplicado: " + id);
          }
        }
      }
    } catch (Exception failure) {
      throw new IllegalStateException("Falha ao carregar catálogo de abates", failure);
    }
    return Map.copyOf(targets);
  }

  public static QuestModel.KillCategory classify(String roleName) {
    // Returns null for a null role or a role not in the catalog.
    return roleName == null ? null : TARGETS.get(roleName);
  }

  public static void recordKill(
      String playerUuid, String victimUuid, QuestModel.KillCategory category, String worldId) {
    // Any missing argument means nothing is recorded.
    if (playerUuid == null || victimUuid == null || category == null
        || worldId == null) {
      return;
    }
    try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
      // Manual commit keeps the death marker and the progress updates atomic.
      conn.setAutoCommit(false);
      try {
        // Each death is credited at most once per world.
        try (PreparedStatement insert = conn.prepareStatement(
            "INSERT OR IGNORE INTO credited_deaths(victim_uuid) VALUES (?)")) {
          // The key is worldId:victimUuid, so the same victim uuid in another world is credited
          // separately.
          insert.setString(1, worldId + ":" + victimUuid);
          // Zero inserted rows means this death was already credited; rollback and stop.
          if (insert.executeUpdate() == 0) {
            conn.rollback();
            return;
          }
        }
        try (PreparedStatement query = conn.prepareStatement(
            "SELECT quest_id, npc_id, quest_data FROM active_quests "
            + "WHERE player_uuid = ? AND status = 'ACTIVE'")) {
          query.setString(1, playerUuid);
          try (var rs = query.executeQuery()) {
            while (rs.next()) {
              final QuestModel quest;
              try {
                quest = GSON.fromJson(rs.getString("quest_data"), QuestModel.class);
              } catch (RuntimeException invalid) {
                continue;
              }
              // Skips quests without a kill objective, quests with a collection objective, and
              // quests whose giver belongs to another world.
              if (quest == null || !quest.hasKillObjective() || quest.hasCollectionObjective()
                  || !NpcIdentity.belongsToWorld(rs.getString("npc_id"), worldId)) {
                continue;
              }
              QuestModel.KillObjective objective = quest.getKillObjective();
              // Battle-plan quests advance only through recordBattleDeath.
              if (quest.getBattlePlan() != null) continue;
              // The death must match the objective's category and come through the quest's own
              // giver npc.
              if (objective.category() != category
                  || !objective.npcId().equals(rs.getString("npc_id"))) {
                continue;
              }
              try (PreparedStatement update = conn.prepareStatement(
                  "INSERT INTO quest_kill_progress(quest_id, kills) VALUES (?, 1) ON CONFLICT(quest_id) DO UPDATE SET kills = MIN(kills + 1, ?)")) {
                update.setString(1, rs.getString("quest_id"));
                update.setInt(2, objective.quantity());
                update.executeUpdate();
              }
            }
          }
        }
        conn.commit();
      } catch (Exception failure) {
        // Rolls back and rethrows; the outer catch prints the message.
        conn.rollback();
        throw failure;
      }
    } catch (Exception failure) {
      System.err.println("[InfinityQuest] Falha ao registrar abate: " + failure.getMessage());
    }
  }

  /**
   * Returns 0 when the quest has no progress row.
   */
  static int count(Connection conn, String questId) throws SQLException {
    try (PreparedStatement query = conn.prepareStatement(
        "SELECT kills FROM quest_kill_progress WHERE quest_id = ?")) {
      query.setString(1, questId);
      try (var rs = query.executeQuery()) {
        return rs.next() ? rs.getInt(1) : 0;
      }
    }
  }

  /**
   * Selects quests with an active encounter, or active quests with no encounter row. The victim
   * must be among the plan's attackers, and a deadline of 0 or less means no deadline.
   */
  public static void recordBattleDeath(String victim, String worldId) {
    try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
      conn.setAutoCommit(false);
      try {
        try (PreparedStatement query = conn.prepareStatement(
            "SELECT q.quest_id,q.npc_id,q.quest_data FROM active_quests q "
            + "LEFT JOIN world_encounters e ON e.quest_id=q.quest_id "
            + "WHERE e.status='ACTIVE' OR (q.status='ACTIVE' AND e.quest_id IS NULL)")) {
          try (var rows = query.executeQuery()) {
            while (rows.next()) {
              final QuestModel quest;
              try {
                // A row whose data cannot be parsed is skipped, so it cannot block other deaths.
                quest = GSON.fromJson(rows.getString("quest_data"), QuestModel.class);
              } catch (RuntimeException invalid) {
                continue;
              }
              if (quest != null && quest.getBattlePlan() != null
                  && quest.getBattlePlan().attackers() != null
                  && NpcIdentity.belongsToWorld(rows.getString("npc_id"), worldId)
                  && quest.getBattlePlan().attackers().contains(victim)
                  && (quest.getBattlePlan().deadlineMillis() <= 0
                      || System.currentTimeMillis()
                          <= quest.getBattlePlan().deadlineMillis())) {
                String id = rows.getString("quest_id");
                try (PreparedStatement insert = conn.prepareStatement(
                    "INSERT OR IGNORE INTO quest_battle_deaths VALUES (?,?)")) {
                  insert.setString(1, id);
                  insert.setString(2, victim);
                  insert.executeUpdate();
                }
                // kills is set to the number of recorded deaths for the quest rather than
                // incremented, so progress equals the count of rows in quest_battle_deaths.
                try (PreparedStatement update = conn.prepareStatement(
                    "INSERT INTO quest_kill_progress(quest_id,kills) "
                    + "SELECT ?,COUNT(*) FROM quest_battle_deaths WHERE quest_id=? "
                    + "ON CONFLICT(quest_id) DO UPDATE SET kills=excluded.kills")) {
                  update.setString(1, id);
                  update.setString(2, id);
                  update.executeUpdate();
                }
              }
            }
          }
        }
        conn.commit();
      } catch (Exception failure) {
        conn.rollback();
        throw failure;
      }
    } catch (Exception failure) {
      System.err.println(
          "[InfinityQuest] Falha ao confirmar morte no encontro: " + failure.getMessage());
    }
  }

  /**
   * The count is clamped to quantity, so 5 kills against 3 reads "3/3". A database error returns
   * fallback text instead.
   */
  public static String progress(DatabaseManager.JournalQuest quest) {
    try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
      QuestModel.KillObjective objective = quest.killObjective();
      return objective.category().label()
          + ": "
          + Math.min(count(conn, quest.questId()), objective.quantity())
          + "/"
          + objective.quantity()
          + ". Volte ao NPC para concluir (até 5 blocos).";
    } catch (SQLException failure) {
      return "Progresso indisponível. Atualize o diário.";
    }
  }
}
