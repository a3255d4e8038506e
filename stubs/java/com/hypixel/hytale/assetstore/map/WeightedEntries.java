// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.assetstore.map;

import java.util.List;
import java.util.Random;
import java.util.function.ToDoubleFunction;

/** Entries drawn at random in proportion to their weights. */
public class WeightedEntries<T> {
    private final List<T> entries;
    private final ToDoubleFunction<T> weight;

    public WeightedEntries(List<T> entries, ToDoubleFunction<T> weight) {
        this.entries = entries;
        this.weight = weight;
    }

    public T get(Random random) {
        double total = entries.stream().mapToDouble(weight).sum();
        double pick = random.nextDouble() * total;
        for (T entry : entries) {
            pick -= weight.applyAsDouble(entry);
            if (pick < 0) return entry;
        }
        return entries.isEmpty() ? null : entries.getLast();
    }
}
