/*
 * Opens the quest pages for a player found by UUID string: a waiting or failure page while an
 * offer is being prepared, the accept/decline offer page, and the journal. Each public entry point
 * resolves the player, then queues the page work on that player's world thread. Inside the task it
 * checks again that the same PlayerRef is still registered and still in the same world before
 * touching the entity store. A waiting page opened by preparing can later be replaced by
 * preparationFailed or offer for the same NPC. Both page types register with
 * NpcConversationService when built and report back when dismissed.
 */
package com.talmevia.ai.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.ai.CollectionQuestService;
import com.talmevia.ai.DatabaseManager;
import com.talmevia.ai.HytaleModCore;
import com.talmevia.ai.NarrativeMemory;
import com.talmevia.ai.NpcConversationService;
import com.talmevia.ai.NpcIdentity;
import com.talmevia.ai.NpcNames;
import com.talmevia.ai.RaceReputation;
import com.talmevia.ai.WorldEncounterService;

import java.util.UUID;

public final class QuestOfferUI {

    private QuestOfferUI() {
    }

    public static void preparing(String uuid, String npcId) {
        preparation(uuid, npcId, false);
    }

    public static void preparationFailed(String uuid, String npcId) {
        preparation(uuid, npcId, true);
    }

    /**
     * Shared body of preparing and preparationFailed. The checks before world.execute avoid
     * queueing a task for a player who is absent or has no world. The checks inside the task are
     * needed because the task runs later, when the player may have reconnected as a different
     * PlayerRef or moved to another world.
     */
    private static void preparation(String uuid, String npcId, boolean failed) {
        var player = HytaleModCore.getInstance().getPlayerByUuid(uuid);
        if (player == null || player.getWorldUuid() == null) return;
        var worldId = player.getWorldUuid();
        var world = Universe.get().getWorld(worldId);
        if (world == null) return;
        world.execute(() -> {
            if (HytaleModCore.getInstance().getPlayerByUuid(uuid) != player || !worldId.equals(player.getWorldUuid())) return;
            var ref = player.getReference();
            if (ref == null || !ref.isValid()) return;
            Store<EntityStore> store = ref.getStore();
            var entity = store.getComponent(ref, Player.getComponentType());
            if (entity == null) return;
            var current = entity.getPageManager().getCustomPage();
            // A failure only replaces the waiting page of the same NPC; a new wait never replaces any open page
            if (failed) {
                if (!(current instanceof PreparingPage page) || !page.npcId.equals(npcId)) return;
            } else if (current != null) return;
            entity.getPageManager().openCustomPage(ref, store, new PreparingPage(player, npcId, failed));
        });
    }

    /**
     * Placeholder page with no accept or decline buttons. Its npcId lets offer and
     * preparationFailed recognise a waiting page that belongs to the same NPC and replace only
     * that one.
     */
    private static final class PreparingPage extends InteractiveCustomUIPage<OfferEvent> {
        private final String npcId;
        private final boolean failed;

        PreparingPage(PlayerRef player, String npcId, boolean failed) {
            super(player, CustomPageLifetime.CanDismiss, OfferEvent.CODEC);
            this.npcId = npcId;
            this.failed = failed;
            // Registration happens in the constructor, so every page built here is attached even
            // before it is opened; onDismiss reports the matching close.
            NpcConversationService.attach(player, npcId, this);
        }

        @Override
        public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
            NpcConversationService.closed(playerRef, npcId, this);
        }

        @Override
        public void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events,
                          Store<EntityStore> store) {
            commands.append("QuestOffer.ui");
            commands.set("#Npc.Text", NpcNames.display(npcId));
            commands.set("#Title.Text", failed ? "Pedido indisponível" : "Preparando a missão...");
            commands.set("#Description.Text", failed
                    ? "Não foi possível preparar uma oferta agora. Feche e tente conversar novamente."
                    : "O personagem está preparando seu pedido. Aguarde alguns instantes. A oferta de aceite aparecerá aqui quando estiver pronta.");
            commands.set("#Objective.Text", "");
            commands.set("#Reward.Text", "");
            commands.set("#Feedback.Text", failed ? "Nenhuma missão foi aceita." : "Aguardando a proposta...");
            commands.set("#Accept.Visible", false);
            commands.set("#Decline.Visible", false);
            commands.set("#Journal.Visible", false);
            // Only Close is bound here, with the capitalised action "Close" that handleDataEvent
            // below matches; OfferPage uses lowercase actions.
            events.addEventBinding(CustomUIEventBindingType.Activating, "#Close", EventData.of("Action", "Close"));
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, OfferEvent event) {
            if ("Close".equals(event.action)) close();
        }
    }

    /**
     * Opens the journal only when the player is still in the world captured at call time, is near
     * the NPC, and has no custom page open, so it never covers an offer or a waiting page.
     */
    public static void journal(String uuid, String npcId, String questId) {
        var player = HytaleModCore.getInstance().getPlayerByUuid(uuid);
        if (player == null || player.getWorldUuid() == null) return;
        var worldId = player.getWorldUuid();
        var world = Universe.get().getWorld(worldId);
        if (world == null) return;
        world.execute(() -> {
            if (HytaleModCore.getInstance().getPlayerByUuid(uuid) != player || !worldId.equals(player.getWorldUuid())) return;
            var ref = player.getReference();
            if (ref == null || !ref.isValid()) return;
            var store = ref.getStore();
            if (store.getExternalData().getWorld() != world || !CollectionQuestService.nearNpc(player, npcId)) return;
            var entity = store.getComponent(ref, Player.getComponentType());
            if (entity == null || entity.getPageManager().getCustomPage() != null) return;
            QuestJournalUI.abrir(player, npcId, questId);
        });
    }

    /**
     * Shows the acceptance page for a quest that the database still lists as PENDING_ACCEPTANCE
     * for this player. Lookup and validation run on the world thread, after the same player and
     * world checks as the other entry points.
     */
    public static void offer(String uuid, String questId) {
        var player = HytaleModCore.getInstance().getPlayerByUuid(uuid);
        if (player == null) return;
        UUID worldId = player.getWorldUuid();
        if (worldId == null) return;
        var world = Universe.get().getWorld(worldId);
        if (world == null) return;
        world.execute(() -> {
            if (HytaleModCore.getInstance().getPlayerByUuid(uuid) != player || !worldId.equals(player.getWorldUuid())) return;
            var ref = player.getReference();
            if (ref == null || !ref.isValid()) return;
            Store<EntityStore> store = ref.getStore();
            if (store.getExternalData().getWorld() != world) return;
            var entity = store.getComponent(ref, Player.getComponentType());
            if (entity == null) return;
            // Reads the player's journal list and keeps the first entry whose id matches and whose
            // status is PENDING_ACCEPTANCE. A quest already accepted, declined or missing yields
            // null and nothing opens.
            var quest = DatabaseManager.listarMissoesDoDiario(uuid).stream()
                    .filter(q -> q.questId().equals(questId) && "PENDING_ACCEPTANCE".equals(q.status()))
                    .findFirst().orElse(null);
            // Quests whose giver is a golem quest giver, or whose NPC does not belong to the
            // player's current world, are never offered here.
            if (quest == null
                    || DatabaseManager.isGolemQuestGiver(quest.npcId())
                    || !NpcIdentity.belongsToWorld(quest.npcId(), worldId.toString())) return;
            // An open page blocks the offer unless it is the waiting page of the quest's own NPC.
            // No page open: opens only if nearNpc passes. Waiting page for NPC X and quest from X:
            // opens with no proximity check, so the offer still arrives if the player walked away
            // while waiting. Waiting page for NPC Y: returns.
            var current = entity.getPageManager().getCustomPage();
            if (current != null
                    && (!(current instanceof PreparingPage page) || !page.npcId.equals(quest.npcId()))) return;
            if (!(current instanceof PreparingPage) && !CollectionQuestService.nearNpc(player, quest.npcId())) return;
            entity.getPageManager().openCustomPage(ref, store, new OfferPage(player, quest));
        });
    }

    /**
     * Event payload shared by both pages; the codec maps the "Action" key of EventData to the
     * action field.
     */
    public static final class OfferEvent {
        public static final BuilderCodec<OfferEvent> CODEC = BuilderCodec.builder(OfferEvent.class, OfferEvent::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action).add().build();
        private String action;
    }

    /**
     * answered becomes true only after the database accepts the answer, and from then on Accept
     * and Decline are hidden. feedback starts as the accept prompt and is replaced by the
     * world-encounter warning when the quest has one.
     */
    private static final class OfferPage extends InteractiveCustomUIPage<OfferEvent> {
        private final DatabaseManager.JournalQuest quest;
        private boolean answered;
        private String feedback = "Aceita esta missão?";

        OfferPage(PlayerRef player, DatabaseManager.JournalQuest quest) {
            super(player, CustomPageLifetime.CanDismiss, OfferEvent.CODEC);
            this.quest = quest;
            NpcConversationService.attach(player, quest.npcId(), this);
            var warning = WorldEncounterService.warning(quest.questId());
            if (warning != null) feedback = warning;
        }

        @Override
        public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
            NpcConversationService.closed(playerRef, quest.npcId(), this);
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, OfferEvent data) {
            if ("journal".equals(data.action)) {
                QuestJournalUI.abrir(playerRef, quest.npcId(), quest.questId());
                return;
            }
            if ("close".equals(data.action)) {
                close();
                return;
            }
            if (!answered && ("accept".equals(data.action) || "decline".equals(data.action))) {
                boolean accepting = "accept".equals(data.action);
                // Accept on an unsupported quest changes no state and only resends the page; the
                // Accept button is hidden in that case anyway.
                if (accepting && !quest.supported()) {
                    sendUpdate();
                    return;
                }
                boolean ok = accepting
                        ? DatabaseManager.aceitarMissaoPendente(playerRef.getUuid().toString(), quest.questId())
                        : DatabaseManager.recusarMissaoPendente(playerRef.getUuid().toString(), quest.questId());
                // A failed database answer leaves answered false, so the buttons stay visible and
                // the player can try again.
                answered = ok;
                // Four outcomes: accepted; declined while the quest has an encounter warning (the
                // attack continues); declined without one; and a failed answer, which points the
                // player to the journal.
                feedback = ok
                        ? accepting
                        ? "Missão aceita! Abra o Diário de missões para acompanhar."
                        : WorldEncounterService.warning(quest.questId()) != null
                        ? "Participação recusada. O ataque seguirá seu curso."
                        : "Missão recusada."
                        : "Não foi possível responder. A missão pode ter mudado; confira o diário.";
            }
            // Runs for every action that reaches this point, including unknown actions and repeat
            // clicks after answering, so the page always shows the current feedback.
            rebuild();
        }

        @Override
        public void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events,
                          Store<EntityStore> store) {
            commands.append("QuestOffer.ui");
            // The NPC line combines the display name and the narrative-memory label, then puts the
            // race reputation summary on a second line.
            commands.set("#Npc.Text", NpcNames.display(quest.npcId()) + " • " + NarrativeMemory.label(playerRef.getUuid().toString(), quest.npcId()) + "\n"
                    + RaceReputation.summary(playerRef.getUuid().toString(), quest.npcId()));
            commands.set("#Title.Text", text(quest.missionName()));
            commands.set("#Description.Text", text(quest.description()));
            boolean supported = quest.supported();
            // Objective precedence: social objective, then a valid kill objective, then the item
            // delivery. A quest that is not supported shows the legacy notice instead and can only
            // be declined.
            commands.set("#Objective.Text", supported
                    ? quest.socialObjective() != null ? quest.socialObjective().description()
                    : quest.killObjective() != null && quest.killObjective().valid() ? quest.killObjective().description()
                    : "Objetivo: entregar " + quest.objective().quantity() + "x " + quest.objective().itemName()
                    : "Esta missão antiga não tem objetivo verificável. Recuse para receber uma nova.");
            commands.set("#Reward.Text", "Recompensa: " + text(quest.rewardItemId()) + "  •  Risco: "
                    + text(quest.riskLevel()));
            commands.set("#Feedback.Text", feedback);
            commands.set("#Accept.Visible", !answered && supported);
            commands.set("#Decline.Visible", !answered);
            commands.set("#Close.Text", answered ? "Fechar" : "Depois");
            events.addEventBinding(CustomUIEventBindingType.Activating, "#Accept", EventData.of("Action", "accept"));
            events.addEventBinding(CustomUIEventBindingType.Activating, "#Decline", EventData.of("Action", "decline"));
            events.addEventBinding(CustomUIEventBindingType.Activating, "#Close", EventData.of("Action", "close"));
            events.addEventBinding(CustomUIEventBindingType.Activating, "#Journal", EventData.of("Action", "journal"));
        }

        /**
         * Null or blank values show a dash; other text goes through NpcNames.inText with this
         * quest's NPC id.
         */
        private String text(String value) {
            return value == null || value.isBlank() ? "—" : NpcNames.inText(value, quest.npcId());
        }
    }
}
