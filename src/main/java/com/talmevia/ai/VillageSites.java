/*
 * Keeps moving bodies out of active building sites. Each unfinished, non-lighting-only job becomes
 * a box padded by 2 on every side. Index caches those boxes per world and rebuilds them when the
 * construction revision changes. clip shortens a proposed move so the body stops at a box face.
 */
package com.talmevia.ai;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class VillageSites {
    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        /**
         * Strict comparisons, so boxes that only touch faces do not intersect.
         */
        public boolean intersects(Box other) { return maxX > other.minX && minX < other.maxX && maxY > other.minY && minY < other.maxY && maxZ > other.minZ && minZ < other.maxZ; }
        public Box move(double x, double y, double z) { return new Box(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z); }
    }
    public record Move(double x, double y, double z) {}
    public static final class Index {
        private final VillageConstruction construction; private long revision = Long.MIN_VALUE; private final Map<String, List<Box>> worlds = new HashMap<>();
        public Index(VillageConstruction construction) { this.construction = construction; }
        /**
         * Any revision change drops every world's cached list at once.
         */
        public List<Box> zones(String world) { if (revision != construction.revision()) { worlds.clear(); revision = construction.revision(); } return worlds.computeIfAbsent(world, key -> VillageSites.zones(construction, key)); }
    }
    public static List<Box> zones(VillageConstruction construction, String world) {
        return construction.villages().stream().filter(village -> Objects.equals(world, village.world)).flatMap(village -> village.jobs.stream()).filter(job -> !job.complete && !job.lightingOnly)
                .map(job -> new Box(job.origin.x() - 2, job.origin.y() - 2, job.origin.z() - 2, job.origin.x() + job.prefab.width() + 2, job.origin.y() + job.prefab.height() + 2, job.origin.z() + job.prefab.depth() + 2)).toList();
    }
    public static boolean inside(List<Box> zones, Box body) { return zones.stream().anyMatch(zone -> zone.intersects(body)); }
    public static Move clip(List<Box> zones, Box body, double dx, double dy, double dz) {
        // Zones the body already overlaps are ignored, so a body caught inside a site can still
        // move out.
        var original = body; var others = zones.stream().filter(zone -> !zone.intersects(original)).toList();
        // Axes are resolved Y, then X, then Z, each against the body already moved. A zone clamps
        // only if it lies wholly ahead on that axis. For example, maxY 10 below a zone with minY
        // 11 limits dy 3 to 1.
        for (var zone : others) if (body.maxX > zone.minX && body.minX < zone.maxX && body.maxZ > zone.minZ && body.minZ < zone.maxZ) { if (dy > 0 && body.maxY <= zone.minY) dy = Math.min(dy, zone.minY - body.maxY); if (dy < 0 && body.minY >= zone.maxY) dy = Math.max(dy, zone.maxY - body.minY); }
        body = body.move(0, dy, 0);
        for (var zone : others) if (body.maxY > zone.minY && body.minY < zone.maxY && body.maxZ > zone.minZ && body.minZ < zone.maxZ) { if (dx > 0 && body.maxX <= zone.minX) dx = Math.min(dx, zone.minX - body.maxX); if (dx < 0 && body.minX >= zone.maxX) dx = Math.max(dx, zone.maxX - body.minX); }
        body = body.move(dx, 0, 0);
        for (var zone : others) if (body.maxY > zone.minY && body.minY < zone.maxY && body.maxX > zone.minX && body.minX < zone.maxX) { if (dz > 0 && body.maxZ <= zone.minZ) dz = Math.min(dz, zone.minZ - body.maxZ); if (dz < 0 && body.minZ >= zone.maxZ) dz = Math.max(dz, zone.maxZ - body.minZ); }
        return new Move(dx, dy, dz);
    }
    private VillageSites() {}
}
