/*
 * Follows a lone Kweebec through founding a village. A founding page appears, Yes authorises the
 * village, and the village command then reports building progress that grows. The ordered tests
 * share host and world. The unannotated last test runs after them on its own VillageConstruction
 * and fixed ground, and checks which grade a hut is given.
 */
package com.talmevia.ai;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;


import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An isolated Kweebec asks to found a village, and the village grows. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VillageTest {
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        host.run("join Iris", "spawn Kweebec_Sapling 3 65 0", "time 9");
    }

    @AfterAll
    static void stop() { host.console.quit(); }

    /**
     * Runs the village command and returns its reply; callers poll it between ticks.
     */
    static String village() {
        host.run("/npcquest village");
        return host.lastChat();
    }

    @Test @Order(1)
    void anIsolatedNpcAsksToFoundAndYesStartsTheFounding() throws Exception {
        // Ticks up to 30 times until a page is open, then compares its name.
        assertEquals("VillageFoundingPage", host.tickUntil(30, host::pageName));
        host.run("click #Yes");
        assertTrue(host.lastChat().startsWith("Fundação autorizada"), host.lastChat());
        String described = host.tickUntil(30, () -> village().startsWith("Prosperidade") ? host.lastChat() : null);
        assertNotNull(described);
    }

    @Test @Order(2)
    void theFounderBuildsBlockByBlock() throws Exception {
        // Group 2 captures the finished count before the slash, from either an Obra or a Solo
        // line.
        java.util.regex.Pattern work = java.util.regex.Pattern.compile("(Obra|Solo): (\\d+)/");
        Integer first = host.tickUntil(60, () -> {
            var m = work.matcher(village());
            // Returns the count once it is above zero; null keeps the polling going.
            return m.find() && Integer.parseInt(m.group(2)) > 0 ? Integer.parseInt(m.group(2)) : null;
        });
        assertNotNull(first, host.lastChat());
        // Then waits for a larger count, showing blocks are added over time.
        Integer later = host.tickUntil(30, () -> {
            var m = work.matcher(village());
            return m.find() && Integer.parseInt(m.group(2)) > first ? Integer.parseInt(m.group(2)) : null;
        });
        assertNotNull(later, host.lastChat());
    }

    @Test
    void aSiteTakesTheGradeOfItsGroupWithTheFewestTerrainChanges() throws Exception {
        var construction = new VillageConstruction(Files.createTempDirectory("plan").resolve("construction.json"));
        // A one-cell hut with a single Wood block at its origin.
        var hut = new VillageConstruction.Blueprint("hut", "hut", 1, 1, 1, List.of(new VillageConstruction.Cell(0, 0, 0, "Wood")));
        // Soil up to y 64 with a hole at 62 and 63 under the hut: level with the ground nothing changes, while the
        // raised grade can only sink a block and cut the surface around it.
        var ground = new VillageConstruction.World() {
            public String read(VillageConstruction.Pos p) {
                // Air above 64 and at column 0, 0 for y 62 and 63; soil everywhere else.
                return p.y() > 64 || p.x() == 0 && p.z() == 0 && p.y() >= 62 && p.y() <= 63 ? VillageConstruction.AIR : "Soil";
            }
            public boolean foundation(VillageConstruction.Pos p) { return !VillageConstruction.AIR.equals(read(p)); }
            public boolean soil(VillageConstruction.Pos p) { return foundation(p); }
            public String fillMaterial(VillageConstruction.Pos floor) { return "Soil"; }
            public boolean occupied(VillageConstruction.Pos p) { return false; }
            public boolean place(VillageConstruction.Pos p, String block) { return false; }
        };
        // Previewed at 0, 65, 0, one above the soil, using the fixed ground for every lookup.
        var job = construction.previewAtGround(new VillageConstruction.Village(), hut, new VillageConstruction.Pos(0, 65, 0), p -> ground);
        // The level site wins: offset 0 and no terrain edits.
        assertEquals(0, job.groundOffset);
        assertTrue(job.ground.isEmpty());
    }
}
