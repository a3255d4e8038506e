/*
 * Builds up the full quest discount directly in the database, then opens a Kweebec merchant. The
 * native barter page must be replaced a tick later by the plug-in's shop page, where buying
 * charges the discounted price.
 */
package com.talmevia.ai;

import com.hypixel.hytale.server.core.entity.entities.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A native barter page swapped for the discounted one. */
class ShopAndPagesTest {
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
        host.run("join Duda", "tick");
    }

    @AfterAll
    static void stop() { host.console.quit(); }

    @Test
    void discountedShopChargesTheDiscountedPrice() throws Exception {
        String world = host.console.world().getWorldConfig().getUuid().toString();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            // Five 5 % grants reach the 25 % cap under the key made of world uuid, a colon and the
            // race.
            for (int i = 0; i < 5; i++) QuestTradeBenefits.earn(conn, host.uuid(), world + ":KWEEBEC", System.currentTimeMillis());
        }
        host.run("give Ingredient_Life_Essence 10", "shop Kweebec_Merchant");
        assertEquals("BarterPage", host.pageName());
        // The page is not swapped when it opens; the swap only happens on the next tick.
        host.run("tick");
        assertEquals("QuestShopPage", host.pageName());
        // Finds the first binding whose selector ends in #Buy, read on the world thread.
        String buy = host.console.world().call(() -> host.store().getComponent(host.player().getReference(), Player.getComponentType())
                .getPageManager().getBindings().stream().filter(b -> b.selector().endsWith("#Buy")).findFirst().orElseThrow().selector());
        host.run("click " + buy);
        // 10 essence given and 2 left means 8 were paid, the 25 % price of 10 from
        // QuestDiscountTest, for 2 bread.
        assertEquals(2, CollectionQuestService.materialCount(host.player(), "Ingredient_Life_Essence"));
        assertEquals(2, CollectionQuestService.materialCount(host.player(), "Food_Bread"));
    }
}
