// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe.world;

import java.util.ArrayDeque;
import java.util.Deque;

/** Recent tick lengths in nanoseconds. */
public class MetricSet {
    private final Deque<Long> samples = new ArrayDeque<>();

    void add(long nanos) {
        samples.addLast(nanos);
        if (samples.size() > 600) samples.removeFirst();
    }

    /** The average of the last samples (at most count of them), 0 without samples. */
    public double getAverage(int count) {
        return samples.stream().skip(Math.max(0, samples.size() - Math.max(1, count))).mapToLong(Long::longValue).average().orElse(0);
    }
}
