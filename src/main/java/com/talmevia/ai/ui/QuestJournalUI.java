/*
 * Opens an interactive quest journal page on a player's entity, either unfiltered or focused on
 * one NPC, one quest, or the quest ids of a conversation. The page registers itself with
 * NpcConversationService when constructed and unregisters on dismiss. build loads the player's
 * journal quests from DatabaseManager, applies the focus filters and renders one row per quest,
 * with progress text, social decision choices and buttons. Each button is bound to an event
 * carrying Action, QuestId and Choice. handleDataEvent decodes these into JournalEvent and checks
 * the ids against the rows last rendered. It then performs accept, deliver, decide or cancel,
 * stores feedback and the pending cancellation, and rebuilds so the next build shows the outcome.
 */
package com.talmevia.ai.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.ai.CollectionQuestService;
import com.talmevia.ai.DatabaseManager;
import com.talmevia.ai.KillQuestService;
import com.talmevia.ai.NarrativeMemory;
import com.talmevia.ai.NpcConversationService;
import com.talmevia.ai.NpcNames;
import com.talmevia.ai.RaceReputation;
import com.talmevia.ai.SocialDecisionService;
import com.talmevia.ai.SocialQuestService;

import java.util.List;

public final class QuestJournalUI {
    private static final String PAGE_LAYOUT = "QuestJournal.ui";

    private QuestJournalUI() {
    }

    public static void abrir(PlayerRef playerRef) {
        abrir(playerRef, null, null);
    }

    public static void abrir(PlayerRef playerRef, String npcId, String questId) {
        abrir(playerRef, npcId, questId, List.of());
    }

    /**
     * List.copyOf snapshots the caller's list, so later changes to it do not alter the page's
     * filter.
     */
    public static void abrirConversa(PlayerRef playerRef, List<String> quests) {
        abrir(playerRef, null, null, List.copyOf(quests));
    }

    public static void abrirConversa(PlayerRef playerRef, List<String> quests, String interlocutor) {
        abrir(playerRef, interlocutor, null, List.copyOf(quests));
    }

    /**
     * Each guard returns without opening anything: no PlayerRef, a missing or stale entity
     * reference, no Player component, or no page manager.
     */
    private static void abrir(PlayerRef playerRef, String npcId, String questId, List<String> conversations) {
        if (playerRef == null) return;
        Ref<EntityStore> playerEntity = playerRef.getReference();
        if (playerEntity == null || !playerEntity.isValid()) return;
        Store<EntityStore> store = playerEntity.getStore();
        Player player = store.getComponent(playerEntity, Player.getComponentType());
        if (player == null) return;
        PageManager pageManager = player.getPageManager();
        if (pageManager != null) {
            pageManager.openCustomPage(playerEntity, store, new QuestJournalPage(playerRef, npcId, questId, conversations));
        }
    }

    /**
     * The keys match those put into EventData in build. The keep and refresh buttons send only
     * Action.
     */
    public static final class JournalEvent {
        public static final BuilderCodec<JournalEvent> CODEC = BuilderCodec.builder(JournalEvent.class, JournalEvent::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (data, value) -> data.action = value, data -> data.action).add()
                .append(new KeyedCodec<>("QuestId", Codec.STRING), (data, value) -> data.questId = value, data -> data.questId).add()
                .append(new KeyedCodec<>("Choice", Codec.STRING), (data, value) -> data.choice = value, data -> data.choice).add()
                .build();

        private String action;
        private String questId;
        private String choice;
    }

    private static final class QuestJournalPage extends InteractiveCustomUIPage<JournalEvent> {
        private final String npcId;
        private final String questId;
        private final List<String> conversations;
        /**
         * Rows from the last build. Incoming quest ids are checked against this list, so only
         * quests the player was shown can be acted on. Until the first build it is empty and no
         * quest id matches.
         */
        private List<DatabaseManager.JournalQuest> displayedQuests = List.of();
        /**
         * Quest id waiting for confirmation. It is set by requestCancel and cleared by refresh,
         * keep, accept, deliver and confirmCancel. build also clears it once that quest is no
         * longer listed.
         */
        private String pendingCancellation;
        /**
         * When non-null, this replaces the default footer hint. It stays across rebuilds until an
         * action replaces or clears it.
         */
        private String feedback;

        private QuestJournalPage(PlayerRef playerRef, String npcId, String questId, List<String> conversations) {
            super(playerRef, CustomPageLifetime.CanDismiss, JournalEvent.CODEC);
            this.npcId = npcId;
            this.questId = questId;
            this.conversations = conversations;
            // Registers this exact page instance under the NPC id. onDismiss passes the same
            // playerRef, npcId and instance back to close it.
            NpcConversationService.attach(playerRef, npcId, this);
        }

        @Override
        public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
            NpcConversationService.closed(playerRef, npcId, this);
        }

        @Override
        public void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events, Store<EntityStore> store) {
            commands.append(PAGE_LAYOUT);
            commands.set("#RaceReputation.Text", RaceReputation.overview(playerRef.getUuid().toString()));
            if (npcId != null) commands.set("#Header.Text", "MISSÃO DESTE NPC");
            // Set after the NPC header, so conversation mode wins when both apply. For example, an
            // npcId with a non-empty conversation list shows the conversation header.
            if (!conversations.isEmpty()) commands.set("#Header.Text", "CONVERSA DE MISSÃO");
            List<DatabaseManager.JournalQuest> quests = DatabaseManager.listarMissoesDoDiario(playerRef.getUuid().toString());
            // The two filters stack. A questId keeps only rows with that id, and a conversation
            // list then removes any row not in it.
            if (questId != null) {
                quests = quests.stream().filter(quest -> questId.equals(quest.questId())).toList();
            }
            if (!conversations.isEmpty()) {
                quests = quests.stream().filter(quest -> conversations.contains(quest.questId())).toList();
            }
            // Stored before rendering, so the event handler validates against exactly the rows
            // shown here.
            displayedQuests = quests;
            // Label precedence is conversation first, then the unfiltered count, then the per-NPC
            // count with the NPC's display name.
            commands.set("#QuestCount.Text", !conversations.isEmpty() ? "Missões desta conversa: " + quests.size()
                    : npcId == null
                    ? "Missões: " + quests.size() : "Missões com " + NpcNames.display(npcId) + ": " + quests.size());
            for (int i = 0; i < quests.size(); i++) {
                commands.append("#QuestList", "QuestJournalRow.ui");
                // Row selectors are addressed by position. The third quest, for example, gets
                // "#QuestList[2] #Title.Text".
                String prefix = "#QuestList[" + i + "] ";
                DatabaseManager.JournalQuest quest = quests.get(i);
                commands.set(prefix + "#Title.Text", safe(NpcNames.inText(quest.missionName(), quest.npcId())));
                commands.set(prefix + "#Npc.Text", "Pedido de " + NpcNames.display(quest.npcId())
                        + " • " + NarrativeMemory.label(playerRef.getUuid().toString(), quest.npcId()));
                commands.set(prefix + "#Description.Text", safe(NpcNames.inText(quest.description(), quest.npcId())));
                commands.set(prefix + "#Npc.Text", "Pedido de " + NpcNames.display(quest.npcId())
                        + " • " + RaceReputation.summary(playerRef.getUuid().toString(), quest.npcId()));
                // A decision view is fetched only for social quests, so a non-null decision also
                // means socialObjective is non-null in the checks below.
                SocialDecisionService.View decision = quest.socialObjective() == null ? null
                        : SocialDecisionService.view(playerRef.getUuid().toString(), quest.questId());
                // Choices are shown only while no option is selected, the quest belongs to this
                // conversation, and its social target is the NPC being spoken to.
                boolean deciding = decision != null
                        && decision.selected() == null
                        && conversations.contains(quest.questId())
                        && quest.socialObjective().targetId().equals(npcId);
                commands.set(prefix + "#Decision.Visible", deciding);
                if (deciding) {
                    commands.set(prefix + "#Dialogue.Text", decision.targetName() + ": “" + decision.dialogue() + "”");
                    // Each option index i fills #Choice i and #Outcome i and binds #Choice i to a
                    // decide event with that option's id.
                    for (int optionIndex = 0; optionIndex < decision.dilemma().options().size(); optionIndex++) {
                        SocialDecisionService.Option option = decision.dilemma().options().get(optionIndex);
                        commands.set(prefix + "#Choice" + optionIndex + ".Text", option.label());
                        commands.set(prefix + "#Outcome" + optionIndex + ".Text", SocialDecisionService.effect(option));
                        events.addEventBinding(CustomUIEventBindingType.Activating, prefix + "#Choice" + optionIndex,
                                EventData.of("Action", "decide").append("QuestId", quest.questId())
                                        .append("Choice", option.id()));
                    }
                }
                commands.set(prefix + "#Details.Text", "Estado: " + statusLabel(quest.status())
                        + "   Risco: " + safe(quest.riskLevel())
                        + "   Recompensa: " + safe(quest.rewardItemId()));
                // Progress precedence is social objective, then a valid kill objective, then the
                // collection objective.
                commands.set(prefix + "#Progress.Text", quest.socialObjective() != null
                        ? SocialQuestService.progress(quest)
                        : quest.killObjective() != null && quest.killObjective().valid()
                        ? KillQuestService.progress(quest)
                        : CollectionQuestService.progress(playerRef, quest.objective()));
                boolean supported = quest.supported();
                // Once an option has been chosen, the progress line shows the selected text plus a
                // prompt to return to the quest giver.
                if (decision != null && decision.selected() != null) {
                    commands.set(prefix + "#Progress.Text", decision.selected() + " Retorne a "
                            + NpcNames.display(quest.npcId()) + ".");
                }
                // Quests from golem givers override the NPC line. Active ones remove the two
                // proximity sentences from the progress and add a note to finish through the
                // journal. Any other status gets a hint to cancel.
                boolean hostileGiver = DatabaseManager.isGolemQuestGiver(quest.npcId());
                if (hostileGiver) {
                    commands.set(prefix + "#Npc.Text", "Missão antiga de golem (emissor hostil desativado)");
                    if ("ACTIVE".equals(quest.status())) {
                        String progress = quest.socialObjective() != null ? SocialQuestService.progress(quest)
                                : quest.killObjective() != null && quest.killObjective().valid()
                                ? KillQuestService.progress(quest)
                                : CollectionQuestService.progress(playerRef, quest.objective());
                        progress = progress.replace("Volte ao NPC para concluir (até 5 blocos).", "")
                                .replace("Entregue ao NPC a até 5 blocos.", "");
                        commands.set(prefix + "#Progress.Text", progress + " Conclua pelo diário, sem se aproximar do golem.");
                    } else commands.set(prefix + "#Progress.Text", "Esta oferta veio de uma criatura hostil. Cancele e procure um NPC amigável.");
                }
                // Only quests with neither a kill nor a social objective are labelled "Entregar".
                // The rest are labelled "Concluir".
                commands.set(prefix + "#Deliver.Text", quest.killObjective() == null && quest.socialObjective() == null
                        ? "Entregar" : "Concluir");
                // Accept needs a supported quest, a non-hostile giver and pending status. Deliver
                // is hidden in conversation mode and needs an active, supported quest.
                commands.set(prefix + "#Accept.Visible", supported && !hostileGiver && "PENDING_ACCEPTANCE".equals(quest.status()));
                commands.set(prefix + "#Deliver.Visible", conversations.isEmpty() && supported && "ACTIVE".equals(quest.status()));
                // Bindings are added even when a button is hidden. handleDataEvent looks the quest
                // up again and checks supported() before acting.
                events.addEventBinding(CustomUIEventBindingType.Activating, prefix + "#Accept",
                        EventData.of("Action", "accept").append("QuestId", quest.questId()));
                events.addEventBinding(CustomUIEventBindingType.Activating, prefix + "#Deliver",
                        EventData.of("Action", "deliver").append("QuestId", quest.questId()));
                events.addEventBinding(CustomUIEventBindingType.Activating, prefix + "#Cancel",
                        EventData.of("Action", "requestCancel").append("QuestId", quest.questId()));
            }
            // The confirmation dialog appears only if the pending quest is still in the rendered
            // list. Otherwise the pending id is dropped, so a stale id cannot be confirmed later.
            DatabaseManager.JournalQuest pending = quests.stream()
                    .filter(quest -> quest.questId().equals(pendingCancellation)).findFirst().orElse(null);
            commands.set("#Confirmation.Visible", pending != null);
            if (pending != null) {
                commands.set("#ConfirmationText.Text", "Cancelar a missão “"
                        + safe(NpcNames.inText(pending.missionName(), pending.npcId())) + "”? Sem recompensa.");
                events.addEventBinding(CustomUIEventBindingType.Activating, "#ConfirmCancel",
                        EventData.of("Action", "confirmCancel").append("QuestId", pending.questId()));
            } else pendingCancellation = null;
            events.addEventBinding(CustomUIEventBindingType.Activating, "#KeepQuest",
                    EventData.of("Action", "keep"));
            events.addEventBinding(CustomUIEventBindingType.Activating, "#Refresh", EventData.of("Action", "refresh"));
            // Footer precedence is feedback first, then an empty-list hint that depends on NPC
            // focus, then the general instructions.
            if (feedback != null) commands.set("#Footer.Text", feedback);
            else if (quests.isEmpty()) commands.set("#Footer.Text", npcId == null
                    ? "Aproxime-se de um NPC para receber uma missão."
                    : "Converse novamente com este NPC para receber outro pedido.");
            else commands.set("#Footer.Text", "Aceite, cumpra o objetivo e volte ao NPC para receber a recompensa. Atualize para ver o progresso.");
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, JournalEvent data) {
            // Clears messages and any pending cancellation. The rebuild at the end reloads quests
            // from the database.
            if ("refresh".equals(data.action)) {
                feedback = null;
                pendingCancellation = null;
            } else if ("decide".equals(data.action)) {
                // A choice counts only if the quest is in this conversation and the displayed
                // row's social target equals this page's NPC.
                boolean valid = conversations.contains(data.questId) && displayedQuests.stream()
                        .anyMatch(q -> q.questId().equals(data.questId) && q.socialObjective() != null
                                && q.socialObjective().targetId().equals(npcId));
                if (valid) feedback = SocialDecisionService.choose(playerRef, npcId, data.questId, data.choice);
            } else if ("accept".equals(data.action) || "deliver".equals(data.action)) {
                // Unknown ids and unsupported quests get the generic unavailable message instead
                // of reaching the database or delivery service.
                DatabaseManager.JournalQuest selected = displayedQuests.stream()
                        .filter(quest -> quest.questId().equals(data.questId)).findFirst().orElse(null);
                pendingCancellation = null;
                if (selected != null && selected.supported()) {
                    if ("accept".equals(data.action)) {
                        feedback = DatabaseManager.aceitarMissaoPendente(playerRef.getUuid().toString(), selected.questId())
                                ? "Missão aceita! Cumpra o objetivo e volte ao NPC."
                                : "Não foi possível aceitar. Atualize a lista e tente novamente.";
                    } else {
                        feedback = CollectionQuestService.deliver(playerRef, selected.npcId(), selected.questId());
                    }
                } else {
                    feedback = "Missão indisponível ou sem objetivo válido. Atualize o diário.";
                }
                // The result is sent to chat as well as shown in the footer.
                playerRef.sendMessage(Message.raw("[InfinityQuest] " + feedback));
            } else if ("requestCancel".equals(data.action)) {
                // Only a quest id currently displayed can start a cancellation. Any other id
                // changes nothing.
                if (displayedQuests.stream().anyMatch(quest -> quest.questId().equals(data.questId))) {
                    pendingCancellation = data.questId;
                    feedback = null;
                }
            } else if ("keep".equals(data.action)) {
                pendingCancellation = null;
                feedback = null;
            } else if ("confirmCancel".equals(data.action) && pendingCancellation != null
                    && pendingCancellation.equals(data.questId)) {
                String questId = pendingCancellation;
                // Cleared before the database call, so the dialog closes whether or not the
                // cancellation succeeds.
                pendingCancellation = null;
                boolean cancelled = DatabaseManager.cancelarMissao(playerRef.getUuid().toString(), questId);
                feedback = cancelled
                        ? "Missão cancelada. Sua reputação foi mantida."
                        : "Não foi possível cancelar. A missão pode ter mudado de estado; tente novamente.";
            }
            // Every event ends here, including unrecognised actions, so the page always re-renders
            // with the current feedback and state.
            rebuild();
        }

        /**
         * Any status other than PENDING_ACCEPTANCE, null included, is shown as "Ativa".
         */
        private static String statusLabel(String status) {
            return "PENDING_ACCEPTANCE".equals(status) ? "Pendente" : "Ativa";
        }

        /**
         * Null or blank text becomes a dash, so a label is never left empty.
         */
        private static String safe(String text) {
            return text == null || text.isBlank() ? "—" : text;
        }
    }
}
