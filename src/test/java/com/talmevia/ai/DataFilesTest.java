package com.talmevia.ai;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in's data files load, and the rules resting on them hold. */
class DataFilesTest {
    @Test
    void killTargetsClassifyAnimalsAndMonstersButNotVillagers() {
        assertEquals(QuestModel.KillCategory.NEUTRAL_ANIMAL, KillQuestService.classify("Sheep"));
        assertEquals(QuestModel.KillCategory.HOSTILE_MONSTER, KillQuestService.classify("Trork_Warrior"));
        assertNull(KillQuestService.classify("Kweebec_Sapling"));
        assertTrue(NpcClassifier.isBlocked("Sheep"));
    }

    @Test
    void aCollectionQuestGetsAPaymentOfTheCatalogue() {
        QuestRewards.Payment payment = QuestRewards.choose(new QuestActionCatalog.Choice("COLLECT_DELIVER", "Wood_Oak_Trunk", "Madeira", 5), 0);
        assertNotNull(com.hypixel.hytale.server.core.asset.type.item.config.Item.getAssetMap().getAsset(payment.itemId()));
        assertTrue(payment.quantity() >= 1 && payment.totalValue() >= payment.budget() - payment.budget() / 4);
        assertEquals("Copper", EquipmentRewards.fallbackMetal(0));
    }

    @Test
    void personalNamesAreUniqueWithinAWorld() throws Exception {
        Files.deleteIfExists(Path.of("hytale_ai_quests.db"));
        DatabaseManager.initializeDatabase();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            // Two ids whose hashes pick the same first candidate (KWEEBEC has 8 x 6 x 6 = 288 names).
            String other = java.util.stream.IntStream.range(0, 100_000).mapToObj(i -> "iq:w1:b" + i)
                    .filter(id -> Math.floorMod(id.hashCode(), 288) == Math.floorMod("iq:w1:a".hashCode(), 288)).findFirst().orElseThrow();
            String first = null;
            for (String npc : new String[]{"iq:w1:a", other}) {
                try (PreparedStatement insert = conn.prepareStatement("INSERT INTO narrative_characters VALUES (?,?,?,?,?)")) {
                    insert.setString(1, npc); insert.setString(2, "w1"); insert.setString(3, npc.substring(6));
                    insert.setString(4, "Kweebec_Sapling"); insert.setString(5, "Kweebec Sapling");
                    insert.executeUpdate();
                }
                DatabaseManager.salvarMissaoComStatus("p", npc, "q-" + npc, "{}", "COMPLETED");
                String name = NpcPersonalNames.introduce(conn, npc, "q-" + npc);
                assertNotNull(name);
                if (first == null) first = name; else assertNotEquals(first.toLowerCase(), name.toLowerCase());
                assertNull(NpcPersonalNames.introduce(conn, npc, "q-" + npc));
            }
        }
    }
}
