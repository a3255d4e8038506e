/*
 * Turns a chain of quest rewards into a timed trade discount. earned builds the next Grant from
 * whatever is still active. percent checks a Grant against the clock and turns its level into a
 * percentage, which cost and description then apply or report.
 */
package com.talmevia.ai;

/** Desconto temporário de missão; cada recompensa fornece um degrau até o nível máximo. */
public final class QuestDiscount {
    public static final long DURATION_MS = 30L * 60L * 1000L;
    public static final int STEP_PERCENT = 5;
    public static final int MAX_PERCENT = 25;

    public record Grant(int level, long issuedAt, long expiresAt) {}

    private QuestDiscount() {}

    /**
     * Any grant that is malformed, issued in the future, expired or longer than 30 minutes yields
     * 0; otherwise the level is capped at 5, so the result is 5 to 25.
     */
    public static int percent(Grant grant, long now) {
        if (grant == null || grant.level <= 0 || grant.issuedAt < 0L || grant.issuedAt > now
                || now >= grant.expiresAt || grant.expiresAt <= grant.issuedAt
                || grant.expiresAt - grant.issuedAt > DURATION_MS) return 0;
        return Math.min(5, grant.level) * STEP_PERCENT;
    }

    public static Grant earned(Grant previous, long now) {
        // Steps up from the level that is still active: no grant gives level 1 (5%), and an active
        // level 5 stays at 5.
        int next = Math.min(5, percent(previous, now) / STEP_PERCENT + 1);
        return new Grant(next, now, Math.addExact(now, DURATION_MS));
    }

    public static int cost(int original, int percent) {
        if (original < 1) throw new IllegalArgumentException("Trade costs must be positive");
        int bounded = Math.max(0, Math.min(MAX_PERCENT, percent));
        // Multiplies in long and truncates the discount; 10 at 25% gives 10 - 2 = 8, never below
        // 1.
        return Math.max(1, (int) (original - ((long) original * bounded / 100L)));
    }

    public static String description(Grant grant, long now) {
        int percent = percent(grant, now);
        return percent == 0 ? "Sem desconto de missão ativo"
                : "Desconto de missão: " + percent + "% · "
                + Math.max(1L, (grant.expiresAt - now + 59_999L) / 60_000L) + " min restantes";
    }
}
