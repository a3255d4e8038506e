/*
 * Wires player lifecycle events and a packet listener that turns a player's Use input on an NPC
 * into a quest conversation. Ready players are tracked and told how to begin, and disconnecting
 * players have their per-player state cleared. Interaction packets are filtered and throttled as
 * they arrive, then rechecked on the world's thread. After that, interact runs its guards and
 * hands the NPC to the conversation, social quest or core quest flow.
 */
package com.talmevia.ai;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChain;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChains;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.io.adapter.PacketFilter;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.talmevia.ai.ui.QuestJournalUI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class NpcQuestEvents {
    /**
     * Kept so shutdown can deregister the same filter.
     */
    private static PacketFilter inputFilter;
    /**
     * Holds the last Use time per player UUID in nanoseconds, for the 500 ms throttle.
     */
    private static final Map<String, Long> lastInput = new ConcurrentHashMap<>();

    public static void shutdown() {
        if (inputFilter != null) PacketAdapters.deregisterInbound(inputFilter);
        inputFilter = null;
        lastInput.clear();
    }

    public static void register(HytaleModCore plugin) {
        plugin.getEventRegistry().registerGlobal(PlayerReadyEvent.class, event -> {
            PlayerRef player = getPlayer(event.getPlayerRef());
            if (player != null) {
                plugin.trackPlayerOnline(player);
                player.sendMessage(Message.raw("[InfinityQuest] Use F (Interagir) em um NPC sem loja para pedir uma missão. O botão Diário de missões abre suas tarefas. Guia: /npcquest help."));
            }
        });
        plugin.getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, event -> {
            PlayerRef player = event.getPlayerRef();
            if (player != null) {
                plugin.untrackPlayerOnline(player);
                lastInput.remove(player.getUuid().toString());
                CollectionQuestService.forgetPlayer(player.getUuid().toString());
                QuestDraftService.forgetPlayer(player.getUuid().toString());
            }
        });
        inputFilter = PacketAdapters.registerInbound((player, packet) -> {
            if (!(packet instanceof SyncInteractionChains chains) || chains.updates == null) return false;
            for (SyncInteractionChain update : chains.updates) {
                // Only the initial, unforked step of a Use chain that carries target data is
                // considered.
                if (update == null || !update.initial || update.forkedId != null
                        || update.interactionType != InteractionType.Use || update.data == null) continue;
                int targetId = update.data.entityId;
                UUID worldId = player.getWorldUuid();
                if (worldId == null) continue;
                World world = Universe.get().getWorld(worldId);
                if (world == null) continue;
                String uuid = player.getUuid().toString();
                // The time is stored even when the input is then skipped, so each input restarts
                // the window. For inputs at 0, 300 and 700 ms, only the first runs, because 700 −
                // 300 is under 500.
                long now = System.nanoTime(); Long previous = lastInput.put(uuid, now);
                if (previous != null && now - previous < 500_000_000L) continue;
                // The checks inside repeat because the player may have disconnected, been replaced
                // or changed world before the task runs.
                world.execute(() -> {
                    if (plugin.getPlayerByUuid(uuid) != player || !worldId.equals(player.getWorldUuid())) return;
                    Ref<EntityStore> ref = player.getReference(); if (ref == null || !ref.isValid()) return;
                    Store<EntityStore> store = ref.getStore();
                    if (store.getExternalData().getWorld() != world) return;
                    Ref<EntityStore> target = store.getExternalData().getRefFromNetworkId(targetId);
                    if (target == null || !target.isValid()) return;
                    Interactions interactions = store.getComponent(target, Interactions.getComponentType());
                    // Targets whose Use interaction is InfinityQuest_Talk are left out of this
                    // path.
                    if (interactions != null && "InfinityQuest_Talk".equals(interactions.getInteractionId(InteractionType.Use))) return;
                    interact(player, target);
                });
                // At most one update per packet is scheduled.
                return false;
            }
            return false;
        });
    }

    /**
     * Stops silently at the first failing guard: both refs valid and in one store, target not
     * dead, and an NPC with no shop and an unblocked type.
     */
    public static void interact(PlayerRef player, Ref<EntityStore> target) {
        Ref<EntityStore> ref = player.getReference();
        if (ref == null || !ref.isValid() || target == null || !target.isValid()
                || ref.getStore() != target.getStore()) return;
        Store<EntityStore> store = target.getStore();
        NPCEntity npc = store.getComponent(target, NPCEntity.getComponentType());
        if (store.getComponent(target, DeathComponent.getComponentType()) != null) return;
        if (npc == null || NpcShops.hasShop(npc)) return;
        String typeId = npc.getNPCTypeId(); if (typeId == null || typeId.isBlank() || NpcClassifier.isBlocked(typeId, npc.getRoleName())) return;
        String uuid = player.getUuid().toString();
        // The NPC is remembered under its type id before nearNpc checks by that id, and again
        // under the instance id once encounter creates it.
        CollectionQuestService.rememberNpc(uuid, typeId, target);
        if (!CollectionQuestService.nearNpc(player, typeId)) return;
        String npcId = NpcIdentity.encounter(target, uuid);
        if (npcId == null) return;
        CollectionQuestService.rememberNpc(uuid, npcId, target);
        NpcConversationService.begin(player, target, npcId);
        SocialQuestService.Interaction conversation = SocialQuestService.converse(uuid, npcId);
        // A handled social conversation opens the journal only when it offers quests, and it never
        // reaches the core handler.
        if (conversation.handled()) {
            if (!conversation.questIds().isEmpty()) QuestJournalUI.abrirConversa(player, conversation.questIds(), npcId);
            return;
        }
        HytaleModCore.getInstance().onPlayerInteractWithNPC(uuid, npcId);
    }

    private static PlayerRef getPlayer(Ref<EntityStore> playerEntity) {
        if (playerEntity == null) return null;
        return playerEntity.getStore().getComponent(playerEntity, PlayerRef.getComponentType());
    }
}
