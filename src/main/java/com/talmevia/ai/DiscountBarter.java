/*
 * Prices a shop trade with a percentage discount and carries out the purchase against a player
 * inventory. quote reads the resolved trades and stock while holding the shop state's lock, then
 * uses prices to merge duplicate input items and discount each total. buy re-quotes under the same
 * lock and checks payment and free space. It then snapshots the inventory, removes the payment,
 * adds the output and records the trade in the shop state, restoring the snapshot if any step
 * fails or throws.
 */
package com.talmevia.ai;

import com.hypixel.hytale.builtin.adventure.shop.barter.BarterItemStack;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterShopAsset;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterShopState;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterTrade;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ListTransaction;
import com.hypixel.hytale.server.core.modules.item.ItemModule;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loja-balcão: preço com desconto e compra atômica, desfeita em caso de falha.
 */
public final class DiscountBarter {
    private DiscountBarter() {}

    /**
     * input maps item id to the discounted quantity owed; stock is the slot's remaining count when
     * the quote was made.
     */
    public record Quote(BarterTrade trade, Map<String, Integer> input, int stock) {}

    /** Soma as quantidades de cada item e aplica o desconto a cada total. */
    public static Map<String, Integer> prices(BarterTrade trade, int percent) {
        if (trade == null || trade.getOutput() == null || trade.getOutput().getQuantity() < 1
                || !ItemModule.exists(trade.getOutput().getItemId())
                || trade.getInput() == null || trade.getInput().length == 0) return Map.of();
        Map<String, Integer> aggregated = new LinkedHashMap<>();
        try {
            for (BarterItemStack item : trade.getInput()) {
                if (item == null || item.getQuantity() < 1 || !ItemModule.exists(item.getItemId())) return Map.of();
                aggregated.merge(item.getItemId(), item.getQuantity(), Math::addExact);
            }
        } catch (ArithmeticException overflow) { return Map.of(); }
        aggregated.replaceAll((itemId, quantity) -> QuestDiscount.cost(quantity, percent));
        return Collections.unmodifiableMap(aggregated);
    }

    public static Quote quote(BarterShopAsset asset, int slot, int percent, Instant time) {
        BarterShopState state = BarterShopState.get();
        if (state == null || asset == null || slot < 0) return null;
        // The same lock is held by buy, so a quote can't interleave with a purchase that holds the
        // lock.
        synchronized (state) {
            BarterTrade[] trades = state.getResolvedTrades(asset, time);
            int[] stock = state.getStockArray(asset, time);
            if (slot >= trades.length || slot >= stock.length) return null;
            Map<String, Integer> input = prices(trades[slot], percent);
            return input.isEmpty() ? null : new Quote(trades[slot], input, stock[slot]);
        }
    }

    public enum Result { BOUGHT, UNAVAILABLE, INSUFFICIENT_ITEMS, INVENTORY_FULL }

    public static Result buy(
            BarterShopAsset asset, int slot, int percent, Instant time, ItemContainer inventory) {
        BarterShopState state = BarterShopState.get();
        if (state == null || inventory == null) return Result.UNAVAILABLE;
        // Holding the lock from the quote through executeTrade stops another buy from taking the
        // quoted stock in between. The nested lock in quote is allowed because Java monitors are
        // reentrant.
        synchronized (state) {
            Quote quote = quote(asset, slot, percent, time);
            if (quote == null || quote.stock < 1) return Result.UNAVAILABLE;
            List<ItemStack> payment = quote.input.entrySet().stream()
                    .map(item -> new ItemStack(item.getKey(), item.getValue())).toList();
            ItemStack output = new ItemStack(quote.trade.getOutput().getItemId(),
                    quote.trade.getOutput().getQuantity());
            // These checks let common failures return before the inventory is changed at all.
            if (!inventory.canRemoveItemStacks(payment)) return Result.INSUFFICIENT_ITEMS;
            if (!inventory.canAddItemStack(output)) return Result.INVENTORY_FULL;
            var exchange = new CollectionQuestService.GameInventory(inventory);
            // The snapshot is taken before any change so that each failure path below can restore
            // it.
            exchange.snapshot();
            try {
                ListTransaction<ItemStackTransaction> removed =
                        inventory.removeItemStacks(payment, true, true);
                if (!removed.succeeded()) {
                    exchange.restore();
                    return Result.INSUFFICIENT_ITEMS;
                }
                if (!exchange.add(output.getItemId(), output.getQuantity())) {
                    exchange.restore();
                    return Result.INVENTORY_FULL;
                }
                // The trade is recorded only after the items have been exchanged. If the shop
                // state rejects it, the inventory is put back and the result is UNAVAILABLE.
                if (!state.executeTrade(asset, slot, 1, time)) { exchange.restore(); return Result.UNAVAILABLE; }
            } catch (RuntimeException failure) {
                exchange.restore();
                throw failure;
            }
            return Result.BOUGHT;
        }
    }
}
