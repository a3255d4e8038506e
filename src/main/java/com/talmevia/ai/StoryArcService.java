package com.talmevia.ai;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * One story arc per player and NPC, stored from the first quest event. Each quest is an episode of
 * the arc's current chapter, and a completed quest moves the arc to the chapter after its own. Until
 * the first completion the arc is not established (the default is titled "A vigília dos
 * arredores"), and a completed quest may replace it with its own arc.
 */
public final class StoryArcService {
    private static final String DEFAULT_TITLE = "A vigília dos arredores";
    private static final String DEFAULT_PREMISE =
            "Faltas de recursos e criaturas rondando deixam a vizinhança inquieta.";
    private static final String DEFAULT_GOAL = "Manter a vizinhança segura e abastecida com a ajuda do jogador.";

    /** The story of one quest: its arc, the chapter it belongs to and, for talk quests, the dilemma. */
    public record Episode(String arcTitle, String premise, String goal, int chapter, String episode,
                          String consequence, String dialogue, SocialDecisionService.Dilemma decision) {}

    /** The arc as stored for a player and NPC; branch is the last recorded turn of events. */
    public record Context(String title, String premise, String goal, int chapter, boolean established,
                          String branch) {
        public String prompt() {
            return " ARCO NARRATIVO: " + title + " (capítulo " + chapter + "). Conflito: " + premise
                    + " Objetivo maior: " + goal + "."
                    + (branch == null ? "" : " Último desdobramento: " + branch)
                    + (established ? " Continue este arco." : " O arco ainda não foi estabelecido; proponha título, premissa e objetivo próprios.");
        }
    }

    private StoryArcService() {}

    static void initialize(Statement s) throws SQLException {
        s.execute("CREATE TABLE IF NOT EXISTS story_arcs(player_uuid TEXT NOT NULL,npc_id TEXT NOT NULL,"
                + "title TEXT NOT NULL,premise TEXT NOT NULL,goal TEXT NOT NULL,chapter INTEGER NOT NULL,"
                + "branch TEXT,established INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(player_uuid,npc_id))");
    }

    private static Context fresh() { return new Context(DEFAULT_TITLE, DEFAULT_PREMISE, DEFAULT_GOAL, 1, false, null); }

    /** The stored arc, or a not-yet-established first chapter when there is none or it cannot be read. */
    public static Context read(String player, String npc) {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
             PreparedStatement query = conn.prepareStatement("SELECT title,premise,goal,chapter,branch,established FROM story_arcs "
                     + "WHERE player_uuid=? AND npc_id=?")) {
            query.setString(1, player);
            query.setString(2, npc);
            try (ResultSet rows = query.executeQuery()) {
                return rows.next() ? new Context(rows.getString(1), rows.getString(2), rows.getString(3),
                        rows.getInt(4), rows.getInt(6) == 1, rows.getString(5)) : fresh();
            }
        } catch (SQLException failure) {
            return fresh();
        }
    }

    /** The episode of a quest made without the AI, in the arc's current chapter. */
    public static Episode localEpisode(Context context, String giverId, QuestActionCatalog.Choice selected,
                                       List<QuestActionCatalog.Choice> choices) {
        Context arc = context == null ? fresh() : context;
        String giverName = NpcNames.display(giverId);
        boolean hunt = selected.target().equals("NEUTRAL_ANIMAL");
        String episode = switch (selected.action()) {
            case "COLLECT_DELIVER" -> giverName + " precisa de " + selected.quantity() + " " + selected.label()
                    + " para manter os preparativos em dia.";
            case "KILL" -> giverName + (hunt ? " pede que você cace " : " pede que você afaste ") + selected.quantity()
                    + " " + selected.label() + (hunt ? " para o sustento." : " dos arredores.");
            case "DEFEND_ALLY" -> selected.target().equals(giverId) ? giverName + " teme ser atacado e pede sua proteção."
                    : giverName + " teme que " + selected.label() + " seja atacado e pede sua proteção.";
            default -> giverName + " e " + selected.label() + " discordam sobre o próximo passo da vizinhança.";
        };
        String consequence = switch (selected.action()) {
            case "COLLECT_DELIVER" -> "A reserva de " + giverName + " cresce e o próximo capítulo pode começar.";
            case "KILL" -> hunt ? "O sustento de " + giverName + " fica garantido." : "Os caminhos ficam mais seguros para " + giverName + ".";
            case "DEFEND_ALLY" -> selected.label() + " sobrevive e passa a confiar em você.";
            default -> "Sua escolha orienta o próximo capítulo do acordo.";
        };
        SocialDecisionService.Dilemma decision = selected.action().equals("TALK_TO_ALLY")
                ? SocialDecisionService.localDilemma(giverName, selected.label(), arc.chapter(), choices)
                : null;
        String dialogue = decision == null ? giverName + ": conto com você." : decision.allyPosition();
        return new Episode(arc.title(), arc.premise(), arc.goal(), arc.chapter(), episode, consequence, dialogue, decision);
    }

    /** An episode for a quest that has none, seeded with a problem as its premise. */
    public static Episode quickEpisode(Context context, String problem) {
        Context arc = context == null ? fresh() : context;
        return new Episode(arc.title(), problem, arc.goal(), arc.chapter(),
                "Uma conversa decide o próximo passo.", "Sua escolha orienta o próximo capítulo.", null, null);
    }

    /**
     * Any quest event stores the arc if it has no row yet; a completed quest establishes it and moves
     * it to the chapter after the quest's own. Runs inside the caller's transaction on its connection.
     */
    static void recordQuest(Connection conn, String player, String npc, QuestModel model, String questId,
                            NarrativeMemory.Event event) throws SQLException {
        boolean completed = event == NarrativeMemory.Event.COMPLETED;
        Episode episode = model == null ? null : model.getStoryEpisode();
        int chapter;
        if (episode != null) chapter = episode.chapter();
        else {
            try (PreparedStatement query = conn.prepareStatement("SELECT chapter FROM story_arcs WHERE player_uuid=? AND npc_id=?")) {
                query.setString(1, player);
                query.setString(2, npc);
                try (ResultSet rows = query.executeQuery()) { chapter = rows.next() ? rows.getInt(1) : 1; }
            }
        }
        // On completion the quest's arc replaces one not yet established or still the default; an
        // established arc with its own title keeps it.
        String replaces = "excluded.established=1 AND (story_arcs.established=0 OR story_arcs.title=?8)";
        try (PreparedStatement upsert = conn.prepareStatement("INSERT INTO story_arcs(player_uuid,npc_id,title,premise,goal,chapter,established) "
                + "VALUES (?,?,?,?,?,?,?) ON CONFLICT(player_uuid,npc_id) DO UPDATE SET "
                + "chapter=MAX(story_arcs.chapter,excluded.chapter),"
                + "premise=CASE WHEN " + replaces + " THEN excluded.premise ELSE story_arcs.premise END,"
                + "goal=CASE WHEN " + replaces + " THEN excluded.goal ELSE story_arcs.goal END,"
                + "title=CASE WHEN " + replaces + " THEN excluded.title ELSE story_arcs.title END,"
                + "established=MAX(story_arcs.established,excluded.established)")) {
            upsert.setString(1, player);
            upsert.setString(2, npc);
            upsert.setString(3, episode == null || episode.arcTitle() == null ? DEFAULT_TITLE : episode.arcTitle());
            upsert.setString(4, episode == null || episode.premise() == null ? DEFAULT_PREMISE : episode.premise());
            upsert.setString(5, episode == null || episode.goal() == null ? DEFAULT_GOAL : episode.goal());
            upsert.setInt(6, completed ? chapter + 1 : chapter);
            upsert.setInt(7, completed ? 1 : 0);
            upsert.setString(8, DEFAULT_TITLE);
            upsert.executeUpdate();
        }
    }
}
