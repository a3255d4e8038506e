/*
 * Gives each worker key a work station for 20-second visits. A station is held by at most one live
 * visit. Each worker's last station kind is remembered to vary later choices. pulse rate-limits
 * actions during a visit.
 */
package com.talmevia.ai;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class VillageRoutine {
    public enum Kind { FARM, SMITH, WEAVE, ANIMALS, PRODUCTION }
    public record Station(String id, Kind kind, VillageConstruction.Pos target, VillageConstruction.Pos standing) {}
    public record Visit(String village, Station station, long until) {}
    private final Map<String, Visit> visits = new HashMap<>(); private final Map<String, Kind> last = new HashMap<>(); private final Map<String, Long> pulses = new HashMap<>();
    private long time = Long.MIN_VALUE, purge = Long.MIN_VALUE;
    public Visit choose(String key, String village, Kind role, int craftsmen, List<Station> all, long now) {
        // Time moving backwards wipes all state. Expired visits are purged at most once a second.
        if (now < time) clear(); time = now; if (now >= purge) { visits.entrySet().removeIf(e -> e.getValue().until <= now); purge = now + 1000; }
        var current = visits.get(key); if (current != null && current.until <= now) { release(key); current = null; }
        // Keeps a live visit if it is in the same village and its Station record is still in the
        // list.
        if (current != null && current.village.equals(village) && all.contains(current.station)) return current;
        // Releasing first lets this worker's own old station be chosen again.
        release(key); var busy = new HashSet<String>(); for (var visit : visits.values()) busy.add(visit.station.id);
        var free = all.stream().filter(station -> !busy.contains(station.id)).toList(); if (free.isEmpty()) return null;
        // With more than two craftsmen, stations of the worker's role are preferred; otherwise the
        // worker avoids its last kind. If a filter would leave no stations, all free stations are
        // used.
        var choices = free; if (craftsmen > 2 && role != null) { var preferred = free.stream().filter(station -> station.kind == role).toList(); if (!preferred.isEmpty()) choices = preferred; }
        else if (last.containsKey(key)) { var different = free.stream().filter(station -> station.kind != last.get(key)).toList(); if (!different.isEmpty()) choices = different; }
        // The pick is fixed within a 20 s bucket: at now 45_000 the bucket is 2, so the same key
        // and list give the same index until 60_000.
        int selected = Math.floorMod(Objects.hash(key, now / 20_000), choices.size()); var chosen = choices.get(selected); var visit = new Visit(village, chosen, now + 20_000);
        visits.put(key, visit); last.put(key, chosen.kind); return visit;
    }
    public boolean pulse(String key, long now) { return pulse(key, now, 2000); }
    /**
     * Only workers with a visit can pulse. Each success blocks the next until now plus the
     * interval.
     */
    public boolean pulse(String key, long now, long milliseconds) { if (!visits.containsKey(key) || now < pulses.getOrDefault(key, Long.MIN_VALUE)) return false; pulses.put(key, now + milliseconds); return true; }
    public Visit release(String key) { pulses.remove(key); return visits.remove(key); }
    public Visit visit(String key) { return visits.get(key); }
    public Map<String, Visit> visits() { return Map.copyOf(visits); }
    public void clear() { visits.clear(); pulses.clear(); last.clear(); time = Long.MIN_VALUE; purge = Long.MIN_VALUE; }
}
