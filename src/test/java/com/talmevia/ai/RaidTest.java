package com.talmevia.ai;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A defence quest whose raider spawns out of sight, is killed, and the won quest is delivered. */
class RaidTest {
    static Host host;

    @BeforeAll
    static void start() throws Exception { host = Host.start(); }

    @AfterAll
    static void stop() { host.console.quit(); }

    @Test
    void hiddenRaiderSpawnsIsKilledAndTheDefenceIsDelivered() throws Exception {
        host.run("join Gil", "tp 1 70 0", "spawn Kweebec_Sapling 3 70 0", "tick 2");
        String ally = host.npc("Kweebec_Sapling", 3, 0);
        // Standing where nothing can be gathered and nobody else lives, the NPC can only ask for its own defence.
        var quest = host.accept(ally, "DEFEND_ALLY");
        // The attack starts ten seconds after it is announced, out of every player's sight.
        host.run("tp 600 65 600");
        Thread.sleep(10_500);
        String raider = Host.await(() -> {
            host.run("tick 30");
            return host.console.world().call(() -> host.store().matching(com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType())
                    .stream().filter(r -> host.store().getComponent(r, com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType())
                            .getRoleName().startsWith("InfinityQuest_Raid_")).map(r -> String.valueOf(r.getIndex())).findFirst().orElse(null));
        });
        assertNotNull(raider);
        assertTrue(host.chat().stream().anyMatch(l -> l.startsWith("Ataque contra Kweebec Sapling!")));
        // Another player's quest row that cannot be read must not keep the raider's death from counting.
        try (var conn = java.sql.DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            conn.createStatement().execute("INSERT INTO active_quests VALUES ('broken','other','iq:x:y','{','ACTIVE')");
        }
        host.run("tp 1 70 0", "kill " + raider, "tick");
        String result = Host.await(() -> {
            return host.said("tick 30", "/npcquest complete " + host.key(ally) + " " + quest.questId())
                    .stream().filter(l -> l.startsWith("Missão concluída!")).findFirst().orElse(null);
        });
        assertNotNull(result, host.lastChat());

    }
}
