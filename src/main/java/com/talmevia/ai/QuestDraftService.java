/*
 * Prepares quest proposals ahead of time for each player–NPC pair, so that take can hand one out
 * at once. consider throttles and deduplicates requests. A single prefetch thread then confirms
 * the NPC on the world thread, builds a local proposal and caches it with the database revision it
 * was built from. A second single thread may replace that proposal with an AI-written version. The
 * maps ready, considered and preparing are shared by all these paths, and revision is rechecked
 * before caching and before serving, so a draft older than a new narrative event is dropped.
 * publishAttack can also turn a DEFEND_ALLY draft into an active quest.
 */
package com.talmevia.ai;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class QuestDraftService {
    /**
     * 30 seconds in nanoseconds; a pair is not reconsidered sooner unless its throttle entry is
     * removed.
     */
    private static final long REFRESH_NS = 30_000_000_000L;
    /**
     * Caps how many drafts are cached, and also sizes the executor queues: 16 prefetch tasks and 8
     * enrichment tasks.
     */
    private static final int PENDING_LIMIT = 256;
    private record Key(String player, String npc) {}
    private record Draft(long revision, JsonObject proposal, List<QuestActionCatalog.Choice> choices) {}
    private static final Map<Key, Draft> ready = new ConcurrentHashMap<>();
    /**
     * Last nanoTime at which each pair was considered, used only for throttling.
     */
    private static final Map<Key, Long> considered = new ConcurrentHashMap<>();
    /**
     * Pairs with a prefetch task queued or running, so that at most one exists per pair.
     */
    private static final Set<Key> preparing = ConcurrentHashMap.newKeySet();
    private static final ThreadPoolExecutor PREFETCH = executor("InfinityQuest-drafts", PENDING_LIMIT / 16);
    private static final ThreadPoolExecutor ENRICHMENT = executor("InfinityQuest-draft-stories", PENDING_LIMIT / 32);

    private QuestDraftService() {}

    /**
     * One thread with a bounded queue: once the queue is full, execute throws
     * RejectedExecutionException, which the callers catch. Daemon threads do not keep the JVM
     * alive.
     */
    private static ThreadPoolExecutor executor(String name, int capacity) {
        return new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(capacity), task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public static void consider(String player, String npc, Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> ref) {
        Key key = new Key(player, npc);
        long now = System.nanoTime();
        // When the cache is full, only pairs that already have a draft may be refreshed.
        if (ready.size() >= PENDING_LIMIT && !ready.containsKey(key)) return;
        // putIfAbsent records the first call. A later call within 30 s returns early; otherwise
        // the timestamp is refreshed.
        Long last = considered.putIfAbsent(key, now);
        if (last != null && now - last < REFRESH_NS) return;
        considered.put(key, now);
        // add fails while a task for this pair is still pending.
        if (!preparing.add(key)) return;
        try { PREFETCH.execute(() -> {
            try {
                CompletableFuture<String> registered = new CompletableFuture<>();
                // Entity state is read on the world's thread. The prefetch thread waits up to 3 s
                // for the result, and a timeout throws into the catch below.
                ref.getStore().getExternalData().getWorld().execute(() -> {
                    if (!ref.isValid()) { registered.complete(null); return; }
                    registered.complete(NpcIdentity.encounter(ref, null));
                });
                // Abandons the draft when the entity is gone or now resolves to a different NPC
                // id.
                if (!npc.equals(registered.get(3, TimeUnit.SECONDS))) return;
                long revision = revision(player, npc);
                Draft cached = ready.get(key);
                // Skips rebuilding while the cached draft is still current.
                if (cached != null && cached.revision == revision) return;
                LocalQuestEnvironment.Snapshot environment = LocalQuestEnvironment.capture(player, npc);
                int reputation = RaceReputation.forNpc(player, npc);
                var choices = QuestActionCatalog.available(player, npc, reputation, environment);
                // Drops any stale draft when nothing can be offered now.
                if (choices.isEmpty()) { ready.remove(key); return; }
                NarrativeDirector.Plan narrative = NarrativeDirector.plan(player, npc);
                JsonObject proposal = QuestActionCatalog.localProposal(choices);
                QuestActionCatalog.compile(proposal, choices, npc, reputation, narrative, environment.equipment());
                // Revision is read again after the slow build. If an event arrived meanwhile, or
                // shutdown began, the draft is discarded rather than cached.
                if (revision != revision(player, npc) || PREFETCH.isShutdown()) return;
                Draft draft = new Draft(revision, proposal, choices);
                ready.put(key, draft);
                publishAttack(key, draft, narrative, reputation, ref);
                try { ENRICHMENT.execute(() -> {
                    // Identity check: a newer draft or a take has superseded this one, so no AI
                    // call is made.
                    if (ready.get(key) != draft) return;
                    JsonObject story = AIService.pedirPlanoParaIA(
                            "Crie um pedido para " + NpcNames.display(npc) + ". " + QuestActionCatalog.prompt(choices) + narrative.prompt(),
                            QuestActionCatalog.schema(choices), 120_000L);
                    if (story == null || ENRICHMENT.isShutdown()) return;
                    try {
                        // The AI answer must compile against the same choices. An exception
                        // discards it, and the local draft stays in place.
                        QuestActionCatalog.compile(story, choices, npc, reputation, narrative, environment.equipment());
                        if (revision == revision(player, npc)) {
                            Draft enriched = new Draft(revision, story, choices);
                            // replace succeeds only while the entry still holds the local draft,
                            // so a draft that was taken or rebuilt is not overwritten.
                            if (ready.replace(key, draft, enriched)) publishAttack(key, enriched, narrative, reputation, ref);
                        }
                    } catch (Exception invalid) {
                        System.err.println("[InfinityQuest] Rascunho literário descartado: " + invalid.getMessage());
                    }
                }); } catch (RejectedExecutionException ignored) {}
            } catch (Exception failure) {
                System.err.println("[InfinityQuest] Reserva indisponível: " + failure.getMessage());
            } finally { preparing.remove(key); }
        }); } catch (RejectedExecutionException full) { preparing.remove(key); considered.remove(key); }
    }

    /**
     * Acts only for established stories from chapter 2 onward whose plan action is DEFEND_ALLY.
     * All checks and the database write run on the giver's world thread, because they read entity
     * components.
     */
    private static void publishAttack(Key key, Draft draft, NarrativeDirector.Plan narrative,
            int reputation, Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> giver) {
        if (narrative.story() == null || !narrative.story().established()
                || narrative.story().chapter() < 2
                || !draft.proposal.getAsJsonObject("plan").get("action").getAsString().equals("DEFEND_ALLY")) return;
        com.hypixel.hytale.server.core.universe.world.World world = giver.getStore().getExternalData().getWorld();
        world.execute(() -> {
            try {
                // Checks again at run time, since the draft, the NPC or the revision may have
                // changed after scheduling.
                if (ready.get(key) != draft || NPCInteractionManager.isGenerating(key.player, key.npc)
                        || !BattleDirector.alive(giver) || EncounterPolicy.peaceful(giver)
                        || WorldEncounterService.busy(key.npc)
                        || draft.revision != revision(key.player, key.npc)) return;
                var player = HytaleModCore.getInstance().getPlayerByUuid(key.player);
                Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> playerRef =
                        player == null ? null : player.getReference();
                if (!BattleDirector.alive(playerRef) || playerRef.getStore() != giver.getStore()) return;
                var transformType = com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType();
                var giverTransform = giver.getStore().getComponent(giver, transformType);
                var playerTransform = giver.getStore().getComponent(playerRef, transformType);
                // The player must be within 24 blocks of the giver (squared distance 576).
                if (giverTransform == null || playerTransform == null || giverTransform.getPosition()
                        .distanceSquared(playerTransform.getPosition()) > 24.0 * 24.0) return;
                var npc = giver.getStore().getComponent(giver,
                        com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType());
                if (npc == null || NpcClassifier.isBlocked(npc.getNPCTypeId(), npc.getRoleName())
                        || NpcShops.hasShop(npc)
                        || !LocalQuestEnvironment.friendlyToPlayer(com.hypixel.hytale.server.npc.role.support.WorldSupport
                        .get(giver, giver.getStore()), giver, playerRef, giver.getStore())) return;
                // One journal quest per NPC: nothing is published if the player already has one
                // from this giver.
                if (DatabaseManager.listarMissoesDoDiario(key.player).stream()
                        .anyMatch(q -> q.npcId().equals(key.npc))) return;
                QuestModel quest = QuestActionCatalog.compile(draft.proposal, draft.choices, key.npc,
                        reputation, narrative, EquipmentRewards.capture(playerRef));
                String allyId = quest.getBattlePlan().allyId();
                Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> ally =
                        world.getEntityRef(UUID.fromString(allyId.substring(allyId.lastIndexOf(':') + 1)));
                if (!BattleDirector.alive(ally) || EncounterPolicy.peaceful(ally)
                        || WorldEncounterService.busy(allyId)) return;
                var targetPosition = giver.getStore().getComponent(ally, transformType);
                // The ally must also be within 24 blocks of the giver.
                if (targetPosition == null || giverTransform.getPosition()
                        .distanceSquared(targetPosition.getPosition()) > 24.0 * 24.0) return;
                // With a raid role, the attacker count is recomputed from current reputation,
                // weapon level and the family of the ally's surroundings. An incompatible family
                // cancels the attack.
                if (quest.getBattlePlan().raidRole() != null) {
                    String family = EncounterPolicy.raidRole(EncounterPolicy.environment(
                            world, targetPosition.getPosition().x, targetPosition.getPosition().y,
                            targetPosition.getPosition().z));
                    if (!RaidDifficulty.compatible(family, quest.getBattlePlan().raidRole())) return;
                    int currentReputation = RaceReputation.forNpc(key.player, key.npc);
                    RaidDifficulty.Profile difficulty = RaidDifficulty.plan(
                            currentReputation, RaidDifficulty.weaponLevel(playerRef), family);
                    QuestActionCatalog.Choice choice = new QuestActionCatalog.Choice("DEFEND_ALLY",
                            allyId, quest.getBattlePlan().allyName(), difficulty.attackers(),
                            difficulty.role(), difficulty);
                    // Deep-copied so the cached draft keeps its original quantity.
                    JsonObject proposal = draft.proposal.deepCopy();
                    proposal.getAsJsonObject("plan").addProperty("quantity", difficulty.attackers());
                    quest = QuestActionCatalog.compile(proposal, List.of(choice), key.npc,
                            currentReputation, narrative,
                            EquipmentRewards.capture(playerRef));
                }
                String id = "quest_" + UUID.randomUUID();
                // Saved straight as an active quest under a fresh random id, and the message tells
                // the player the threat proceeds even without accepting.
                DatabaseManager.salvarMissaoAtiva(key.player, key.npc, id,
                        new com.google.gson.Gson().toJson(quest));
                NPCInteractionManager.falarComJogador(key.player,
                        "Ataque iminente contra " + quest.getBattlePlan().allyName()
                        + "! A ameaça seguirá mesmo sem aceitar. F em "
                        + NpcNames.display(key.npc) + " ou o diário permite assumir a defesa.");
            } catch (Exception changed) {
                System.err.println("[InfinityQuest] Ameaça adiada: " + changed.getMessage());
            }
        });
    }

    /**
     * Removes the draft whatever happens, so each draft is served at most once. A copy is returned
     * only if the revision is unchanged and the plan's action, target and quantity match one of
     * the current choices. Missing or malformed plan fields return null.
     */
    public static JsonObject take(String player, String npc, List<QuestActionCatalog.Choice> current) {
        Draft draft = ready.remove(new Key(player, npc));
        if (draft == null) return null;
        try {
            if (draft.revision != revision(player, npc)) return null;
            JsonObject plan = draft.proposal.getAsJsonObject("plan");
            boolean valid = current.stream().anyMatch(c -> c.action().equals(plan.get("action").getAsString())
                    && c.target().equals(plan.get("target").getAsString())
                    && c.quantity() == plan.get("quantity").getAsInt());
            return valid ? draft.proposal.deepCopy() : null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Example: a highest non-MET event id of 7 plus a published personal name gives 7*2+1 = 15.
     * Doubling keeps the two parts apart, so either a new event or a name publication changes the
     * value. With no events the result is 0 or 1.
     */
    private static long revision(String player, String npc) throws SQLException {
        // A revisão é composta por dois parâmetros explícitos: eventos numerados e publicação de nome.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
             PreparedStatement query = conn.prepareStatement(
                "SELECT COALESCE(MAX(event_id),0)*2 + CASE WHEN EXISTS(" + "SELECT 1 FROM npc_personal_names WHERE npc_id=?" + ") THEN 1 ELSE 0 END "
                        + "FROM narrative_events WHERE player_uuid = ? AND npc_id = ? AND event_type <> 'MET'")) {
            query.setString(1, npc);
            query.setString(2, player);
            query.setString(3, npc);
            try (ResultSet rows = query.executeQuery()) { return rows.next() ? rows.getLong(1) : 0L; }
        }
    }

    /**
     * Clearing the throttle lets the next consider rebuild at once.
     */
    public static void invalidate(String player, String npc) {
        Key key = new Key(player, npc);
        ready.remove(key);
        considered.remove(key);
    }

    /**
     * Also drops drafts in which this NPC is only the target of a choice, and clears their
     * throttle.
     */
    static void invalidateNpc(String npc) {
        ready.entrySet().removeIf(entry -> {
            boolean affected = entry.getKey().npc.equals(npc)
                    || entry.getValue().choices.stream().anyMatch(choice -> choice.target().equals(npc));
            if (affected) considered.remove(entry.getKey());
            return affected;
        });
    }

    public static void forgetPlayer(String player) {
        ready.keySet().removeIf(key -> key.player.equals(player));
        considered.keySet().removeIf(key -> key.player.equals(player));
    }

    /**
     * shutdownNow interrupts running tasks, and the isShutdown checks inside the tasks stop a
     * finished build from being cached or enriched afterwards.
     */
    public static void shutdown() {
        PREFETCH.shutdownNow();
        ENRICHMENT.shutdownNow();
        ready.clear();
        considered.clear();
        preparing.clear();
    }
}
