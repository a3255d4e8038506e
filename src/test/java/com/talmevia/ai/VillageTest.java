package com.talmevia.ai;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;


import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 26 and 27: an isolated Kweebec asks to found a village, and the village grows. */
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

    static String village() {
        host.run("/npcquest village");
        return host.lastChat();
    }

    @Test @Order(1)
    void anIsolatedNpcAsksToFoundAndYesStartsTheFounding() throws Exception {
        assertEquals("VillageFoundingPage", host.tickUntil(30, host::pageName));
        host.run("click #Yes");
        assertTrue(host.lastChat().startsWith("Fundação autorizada"), host.lastChat());
        String described = host.tickUntil(30, () -> village().startsWith("Prosperidade") ? host.lastChat() : null);
        assertNotNull(described);
    }

    @Test @Order(2)
    void theFounderBuildsBlockByBlock() throws Exception {
        java.util.regex.Pattern work = java.util.regex.Pattern.compile("(Obra|Solo): (\\d+)/");
        Integer first = host.tickUntil(60, () -> {
            var m = work.matcher(village());
            return m.find() && Integer.parseInt(m.group(2)) > 0 ? Integer.parseInt(m.group(2)) : null;
        });
        assertNotNull(first, host.lastChat());
        Integer later = host.tickUntil(30, () -> {
            var m = work.matcher(village());
            return m.find() && Integer.parseInt(m.group(2)) > first ? Integer.parseInt(m.group(2)) : null;
        });
        assertNotNull(later, host.lastChat());
    }
}
