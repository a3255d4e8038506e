/*
 * Checks the JSON-backed household store. Sleepers in one village on one night are paired, a pair
 * can be claimed once, and claims survive reloading the file. A file of another version is
 * refused.
 */
package com.talmevia.ai;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The household rules behind village births. */
class VillageFamiliesTest {
    @Test
    void sleepersPairInKeyOrderAndEachPairIsClaimedOnceAcrossRestarts(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("data/village-families.json");
        VillageFamilies families = new VillageFamilies(file);
        // From c, a, b, a the repeated a is dropped and the names sort to a, b, c; only a and b
        // pair, and c is left over.
        List<VillageFamilies.Pair> pairs = families.observe("w", "v/1,64,1", 3, List.of("c", "a", "b", "a"));
        assertEquals(List.of(new VillageFamilies.Pair("w", "v/1,64,1", 3, "a", "b")), pairs);
        // A lone sleeper on the same night yields no pair.
        assertEquals(List.of(), families.observe("w", "v/1,64,1", 3, List.of("a")));
        assertEquals(pairs.getFirst(), families.claim(pairs.getFirst()));
        // A second claim of the same pair returns null.
        assertNull(families.claim(pairs.getFirst()));

        VillageFamilies reloaded = new VillageFamilies(file);
        assertNull(reloaded.claim(pairs.getFirst()));
        // Night 4 is a different pair, so the same two residents can be claimed again.
        VillageFamilies.Pair nextNight = reloaded.observe("w", "v/1,64,1", 4, List.of("a", "b")).getFirst();
        assertEquals(nextNight, reloaded.claim(nextNight));

        // A version 2 file makes the constructor throw IOException.
        Files.writeString(file, "{\"version\":2,\"claimed\":[]}");
        assertThrows(java.io.IOException.class, () -> new VillageFamilies(file));
    }
}
