package com.talmevia.ai;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A kill quest; a talk quest decided in the journal; the arc moving on, and
 * the next chapter announced by the NPC's background draft as an attack on the ally the player backed.
 */
class KillAndSocialQuestTest {
    static Host host;

    @BeforeAll
    static void start() throws Exception { host = Host.start(); }

    @AfterAll
    static void stop() { host.console.quit(); }

    @Test
    void killsAreCreditedThenDelivered() throws Exception {
        host.run("join Bia", "tp 1 70 0", "spawn Kweebec_Sapling 3 70 0", "spawn Sheep 10 65 0", "spawn Sheep 12 65 0", "tick 2");
        String giver = host.npc("Kweebec_Sapling", 3, 0);
        var quest = host.accept(giver, "KILL");
        assertEquals(2, quest.killObjective().quantity());
        host.run("/npcquest complete " + host.key(giver) + " " + quest.questId());
        assertTrue(host.lastChat().contains("faltam abates"), host.lastChat());
        host.run("kill " + host.npc("Sheep", 10, 0), "kill " + host.npc("Sheep", 12, 0), "tick");
        try (var conn = java.sql.DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            assertEquals(2, KillQuestService.count(conn, quest.questId()));
        }
        var said = host.said("/npcquest complete " + host.key(giver) + " " + quest.questId());
        assertTrue(said.stream().anyMatch(l -> l.startsWith("Missão concluída!")), said.toString());
    }

    @Test
    void aCompletedQuestEstablishesItsOwnArcAndLocalEpisodesFitTheirTarget() throws Exception {
        QuestModel declined = new QuestModel(), completed = new QuestModel(), later = new QuestModel();
        declined.setStoryEpisode(new StoryArcService.Episode("Arco A", "p", "g", 1, "e", "c", null, null));
        completed.setStoryEpisode(new StoryArcService.Episode("Arco B", "p", "g", 1, "e", "c", null, null));
        later.setStoryEpisode(new StoryArcService.Episode("Arco C", "p", "g", 2, "e", "c", null, null));
        try (var conn = java.sql.DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            StoryArcService.recordQuest(conn, "p", "n", declined, "q1", NarrativeMemory.Event.DECLINED);
            StoryArcService.recordQuest(conn, "p", "n", completed, "q2", NarrativeMemory.Event.COMPLETED);
            StoryArcService.recordQuest(conn, "p", "n", later, "q3", NarrativeMemory.Event.COMPLETED);
        }
        assertEquals("Arco B", StoryArcService.read("p", "n").title());

        var arc = StoryArcService.read("p", "other");
        var self = new QuestActionCatalog.Choice("DEFEND_ALLY", "Kweebec_Sapling", "Kweebec Sapling", 2);
        assertEquals("Kweebec Sapling teme ser atacado e pede sua proteção.",
                StoryArcService.localEpisode(arc, "Kweebec_Sapling", self, List.of(self)).episode());
        var hunt = new QuestActionCatalog.Choice("KILL", "NEUTRAL_ANIMAL", "animais neutros", 2);
        assertTrue(StoryArcService.localEpisode(arc, "Kweebec_Sapling", hunt, List.of(hunt)).episode().contains("cace 2 animais neutros"));
    }

    @Test
    void talkQuestIsHeardDecidedCompletedAndTheArcMovesOn() throws Exception {
        // The stand-in world's temple region (chunks 5 to 9): peaceful, so only talk quests are offered.
        host.run("join Caio", "tp 225 70 224", "spawn Kweebec_Sapling 224 70 224", "spawn Kweebec_Elder 232 70 224", "tick 2");
        String giver = host.npc("Kweebec_Sapling", 224, 224), ally = host.npc("Kweebec_Elder", 232, 224);
        String giverKey = host.key(giver);
        var quest = host.accept(giver, "TALK_TO_ALLY");
        assertEquals(1, StoryArcService.read(host.uuid(), giverKey).chapter());
        // A quest row of the player's that cannot be read must keep neither the conversation nor the journal from working.
        try (var conn = java.sql.DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
             var insert = conn.prepareStatement("INSERT INTO active_quests VALUES ('broken',?,'iq:x:y','{','ACTIVE')")) {
            insert.setString(1, host.uuid());
            insert.executeUpdate();
        }

        host.run("/npcquest complete " + giverKey + " " + quest.questId());
        assertTrue(host.lastChat().startsWith("Converse primeiro"), host.lastChat());
        host.run("tp 231 70 224", "use " + ally);
        assertEquals("QuestJournalPage", Host.await(host::pageName));
        assertTrue(SocialQuestService.progress(host.quests().getFirst()).startsWith("Você ouviu"));
        host.run("click #QuestList[0] #Choice1");
        String progress = SocialQuestService.progress(host.quests().getFirst());
        assertTrue(progress.endsWith("Volte ao NPC para concluir (até 5 blocos)."), progress + host.quests());

        var said = host.said("close", "tp 225 70 224", "/npcquest complete " + giverKey + " " + quest.questId());
        assertTrue(said.stream().anyMatch(l -> l.startsWith("Missão concluída!")), said.toString());
        StoryArcService.Context arc = StoryArcService.read(host.uuid(), giverKey);
        assertEquals(2, arc.chapter());
        assertTrue(arc.established());
        assertNotNull(arc.branch());

        // Outside the temple the ally the player backed is now threatened: the draft prepared near
        // the giver announces the defence of the next chapter by itself.
        for (int cx = 5; cx <= 9; cx++) for (int cz = 5; cz <= 9; cz++) {
            int x = cx * 32, z = cz * 32;
            host.console.world().call(() -> { host.console.world().chunkAt(x, z).getBlockChunk().setEnvironment("Env_Zone1_Plains"); return null; });
        }
        var next = Host.await(() -> {
            host.run("tick 30");
            return host.quests().stream().filter(q -> !q.questId().equals(quest.questId())).findFirst().orElse(null);
        });
        assertNotNull(next);
        assertEquals("DEFEND_ALLY", next.killObjective().type());
        assertTrue(next.description().contains("Capítulo 2"), next.description());
    }
}
