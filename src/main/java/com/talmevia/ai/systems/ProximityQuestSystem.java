/*
 * Per-NPC tick that keeps the talk binding on eligible NPCs, refreshes social markers and reacts
 * to nearby players. Blocked NPCs lose the binding and any wave. Other NPCs without a shop get
 * ROOT_ID on Use once that root asset exists. Players in the same store within 24 blocks feed the
 * welcome and quest-draft services; within RADIUS they are remembered for collection quests and
 * may trigger a throttled Wave emote. lastSeen and waving are instance state shared by all NPC
 * ticks.
 */
package com.talmevia.ai.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.AnimationUtils;
import com.hypixel.hytale.server.core.modules.entity.component.Interactable;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.systems.RoleSystems;
import com.talmevia.ai.BattleDirector;
import com.talmevia.ai.CollectionQuestService;
import com.talmevia.ai.DatabaseManager;
import com.talmevia.ai.HytaleModCore;
import com.talmevia.ai.NpcClassifier;
import com.talmevia.ai.NpcIdentity;
import com.talmevia.ai.NpcShops;
import com.talmevia.ai.QuestDraftService;
import com.talmevia.ai.SocialQuestMarkers;
import com.talmevia.ai.VillageGuardService;
import com.talmevia.ai.VillageWelcomeService;
import com.talmevia.ai.interactions.TalkToNpcInteraction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public class ProximityQuestSystem extends EntityTickingSystem<EntityStore> {

    /**
     * Players within 5 blocks count as nearby. The check uses squared distance so no square root
     * is needed.
     */
    private static final double RADIUS = 5.0;
    private static final double RADIUS_SQUARED = RADIUS * RADIUS;
    // Squared range (24 blocks) for welcome and quest-draft checks
    private static final double WALL_RANGE_SQUARED = 576.0;

    private final ComponentType<EntityStore, NPCEntity> npcType;
    private final Query<EntityStore> query;
    /**
     * Keyed by character id plus player UUID, holding the System.nanoTime of the last nearby
     * sighting; used to throttle waves.
     */
    private final Map<String, Long> lastSeen = new HashMap<>();
    private long lastCleanup;
    /**
     * NPCs playing the Wave emote, mapped to the tick time it started.
     */
    private final Map<Ref<EntityStore>, Long> waving = new HashMap<>();
    /**
     * Keeps the missing-asset error to a single print per system instance instead of one per NPC
     * tick.
     */
    private boolean missingInteractionReported;

    public ProximityQuestSystem(ComponentType<EntityStore, NPCEntity> npcType) {
        this.npcType = npcType;
        this.query = npcType;
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() { return query; }

    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return Set.of(new SystemDependency<>(Order.AFTER, RoleSystems.BehaviourTickSystem.class));
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        BattleDirector.tick(store);
        VillageGuardService.tick(store);
        NPCEntity npc = chunk.getComponent(index, npcType);
        if (npc == null) return;

        // A dead NPC gets no binding or proximity work; a guard role reports its fall first.
        if (chunk.getComponent(index, DeathComponent.getComponentType()) != null) {
            if (VillageGuardService.guard(npc.getRoleName()))
                VillageGuardService.fallen(chunk.getReferenceTo(index), store);
            return;
        }

        String npcId = npc.getNPCTypeId();
        if (npcId == null || npcId.isBlank()) return;

        String role = npc.getRoleName();
        // Blocked NPCs are actively unbound. withoutBinding returns the same instance when nothing
        // matched, so the reference check limits writes to NPCs that still had the binding; here
        // the component is non-null. A component left empty after stripping also loses
        // Interactable, if the NPC has it.
        if (NpcClassifier.isBlocked(npcId, role)) {
            Ref<EntityStore> blocked = chunk.getReferenceTo(index);
            var interactionsType = Interactions.getComponentType();
            Interactions component = store.getComponent(blocked, interactionsType);
            Interactions restored = TalkToNpcInteraction.withoutBinding(component);
            if (restored != component) {
                component = restored;
                commandBuffer.putComponent(blocked, interactionsType, component);
                var interactableType = Interactable.getComponentType();
                if (component.isEmpty() && store.getComponent(blocked, interactableType) != null)
                    commandBuffer.removeComponent(blocked, interactableType);
            }
            String character = NpcIdentity.key(blocked);
            if (character != null) SocialQuestMarkers.update(blocked, character, store, commandBuffer);
            if (waving.remove(blocked) != null) AnimationUtils.stopAnimation(blocked, AnimationSlot.Emote, commandBuffer);
            return;
        }

        Ref<EntityStore> npcRef = chunk.getReferenceTo(index);
        // NPCs with a shop are skipped here, so the talk root is never added to them.
        if (!NpcShops.hasShop(npc)) {
            // Binding happens only when the root interaction asset is loaded; otherwise one error
            // is printed and the NPC is left unbound.
            boolean available = RootInteraction.getAssetMap().getAsset(TalkToNpcInteraction.ROOT_ID) != null;
            if (!available && !missingInteractionReported) {
                System.err.println("[InfinityQuest] Ação de conversa ausente: confira Server/Item/RootInteractions e Server/Item/Interactions no JAR.");
                missingInteractionReported = true;
            }
            var interactionsType = Interactions.getComponentType();
            Interactions interactions = store.getComponent(npcRef, interactionsType);
            if (available && TalkToNpcInteraction.needsBinding(interactions)) {
                // Clones before editing so the new component goes through the command buffer
                // instead of changing the stored one.
                interactions = interactions == null ? new Interactions() : (Interactions) interactions.clone();
                interactions.setInteractionId(InteractionType.Use, TalkToNpcInteraction.ROOT_ID);
                interactions.setInteractionHint(TalkToNpcInteraction.HINT);
                commandBuffer.putComponent(npcRef, interactionsType, interactions);
                System.out.println("[InfinityQuest] Conversa com F vinculada: " + npcId
                        + " (role=" + role + ", hint=" + interactions.getInteractionHint() + ")");
            }
            // Interactable is ensured whenever the stored or newly built component carries ROOT_ID
            // on Use, which includes NPCs bound on an earlier tick.
            if (available && interactions != null && TalkToNpcInteraction.ROOT_ID.equals(interactions.getInteractionId(InteractionType.Use)))
                commandBuffer.ensureComponent(npcRef, Interactable.getComponentType());
        }

        TransformComponent npcTransform = store.getComponent(npcRef, TransformComponent.getComponentType());
        if (npcTransform == null) return;

        String characterId = NpcIdentity.key(npcRef);
        if (characterId == null) return;
        SocialQuestMarkers.update(npcRef, characterId, store, commandBuffer);

        Vector3d npcPos = npcTransform.getPosition();
        long tickNow = System.nanoTime();
        boolean anyoneNearby = false;

        for (PlayerRef player : HytaleModCore.getInstance().getOnlinePlayers()) {
            Ref<EntityStore> playerRef = player.getReference();
            if (playerRef == null || !playerRef.isValid() || playerRef.getStore() != store) continue;

            TransformComponent playerTransform = store.getComponent(playerRef, TransformComponent.getComponentType());
            if (playerTransform == null) continue;

            Vector3d playerPos = playerTransform.getPosition();
            double dx = playerPos.x - npcPos.x;
            double dy = playerPos.y - npcPos.y;
            double dz = playerPos.z - npcPos.z;

            double distSq = dx * dx + dy * dy + dz * dz;
            // Both checks use the 24-block range. Every player in it is considered for a welcome,
            // and also for a quest draft when the NPC has no shop.
            if (distSq <= WALL_RANGE_SQUARED) VillageWelcomeService.consider(player, npcRef, store);
            if (distSq <= WALL_RANGE_SQUARED && !NpcShops.hasShop(npc))
                QuestDraftService.consider(player.getUuid().toString(), characterId, npcRef);
            if (distSq > RADIUS_SQUARED) continue;

            anyoneNearby = true;
            // Remembers the NPC under both its type id and its character key for this player.
            CollectionQuestService.rememberNpc(player.getUuid().toString(), npcId, npcRef);
            CollectionQuestService.rememberNpc(player.getUuid().toString(), characterId, npcRef);
            long now = System.nanoTime();
            String signalKey = characterId + ":" + player.getUuid();
            // put refreshes the timestamp on every nearby tick, even throttled ones. A player who
            // stays within range therefore keeps resetting it: the first tick passes (seen is
            // null), and the next tick sees a gap of milliseconds and is skipped. Waves happen
            // only on arrival or after more than 3 seconds out of range.
            Long seen = lastSeen.put(signalKey, now);
            // Pruning runs at most once a minute across all NPCs and drops pairs unseen for over
            // 60 seconds.
            if (now - lastCleanup > 60_000_000_000L) {
                lastSeen.entrySet().removeIf(e -> now - e.getValue() > 60_000_000_000L);
                lastCleanup = now;
            }
            if (seen != null && now - seen < 3_000_000_000L) continue;

            // A wave signal is ignored when there is already an active quest with this NPC
            if (waving.containsKey(npcRef) || NpcShops.hasShop(npc)) continue;
            // A quest matches on either the character key or the NPC type id, and its status must
            // be exactly ACTIVE.
            boolean active = DatabaseManager.listarMissoesDoDiario(player.getUuid().toString()).stream()
                    .anyMatch(q -> (q.npcId().equals(characterId) || q.npcId().equals(npcId)) && "ACTIVE".equals(q.status()));
            if (active) continue;

            // Wave plays only when the model's animation set has an entry named Wave; other models
            // are skipped.
            ModelComponent model = store.getComponent(npcRef, ModelComponent.getComponentType());
            if (model != null && model.getModel() != null && model.getModel().getAnimationSetMap() != null
                    && model.getModel().getAnimationSetMap().containsKey("Wave")) {
                AnimationUtils.playAnimation(npcRef, AnimationSlot.Emote, "Wave", commandBuffer);
                waving.put(npcRef, tickNow);
            }
        }

        // Ends the wave 2 seconds after it started, or on the first tick with no player within
        // RADIUS. For example, a wave started at time t stops on the first tick at or after t plus
        // 2 s.
        Long waveStart = waving.get(npcRef);
        if (waveStart != null && (!anyoneNearby || tickNow - waveStart >= 2_000_000_000L)) {
            AnimationUtils.stopAnimation(npcRef, AnimationSlot.Emote, commandBuffer);
            waving.remove(npcRef);
        }
        // Drops entries for removed entities, whose own ticks will no longer stop their waves.
        waving.keySet().removeIf(ref -> !ref.isValid());
    }
}
