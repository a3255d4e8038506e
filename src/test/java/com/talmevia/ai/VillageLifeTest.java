package com.talmevia.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** In the stand-in world's Kweebec village: welcome, residents, guards, a house, lighting, sleep and a birth. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VillageLifeTest {
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        // West of the village centre, so the builder reaches the first plot's workplace without crossing it.
        host.run("join Jade", "tp 370 65 70", "spawn Kweebec_Sapling 372 65 60", "spawn Kweebec_Sapling 370 65 64",
                "spawn Kweebec_Sapling 372 65 68", "spawn Kweebec_Sapling 370 65 72", "time 8");
    }

    @AfterAll
    static void stop() { host.console.quit(); }

    /** The network ids of the NPCs whose role passes the test. */
    static List<String> npcs(Predicate<String> role) {
        return host.console.world().call(() -> host.store().matching(NPCEntity.getComponentType()).stream()
                .filter(r -> role.test(host.store().getComponent(r, NPCEntity.getComponentType()).getRoleName()))
                .map(r -> String.valueOf(r.getIndex())).toList());
    }

    static List<String> guards() { return npcs(role -> role.startsWith("InfinityQuest_Guard_")); }

    static JsonObject saved(String file) {
        try {
            return JsonParser.parseString(Files.readString(host.console.world().getSavePath().resolve("data/infinityquest/" + file))).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test @Order(1)
    void aVillagerWelcomesTheFirstTimeVisitor() throws Exception {
        assertEquals("VillageWelcomePage", host.tickUntil(30, host::pageName));
        host.run("click #Close");
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
             ResultSet rows = conn.createStatement().executeQuery("SELECT COUNT(*) FROM village_visits")) {
            assertEquals(1, rows.getInt(1));
        }
    }

    @Test @Order(2)
    void residentsAreCountedByTheVillageCommand() throws Exception {
        String described = host.tickUntil(30, () -> {
            host.run("/npcquest village");
            return host.lastChat().contains("Moradores: 4") ? host.lastChat() : null;
        });
        assertNotNull(described);
    }

    @Test @Order(3)
    void twoGuardsStandAndAFallenOneWaitsTwentyMinutes() throws Exception {
        List<String> present = host.tickUntil(30, () -> guards().size() == 2 ? guards() : null);
        assertNotNull(present);
        host.run("kill " + present.getFirst());
        host.tickUntil(3, () -> false);
        assertEquals(1, guards().size());
        var roster = saved("village-guards.json").getAsJsonObject("villages");
        var slots = roster.entrySet().iterator().next().getValue().getAsJsonArray();
        boolean waiting = false;
        for (var slot : slots) {
            var s = slot.getAsJsonObject();
            if (s.get("fallenAt").getAsLong() > 0) waiting = s.get("replaceAt").getAsLong() - s.get("fallenAt").getAsLong() == VillageGuards.REPLACEMENT_DELAY;
        }
        assertTrue(waiting);
    }

    @Test @Order(4)
    void theResidentsBuildAHouseWithABed() throws Exception {
        // Asked every fifteen steps (three seconds): each console line waits for the plug-in to go
        // quiet, which would slow the village's ticks.
        int[] step = {0};
        String built = host.tickUntil(300, () -> {
            if (++step[0] % 15 != 0) return null;
            host.run("/npcquest village", "close");
            return host.lastChat().contains("Construções: 1") ? host.lastChat() : null;
        });
        assertNotNull(built, host.lastChat());
        assertTrue(!built.contains("Camas: 0"), built);
    }

    @Test @Order(5)
    void theResidentsLightTheBandAroundTheHouse() throws Exception {
        // The band's last dark spots lie along its north edge. A resident who joins north-east of the
        // clearing lights that end, which the builder, west of the house, cannot reach in a straight
        // line past the house's corner post.
        host.run("spawn Kweebec_Sapling 397 65 44");
        Boolean lit = host.tickUntil(240, () -> {
            JsonObject state = saved("village-construction.json");
            JsonObject house = state.getAsJsonObject("villages").entrySet().iterator().next().getValue().getAsJsonObject()
                    .getAsJsonArray("jobs").get(0).getAsJsonObject();
            return house.get("lightingComplete").getAsBoolean() && !state.getAsJsonObject("ownedLights").isEmpty();
        });
        assertTrue(lit);
    }

    @Test @Order(6)
    void atNightTwoResidentsSleepInTheHouseAndAChildIsBorn() throws Exception {
        // Two residents join in front of the house's open north and south sides, with a straight walk
        // to its beds, and the older residents die, which frees a bed of the three-bed house for a child.
        List<String> older = npcs("Kweebec_Sapling"::equals);
        host.run("spawn Kweebec_Sapling 384.5 65 59.5", "spawn Kweebec_Sapling 384.5 65 69.5", "tick 1");
        for (String resident : older) host.run("kill " + resident);
        host.run("time 22");
        assertNotNull(host.tickUntil(60, () -> host.console.world().call(() -> host.store().matching(NPCEntity.getComponentType()).stream()
                .anyMatch(r -> { var a = host.store().getComponent(r, ActiveAnimationComponent.getComponentType());
                    return a != null && "Sleep".equals(a.getActiveAnimations()[AnimationSlot.Status.ordinal()]); })) ? true : null));
        assertNotNull(host.tickUntil(60, () -> host.npc("Kweebec_Seedling", 384, 64)));
    }

    @Test @Order(7)
    void aVisitorIsWelcomedWhereTheVillageWasRecordedUnderAnotherZoneName() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            conn.createStatement().execute("UPDATE villages SET environment='Env_Zone3_Kweebec'");
            conn.createStatement().execute("DELETE FROM village_visits");
        }
        // At the village's south edge, out of the other residents' reach, beside a newcomer.
        host.run("time 9", "tp 384 65 100", "spawn Kweebec_Sapling 386 65 100");
        assertEquals("VillageWelcomePage", host.tickUntil(30, host::pageName));
    }
}
