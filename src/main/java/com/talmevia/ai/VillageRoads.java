/*
 * Plans and builds ramps from a street up to a road one to four blocks higher. find scans cells
 * near the worker for candidates. A Task holds one ramp as an ordered list of supports and steps
 * with a cursor. place re-checks safety and performs one placement per call. recover moves the
 * cursor past operations already placed, so work resumes after interruption. All world access goes
 * through the World interface.
 */
package com.talmevia.ai;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class VillageRoads {
    public static final int MAX_RISE = 4;
    /**
     * Unless overridden, the default methods make fill and placed report false and treat nothing
     * as protected.
     */
    public interface World {
        List<VillageConstruction.Pos> streets(int x, int z, int centre);
        boolean road(VillageConstruction.Pos p);
        boolean clear(VillageConstruction.Pos p);
        boolean occupied(VillageConstruction.Pos p);
        boolean place(VillageConstruction.Pos p, int dx, int dz);
        default boolean fill(VillageConstruction.Pos p) { return false; }
        default boolean placed(VillageConstruction.Pos p, int dx, int dz, boolean fill) { return false; }
        default boolean protectedAt(VillageConstruction.Pos p) { return false; }
    }
    public record Operation(VillageConstruction.Pos p, boolean support) {}
    public static final class Task {
        public VillageConstruction.Pos target; public final VillageConstruction.Pos base;
        public final VillageConstruction.Pos workplace; public final int dx, dz, rise;
        public final List<Operation> operations; public int cursor;
        public final VillageConstruction.Job gesture = new VillageConstruction.Job(); public final VillageConstruction.WorkCycle rhythm = new VillageConstruction.WorkCycle();
        Task(VillageConstruction.Pos base, int dx, int dz, int rise) {
            this.base = base; this.dx = dx; this.dz = dz; this.rise = rise;
            // The workplace lies rise+1 cells back from the base. Example: base (0,y,0), direction
            // (1,0) and rise 2 give workplace (-3,y,0) and operations step (-1,y,0), support
            // (0,y,0), step (0,y+1,0).
            workplace = base.add(-dx * (rise + 1), 0, -dz * (rise + 1));
            var list = new ArrayList<Operation>();
            // Columns run from the workplace side toward the base; within a column the supports come bottom-up before the step on top.
            for (int i = 1; i <= rise; ++i) { var column = base.add(-dx * (rise - i), 0, -dz * (rise - i)); for (int y = 0; y < i - 1; ++y) list.add(new Operation(column.add(0, y, 0), true)); list.add(new Operation(column.add(0, i - 1, 0), false)); }
            operations = List.copyOf(list); target = operations.getFirst().p(); gesture.origin = target; gesture.workplace = workplace; gesture.prefab = new VillageConstruction.Blueprint("street/ramp", "street-ramp-v2", 1, 1, 1, List.of(new VillageConstruction.Cell(0,0,0,"native-stair")));
        }
        /**
         * Target and gesture only move while work remains, so a complete task keeps its last
         * target.
         */
        void recover(World w) {
            while (cursor < operations.size() && w.placed(operations.get(cursor).p(), dx, dz, operations.get(cursor).support())) ++cursor;
            if (cursor < operations.size()) { target = operations.get(cursor).p(); gesture.origin = target; gesture.cursor = cursor; }
        }
        public boolean complete() { return cursor >= operations.size(); }
    }
    private static final int[][] DIRECTIONS = { {1,0}, {-1,0}, {0,1}, {0,-1} };
    public static Task find(VillageConstruction.Village village, VillageConstruction.Pos worker, World world, Collection<VillageConstruction.Village> villages) {
        Task best = null; long bestD = Long.MAX_VALUE;
        // Scans a 25-by-25 square around the worker. On a tie the first candidate found wins, in
        // x, z, road, direction, rise order.
        for (int x = worker.x() - 12; x <= worker.x() + 12; ++x) for (int z = worker.z() - 12; z <= worker.z() + 12; ++z) {
            // Only cells within the village radius horizontally of the village centre are considered.
            if (!VillageConstruction.near(x, z, village.x, village.z, VillageConstruction.RADIUS)) continue;
            var deck = world.streets(x, z, worker.y()); if (deck == null) continue;
            for (var road : deck) for (var d : DIRECTIONS) for (int rise = 1; rise <= MAX_RISE; ++rise) {
                // A ramp of this rise is tried only where the cell one step along the direction
                // and rise-1 higher is road.
                if (!world.road(road.add(d[0], rise - 1, d[1]))) continue;
                var task = new Task(road, d[0], d[1], rise); task.recover(world); if (task.complete() || !safe(village, task, world, villages)) continue;
                long distance = distance(worker, task.workplace); if (distance < bestD) { bestD = distance; best = task; }
            }
        }
        return best;
    }
    /**
     * Squared distance computed in long so large coordinates cannot overflow int.
     */
    private static long distance(VillageConstruction.Pos a, VillageConstruction.Pos b) { long x = (long)a.x() - b.x(), y = (long)a.y() - b.y(), z = (long)a.z() - b.z(); return x * x + y * y + z * z; }
    private static boolean permitted(VillageConstruction.Village village, VillageConstruction.Pos p, World world, Collection<VillageConstruction.Village> villages) {
        if (world.protectedAt(p) || !VillageConstruction.near(p.x(), p.z(), village.x, village.z, VillageConstruction.RADIUS)) return false;
        // Keeps a 2-block margin around every job footprint of every village in the same world,
        // this village included.
        for (var other : villages) if (Objects.equals(village.world, other.world)) for (var project : other.jobs) if (p.x() >= project.origin.x() - 2 && p.x() < project.origin.x() + project.prefab.width() + 2 && p.z() >= project.origin.z() - 2 && p.z() < project.origin.z() + project.prefab.depth() + 2) return false;
        return true;
    }
    public static boolean safe(VillageConstruction.Village village, Task task, World world, Collection<VillageConstruction.Village> villages) {
        // The anchor is the higher road cell that the top step meets; the workplace must stand on
        // road.
        var anchor = task.base.add(task.dx, task.rise - 1, task.dz); if (!world.road(anchor) || !world.road(task.workplace.add(0, -1, 0)) || !permitted(village, task.workplace.add(0, -1, 0), world, villages)) return false;
        // Both ends need three permitted cells from their base up, and the upper two must be
        // clear.
        for (var area : List.of(anchor, task.workplace)) for (int y = 0; y <= 2; ++y) if (!permitted(village, area.add(0, y, 0), world, villages) || y > 0 && !world.clear(area.add(0, y, 0))) return false;
        if (!world.clear(task.workplace)) return false;
        for (int i = 1; i <= task.rise; ++i) {
            // Each column must rest on road, and the two cells directly above its step must be
            // clear and permitted.
            var stance = task.base.add(-task.dx * (task.rise - i), -1, -task.dz * (task.rise - i));
            if (!world.road(stance) || !permitted(village, stance, world, villages)) return false;
            var head = stance.add(0, i + 1, 0);
            if (!world.clear(head) || !world.clear(head.add(0, 1, 0)) || !permitted(village, head, world, villages) || !permitted(village, head.add(0, 1, 0), world, villages)) return false;
        }
        for (int i = 0; i < task.operations.size(); ++i) {
            var operation = task.operations.get(i); if (!permitted(village, operation.p(), world, villages)) return false;
            // Operations behind the cursor must still be in place. Operations ahead must be clear
            // or already placed, so a later obstruction invalidates the task.
            if (i < task.cursor) { if (!world.placed(operation.p(), task.dx, task.dz, operation.support())) return false; }
            else if (!world.clear(operation.p()) && !world.placed(operation.p(), task.dx, task.dz, operation.support())) return false;
        }
        return true;
    }
    public static boolean place(VillageConstruction.Village village, Task task, boolean visible, World world, Collection<VillageConstruction.Village> villages) {
        // Re-validates the whole ramp on every call. An occupied target refuses the placement but
        // leaves the task unchanged.
        if (!visible || task.complete() || !safe(village, task, world, villages) || world.occupied(task.target)) return false;
        var operation = task.operations.get(task.cursor); if (!(operation.support() ? world.fill(operation.p()) : world.place(operation.p(), task.dx, task.dz))) return false;
        // Recovering after the advance skips any operations already placed by others.
        ++task.cursor; task.recover(world); return true;
    }
}
