/*
 * Handles a player's request for a quest from an NPC: it either sends the player back to an
 * existing active or pending quest, or generates, stores and offers a new one. Requests are
 * deduplicated per player and NPC through the generating set, and they run one at a time on a
 * single daemon worker with a bounded queue, off the caller's thread. Generation prefers a stored
 * draft, then the AI service within what remains of an eight-second deadline, then a local
 * proposal. The result is compiled against choices built from the captured environment. Accept,
 * decline and delivery calls report back through chat.
 */
package com.talmevia.ai;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.ai.ui.QuestOfferUI;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NPCInteractionManager {
    private static final String URL = "jdbc:sqlite:hytale_ai_quests.db";
    private static final Gson gson = new Gson();
    /**
     * Holds player:npc keys for requests that are queued or running; a key stays held from
     * submission until the worker finishes or the submission is rejected.
     */
    private static final Set<String> generating = ConcurrentHashMap.newKeySet();
    /**
     * One worker and at most eight waiting tasks; AbortPolicy rejects any further submission
     * instead of running it on the caller's thread, and the daemon thread does not keep the JVM
     * alive.
     */
    private static final ThreadPoolExecutor GENERATION = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8),
            task -> {
                Thread thread = new Thread(task, "InfinityQuest-generation");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * Interrupts the worker and drops queued tasks; the worker's interrupt and isShutdown checks
     * then keep an unfinished request from storing a quest.
     */
    public static void shutdown() {
        GENERATION.shutdownNow();
        generating.clear();
    }

    /**
     * Uses the same player:npc key format as interagirComNPC.
     */
    static boolean isGenerating(String player, String npc) {
        return generating.contains(player + ":" + npc);
    }

    private static String nomeExibicao(String npcId) {
        return NpcNames.display(npcId);
    }

    /**
     * Sends each line as its own raw chat message; when the mod core isn't initialised or the
     * player is offline, only a console note is printed.
     */
    static void falarComJogador(String playerUuid, String... linhas) {
        PlayerRef player = HytaleModCore.getInstance() == null
                ? null
                : HytaleModCore.getInstance().getPlayerByUuid(playerUuid);
        if (player == null) {
            System.out.println("[InfinityQuest] (jogador " + playerUuid + " não está online pra receber a mensagem no chat)");
            return;
        }
        for (String linha : linhas) {
            player.sendMessage(Message.raw(linha));
        }
    }

    public static void interagirComNPC(String playerUuid, String npcId) {
        // The deadline is taken at request time, so time spent waiting in the queue also counts
        // against the eight seconds.
        long deadline = System.nanoTime() + 8_000_000_000L;
        String key = playerUuid + ":" + npcId;
        // A second request for the same pair while one is pending is dropped silently.
        if (!generating.add(key)) {
            return;
        }
        try {
            GENERATION.execute(() -> {
                try {
                    processarInteracao(playerUuid, npcId, deadline);
                } finally {
                    // Runs after every attempt, whatever the outcome, and before the key is
                    // released so that a new request can start.
                    QuestOfferUI.preparationFailed(playerUuid, npcId);
                    generating.remove(key);
                }
            });
        } catch (RejectedExecutionException busy) {
            // Releasing the key on rejection lets the player try again once the queue drains.
            generating.remove(key);
            System.out.println("[InfinityQuest] Fila de histórias ocupada; pedido adiado.");
        }
    }

    /**
     * Stops early if the worker was interrupted or the player has gone offline; NPCs without a
     * registered archetype, with a blocked archetype, or registered as golem quest givers get
     * nothing.
     */
    private static void processarInteracao(String playerUuid, String npcId, long deadline) {
        if (Thread.currentThread().isInterrupted()
                || HytaleModCore.getInstance().getPlayerByUuid(playerUuid) == null) {
            return;
        }
        System.out.println("\n[Mundo] Jogador " + playerUuid + " solicitou uma missão ao NPC: " + npcId);
        String nomeNpc = nomeExibicao(npcId);
        String archetype = DatabaseManager.obterArquétipoNpc(npcId);
        if (archetype == null) {
            System.out.println("[Segurança] NPC '" + npcId + "' não está registrado como quest-giver. Interação ignorada.");
            return;
        }
        // Arquétipos bloqueados e golems do jogador não geram novas quests por fala.
        if (NpcClassifier.isBlocked(archetype) || DatabaseManager.isGolemQuestGiver(npcId)) {
            return;
        }
        System.out.println("[Segurança] Arquétipo validado pelo servidor: " + archetype);
        int reputacaoAtual = RaceReputation.forNpc(playerUuid, npcId);
        System.out.println("Reputação atual com " + npcId + ": " + reputacaoAtual + " pontos.");
        String camadaNome = "História pessoal e local, complementar ao cânone";
        String escopoNarrativo = "um pedido concreto deste personagem, respeitando sua memória com o jogador";

        // Matches quests held by this NPC id or by its narrative type id; the ordering puts ACTIVE
        // rows first and only the first row is used, so when both an active and a pending quest
        // exist, the active one wins.
        String sqlSelect =
                "SELECT quest_id, quest_data, status FROM active_quests "
                + "WHERE player_uuid = ? AND (npc_id = ? OR npc_id = (SELECT type_id FROM narrative_characters WHERE npc_id = ?)) "
                + "AND status IN ('ACTIVE', 'PENDING_ACCEPTANCE') "
                + "ORDER BY CASE status WHEN 'ACTIVE' THEN 0 ELSE 1 END";

        try (Connection conn = DriverManager.getConnection(URL)) {
            try (PreparedStatement pstmt = conn.prepareStatement(sqlSelect)) {
                pstmt.setString(1, playerUuid);
                pstmt.setString(2, npcId);
                pstmt.setString(3, npcId);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    String questId = rs.getString("quest_id");
                    String status = rs.getString("status");
                    String questDataJson = rs.getString("quest_data");

                    QuestModel missaoExistente = gson.fromJson(questDataJson, QuestModel.class);
                    // A pending quest is offered again instead of a new one being generated.
                    if ("PENDING_ACCEPTANCE".equals(status)) {
                        System.out.println("[" + nomeNpc + "]: Ainda a pensar? " + missaoExistente.getMissionName());
                        QuestOfferUI.offer(playerUuid, questId);
                        return;
                    }
                    // An active quest that carries a battle plan is handed back to the battle
                    // director on each visit.
                    if (missaoExistente.getBattlePlan() != null) {
                        BattleDirector.accepted(playerUuid, questId);
                    }
                    System.out.println("[" + nomeNpc + "]: Ainda estás a trabalhar naquilo? Vai lá resolver isto!");
                    System.out.println("Missão Ativa: " + missaoExistente.getMissionName() + " - " + missaoExistente.getDescription());
                    QuestOfferUI.journal(playerUuid, npcId, questId);
                    return;
                }

                // Reached only when no open quest exists; the preparing UI and chat notice go out
                // before the remaining checks.
                QuestOfferUI.preparing(playerUuid, npcId);
                falarComJogador(playerUuid, nomeNpc + " está preparando um pedido para você...");
                System.out.println("[" + nomeNpc + "]: Olá, viajante! Tenho um assunto para ti. (A consultar a IA local...)");

                // Only individual NPC identities start new stories.
                if (!NpcIdentity.individual(npcId)) {
                    falarComJogador(playerUuid, "Aproxime-se de um personagem para iniciar uma nova história individual.");
                    return;
                }
                NarrativeDirector.Plan narrativePlan = NarrativeDirector.plan(playerUuid, npcId);
                LocalQuestEnvironment.Snapshot environment =
                        LocalQuestEnvironment.capture(playerUuid, npcId);
                List<QuestActionCatalog.Choice> choices =
                        QuestActionCatalog.available(playerUuid, npcId, reputacaoAtual, environment);
                // An empty choice list means nothing near the NPC can support a quest, so no
                // generation is attempted.
                if (choices.isEmpty()) {
                    falarComJogador(
                            playerUuid,
                            "Não encontrei recursos ou alvos próximos para um pedido agora. Explore os arredores e tente novamente.");
                    return;
                }
                String prompt = "Crie um pedido para " + nomeNpc
                        + ", de arquétipo " + NpcNames.display(archetype) + ". "
                        + camadaNome + ". " + escopoNarrativo
                        + QuestActionCatalog.prompt(choices)
                        + narrativePlan.prompt();

                // A stored draft for this player, NPC and choice set is used first; the AI is
                // asked only when there is none, with the remaining milliseconds, never negative:
                // for example, 3 seconds already spent leaves 5000.
                JsonObject proposal = QuestDraftService.take(playerUuid, npcId, choices);
                if (proposal == null) {
                    proposal = AIService.pedirPlanoParaIA(
                            prompt,
                            QuestActionCatalog.schema(choices),
                            Math.max(0L, (deadline - System.nanoTime()) / 1_000_000L));
                }
                // Checked after the possibly slow AI call, so a shutdown or interrupt in the
                // meantime stores nothing.
                if (Thread.currentThread().isInterrupted() || GENERATION.isShutdown()) {
                    return;
                }
                if (proposal == null) {
                    // Local fallback when neither a draft nor the AI produced a proposal.
                    proposal = QuestActionCatalog.localProposal(choices);
                }

                if (proposal != null) {
                    QuestModel novaMissao;
                    try {
                        // A proposal the compiler rejects with IllegalArgumentException is
                        // replaced by the local proposal; if that also fails, the exception
                        // reaches the outer catch and only a log line results.
                        novaMissao = QuestActionCatalog.compile(
                                proposal, choices, npcId, reputacaoAtual, narrativePlan,
                                environment.equipment());
                    } catch (IllegalArgumentException invalid) {
                        System.err.println("[InfinityQuest] " + invalid.getMessage());
                        novaMissao = QuestActionCatalog.compile(
                                QuestActionCatalog.localProposal(choices),
                                choices, npcId, reputacaoAtual, narrativePlan,
                                environment.equipment());
                    }

                    String jsonString = gson.toJson(novaMissao);
                    String questId = "quest_" + UUID.randomUUID();

                    // Stored first, then the pair's drafts are discarded, then the offer is shown,
                    // so the offer always refers to a persisted quest.
                    DatabaseManager.salvarMissaoAtiva(playerUuid, npcId, questId, jsonString);
                    QuestDraftService.invalidate(playerUuid, npcId);

                    System.out.println("[" + nomeNpc + "]: Aceitas esta tarefa?");
                    System.out.println("Nova Missão Atribuída: " + novaMissao.getMissionName());
                    System.out.println("Detalhes: " + novaMissao.getDescription());
                    System.out.println("Recompensa Mecânica (Garantida pelo Motor): " + novaMissao.getRewardItemId());
                    System.out.println("Risco: " + novaMissao.getRiskLevel());
                    QuestOfferUI.offer(playerUuid, questId);
                } else {
                    falarComJogador(
                            playerUuid,
                            "[" + nomeNpc + "]: \"Desculpa, não consigo pensar em nada agora... tenta de novo daqui a pouco.\"");
                }
            }
        } catch (Exception e) {
            // Database and generation errors end the request with a console message; the finally
            // block in interagirComNPC still runs.
            System.err.println("[Erro] Falha ao gerir a interação com o NPC: " + e.getMessage());
        }
    }

    /**
     * Looks up the owning NPC only for its display name and for draft cleanup, showing NPC when
     * none is found; the database decides whether this player has that pending quest, and drafts
     * are cleared only after a successful accept.
     */
    public static void aceitarMissao(String playerUuid, String questId) {
        String npcId = DatabaseManager.obterNpcIdPorQuestId(questId);
        String nomeNpc = npcId != null ? nomeExibicao(npcId) : "NPC";
        boolean ok = DatabaseManager.aceitarMissaoPendente(playerUuid, questId);
        if (ok) {
            QuestDraftService.invalidate(playerUuid, npcId);
            System.out.println("[" + nomeNpc + "]: Missão " + questId + " aceita!");
            falarComJogador(playerUuid, "[" + nomeNpc + "]: \"Boa sorte nessa tarefa!\" (missão aceita)");
        } else {
            System.out.println("Nenhuma missão pendente '" + questId + "' encontrada pra aceitar.");
            falarComJogador(playerUuid, "Não encontrei essa missão pendente pra aceitar. Confere o ID.");
        }
    }

    /**
     * Mirrors aceitarMissao for declining a pending quest.
     */
    public static void recusarMissao(String playerUuid, String questId) {
        String npcId = DatabaseManager.obterNpcIdPorQuestId(questId);
        String nomeNpc = npcId != null ? nomeExibicao(npcId) : "NPC";
        boolean ok = DatabaseManager.recusarMissaoPendente(playerUuid, questId);
        if (ok) {
            QuestDraftService.invalidate(playerUuid, npcId);
            System.out.println("[" + nomeNpc + "]: Missão " + questId + " recusada.");
            falarComJogador(playerUuid, "[" + nomeNpc + "]: \"Tudo bem, talvez outra hora.\" (missão recusada)");
        } else {
            System.out.println("Nenhuma missão pendente '" + questId + "' encontrada pra recusar.");
            falarComJogador(playerUuid, "Não encontrei essa missão pendente pra recusar. Confere o ID.");
        }
    }

    /**
     * Does nothing for an offline player; otherwise the text returned by the collection delivery
     * is sent to chat.
     */
    public static void concluirMissao(String playerUuid, String npcId, String questId) {
        PlayerRef player = HytaleModCore.getInstance().getPlayerByUuid(playerUuid);
        if (player == null) return; // jogador não está online
        falarComJogador(playerUuid, CollectionQuestService.deliver(player, npcId, questId));
    }
}
