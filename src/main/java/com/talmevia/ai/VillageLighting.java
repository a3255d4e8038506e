/*
 * Finds ground that is too dark in a band around finished construction jobs and picks spots where
 * a villager can place a light. The World interface supplies surface columns, light levels and
 * placement. inspect scans the band, and next picks a job to work on, reports its status to
 * VillageConstruction and schedules the next audit in the audits map. target then chooses a
 * placement position; place carries it out and records who owns the light, while blocked reports a
 * stall. Callers are expected to go from next to target to place or blocked using the same Task.
 */
package com.talmevia.ai;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public final class VillageLighting {
    /**
     * How many blocks beyond the prefab footprint are checked on each side.
     */
    public static final int MARGIN = 10;
    /**
     * Default threshold; a World may override minimumLight.
     */
    public static final int MIN_LIGHT = 8;
    /**
     * Seconds before a job that passed its check is audited again.
     */
    public static final int AUDIT_SECONDS = 30;

    /**
     * inspect treats a null column from surfaces as unloaded ground, and a negative light value as
     * light not yet computed.
     */
    public interface World {
        List<VillageConstruction.Pos> surfaces(int x, int z, VillageConstruction.Job job);

        int light(VillageConstruction.Pos pos);

        default int minimumLight() {
            return MIN_LIGHT;
        }

        boolean canPlace(VillageConstruction.Pos pos);

        boolean place(VillageConstruction.Pos pos);

        default String lightToken(VillageConstruction.Pos p) {
            return "native-light";
        }
    }

    /**
     * When loaded is false, both lists are empty and no count is meaningful.
     */
    public record Report(boolean loaded, List<VillageConstruction.Pos> targets,
            List<VillageConstruction.Pos> dark) {
    }

    public record Task(VillageConstruction.Job job, Report report, World world) {
    }

    private final VillageConstruction construction;
    /**
     * Maps each job, by object identity, to the earliest seconds value at which it may be audited
     * again.
     */
    private final Map<VillageConstruction.Job, Long> audits = new IdentityHashMap<>();

    public VillageLighting(VillageConstruction construction) {
        this.construction = construction;
    }

    /**
     * True inside the margin ring and false on the footprint itself, unless the job is
     * lighting-only. Example with a 5×5 prefab: relative x runs from -10 to 14; (2,2) is excluded,
     * while (-3,2) counts.
     */
    public static boolean inBand(VillageConstruction.Job j, VillageConstruction.Pos p) {
        int x = p.x() - j.origin.x(), z = p.z() - j.origin.z();
        return x >= -MARGIN && z >= -MARGIN && x < j.prefab.width() + MARGIN
                && z < j.prefab.depth() + MARGIN
                && (j.lightingOnly || x < 0 || z < 0 || x >= j.prefab.width()
                        || z >= j.prefab.depth());
    }

    /**
     * A single unloaded column or negative light value makes the whole report unloaded, discarding
     * what was gathered. The origin's y is used only for the band test.
     */
    public static Report inspect(VillageConstruction.Job j, World w) {
        List<VillageConstruction.Pos> targets = new ArrayList<>(), dark = new ArrayList<>();
        for (int x = -MARGIN; x < j.prefab.width() + MARGIN; x++)
            for (int z = -MARGIN; z < j.prefab.depth() + MARGIN; z++) {
                int wx = j.origin.x() + x, wz = j.origin.z() + z;
                if (!inBand(j, new VillageConstruction.Pos(wx, j.origin.y(), wz)))
                    continue;
                List<VillageConstruction.Pos> column = w.surfaces(wx, wz, j);
                if (column == null)
                    return new Report(false, List.of(), List.of());
                for (var p : column) {
                    // Surfaces from a different column are treated as a World implementation
                    // error.
                    if (p.x() != wx || p.z() != wz)
                        throw new IllegalArgumentException("Surface escaped its column");
                    int light = w.light(p);
                    if (light < 0)
                        return new Report(false, List.of(), List.of());
                    targets.add(p);
                    if (light < w.minimumLight())
                        dark.add(p);
                }
            }
        return new Report(true, List.copyOf(targets), List.copyOf(dark));
    }

    /**
     * Default call: no distance ordering and no jobs excluded.
     */
    public Task next(VillageConstruction.Village v, long seconds,
            Function<VillageConstruction.Job, World> worlds) throws IOException {
        return next(v, seconds, worlds, null, Set.of());
    }

    /**
     * Jobs are ordered nearest first to the worker when one is given; assigned and unfinished jobs
     * are skipped. The first loaded job that still has dark spots is returned. Failing that, the
     * first unloaded job is returned, or null if every checked job is lit.
     */
    public Task next(VillageConstruction.Village v, long seconds,
            Function<VillageConstruction.Job, World> worlds,
            VillageConstruction.Pos worker, Set<VillageConstruction.Job> assigned) throws IOException {
        Task unavailable = null;
        var sites = new ArrayList<>(v.lightingSites());
        if (worker != null)
            sites.sort(Comparator
                    .comparingLong(j -> distance(j.workplace, worker)));
        for (var j : sites)
            if (!assigned.contains(j) && j.complete
                    && (!j.lightingComplete || seconds >= audits.getOrDefault(j, Long.MIN_VALUE))) {
                World world = worlds.apply(j);
                Report report = inspect(j, world);
                boolean safe = report.loaded && report.dark.isEmpty();
                String reason = safe ? ""
                        : report.loaded ? "Aguardando um morador para iluminar a faixa de 10 blocos."
                                : "Aguardando terreno carregado e cálculo da luz.";
                construction.lightingStatus(j, report.targets.size(),
                        report.loaded ? report.dark.size() : -1, safe, reason);
                // At seconds = 100, a lit job is next due at 130 and an unlit or unloaded one at
                // 101.
                audits.put(j, seconds + (safe ? AUDIT_SECONDS : 1));
                if (!safe) {
                    Task task = new Task(j, report, world);
                    if (report.loaded)
                        return task;
                    if (unavailable == null)
                        unavailable = task;
                }
            }
        return unavailable;
    }

    /**
     * Rejects positions inside any job of the same world. Unfinished jobs get a 2-block margin on
     * every side, including below, plus a 3×3×3 cube around their ground workplace. Example: an
     * unfinished job at x = 0 with width 5 blocks x from -2 to 6.
     */
    private boolean preservesPrefabs(VillageConstruction.Village v, VillageConstruction.Pos p) {
        for (var other : construction.villages())
            if (Objects.equals(v.world, other.world))
                for (var j : other.jobs) {
                    int margin = j.complete ? 0 : 2;
                    if (!j.complete && j.groundWorkplace != null
                            && Math.abs(p.x() - j.groundWorkplace.x()) <= 1
                            && Math.abs(p.z() - j.groundWorkplace.z()) <= 1
                            && Math.abs(p.y() - j.groundWorkplace.y()) <= 1)
                        return false;
                    if (p.x() >= j.origin.x() - margin
                            && p.x() < j.origin.x() + j.prefab.width() + margin
                            && p.z() >= j.origin.z() - margin
                            && p.z() < j.origin.z() + j.prefab.depth() + margin
                            && p.y() >= j.origin.y() - (j.complete ? 0 : 2)
                            && p.y() < j.origin.y() + j.prefab.height() + margin)
                        return false;
                }
        return true;
    }

    public VillageConstruction.Pos target(VillageConstruction.Village v, Task task,
            VillageConstruction.Pos builder) {
        // No spot is offered when the terrain is unloaded or the required light level is above 15.
        if (!task.report.loaded || task.world.minimumLight() > 15)
            return null;
        var ordered = task.report.dark.stream()
                .sorted(Comparator.comparingLong(q -> distance(q, builder)))
                .toList();
        // The first choice is the nearest dark spot itself, provided it passes the band, prefab
        // and placement checks.
        for (var q : ordered)
            if (inBand(task.job, q) && preservesPrefabs(v, q) && task.world.canPlace(q))
                return q;
        // Otherwise fall back to a placeable surface close to one of the dark spots
        var nearby = task.report.targets.stream()
                .sorted(Comparator.comparingLong(q -> distance(q, builder)))
                .toList();
        // distance() is squared, so 16 means 4 blocks. An offset of (3,1,1) gives 11 and is
        // accepted; (4,1,0) gives 17 and is not.
        for (var q : ordered)
            for (var p : nearby)
                if (distance(p, q) <= 16 && inBand(task.job, p) && preservesPrefabs(v, p)
                        && task.world.canPlace(p))
                    return p;
        return null;
    }

    // Squared distance
    private static long distance(VillageConstruction.Pos a, VillageConstruction.Pos b) {
        // Widening to long before subtracting avoids int overflow with far-apart coordinates.
        long x = (long) a.x() - b.x(), y = (long) a.y() - b.y(), z = (long) a.z() - b.z();
        return x * x + y * y + z * z;
    }

    public boolean place(VillageConstruction.Village v, Task task, VillageConstruction.Pos target,
            boolean builderReady) throws IOException {
        // Without a mutation permit, a target or loaded terrain, the call returns false and
        // reports no status.
        if (!construction.canMutate() || target == null || !task.report.loaded)
            return false;
        if (!builderReady) {
            construction.lightingStatus(task.job, task.report.targets.size(),
                    task.report.dark.size(), false, "Aguardando o morador chegar ao ponto de iluminação.");
            return false;
        }
        // The checks are repeated because the world may have changed since target() was chosen; a
        // failed World.place returns false with no status update.
        if (!inBand(task.job, target) || !preservesPrefabs(v, target) || !task.world.canPlace(target)
                || !task.world.place(target))
            return false;
        // Ownership is recorded before the job's progress is counted, under the World's token for
        // that position.
        construction.lightOwned(v.world, target, task.world.lightToken(target));
        construction.lightPlaced(task.job);
        return true;
    }

    /**
     * Reports the caller's reason, with the dark count as -1 while the terrain is unloaded.
     */
    public void blocked(Task task, String reason) throws IOException {
        construction.lightingStatus(task.job, task.report.targets.size(),
                task.report.loaded ? task.report.dark.size() : -1, false, reason);
    }
}
