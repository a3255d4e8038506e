// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.builtin.adventure.shop.barter;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/** Stock left per shop and trade; it refills at each new game day. */
public class BarterShopState {
    private static final BarterShopState INSTANCE = new BarterShopState();
    private final Map<String, int[]> stock = new HashMap<>();
    private final Map<String, Long> day = new HashMap<>();

    public static BarterShopState get() { return INSTANCE; }

    public synchronized BarterTrade[] getResolvedTrades(BarterShopAsset asset, Instant time) { return asset.getTrades(); }

    public synchronized int[] getStockArray(BarterShopAsset asset, Instant time) {
        long today = time.getEpochSecond() / 86400;
        if (!Long.valueOf(today).equals(day.get(asset.getId()))) {
            int[] fresh = new int[asset.getTrades().length];
            for (int i = 0; i < fresh.length; i++) fresh[i] = asset.getTrades()[i].getStock();
            stock.put(asset.getId(), fresh);
            day.put(asset.getId(), today);
        }
        return stock.get(asset.getId()).clone();
    }

    public synchronized boolean executeTrade(BarterShopAsset asset, int slot, int count, Instant time) {
        int[] left = getStockArray(asset, time);
        if (slot < 0 || slot >= left.length || left[slot] < count) return false;
        stock.get(asset.getId())[slot] -= count;
        return true;
    }
}
