/*
 * Throttles village AI by load. Each due sample smooths the cost-to-budget ratio and moves a stage
 * 0–3 up after 5 s above 1.15, or down after 30 s below 0.80. It also ramps the animated-worker
 * percentage toward 100, 50 or 0. The Settings it returns are derived from both.
 */
package com.talmevia.ai;

public final class VillageLoad {
    public record Settings(int stage, int visualPercent, long decisionMillis, long catalogMillis, long gestureMillis, long workPollMillis, boolean paused) {
        /**
         * Hashes each worker into buckets 0–99, so at visualPercent 50 only workers in buckets
         * 0–49 pass.
         */
        public boolean allows(String worker) { return !paused && Math.floorMod(worker.hashCode(), 100) < visualPercent; }
    }
    public static final Settings FULL = new Settings(0, 100, 1000, 10000, 2000, 0, false);
    private long first = Long.MIN_VALUE, last = Long.MIN_VALUE, next = Long.MIN_VALUE, bad = Long.MIN_VALUE, healthy = Long.MIN_VALUE;
    private double smooth = Double.NaN;
    private int stage, visual = 100;
    private Settings settings = FULL;
    public Settings settings() { return settings; }
    public boolean due(long now) { return now >= next; }
    public Settings sample(double cost, double budget, long now) {
        if (!Double.isFinite(cost) || !Double.isFinite(budget) || cost < 0 || budget <= 0 || !due(now)) return settings;
        double ratio = cost / budget;
        // Capped at one second so a late sample cannot jump the visual ramp; it is zero on the
        // first sample.
        long elapsed = last == Long.MIN_VALUE ? 0 : Math.max(0, Math.min(1000, now - last));
        if (first == Long.MIN_VALUE) first = now;
        // A gap over 5 s restarts the average from the current ratio instead of blending.
        if (last != Long.MIN_VALUE && now - last > 5000) { smooth = ratio; healthy = Long.MIN_VALUE; if (ratio <= 1.15) bad = Long.MIN_VALUE; }
        else smooth = Double.isNaN(smooth) ? ratio : smooth * .75 + ratio * .25;
        last = now; next = now + 1000; if (now - first < 10000) return settings;
        if (smooth > 1.15) { healthy = Long.MIN_VALUE; if (bad == Long.MIN_VALUE) bad = now; if (now - bad >= 5000 && stage < 3) { ++stage; bad = now; } }
        else if (smooth < .80) { bad = Long.MIN_VALUE; if (healthy == Long.MIN_VALUE) healthy = now; if (now - healthy >= 30000 && stage > 0) { --stage; healthy = now; } }
        else bad = healthy = Long.MIN_VALUE;
        int target = stage == 0 ? 100 : stage == 1 ? 50 : 0;
        // Falls 10 points per second but rises only 2: with one-second samples, going from 100 to
        // 50 takes five samples and coming back takes twenty-five.
        if (visual > target) visual = Math.max(target, visual - (int)(10 * elapsed / 1000));
        else if (visual < target) visual = Math.min(target, visual + (int)(2 * elapsed / 1000));
        return settings = stage == 0 && visual == 100 ? FULL : new Settings(stage, visual, stage == 0 ? 1000 : stage == 1 ? 2000 : 5000, stage == 0 ? 10000 : 20000, stage == 0 ? 2000 : 4000, stage >= 2 ? 250 : 0, stage == 3);
    }
}
