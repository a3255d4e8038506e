/*
 * Builds, stores and applies a three-way social decision for quests whose objective links a giver
 * NPC to a second character. ensureDilemma attaches a dilemma to a quest and writes it back: it
 * prefers one authored from the story episode when that passes validation, and otherwise uses a
 * locally generated one. view reads the dilemma with any recorded outcome. choose checks proximity
 * and the live NPC, then in one transaction records the choice, adjusts trust, logs narrative
 * memory and sets the story branch. nextChoices later reads the last completed decision to narrow
 * the next quest's actions, and view, choose and nextChoices each open their own connection to the
 * same SQLite file.
 */
package com.talmevia.ai;

import com.google.gson.Gson;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class SocialDecisionService {
    /**
     * The id is expected to be one of the three fixed ids that valid checks; outcome is the text
     * that effect extends with the trust change.
     */
    public record Option(String id, String label, String outcome) {}

    public record Dilemma(String problem, String why, String giverPosition,
                          String allyPosition, List<Option> options) {
        /**
         * Besides length limits on every text, the ids are compared as a set, so a duplicate such
         * as two MEDIATE options shrinks the set and fails even though the list still has three
         * entries.
         */
        public boolean valid() {
            return text(problem, 320)
                && text(why, 240)
                && text(giverPosition, 240)
                && text(allyPosition, 240)
                && options != null
                && options.size() == 3
                && options.stream().allMatch(o -> o != null && text(o.label(), 100)
                    && text(o.outcome(), 240))
                && options.stream().map(Option::id).collect(Collectors.toSet())
                    .equals(Set.of("SUPPORT_GIVER", "SUPPORT_ALLY", "MEDIATE"));
        }

        /**
         * The labels are Portuguese and separated by newlines; ensureDilemma puts this block into
         * the quest description.
         */
        public String summary() {
            return "Conflito: " + problem
                + "\nPor que importa: " + why
                + "\nSolicitante: " + giverPosition
                + "\nInterlocutor: " + allyPosition;
        }
    }

    /**
     * selected holds the stored outcome text, or null while no decision has been recorded for the
     * quest.
     */
    public record View(Dilemma dilemma, String selected, String dialogue, String targetName) {}

    private static final Gson GSON = new Gson();

    private SocialDecisionService() {}

    /**
     * Only newline is allowed among control characters, so a tab or carriage return makes the text
     * invalid; blank or over-length text also fails.
     */
    private static boolean text(String s, int max) {
        return s != null && !s.isBlank() && s.length() <= max
            && s.chars().noneMatch(c -> Character.isISOControl(c) && c != '\n');
    }

    /**
     * quest_id is the primary key, so at most one decision can exist per quest; choose relies on
     * this with INSERT OR IGNORE.
     */
    static void initialize(Statement s) throws SQLException {
        s.execute("CREATE TABLE IF NOT EXISTS quest_decisions("
            + "quest_id TEXT PRIMARY KEY,player_uuid TEXT NOT NULL,target_id TEXT NOT NULL,"
            + "choice_id TEXT NOT NULL,outcome TEXT NOT NULL)");
    }

    /**
     * Cancels open or pending quests whose giver or social target has a type that NpcClassifier
     * blocks. It reads everything first, then applies all cancellations in one transaction.
     */
    static void retireInvalidRequests(Connection conn) throws SQLException {
        // Each entry is {quest_id, player_uuid}, gathered so the updates run after the read cursor
        // is closed.
        ArrayList<String[]> ids = new ArrayList<>();
        try (Statement query = conn.createStatement();
             ResultSet rows = query.executeQuery("SELECT quest_id,player_uuid,npc_id,quest_data FROM active_quests "
                 + "WHERE status IN ('ACTIVE','PENDING_ACCEPTANCE')")) {
            while (rows.next()) {
                // Only RuntimeExceptions, such as malformed JSON, skip a row; an SQLException from
                // knownType still aborts the whole scan.
                try {
                    QuestModel q = GSON.fromJson(rows.getString(4), QuestModel.class);
                    // An NPC with no narrative_characters row yields null, which is treated as not
                    // blocked.
                    String giver = knownType(conn, rows.getString(3));
                    String target = q != null && q.hasSocialObjective()
                        ? knownType(conn, q.getSocialObjective().targetId()) : null;
                    if ((giver != null && NpcClassifier.isBlocked(giver))
                        || (target != null && NpcClassifier.isBlocked(target))) {
                        ids.add(new String[]{rows.getString(1), rows.getString(2)});
                    }
                } catch (RuntimeException ignored) {
                    // Rows that cannot be read are skipped.
                }
            }
        }
        // The cancellations and their memory records either all commit or all roll back.
        conn.setAutoCommit(false);
        try {
            for (String[] id : ids) {
                try (PreparedStatement update = conn.prepareStatement("UPDATE active_quests SET status='CANCELLED' "
                    + "WHERE quest_id=? AND player_uuid=? AND status IN ('ACTIVE','PENDING_ACCEPTANCE')")) {
                    update.setString(1, id[0]);
                    update.setString(2, id[1]);
                    // The status condition leaves rows changed since the scan untouched, and the
                    // memory event is written only when exactly one row actually changed.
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
            // Autocommit is restored even when the rollback path rethrows.
            conn.setAutoCommit(true);
        }
        // The count is of rows selected for cancellation, which can exceed the rows the updates
        // actually changed.
        if (!ids.isEmpty()) {
            System.out.println("[InfinityQuest] Pedidos incompatíveis com as raças de diálogo encerrados: "
                + ids.size());
        }
    }

    /**
     * Returns the NPC's stored type id, or null when the NPC is unknown.
     */
    private static String knownType(Connection conn, String npc) throws SQLException {
        try (PreparedStatement query = conn.prepareStatement("SELECT type_id FROM narrative_characters WHERE npc_id=?")) {
            query.setString(1, npc);
            try (ResultSet rows = query.executeQuery()) {
                return rows.next() ? rows.getString(1) : null;
            }
        }
    }

    /**
     * Picks one of three themes from a hash of giver, ally and chapter, so the same inputs always
     * give the same text. Theme 0 needs a COLLECT_DELIVER choice for its resource; without one, it
     * falls into the last branch.
     */
    static Dilemma localDilemma(String giver, String ally, int chapter,
                                List<QuestActionCatalog.Choice> choices) {
        String resource = choices.stream().filter(c -> c.action().equals("COLLECT_DELIVER"))
            .map(QuestActionCatalog.Choice::label).findFirst().orElse(null);
        // floorMod keeps the theme in 0..2 even when the hash is negative, e.g. floorMod(-7, 3) is
        // 2.
        int theme = Math.floorMod(Objects.hash(giver, ally, chapter), 3);
        String problem;
        String why;
        String giverRequest;
        String allyRequest;
        String resultA;
        String resultB;
        String resultC;
        if (theme == 0 && resource != null) {
            problem = giver + " quer reservar " + resource + "; " + ally
                + " defende limitar a coleta para preservar as fontes locais.";
            why = "Uma reserva permite preparar novos pedidos, mas coleta sem limite pode desgastar a cooperação.";
            giverRequest = "Quero reunir uma reserva agora; preciso que você apoie essa prioridade.";
            allyRequest = "Aceito ajudar, mas quero limitar a coleta. Preparação não pode virar desperdício.";
            resultA = "A reserva terá prioridade nos próximos pedidos de " + giver + ".";
            resultB = "A preservação das fontes será a prioridade defendida por " + ally + ".";
            resultC = "Vocês combinam uma reserva pequena e passam a negociar os próximos pedidos.";
        } else if (theme == 1) {
            problem = giver + " quer organizar uma vigília conjunta; " + ally
                + " prefere continuar seus próprios preparativos antes de assumir esse compromisso.";
            why = "Sem um acordo, cada personagem prepara o futuro sozinho e o pacto local perde apoio.";
            giverRequest = "Precisamos reunir apoio agora; esperar deixa nossa organização dividida.";
            allyRequest = "Quero terminar meus preparativos. Não vou prometer uma ajuda que ainda não posso manter.";
            resultA = "A organização da vigília se torna a prioridade de " + giver + ".";
            resultB = "Os preparativos de " + ally + " receberão prioridade antes do pacto.";
            resultC = "O pacto passa a respeitar o ritmo de ambos, com compromissos graduais.";
        } else {
            problem = giver + " quer divulgar seus planos para reunir aliados; " + ally
                + " teme prometer mais do que os dois conseguem cumprir.";
            why = "Promessas podem atrair apoio, mas a confiança depende de compromissos possíveis de cumprir.";
            giverRequest = "Se ninguém souber do plano, ninguém vai se juntar a nós. Quero anunciar nossa intenção.";
            allyRequest = "Quero apoio também, mas prefiro preparar o primeiro passo antes de fazer promessas.";
            resultA = giver + " defenderá reunir apoio para ampliar o pacto.";
            resultB = ally + " defenderá preparação local antes de ampliar o pacto.";
            resultC = "Os dois concordam em anunciar apenas o próximo passo, sem prometer uma vitória.";
        }
        // The ids match the set that valid requires, but validity still depends on name lengths:
        // "Apoiar " plus a giver name over 93 characters exceeds the 100-character label limit.
        return new Dilemma(problem, why, giverRequest, allyRequest, List.of(
            new Option("SUPPORT_GIVER", "Apoiar " + giver, resultA),
            new Option("SUPPORT_ALLY", "Apoiar " + ally, resultB),
            new Option("MEDIATE", "Negociar um acordo", resultC)));
    }

    /**
     * Expects a quest with a social objective, which read guarantees. It returns at once when the
     * episode already carries a valid decision; otherwise it builds one, stores it in the episode
     * and description, and persists the quest.
     */
    static QuestModel ensureDilemma(Connection conn, String player, String id, QuestModel quest) throws SQLException {
        StoryArcService.Episode story = quest.getStoryEpisode();
        if (story != null && story.decision() != null && story.decision().valid()) return quest;
        SocialQuestService.Objective objective = quest.getSocialObjective();
        // An empty choice list means no resource is found, so a hash landing on theme 0 uses the
        // third theme's text.
        var decision = localDilemma(NpcNames.display(objective.npcId()), objective.targetName(),
            story == null ? 1 : story.chapter(), List.of());
        // Episodes with this arc title always keep the local dilemma. For others, the authored
        // version replaces it only if it passes valid; e.g. a premise longer than 320 characters
        // keeps the local one.
        if (story != null && story.premise() != null && story.goal() != null
            && !"A vigília dos arredores".equals(story.arcTitle())) {
            var authored = new Dilemma(story.premise(), story.goal(),
                NpcNames.display(objective.npcId()) + " pede: " + story.episode(),
                story.dialogue(),
                List.of(new Option("SUPPORT_GIVER", "Apoiar " + NpcNames.display(objective.npcId()),
                        "O pedido do solicitante orientará o próximo capítulo."),
                    new Option("SUPPORT_ALLY", "Apoiar " + objective.targetName(),
                        "A posição do interlocutor orientará o próximo capítulo."),
                    new Option("MEDIATE", "Negociar um acordo",
                        "As duas posições serão consideradas na próxima negociação.")));
            if (authored.valid()) decision = authored;
        }
        // A quest without an episode gets one from StoryArcService.quickEpisode, seeded with the
        // dilemma's problem text.
        if (story == null) {
            story = StoryArcService.quickEpisode(null, decision.problem());
        }
        // The episode's dialogue field is replaced by the ally's position, which view later
        // returns as the dialogue.
        quest.setStoryEpisode(new StoryArcService.Episode(story.arcTitle(), story.premise(),
            story.goal(), story.chapter(), story.episode(), story.consequence(),
            decision.allyPosition(), decision));
        quest.setDescription(story.arcTitle() + " • Capítulo " + story.chapter() + "\n"
            + decision.summary() + "\n" + objective.description()
            + " Ouça as posições, escolha uma resposta e retorne.");
        // Only ACTIVE rows are written, and the update count is ignored, so the returned quest may
        // differ from what is stored.
        try (PreparedStatement update = conn.prepareStatement("UPDATE active_quests SET quest_data=? "
            + "WHERE quest_id=? AND player_uuid=? AND status='ACTIVE'")) {
            update.setString(1, GSON.toJson(quest));
            update.setString(2, id);
            update.setString(3, player);
            update.executeUpdate();
        }
        return quest;
    }

    /**
     * Returns null when the quest is missing, has no episode or decision, or any error occurs. It
     * does not call ensureDilemma, so a quest without a decision shows nothing here.
     */
    public static View view(String player, String id) {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            QuestModel quest = read(conn, player, id);
            if (quest == null || quest.getStoryEpisode() == null || quest.getStoryEpisode().decision() == null) return null;
            return new View(quest.getStoryEpisode().decision(), result(conn, player, id),
                quest.getStoryEpisode().dialogue(), quest.getSocialObjective().targetName());
        } catch (Exception failure) { return null; }
    }

    /**
     * Appends the trust change that choose applies; the default branch covers MEDIATE and any
     * other id with +1 for each character.
     */
    public static String effect(Option option) {
        String outcome = option.outcome();
        return switch (option.id()) {
            case "SUPPORT_GIVER" -> outcome + " Confiança: +3 com o solicitante.";
            case "SUPPORT_ALLY" -> outcome + " Confiança: +3 com o interlocutor.";
            default -> outcome + " Confiança: +1 com cada personagem.";
        };
    }

    /**
     * Runs the world-side checks before touching the database, and turns every failure into a
     * player-facing message instead of an exception.
     */
    public static String choose(PlayerRef player, String npc, String id, String choice) {
        if (npc == null || !CollectionQuestService.nearNpc(player, npc)) {
            return "Aproxime-se do personagem e converse usando F para decidir.";
        }
        try {
            var world = Universe.get().getWorld(player.getWorldUuid());
            // The entity UUID is the text after the last ':' in the npc id, or the whole id if
            // there is no colon. A malformed UUID throws and is answered with the generic failure
            // message.
            var target = world == null ? null : world.getEntityRef(UUID.fromString(npc.substring(npc.lastIndexOf(':') + 1)));
            if (target == null || !target.isValid()) return "O personagem está indisponível.";
            var store = target.getStore();
            var entity = store.getComponent(target, NPCEntity.getComponentType());
            // Refuses when the entity is not an NPC, is dead, or has a blocked type or role.
            if (entity == null || store.getComponent(target, DeathComponent.getComponentType()) != null
                || NpcClassifier.isBlocked(entity.getNPCTypeId(), entity.getRoleName())) {
                return "Este personagem não pode participar da decisão.";
            }
            return choose(player.getUuid().toString(), npc, id, choice);
        } catch (Exception failure) {
            return "Não consegui registrar a decisão. Converse novamente.";
        }
    }

    /**
     * Does all the database work in one transaction. The npc must be the quest's social target
     * rather than the giver, and the player must already have a conversation row for that target.
     */
    static String choose(String player, String npc, String id, String choice) throws SQLException {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            conn.setAutoCommit(false);
            try {
                QuestModel quest = read(conn, player, id);
                if (quest == null || !npc.equals(quest.getSocialObjective().targetId())) {
                    return "Esta decisão não pertence a esta conversa.";
                }
                // This may build and store a dilemma inside the same transaction before the chosen
                // option is looked up.
                quest = ensureDilemma(conn, player, id, quest);
                Option option = quest.getStoryEpisode().decision().options().stream()
                    .filter(o -> o.id().equals(choice)).findFirst().orElse(null);
                if (option == null) return "Opção de decisão inválida.";
                try (PreparedStatement heard = conn.prepareStatement("SELECT 1 FROM quest_conversations "
                    + "WHERE quest_id=? AND target_id=?")) {
                    heard.setString(1, id);
                    heard.setString(2, npc);
                    try (ResultSet rows = heard.executeQuery()) { if (!rows.next()) return "Converse primeiro com o personagem indicado."; }
                }
                String selected = "Decisão: " + option.label() + ". " + effect(option);
                // With quest_id as the primary key, a second choice for the same quest inserts
                // nothing and gets the "already registered" reply, so the first decision stands.
                try (PreparedStatement insert = conn.prepareStatement("INSERT OR IGNORE INTO quest_decisions"
                    + "(quest_id,player_uuid,target_id,choice_id,outcome) VALUES (?,?,?,?,?)")) {
                    insert.setString(1, id); insert.setString(2, player); insert.setString(3, npc);
                    insert.setString(4, choice); insert.setString(5, selected);
                    if (insert.executeUpdate() == 0) return "Esta decisão já foi registrada.";
                }
                String giver = quest.getSocialObjective().npcId();
                // The choice was already matched to an option id, so the final else branch only
                // handles MEDIATE: +1 to both characters, against +3 to a single one.
                if (choice.equals("SUPPORT_GIVER")) trust(conn, player, giver, 3);
                else if (choice.equals("SUPPORT_ALLY")) trust(conn, player, npc, 3);
                else { trust(conn, player, giver, 1); trust(conn, player, npc, 1); }
                // The event is recorded for both characters, and each entry names the other party.
                NarrativeMemory.record(conn, player, giver, id, NarrativeMemory.Event.DECIDED,
                    GSON.toJson(Map.of("choice", choice, "outcome", selected,
                        "interlocutor", npc)));
                NarrativeMemory.record(conn, player, npc, id, NarrativeMemory.Event.DECIDED,
                    GSON.toJson(Map.of("choice", choice, "outcome", selected,
                        "requester", giver)));
                // Stores the decision text as the giver's arc branch; if the player has no arc row
                // for that giver, nothing changes.
                try (PreparedStatement update = conn.prepareStatement("UPDATE story_arcs SET branch=? "
                    + "WHERE player_uuid=? AND npc_id=?")) {
                    update.setString(1, selected); update.setString(2, player); update.setString(3, giver);
                    update.executeUpdate();
                }
                conn.commit();
                // Cached drafts for both characters are cleared only after the commit succeeds.
                QuestDraftService.invalidate(player, giver);
                QuestDraftService.invalidate(player, npc);
                return selected + " Retorne a " + NpcNames.display(giver) + " para concluir.";
            } catch (Exception failure) { conn.rollback(); throw failure; }
        }
    }

    /**
     * Trust changes go through RaceReputation for the named NPC.
     */
    private static void trust(Connection conn, String player, String npc, int points) throws SQLException {
        RaceReputation.change(conn, player, npc, points);
    }

    /**
     * Returns null when there is no ACTIVE row, the JSON is null, or the quest has no social
     * objective, so callers may use getSocialObjective without a null check.
     */
    private static QuestModel read(Connection conn, String player, String id) throws SQLException {
        try (PreparedStatement query = conn.prepareStatement("SELECT quest_data FROM active_quests "
            + "WHERE quest_id=? AND player_uuid=? AND status='ACTIVE'")) {
            query.setString(1, id); query.setString(2, player);
            try (ResultSet rows = query.executeQuery()) {
                QuestModel q = rows.next() ? GSON.fromJson(rows.getString(1), QuestModel.class) : null;
                return q == null || !q.hasSocialObjective() ? null : q;
            }
        }
    }

    /**
     * Returns the stored outcome text for the player's decision on this quest, or null when none
     * exists.
     */
    static String result(Connection conn, String player, String id) throws SQLException {
        try (PreparedStatement query = conn.prepareStatement("SELECT outcome FROM quest_decisions "
            + "WHERE player_uuid=? AND quest_id=?")) {
            query.setString(1, player); query.setString(2, id);
            try (ResultSet rows = query.executeQuery()) { return rows.next() ? rows.getString(1) : null; }
        }
    }

    /**
     * Looks at the player's most recent completed quest from this NPC that has a decision. It
     * narrows the list only if the arc is now exactly one chapter past that quest; otherwise, and
     * on any error, available comes back unchanged.
     */
    static List<QuestActionCatalog.Choice> nextChoices(String player, String npc,
                                                       List<QuestActionCatalog.Choice> available) {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
             PreparedStatement query = conn.prepareStatement("SELECT d.choice_id,d.target_id,q.quest_data "
                 + "FROM quest_decisions d JOIN active_quests q ON q.quest_id=d.quest_id "
                 + "WHERE d.player_uuid=? AND q.npc_id=? AND q.status='COMPLETED' ORDER BY q.rowid DESC LIMIT 1")) {
            query.setString(1, player); query.setString(2, npc);
            try (ResultSet rows = query.executeQuery()) {
                if (!rows.next()) return available;
                QuestModel quest = GSON.fromJson(rows.getString(3), QuestModel.class);
                // Example: a decision made in chapter 2 affects the next choices only while
                // StoryArcService.read reports chapter 3.
                if (quest.getStoryEpisode() == null || StoryArcService.read(player, npc).chapter()
                    != quest.getStoryEpisode().chapter() + 1) return available;
                String choice = rows.getString(1); String ally = rows.getString(2);
                // E.g. SUPPORT_ALLY with target X keeps only DEFEND_ALLY choices aimed at X. If
                // nothing matches, the full list is returned rather than an empty one.
                List<QuestActionCatalog.Choice> preferred = available.stream().filter(c -> switch (choice) {
                    case "SUPPORT_GIVER" -> c.action().equals("COLLECT_DELIVER");
                    case "SUPPORT_ALLY" -> c.action().equals("DEFEND_ALLY") && c.target().equals(ally);
                    case "MEDIATE" -> c.action().equals("TALK_TO_ALLY");
                    default -> false;
                }).toList();
                return preferred.isEmpty() ? available : preferred;
            }
        } catch (Exception failure) { return available; }
    }
}
