/*
 * Keeps, per player, the NPC entity refs last remembered for them, checks whether a player stands
 * within 5 blocks of one, reports collection progress from the player's combined storage, hotbar
 * and backpack, and performs quest delivery. Delivery runs in one SQLite transaction. It reserves
 * the quest row by moving it from ACTIVE to DELIVERING, then validates the stored quest JSON and
 * its single objective, and checks battle, social and kill completion. Next it swaps items through
 * InventoryAccess, marks the row COMPLETED, applies reputation, names and narrative memory, and
 * commits. The inventory is snapshotted before the first change and restored if anything fails
 * before the commit; caches are invalidated only after it.
 */
package com.talmevia.ai;

import com.google.gson.Gson;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CollectionQuestService {
    private static final Gson GSON = new Gson();
    /**
     * Maps player UUID string to npcId to the last remembered entity ref; a later rememberNpc for
     * the same npcId replaces the ref, and entries live until forgetPlayer drops the player's
     * whole map.
     */
    private static final Map<String,Map<String,Ref<EntityStore>>> NEARBY = new ConcurrentHashMap<>();
    private CollectionQuestService() {}
    public static void rememberNpc(String playerUuid, String npcId, Ref<EntityStore> ref) {
        NEARBY.computeIfAbsent(playerUuid, ignored -> new ConcurrentHashMap<>()).put(npcId, ref);
    }
    public static void forgetPlayer(String playerUuid) { NEARBY.remove(playerUuid); }
    /**
     * Returns false unless both refs are valid, share one store, the NPC component exists and the
     * id matches. Individual ids are compared with NpcIdentity.key of the ref, and other ids with
     * the NPC type id. Example: dx=3, dy=0, dz=4 gives 25, which counts as near; dz=4.1 does not.
     */
    public static boolean nearNpc(PlayerRef player, String npcId) {
        Ref<EntityStore> playerRef = player.getReference();
        Ref<EntityStore> npcRef = NEARBY.getOrDefault(player.getUuid().toString(), Map.of()).get(npcId);
        // The same-store check is needed because every component below, including the NPC's, is
        // read from the player's store.
        if (playerRef == null || !playerRef.isValid() || npcRef == null || !npcRef.isValid()
                || playerRef.getStore() != npcRef.getStore()) return false;
        Store<EntityStore> store = playerRef.getStore();
        NPCEntity npc = store.getComponent(npcRef, NPCEntity.getComponentType());
        if (npc == null) return false;
        if (NpcIdentity.individual(npcId)) {
            if (!npcId.equals(NpcIdentity.key(npcRef))) return false;
        } else if (!npcId.equals(npc.getNPCTypeId())) return false;
        TransformComponent playerTransform = store.getComponent(playerRef, TransformComponent.getComponentType());
        TransformComponent npcTransform = store.getComponent(npcRef, TransformComponent.getComponentType());
        if (playerTransform == null || npcTransform == null) return false;
        double dx = playerTransform.getPosition().x - npcTransform.getPosition().x;
        double dy = playerTransform.getPosition().y - npcTransform.getPosition().y;
        double dz = playerTransform.getPosition().z - npcTransform.getPosition().z;
        // within 5 blocks (squared distance)
        return dx*dx + dy*dy + dz*dz <= 25D;
    }
    /**
     * Yields null when the player has no valid ref or no Player component; callers treat null as a
     * zero count or an unavailable inventory.
     */
    private static ItemContainer inventory(PlayerRef player) {
        Ref<EntityStore> ref = player.getReference();
        if (ref == null || !ref.isValid()) return null;
        Player entity = ref.getStore().getComponent(ref, Player.getComponentType());
        return entity == null ? null : entity.getInventory().getCombinedStorageHotbarBackpack();
    }
    /**
     * The shown count is clamped to the target, so holding 12 of a 10-item objective displays
     * 10/10.
     */
    public static String progress(PlayerRef player, QuestModel.CollectionObjective objective) {
        if (objective == null || !objective.valid())
            return "Missão antiga sem objetivo verificável. Cancele e peça uma nova.";
        ItemContainer items = inventory(player);
        int count = items == null ? 0 : count(items, objective.itemId());
        return objective.itemName() + ": " + Math.min(count, objective.quantity()) + "/"
                + objective.quantity() + " no inventário. Entregue ao NPC a até 5 blocos.";
    }
    /**
     * Sums quantities of every non-empty matching stack over all slots, e.g. 3 in one slot plus 5
     * in another gives 8.
     */
    private static int count(ItemContainer items, String itemId) {
        int total = 0;
        for (short slot = 0; slot < items.getCapacity(); slot++) {
            ItemStack stack = items.getItemStack(slot);
            if (!ItemStack.isEmpty(stack) && itemId.equals(stack.getItemId())) total += stack.getQuantity();
        }
        return total;
    }
    public static int materialCount(PlayerRef player, String itemId) {
        ItemContainer items = inventory(player);
        return items == null ? 0 : count(items, itemId);
    }
    public static String deliver(PlayerRef player, String npcId, String questId) {
        ItemContainer items = inventory(player);
        if (items == null) return "Inventário indisponível.";
        // nearNpc is evaluated first; the golem quest-giver lookup only decides the case where the
        // player is not near, and it lets delivery proceed without proximity.
        return deliver(player.getUuid().toString(), npcId, questId,
                nearNpc(player, npcId) || DatabaseManager.isGolemQuestGiver(npcId),
                new GameInventory(items));
    }
    /**
     * Takes proximity and inventory as parameters so the transaction logic does not touch
     * PlayerRef. Each early return rolls back first, and because autocommit is off that returns
     * the row to ACTIVE.
     */
    static String deliver(String playerUuid, String npcId, String questId, boolean nearby, InventoryAccess items) {
        if (!nearby) return "Aproxime-se do NPC da missão (até 5 blocos) para entregar.";
        boolean changedInventory = false, committed = false;
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            conn.setAutoCommit(false);
            try {
                // The status guard lets only one delivery hold the reservation; a repeated or
                // already completed delivery updates 0 rows and is refused.
                try (PreparedStatement reserve = conn.prepareStatement("UPDATE active_quests SET status = 'DELIVERING' WHERE quest_id = ? AND player_uuid = ? AND npc_id = ? AND status = 'ACTIVE'")) {
                    reserve.setString(1, questId); reserve.setString(2, playerUuid); reserve.setString(3, npcId);
                    if (reserve.executeUpdate() != 1) { conn.rollback();
                        return "Missão não está ativa ou já foi entregue. Aceite-a antes de entregar."; }
                }
                QuestModel quest;
                try (PreparedStatement query = conn.prepareStatement("SELECT quest_data FROM active_quests WHERE quest_id = ?")) {
                    query.setString(1, questId);
                    try (ResultSet rs = query.executeQuery()) {
                        // A reserved row that cannot be read is treated as a failure and handled
                        // by the outer catch.
                        if (!rs.next()) throw new SQLException("Missão reservada não encontrada");
                        quest = GSON.fromJson(rs.getString(1), QuestModel.class);
                    }
                }
                // Exactly one of the three objective kinds must be set, and its npcId must equal
                // the delivering NPC. For example, a quest with both collection and kill
                // objectives sums to 2 and is rejected.
                if (quest == null || (quest.hasCollectionObjective() ? 1 : 0)
                        + (quest.hasKillObjective() ? 1 : 0)
                        + (quest.hasSocialObjective() ? 1 : 0) != 1
                        || !npcId.equals(quest.hasSocialObjective() ? quest.getSocialObjective().npcId()
                        : quest.hasKillObjective() ? quest.getKillObjective().npcId()
                        : quest.getCollectionObjective().npcId())) {
                    conn.rollback(); return "Missão antiga sem objetivo verificável. Cancele e peça uma nova.";
                }
                // This is null for kill and social quests; it is only read below when kill is
                // false.
                QuestModel.CollectionObjective objective = quest.getCollectionObjective();
                if (quest.getBattlePlan() != null) {
                    String battleError = BattleDirector.completionError(quest);
                    if (battleError != null) { conn.rollback(); return battleError; }
                }
                // Social quests follow the kill path: nothing is taken from the inventory, and
                // only the reward is added.
                boolean kill = quest.hasKillObjective() || quest.hasSocialObjective();
                if (quest.hasSocialObjective()
                        && !SocialQuestService.completed(conn, questId, quest.getSocialObjective())) {
                    conn.rollback();
                    return "Converse primeiro com " + quest.getSocialObjective().targetName()
                            + " usando F e escolha uma resposta no diálogo.";
                }
                if (quest.hasKillObjective() && KillQuestService.count(conn, questId) < quest.getKillObjective().quantity()) {
                    conn.rollback(); return "Ainda faltam abates. Consulte o progresso no diário.";
                }
                String reward = quest.getRealRewardItemId(); int rewardQuantity = quest.getRealRewardQuantity();
                // The reward quantity must lie between 1 and QuestRewards.maxQuantity(reward), and
                // every item involved must exist as an asset.
                if (reward == null || rewardQuantity < 1 || rewardQuantity > QuestRewards.maxQuantity(reward)
                        || (!kill && !items.validItem(objective.itemId())) || !items.validItem(reward)) {
                    conn.rollback(); return "Um item desta missão não está disponível no servidor."; }
                if (!kill && !items.canRemove(objective.itemId(), objective.quantity())) {
                    conn.rollback(); return "Faltam materiais: entregue " + objective.quantity() + "x " + objective.itemName() + ".";
                }
                // Checked before any mutation so a full inventory leaves the materials untouched;
                // kill deliveries pass null and 0, so only the reward is tested.
                if (!items.canExchange(kill ? null : objective.itemId(), kill ? 0 : objective.quantity(),
                        reward, rewardQuantity)) {
                    conn.rollback();
                    return "Libere espaço no inventário para receber a recompensa. Seus materiais foram mantidos.";
                }
                // The snapshot must precede the first change, and the flag tells the outer catch
                // that a restore is needed.
                items.snapshot(); changedInventory = true;
                // Removal runs before the add so slots freed by the materials can hold the reward,
                // matching what canExchange simulated.
                if ((!kill && !items.remove(objective.itemId(), objective.quantity()))
                        || !items.add(reward, rewardQuantity)) throw new IllegalStateException("A troca de itens não foi concluída");
                try (PreparedStatement complete = conn.prepareStatement("UPDATE active_quests SET status = 'COMPLETED' WHERE quest_id = ?")) {
                    complete.setString(1, questId); complete.executeUpdate();
                }
                RaceReputation.change(conn, playerUuid, npcId, 10);
                String introducedName = NpcPersonalNames.introduce(conn, npcId, questId);
                NarrativeMemory.recordQuest(conn, playerUuid, questId, NarrativeMemory.Event.COMPLETED);
                // committed is set immediately after the commit, so an exception from the
                // invalidation or message code below neither restores the inventory nor reports
                // failure.
                conn.commit(); committed = true;
                if (introducedName != null) {
                    NpcPersonalNames.invalidate(); SocialQuestMarkers.invalidate(); QuestDraftService.invalidateNpc(npcId);
                }
                QuestDraftService.invalidate(playerUuid, npcId);
                return "Missão concluída! Recebeu " + quest.getRewardItemId()
                        + " e +10 de reputação com " + RaceReputation.label(RaceReputation.race(conn, npcId))
                        + ". Desconto temporário nas lojas desse povo: +5% por missão, até 25%, por 30 minutos."
                        + (introducedName != null ? " O personagem se apresentou: meu nome é " + introducedName + "." : "");
            } catch (Exception failure) {
                // A rollback failure is attached as suppressed so the original exception is the
                // one rethrown.
                try { conn.rollback(); } catch (SQLException rollbackFailure) { failure.addSuppressed(rollbackFailure); }
                throw failure;
            }
        } catch (Exception failure) {
            // The inventory is restored only when it was mutated and the transaction did not
            // commit, keeping items and the database consistent.
            if (changedInventory && !committed) items.restore();
            System.err.println("[InfinityQuest] Falha na entrega da missão " + questId + ": " + failure);
            // Reached after a successful commit only if later code threw; the exchange already
            // happened, so success is reported.
            return committed ? "Missão concluída e recompensa entregue."
                    : "Não foi possível entregar. A missão continua ativa; tente novamente.";
        }
    }

    /** Inventory operations used by the delivery algorithm. */
    interface InventoryAccess {
        boolean validItem(String itemId);
        boolean canRemove(String itemId, int quantity);
        /**
         * A null removedItemId with removedQuantity 0 means nothing is taken and only the reward
         * must fit.
         */
        boolean canExchange(String removedItemId, int removedQuantity, String rewardId, int rewardQuantity);
        void snapshot();
        boolean remove(String itemId, int quantity);
        boolean add(String itemId, int quantity);
        /**
         * Writes back the state captured by snapshot; it depends on snapshot having been called
         * first.
         */
        void restore();
    }

    /**
     * Implements InventoryAccess on the player's live container; the backup slots are filled by
     * snapshot and read by restore.
     */
    static final class GameInventory implements InventoryAccess {
        private final ItemContainer items;
        private ItemStack[] backup;

        GameInventory(ItemContainer items) { this.items = items; }
        /**
         * An id counts as valid when the Item asset map has an entry for it.
         */
        @Override public boolean validItem(String id) { return Item.getAssetMap().getAsset(id) != null; }
        @Override public boolean canRemove(String id, int quantity) {
            return items.canRemoveItemStack(new ItemStack(id, quantity), true, true);
        }
        @Override public boolean canExchange(String id, int quantity, String reward, int rewardQuantity) {
            ItemStack rewardStack = new ItemStack(reward, rewardQuantity);
            // With nothing to remove, the reward is tested directly against the live container.
            if (quantity == 0) return items.canAddItemStack(rewardStack, false, true);
            // Removal is simulated on a copy so the live inventory is untouched while checking
            // whether the reward fits in the space it frees.
            ItemContainer copy = copyForExchange(items);
            return copy.removeItemStack(new ItemStack(id, quantity), true, true).succeeded()
                    && copy.canAddItemStack(rewardStack, false, true);
        }

        /**
         * Builds a SimpleItemContainer of equal capacity holding each source slot's stack at the
         * same index.
         */
        static ItemContainer copyForExchange(ItemContainer source) {
            SimpleItemContainer copy = new SimpleItemContainer(source.getCapacity());
            for (short slot = 0; slot < source.getCapacity(); slot++)
                copy.setItemStackForSlot(slot, source.getItemStack(slot), false);
            return copy;
        }
        @Override public void snapshot() {
            backup = new ItemStack[items.getCapacity()];
            // Records every slot, empty ones included, so restore can rebuild the exact layout.
            for (short slot = 0; slot < backup.length; slot++) backup[slot] = items.getItemStack(slot);
        }
        @Override public boolean remove(String id, int quantity) {
            ItemStackTransaction result = items.removeItemStack(new ItemStack(id, quantity), true, true);
            // A partial removal leaves a non-empty remainder and counts as failure, which triggers
            // the rollback and restore.
            return result.succeeded() && ItemStack.isEmpty(result.getRemainder());
        }
        @Override public boolean add(String id, int quantity) {
            // As with remove, success requires an empty remainder, so a reward that only partly
            // fits fails the delivery.
            ItemStackTransaction result = items.addItemStack(new ItemStack(id, quantity), true, false, true);
            return result.succeeded() && ItemStack.isEmpty(result.getRemainder());
        }
        @Override public void restore() {
            // Slots that were null in the backup are written back as ItemStack.EMPTY.
            for (short slot = 0; slot < backup.length; slot++)
                items.setItemStackForSlot(slot, backup[slot] == null ? ItemStack.EMPTY : backup[slot], false);
        }
    }
}
