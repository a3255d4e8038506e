package com.talmevia.ai;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.ai.ui.VillageFoundingPage;
import com.talmevia.ai.ui.VillageWelcomePage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 24 (a native barter page swapped for the discounted one) and the village pages against their documents. */
class ShopAndPagesTest {
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        host.run("join Duda", "spawn Kweebec_Sapling 4 65 4", "tick");
    }

    @AfterAll
    static void stop() { host.console.quit(); }

    @Test
    void discountedShopChargesTheDiscountedPrice() throws Exception {
        String world = host.console.world().getWorldConfig().getUuid().toString();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            for (int i = 0; i < 5; i++) QuestTradeBenefits.earn(conn, host.uuid(), world + ":KWEEBEC", System.currentTimeMillis());
        }
        host.run("give Ingredient_Life_Essence 10", "shop Kweebec_Merchant");
        assertEquals("BarterPage", host.pageName());
        host.run("tick");
        assertEquals("QuestShopPage", host.pageName());
        String buy = host.console.world().call(() -> host.store().getComponent(host.player().getReference(), Player.getComponentType())
                .getPageManager().getBindings().stream().filter(b -> b.selector().endsWith("#Buy")).findFirst().orElseThrow().selector());
        host.run("click " + buy);
        assertEquals(2, CollectionQuestService.materialCount(host.player(), "Ingredient_Life_Essence"));
        assertEquals(2, CollectionQuestService.materialCount(host.player(), "Food_Bread"));
    }

    @Test
    void welcomePageOpensAgainstItsDocument() {
        var npc = host.ref(host.npc("Kweebec_Sapling", 4, 4));
        host.console.world().call(() -> {
            host.store().getComponent(host.player().getReference(), Player.getComponentType()).getPageManager()
                    .openCustomPage(host.player().getReference(), host.store(), new VillageWelcomePage(host.player(), npc, "Vila Teste"));
            return null;
        });
        assertEquals("VillageWelcomePage", host.pageName());
        host.run("click #Close");
    }

    @Test
    void foundingPageOpensAgainstItsDocument() {
        var npc = host.ref(host.npc("Kweebec_Sapling", 4, 4));
        var request = new VillageConstruction.FoundingRequest("t1", host.key(host.npc("Kweebec_Sapling", 4, 4)),
                host.console.world().getWorldConfig().getUuid().toString(), new VillageConstruction.Pos(4, 65, 4),
                VillageConstruction.FoundingDecision.PENDING, 0L);
        host.console.world().call(() -> {
            host.store().getComponent(host.player().getReference(), Player.getComponentType()).getPageManager()
                    .openCustomPage(host.player().getReference(), host.store(), new VillageFoundingPage(host.player(), npc, request));
            return null;
        });
        assertEquals("VillageFoundingPage", host.pageName());
    }
}
