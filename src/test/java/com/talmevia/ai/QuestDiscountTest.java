/*
 * Checks the quest discount arithmetic: grants built up from null, their percentage at a given
 * time, expiry, restarting after expiry, and the discounted price.
 */
package com.talmevia.ai;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Each completion adds 5 % up to 25 %, for 30 minutes; an expired grant starts over. */
class QuestDiscountTest {
    @Test
    void completionsClimbToTheCapAndExpire() {
        long now = 1_000_000L;
        QuestDiscount.Grant grant = null;
        for (int i = 1; i <= 6; i++) grant = QuestDiscount.earned(grant, now);
        assertEquals(25, QuestDiscount.percent(grant, now));
        // Exactly DURATION_MS after the grant, it already reads 0.
        assertEquals(0, QuestDiscount.percent(grant, now + QuestDiscount.DURATION_MS));
        assertEquals(5, QuestDiscount.percent(QuestDiscount.earned(grant, now + QuestDiscount.DURATION_MS), now + QuestDiscount.DURATION_MS));
        // 10 at 25 % is 7.5 and 1 is 0.75; the expected 8 and 1 show a fraction is not rounded
        // down.
        assertEquals(8, QuestDiscount.cost(10, 25));
        assertEquals(1, QuestDiscount.cost(1, 25));
    }
}
