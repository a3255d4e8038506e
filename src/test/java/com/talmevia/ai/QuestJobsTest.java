/*
 * Drives the quest plug-in end to end through a Host console, with one joined player beside one
 * spawned Kweebec_Sapling. The tests share the static host and npc and must run in their @Order
 * sequence, because each relies on what earlier ones leave. The quest accepted in order 4 is the
 * one completed in order 7, and chat history and database rows build up across tests. Order 11
 * quits the console itself so it can check what shutdown leaves behind.
 */
package com.talmevia.ai;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.EntityStoreRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The quest commands, pages and rules, run from the console the way a player does. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuestJobsTest {
    /**
     * Created once in start and reused by every test, so its chat log and world carry over from
     * test to test.
     */
    static Host host;
    /**
     * The identifier Host.npc gives for the sapling at x 3, z 0; host.ref and host.key turn it
     * into the entity reference and the key used in commands.
     */
    static String npc;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        // The two ticks let the spawn take effect before the NPC is looked up.
        host.run("join Ana", "spawn Kweebec_Sapling 3 65 0", "tick 2");
        npc = host.npc("Kweebec_Sapling", 3, 0);
    }

    @AfterAll
    static void stop() { host.console.quit(); }

    @Test @Order(1)
    void setupCreatesTablesRegistersSystemsAndWelcomesThePlayer() throws Exception {
        // After startup the registry holds exactly ten systems, so adding or removing one changes
        // this number.
        assertEquals(10, EntityStoreRegistry.SYSTEMS.size());
        // Opens the SQLite file by relative path and counts which of the six named tables exist.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
             ResultSet rows = conn.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN "
                     + "('active_quests','story_arcs','quest_conversations','quest_decisions','narrative_events','npc_personal_names')")) {
            int tables = 0;
            while (rows.next()) tables++;
            assertEquals(6, tables);
        }
        // The first chat line the joined player receives must mention the help command.
        assertTrue(host.chat().getFirst().contains("/npcquest help"));
        assertNotNull(HytaleModCore.getInstance().getPlayerByUuid(host.uuid()));
    }

    @Test @Order(2)
    void helpListsTheElevenRules() {
        int before = host.chat().size();
        host.run("/npcquest help");
        // Only lines added by the command are counted, so earlier chat does not matter; help
        // prints exactly eleven.
        assertEquals(11, host.chat().size() - before);
    }

    @Test @Order(3)
    void proximityBindsTalkAndMarksTheNpc() {
        // Read on the world thread through call; the NPC's Use interaction must be bound to
        // InfinityQuest_Talk.
        var interactions = host.console.world().call(() -> host.store().getComponent(host.ref(npc),
                com.hypixel.hytale.server.core.modules.interaction.Interactions.getComponentType()));
        assertEquals("InfinityQuest_Talk", interactions.getInteractionId(com.hypixel.hytale.protocol.InteractionType.Use));
    }

    @Test @Order(4)
    void pressingFOpensAnOfferAndAcceptMakesItActive() throws Exception {
        // Returns the accepted quest's journal record, whose status must already read ACTIVE.
        var quest = host.accept(npc, "COLLECT_DELIVER");
        assertTrue(host.chat().stream().anyMatch(l -> l.contains("está preparando um pedido para você")));
        assertEquals("ACTIVE", quest.status());
        host.run("tick 40");
    }

    @Test @Order(5)
    void npcHoldsStillWhileTheOfferIsOpen() {
        // Plays the role's behaviour, which walks the NPC on every tick before the plug-in's systems.
        EntityTickingSystem<EntityStore> walk = new EntityTickingSystem<>() {
            @Override public Query<EntityStore> getQuery() { return NPCEntity.getComponentType(); }
            @Override public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                                       CommandBuffer<EntityStore> buffer) {
                // Pushes the NPC one unit along x on every tick, so any movement shows up in the
                // position check.
                chunk.getComponent(index, NPCEntity.getComponentType()).getRole().getBodySteering().setTranslation(1, 0, 0);
            }
        };
        // Adding the walker at the front of the list and reading the start position happen in one
        // world-thread call, so no tick runs between them.
        Vector3d before = host.console.world().call(() -> {
            EntityStoreRegistry.SYSTEMS.addFirst(walk);
            return new Vector3d(host.store().getComponent(host.ref(npc), TransformComponent.getComponentType()).getPosition());
        });
        host.run("tick 3");
        // The walker is removed again so that later tests do not inherit it.
        host.console.world().call(() -> EntityStoreRegistry.SYSTEMS.remove(walk));
        assertEquals(before, host.console.world().call(() -> host.store().getComponent(host.ref(npc), TransformComponent.getComponentType()).getPosition()));
    }

    @Test @Order(6)
    void journalCommandOpensTheJournal() {
        host.run("/npcquest journal");
        assertEquals("QuestJournalPage", host.pageName());
        host.run("close");
    }

    @Test @Order(7)
    void completeRefusesFarAwayThenPaysRewardReputationDiscountAndName() {
        // Picks the quest accepted in order 4; orElseThrow fails here if no ACTIVE quest remains.
        var quest = host.quests().stream().filter(q -> q.status().equals("ACTIVE")).findFirst().orElseThrow();
        String key = host.key(npc);
        // From 40, 65, 40 the player is far from the NPC, so completion is refused with the
        // approach message.
        host.run("tp 40 65 40", "/npcquest complete " + key + " " + quest.questId());
        assertTrue(host.lastChat().contains("Aproxime-se do NPC"));
        // said returns the chat produced by these commands; standing beside the NPC holding the
        // objective's item and quantity lets completion succeed.
        var said = host.said("tp 1 65 0", "give " + quest.objective().itemId() + " " + quest.objective().quantity(),
                "/npcquest complete " + key + " " + quest.questId());
        assertTrue(said.stream().anyMatch(l -> l.startsWith("Missão concluída!")), said.toString());
        // One completion gives 10 reputation with KWEEBEC and one 5 % grant, keyed by player,
        // world uuid and race.
        assertEquals(10, RaceReputation.points(host.uuid(), "KWEEBEC"));
        String world = host.console.world().getWorldConfig().getUuid().toString();
        assertEquals(5, QuestDiscount.percent(QuestTradeBenefits.read(host.uuid(), world, "KWEEBEC"), System.currentTimeMillis()));
        assertNotNull(NpcPersonalNames.personalName(key));
        // After this completion, this player's story arc with the NPC is at chapter 2.
        assertEquals(2, StoryArcService.read(host.uuid(), key).chapter());
    }

    @Test @Order(8)
    void talkDeclineAndUnknownAccept() throws Exception {
        host.run("/npcquest talk " + host.key(npc));
        assertTrue(host.chat().stream().anyMatch(l -> l.startsWith("Consultando as missões de")));
        // Talk prepares its offer in the background, so await polls until a PENDING_ACCEPTANCE
        // quest appears and returns its id.
        String pending = Host.await(() -> host.quests().stream().filter(q -> q.status().equals("PENDING_ACCEPTANCE"))
                .map(DatabaseManager.JournalQuest::questId).findFirst().orElse(null));
        host.run("/npcquest decline " + pending);
        // After the decline, that quest is either gone or CANCELLED; any other status fails.
        assertTrue(host.quests().stream().noneMatch(q -> q.questId().equals(pending) && !q.status().equals("CANCELLED")));
        // An id with no pending quest gets a not-found reply instead of an error.
        host.run("/npcquest accept quest_unknown");
        assertTrue(host.lastChat().contains("Não encontrei essa missão pendente"));
    }

    @Test @Order(9)
    void villageCommandDescribesTheSurroundings() {
        int before = host.chat().size();
        host.run("/npcquest village");
        // Exactly one line comes back, the fixed waiting text.
        assertEquals(before + 1, host.chat().size());
        assertEquals("Aguardando reconhecer os moradores desta vila.", host.lastChat());
    }

    @Test @Order(10)
    void publicCallsNothingInsideCalls() {
        int day = WorldTimeManager.getDiaAtual();
        // Passes 7 − day days, so the counter lands on 7; from day 3 it passes 4.
        WorldTimeManager.passarDias(6 - day + 1);
        assertEquals(7, WorldTimeManager.getDiaAtual());
        // Draws a reward for tier 95 and only checks that one is returned.
        assertNotNull(RewardManager.sortearRecompensaPorCamada(95));
        // Sets reputation 7 under the Kweebec_Sapling name and reads the same value back.
        DatabaseManager.alterarReputacao(host.uuid(), "Kweebec_Sapling", 7);
        assertEquals(7, DatabaseManager.obterReputacao(host.uuid(), "Kweebec_Sapling"));
    }

    @Test @Order(11)
    void leaveAndQuit() {
        // The uuid is kept before leaving because the lookup after leave still needs it.
        String uuid = host.uuid();
        host.run("leave");
        assertNull(HytaleModCore.getInstance().getPlayerByUuid(uuid));
        // Quitting here as well as in stop lets the test check that shutdown leaves no inbound
        // packet adapters.
        host.console.quit();
        assertEquals(0, PacketAdapters.inboundCount());
    }
}
