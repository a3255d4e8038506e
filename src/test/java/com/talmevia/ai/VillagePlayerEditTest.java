/*
 * Checks that blocks the player places, breaks or changes by use end up protected in village
 * construction. Each check reads a fresh VillageConstruction over the world's saved file, so only
 * persisted state counts.
 */
package com.talmevia.ai;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The player's block edits reach village construction through the registered systems. */
class VillagePlayerEditTest {
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        host.run("join Eva");
    }

    @AfterAll
    static void stop() { host.console.quit(); }

    /**
     * Builds a new instance on each call, so the answer reflects what was saved at that moment.
     */
    static boolean protectedAt(int x, int y, int z) throws Exception {
        var construction = new VillageConstruction(host.console.world().getSavePath().resolve("data/infinityquest/village-construction.json"));
        return construction.protectedAt("", new VillageConstruction.Pos(x, y, z));
    }

    @Test
    void placedAndBrokenBlocksAreProtected() throws Exception {
        host.run("place 10 65 10 Wood_Oak_Planks");
        // Placing at 10, 65, 10 also protects 11, 66, 11, one block off on every axis.
        assertTrue(protectedAt(10, 65, 10) && protectedAt(11, 66, 11));
        host.run("break 20 64 20");
        assertTrue(protectedAt(20, 64, 20));
    }

    @Test
    void onlyAUseThatChangesABlockIsRecorded() throws Exception {
        var doors = com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType.getAssetMap();
        // The door is written straight into the chunk on the world thread, so placing it records
        // nothing.
        host.console.world().call(() -> host.console.world().chunkAt(50, 50).setBlock(50, 65, 50,
                doors.getIndex("Furniture_Kweebec_Door"), doors.getAsset("Furniture_Kweebec_Door"), 0, 0, 0));
        host.run("useblock 40 64 40");
        // Using a block that does not change is not recorded.
        assertFalse(protectedAt(40, 64, 40));
        host.run("useblock 50 65 50");
        assertTrue(protectedAt(50, 65, 50));
        // Using the door protects its own cell but not the cell above it.
        assertFalse(protectedAt(50, 66, 50));
    }
}
