/*
 * Keeps a persistent plan for automated village building: villages, their building jobs and
 * lighting areas, founding requests, player-protected positions and the lights and roads the
 * villages own, all saved as one JSON document. Planning calls preview, which uses prepareGround
 * to list terrain cuts and fills and to pick a standing point. Each call to step then checks the
 * job against the World and either performs one change (removing an owned light, restoring fill,
 * doing ground work, repairing, clearing soil or placing the next cell) or records a pause.
 * Founding moves through FoundingStage in the order HOUSE, COMPANION, CENTER, COMPLETE. After a
 * save fails, save throws, protectedAt reports every position as protected and most planning and
 * founding methods return false or null.
 */
package com.talmevia.ai;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

public final class VillageConstruction {
  public static final String AIR = "air";
  /**
   * MAX_BUILDINGS caps the jobs of one village and is checked on load and in buildingSlot; RADIUS
   * is the horizontal distance from the village centre that every site column and approach point
   * must stay within; MAX_CELLS caps both blueprint cells and saved ground operations;
   * MAX_LIGHTING_AREAS caps lightingAreas per village.
   */
  public static final int MAX_BUILDINGS = 128, RADIUS = 112, MAX_CELLS = 8192,
      MAX_LIGHTING_AREAS = 128;
  /**
   * Five minutes, used by beginGrowth and companionArrived to set the earliest next growth time.
   */
  public static final long GROWTH_INTERVAL_MS = 5L * 60_000L;
  /**
   * Radius in blocks around each denied founding position inside which foundationDenied refuses
   * new founding.
   */
  public static final int FOUNDING_DISTANCE = 150;
  /**
   * WORK_PHASE_MS is both the delay from a swing to its placement and the rest after the
   * placement; WORK_POLL_MS is how late a placement may be and still keep the rhythm.
   */
  public static final long WORK_PHASE_MS = 125L, WORK_POLL_MS = 50L;

  // Whether the time of day falls within the daylight span that starts at sunrise.
  public static boolean workDay(long time, long dayLength, long sunrise, long daylight) {
    // floorMod keeps the offset from sunrise in 0..dayLength-1 even when time is before sunrise:
    // dayLength 24000, sunrise 23000, daylight 12000 and time 100 give floorMod(-22900, 24000) =
    // 1100, which is inside daylight. Non-positive lengths and daylight longer than the day always
    // return false.
    return dayLength > 0L && daylight > 0L && daylight <= dayLength
        && Math.floorMod(time - sunrise, dayLength) < daylight;
  }

  public static final String NIGHT_PAUSE = "Pausa noturna; a obra retoma durante o dia.";

  /**
   * Absolute block coordinates; as a record it has value equality, so it serves as a map and set
   * key throughout.
   */
  public record Pos(int x, int y, int z) {
    /**
     * Returns a new position; the receiver is never changed.
     */
    public Pos add(int X, int Y, int Z) {
      return new Pos(x + X, y + Y, z + Z);
    }
  }

  /**
   * Coordinates are relative to the job origin; block is an identifier handed to World.place.
   */
  public record Cell(int x, int y, int z, String block) {}

  /**
   * One terrain change: before is the block seen when the plan was made, after is the target.
   * Loading requires them to differ and at least one to be AIR, so each operation either cuts to
   * air or fills from air.
   */
  public record GroundWork(Pos position, String before, String after) {}

  public record Blueprint(String id, String fingerprint, int width, int height, int depth,
      List<Cell> cells) {
    /**
     * Bounds are at most 32 wide, 48 high and 32 deep, with 1 to MAX_CELLS cells; failing any
     * check throws IllegalArgumentException.
     */
    public Blueprint {
      // List.copyOf takes a snapshot and rejects null elements, so later changes to the caller's
      // list cannot reach the blueprint.
      cells = List.copyOf(cells);
      if (id == null || id.isBlank() || fingerprint == null || fingerprint.isBlank() || width < 1
          || width > 32 || height < 1 || height > 48 || depth < 1 || depth > 32 || cells.isEmpty()
          || cells.size() > MAX_CELLS)
        throw new IllegalArgumentException("Unsafe prefab dimensions");
      // A second cell at the same coordinates fails seen.add and is rejected.
      var seen = new HashSet<Pos>();
      // Air cells are refused: a blueprint lists only blocks to place, and empty space is implied
      // by absence.
      for (Cell cell : cells)
        if (cell.block == null || cell.block.isBlank() || AIR.equals(cell.block) || cell.x < 0
            || cell.y < 0 || cell.z < 0 || cell.x >= width || cell.y >= height || cell.z >= depth
            || !seen.add(new Pos(cell.x, cell.y, cell.z)))
          throw new IllegalArgumentException("Invalid prefab cell");
      // Sorted bottom layer first, then by z, then x, so the default placement order builds
      // upward; cells (0,1,0) and (1,0,0) end up as (1,0,0) first. Job.cursor indexes into this
      // order unless placementOrder overrides it.
      cells = cells.stream()
          .sorted(Comparator.comparingInt(Cell::y).thenComparingInt(Cell::z)
              .thenComparingInt(Cell::x))
          .toList();
    }
  }

  /**
   * Mutable build state written to and read from the save file. The job is complete exactly when
   * cursor equals the cell count, which loading enforces both ways.
   */
  public static final class Job {
    public Blueprint prefab;
    /**
     * origin is the world position of prefab cell (0,0,0). workplace is set by preview two blocks
     * outside the footprint at mid-depth and is returned by workplace(Job) only once the job is
     * complete.
     */
    public Pos origin, workplace;
    /**
     * groundOffset is 0 or 1 and raises the grade above origin.y; cursor counts cells already
     * placed in placement order.
     */
    public int groundOffset, cursor;
    /**
     * Cuts ordered top-down followed by fills ordered bottom-up, as produced by prepareGround.
     */
    public List<GroundWork> ground = new ArrayList<>();
    /**
     * Number of ground operations already done; prefab placement only starts once it reaches
     * ground.size().
     */
    public int groundCursor;
    /**
     * Standing point used while ground work remains; preview sets it only when there is ground
     * work, and approach may move it.
     */
    public Pos groundWorkplace;
    public boolean complete;
    /**
     * Set only for jobs made by lightingArea, which are complete from creation.
     */
    public boolean lightingOnly;
    /**
     * Workshops and farms are also civic; loading rejects a workshop or farm that is not civic and
     * a job that is both.
     */
    public boolean civic, workshop, farm;
    // Optional order of cell indices to place; empty means the prefab's own order.
    public List<Integer> placementOrder = new ArrayList<>();
    // Water observed while a farm is built, keyed by prefab-relative "x,y,z".
    public Map<String, String> irrigationWater = new TreeMap<>();
    /**
     * Last pause reason, or empty while work progresses; pause saves only when this text changes.
     */
    public String pause = "";
    public boolean lightingComplete;
    /**
     * lightingDark starts at -1, which describe shows as still being checked.
     */
    public int lightingTargets, lightingDark = -1, lightsPlaced;
    public String lightingPause = "";
  }

  /**
   * What the caller should do for this poll.
   */
  public enum WorkAction {
    WAIT,
    SWING,
    PLACE
  }

  // Paces one block per swing: a swing, a placement WORK_PHASE_MS later, then a
  // rest of WORK_PHASE_MS before the next swing.
  public static final class WorkCycle {
    /**
     * job and builder are non-null only between a swing and its placement; the other fields
     * snapshot the job at the time of the swing.
     */
    private Job job;
    private Object builder;
    private Pos approach;
    private int cursor, groundCursor;
    /**
     * strikeAt is when the pending placement is due; restUntil blocks a new swing until that time.
     */
    private long strikeAt, restUntil;

    /**
     * Example with WORK_PHASE_MS 125: a swing at 1000 sets strikeAt 1125; a poll at 1160 is 35 ms
     * late, within WORK_POLL_MS, so rest lasts until 1125 + 125 = 1250; a poll at 1300 is 175 ms
     * late, so rest runs until 1300 + 125 = 1425.
     */
    public WorkAction poll(Job next, Object worker, boolean ready, long nowMillis) {
      // Any not-ready state drops a pending swing and also clears the rest, so work restarts
      // immediately once ready.
      if (next == null || next.complete || !ready) {
        reset();
        return WorkAction.WAIT;
      }
      // If the job advanced, the worker changed or the approach point moved since the swing, the
      // swing no longer matches the block in front of the worker and is discarded.
      if (job != null && (job != next || !Objects.equals(builder, worker) || cursor != next.cursor
          || groundCursor != next.groundCursor || !Objects.equals(approach, next.groundWorkplace)))
        reset();
      if (nowMillis < restUntil)
        return WorkAction.WAIT;
      // No swing pending and rest is over: start one and capture the job state it applies to.
      if (job == null) {
        job = next;
        builder = worker;
        approach = next.groundWorkplace;
        cursor = next.cursor;
        groundCursor = next.groundCursor;
        strikeAt = nowMillis + WORK_PHASE_MS;
        return WorkAction.SWING;
      }
      if (nowMillis < strikeAt)
        return WorkAction.WAIT;
      long lateness = nowMillis - strikeAt;
      // Clearing job ends this swing, so the first poll after the rest starts the next swing.
      job = null;
      builder = null;
      // A placement no later than one poll keeps the original rhythm.
      restUntil = (lateness <= WORK_POLL_MS ? strikeAt : nowMillis) + WORK_PHASE_MS;
      return WorkAction.PLACE;
    }

    /**
     * Clears the rest time as well, so a reset never delays the next swing; cursor fields are left
     * as they are because they are only read while job is set.
     */
    public void reset() {
      job = null;
      builder = null;
      approach = null;
      strikeAt = 0L;
      restUntil = 0L;
    }
  }

  /**
   * With placementOrder [2, 0, 1], cursor 0 returns cells().get(2); with an empty or null order
   * the cursor indexes the sorted cells directly.
   */
  private static Cell cell(Job job, int cursor) {
    return job.prefab.cells()
        .get(job.placementOrder == null || job.placementOrder.isEmpty() ? cursor
            : job.placementOrder.get(cursor));
  }

  /**
   * Complete jobs use the saved workplace, pending ground work uses groundWorkplace, and otherwise
   * the point is four blocks west of the origin at grade, level in z with the next cell.
   */
  public static Pos workplace(Job job) {
    if (job.complete)
      return job.workplace;
    if (job.groundCursor < job.ground.size())
      return job.groundWorkplace;
    var c = cell(job, job.cursor);
    // The z offset is the cell's relative z, so the worker lines up with the row being built.
    return job.origin.add(-4, job.groundOffset, c.z());
  }

  // The next position to work on: pending ground work first, then the next prefab cell.
  public static Pos nextBlock(Job job) {
    // Returns null for no job or a finished job, so callers can treat null as nothing left to do.
    if (job == null || job.complete)
      return null;
    if (job.groundCursor < job.ground.size())
      return job.ground.get(job.groundCursor).position();
    Cell cell = cell(job, job.cursor);
    return job.origin.add(cell.x(), cell.y(), cell.z());
  }

  // Like nextBlock(Job), but after ground work first returns any terrain fill,
  // removed prefab block or added soil that needs handling.
  public static Pos nextBlock(Job job, World world) {
    // Falls back to the plain order whenever the job is finished or ground work is still pending.
    if (job == null || job.complete)
      return nextBlock(job);
    if (job.groundCursor < job.ground.size())
      return nextBlock(job);
    // Terrain fill is checked first; terrainFill returns null unless the world reuses terrain
    // edits.
    for (Pos floor : groundFloors(job)) {
      Pos fill = terrainFill(job, world, floor);
      if (fill != null)
        return fill;
    }
    // Only cells before the cursor have been placed, so only those can be removed prefab blocks
    // worth repairing.
    for (int i = 0; i < job.cursor; i++) {
      Cell cell = cell(job, i);
      Pos position = job.origin.add(cell.x(), cell.y(), cell.z());
      if (AIR.equals(world.read(position)) && !world.protectedAt(position)
          && world.repairRemovedPrefab(position))
        return position;
    }
    // Scans the two layers above grade, upper layer first, then by x and z, which picks the same
    // added-soil position as step: the highest layer, lowest x, then lowest z.
    for (int y = job.groundOffset + 2 - 1; y >= job.groundOffset; y--)
      for (int x = -2; x < job.prefab.width() + 2; x++)
        for (int z = -2; z < job.prefab.depth() + 2; z++) {
          Pos position = job.origin.add(x, y, z);
          if (world.clearAddedSoil(position))
            return position;
        }
    return nextBlock(job);
  }

  /**
   * Unlike workplace(Job), the z coordinate follows whatever nextBlock(job, world) chooses, so a
   * repair or fill shifts the worker to its row.
   */
  public static Pos workplace(Job job, World world) {
    if (job.complete)
      return workplace(job);
    Pos next = nextBlock(job, world);
    // next is non-null here because the job is not complete. Example: origin (100, 64, 200) and
    // next (103, 65, 205) give (96, 64 + groundOffset, 205).
    return job.groundCursor < job.ground.size() ? workplace(job)
        : job.origin.add(-4, job.groundOffset, next.z() - job.origin.z());
  }

  /**
   * True when the worker's box [x0, x1] by [z0, z1] lies wholly outside the footprint padded by
   * two blocks; touching an edge counts as outside. With origin x 100 and width 7 the padded site
   * spans 98 up to 109, so a box ending at x1 = 98 is outside.
   */
  public static boolean workerOutside(Job job, double x0, double z0, double x1, double z1) {
    return x1 <= job.origin.x() - 2 || x0 >= job.origin.x() + job.prefab.width() + 2 || z1 <= job.origin.z() - 2
        || z0 >= job.origin.z() + job.prefab.depth() + 2;
  }

  /**
   * True when the worker's centre column is the ground workplace column but its box still reaches
   * into the padded site.
   */
  public static boolean needsStandingRoom(Job job, double x0, double z0, double x1, double z1) {
    return job.groundWorkplace != null && Math.floor((x0 + x1) / 2) == job.groundWorkplace.x()
        && Math.floor((z0 + z1) / 2) == job.groundWorkplace.z() && !workerOutside(job, x0, z0, x1, z1);
  }

  /**
   * Same as approach(job, w, false).
   */
  public Pos approach(Job job, World w) throws IOException {
    return approach(job, w, false);
  }

  // Uses the desired workplace when it is safe and clear of the site; otherwise
  // moves the ground workplace to the nearest safe point around the site.
  public Pos approach(Job job, World w, boolean requireStandingRoom) throws IOException {
    // Computed before the completion check, since nextBlock(job, world) tolerates finished jobs.
    Pos desired = workplace(job, w);
    if (job.complete)
      return desired;
    // standingRoom demands the whole block plus half a block around it be outside the padded site,
    // not just the point.
    if (safeApproach(desired, w) && standingRoom(job, desired))
      return desired;
    // Relocation happens only when the current ground workplace itself is unsafe or too close; if
    // it is still usable it is returned even when the desired point was not.
    if (!failed && (!safeApproach(job.groundWorkplace, w) || !standingRoom(job, job.groundWorkplace))) {
      // Finds the owning village by searching every village's job list; Job does not override
      // equals, so this matches the same object.
      Village village = state.villages.values().stream().filter(candidate -> candidate.jobs.contains(job))
          .findFirst().orElse(null);
      Pos alternate = village == null ? null : findApproach(village, job, w, job.groundWorkplace);
      if (alternate != null) {
        // Saved right away so that step, which checks safeApproach on groundWorkplace, uses the
        // new point on its next call.
        job.groundWorkplace = alternate;
        job.pause = "Aguardando o morador chegar à nova aproximação do canteiro.";
        save();
      }
    }
    // Can be null for a job without ground work whose desired point was unsafe, since preview sets
    // groundWorkplace only when there is ground work.
    return job.groundWorkplace;
  }

  private static boolean standingRoom(Job job, Pos point) {
    // The box runs from half a block before the point to half a block past its far edge, so point
    // x 96 tests 95.5 to 97.5.
    return point != null
        && workerOutside(job, point.x() - .5, point.z() - .5, point.x() + 1.5, point.z() + 1.5);
  }

  private static boolean safeApproach(Pos at, World w) {
    // Needs a walkable support below and two air blocks for a two-high worker, with none of the
    // three protected.
    return at != null && !w.protectedAt(at.add(0, -1, 0)) && !w.protectedAt(at) && !w.protectedAt(at.add(0, 1, 0))
        && w.walkingSupport(at.add(0, -1, 0)) && AIR.equals(w.read(at)) && AIR.equals(w.read(at.add(0, 1, 0)));
  }

  private Pos findApproach(Village village, Job job, World w, Pos previous) {
    // First candidates are the middle of the -x and +x sides, two blocks beyond the padded site,
    // at heights from one below grade to two above.
    LinkedHashSet<Pos> candidates = new LinkedHashSet<>();
    // Try the middle of both x sides first, then the whole ring around the site.
    for (int x : new int[] { -4, job.prefab.width() + 3 })
      for (int y = job.groundOffset - 1; y <= job.groundOffset + 2; y++)
        candidates.add(job.origin.add(x, y, job.prefab.depth() / 2));
    // The full ring at the same distance; the LinkedHashSet drops repeats of the first-pass points
    // and keeps insertion order.
    for (int x = -4; x <= job.prefab.width() + 3; x++)
      for (int z = -4; z <= job.prefab.depth() + 3; z++)
        if (x == -4 || x == job.prefab.width() + 3 || z == -4 || z == job.prefab.depth() + 3)
          for (int y = job.groundOffset - 1; y <= job.groundOffset + 2; y++)
            candidates.add(job.origin.add(x, y, z));
    var ordered = new ArrayList<>(candidates);
    // With a previous point, candidates are sorted by squared distance to it; List.sort is stable,
    // so equal distances keep the ring order. The long casts keep the squares from overflowing
    // int.
    if (previous != null)
      ordered.sort(Comparator.comparingLong(p -> (long) (p.x() - previous.x()) * (p.x() - previous.x())
          + (long) (p.y() - previous.y()) * (p.y() - previous.y())
          + (long) (p.z() - previous.z()) * (p.z() - previous.z())));
    // The first candidate within RADIUS of the village centre, outside every other job's padded
    // footprint in the same world, and safe to stand on; null if none qualifies.
    return ordered.stream()
        .filter(p -> near(p.x(), p.z(), village.x, village.z, RADIUS))
        .filter(p -> state.villages.values().stream()
            .filter(candidate -> Objects.equals(candidate.world, village.world))
            .flatMap(candidate -> candidate.jobs.stream())
            .noneMatch(other -> other != job && p.x() >= other.origin.x() - 2
                && p.x() < other.origin.x() + other.prefab.width() + 2 && p.z() >= other.origin.z() - 2
                && p.z() < other.origin.z() + other.prefab.depth() + 2))
        .filter(p -> safeApproach(p, w)).findFirst().orElse(null);
  }

  /**
   * Persisted per-village state; most fields are changed only through the outer class so that each
   * change is saved.
   */
  public static final class Village {
    public String id, style, family;
    public String world = "";
    public String waiting = "";
    /**
     * population -1 means no census has been taken; spareBeds is the number of beds counted per
     * reserve house.
     */
    public int x, z, prosperity, population = -1, beds, spareBeds = 1;
    public boolean censusReady;
    /**
     * Maximum number of unfinished jobs at once, 1 to 3.
     */
    public int buildingLimit = 1;
    public boolean lightingRequired = true;
    /**
     * Earliest time in milliseconds at which beginGrowth may start another interval.
     */
    public long nextGrowthAt;
    public FoundingStage foundingStage = FoundingStage.NONE;
    public String founder, companion;
    /**
     * Set by found; centerOrigin is replaced by the chosen origin when the civic centre job is
     * planned.
     */
    public String centerPrefab;
    public Pos centerOrigin;
    public List<Job> jobs = new ArrayList<>();
    // Lighting-only targets; they are kept apart from the building jobs.
    public List<Job> lightingAreas = new ArrayList<>();

    /**
     * The first unfinished job in list order, or null when all are done.
     */
    public Job active() {
      return jobs.stream().filter(job -> !job.complete).findFirst().orElse(null);
    }

    /**
     * Builds a new list on each call: building jobs first, then lighting areas.
     */
    public List<Job> lightingSites() {
      return Stream.concat(jobs.stream(), lightingAreas.stream()).toList();
    }

    /**
     * Returns null when lighting is not required, otherwise the first finished site whose lighting
     * is not complete.
     */
    public Job needsLighting() {
      return lightingRequired
          ? lightingSites().stream().filter(job -> job.complete && !job.lightingComplete).findFirst()
              .orElse(null)
          : null;
    }

    public int reserveHouses() {
      // Population 64 or more keeps 4 reserve houses, 24 to 63 keeps 2, fewer keeps 1.
      return population >= 64 ? 4 : population >= 24 ? 2 : 1;
    }

    public boolean founding() {
      return foundingStage != FoundingStage.NONE && foundingStage != FoundingStage.COMPLETE;
    }

    public int requiredBeds() {
      // A population of -1 counts as 0. Population 30 with spareBeds 2 needs 30 + 2 * 2 = 34 beds.
      return Math.max(0, population) + reserveHouses() * spareBeds;
    }

    public boolean housingNeeded() {
      // Only a taken census with at least one resident can ask for housing.
      return censusReady && population > 0 && beds < requiredBeds();
    }

    public int workshopsDue() {
      // One workshop per three finished non-civic buildings, minus every workshop already planned:
      // 7 houses and 1 workshop give 7 / 3 - 1 = 1 due. The result is never negative.
      return Math.max(0,
          (int) (jobs.stream().filter(job -> job.complete && !job.civic).count() / 3L
              - jobs.stream().filter(job -> job.workshop).count()));
    }

    public int farmsDue() {
      // Same rule as workshops with one farm per four finished non-civic buildings.
      return Math.max(0,
          (int) (jobs.stream().filter(job -> job.complete && !job.civic).count() / 4L
              - jobs.stream().filter(job -> job.farm).count()));
    }

    private boolean buildingSlot() {
      // A new job needs founding to be over, a census with residents, room under buildingLimit,
      // every finished job lit when lighting is required, and fewer than MAX_BUILDINGS jobs.
      return !founding() && censusReady && population > 0
          && jobs.stream().filter(job -> !job.complete).count() < buildingLimit
          && (!lightingRequired || jobs.stream().noneMatch(job -> job.complete && !job.lightingComplete))
          && jobs.size() < MAX_BUILDINGS;
    }

    public boolean canExpand() {
      return buildingSlot() && housingNeeded();
    }

    /**
     * Also allows at most one unfinished workshop at a time.
     */
    public boolean canWorkshop() {
      return buildingSlot() && workshopsDue() > 0
          && jobs.stream().noneMatch(job -> job.workshop && !job.complete);
    }

    public boolean canFarm() {
      // Also allows at most one unfinished farm at a time.
      return buildingSlot() && farmsDue() > 0 && jobs.stream().noneMatch(job -> job.farm && !job.complete);
    }
  }

  /**
   * Root object of the save file, filled by Gson; collections missing from older files come back
   * null, and the constructor replaces them.
   */
  private static final class State {
    /**
     * Loading rejects any other value.
     */
    int format = 1;
    Map<String, Village> villages = new LinkedHashMap<>();
    /**
     * Keys built by positionKey as "world/x,y,z"; a position listed here is never changed by
     * construction.
     */
    Set<String> playerEdits = new HashSet<>();
    // Lights placed by the villages, keyed by world position, with the block
    // placed; ownership holds only while that exact block reads back.
    Map<String, String> ownedLights = new HashMap<>();
    /**
     * Same key and ownership rule as ownedLights, for street blocks.
     */
    Map<String, String> ownedRoads = new HashMap<>();
    /**
     * Keyed by requestKey(world, founder), so each founder has at most one request per world.
     */
    Map<String, FoundingRequest> foundingRequests = new LinkedHashMap<>();
    /**
     * Each entry blocks founding within FOUNDING_DISTANCE of its position in its world.
     */
    List<DeniedFoundation> deniedFoundations = new ArrayList<>();
  }

  private record DeniedFoundation(String world, Pos position) {}

  /**
   * found sets HOUSE, starterReady moves to COMPANION, companionArrived to CENTER and centerReady
   * to COMPLETE.
   */
  public enum FoundingStage {
    NONE,
    HOUSE,
    COMPANION,
    CENTER,
    COMPLETE
  }

  public enum FoundingDecision {
    PENDING,
    LATER,
    YES,
    NO
  }

  /**
   * token is a random UUID for each new request; due is when a LATER answer expires, and is the
   * answer time for other decisions.
   */
  public record FoundingRequest(String token, String founder, String world, Pos position,
      FoundingDecision decision, long due) {}

  /**
   * Every block read and change goes through this interface with absolute positions. A null from
   * read stops ground planning and pauses step.
   */
  public interface World {
    String read(Pos p);
    /**
     * Whether p can carry the building; inside the footprint every floor must satisfy this.
     */
    boolean foundation(Pos p);

    // Whether a worker can stand on p; defaults to foundation.
    default boolean walkingSupport(Pos p) { return foundation(p); }
    /**
     * While this reports true for a target, step and light removal wait instead of changing it.
     */
    boolean occupied(Pos p);
    /**
     * Returns whether the block was placed; step pauses on false.
     */
    boolean place(Pos p, String block);

    // Whether the actual block counts as the expected one at p.
    default boolean matches(Pos p, String expected, String actual) {
      return Objects.equals(expected, actual);
    }

    // Like matches, for positions that must not be changed.
    default boolean matchesReadOnly(Pos p, String expected, String actual) {
      return matches(p, expected, actual);
    }

    // Whether p may receive a block that has not been placed yet.
    default boolean readyToPlace(Pos p, String expected) {
      // An owned light counts as ready because step removes owned lights from the site before
      // placing cells.
      return AIR.equals(read(p)) || ownedLight(p);
    }

    // Whether an already placed prefab cell that reads differently may be placed again.
    default boolean repairablePrefab(Pos p, String expected, String actual) {
      // By default only a block that now reads as air may be placed again.
      return AIR.equals(actual) && repairRemovedPrefab(p);
    }

    // Whether a removed prefab block at p may be placed again.
    default boolean repairRemovedPrefab(Pos p) {
      return false;
    }

    // Whether soil added on the site at p may be removed.
    default boolean clearAddedSoil(Pos p) {
      return false;
    }

    // Whether removed terrain fills may be restored during building.
    default boolean reuseTerrainEdits() {
      return false;
    }
    default boolean protectedAt(Pos p) {
      // Checked by prepareGround, safeApproach and step alongside the class's own player-edit
      // protection.
      return false;
    }
    default boolean ownedLight(Pos p) {
      // Whether p holds a light owned by the village; owned lights are treated like air when
      // planning.
      return false;
    }
    default boolean removeLight(Pos p) {
      // Returns whether removal succeeded; step then saves and ends its call.
      return false;
    }
    default boolean soil(Pos p) {
      // Only soil may be cut during planning and ground work.
      return false;
    }
    // Whether existing soil may stay under an embedded prefab floor cell.
    default boolean keepEmbeddedSoil(Pos p, String plannedBlock) {
      return false;
    }

    // Whether p can carry terrain fill; defaults to soil.
    default boolean fillSupport(Pos p) {
      return soil(p);
    }

    // The block used to fill above the given support, or null if none.
    default String fillMaterial(Pos floor) {
      return null;
    }
    default String fillMaterial(Pos floor, Pos originallyExposed) {
      // prepareGround passes the planned floor position as the second argument, while step passes
      // the grade-1 position in the fill's column.
      return fillMaterial(floor);
    }
    default boolean matchesFill(Pos p, String planned, String actual) {
      // Any soil at the position counts as a finished fill, not just the planned block.
      return Objects.equals(planned, actual) || soil(p);
    }
    // Changes terrain at p from expected to target; false if it could not.
    default boolean level(Pos p, String expected, String target) {
      // With this default step can only advance ground work that the world already shows as done.
      return false;
    }
  }

  /**
   * Pretty printing keeps the save file readable; the same instance reads and writes.
   */
  private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
  private final Path file;
  private State state = new State();
  /**
   * Set by save on any IOException and never cleared for this instance.
   */
  private boolean failed;
  /**
   * foundingProbe uses the literal values 64 and 32 in its own layout rather than reading these
   * fields.
   */
  public static final int FOUNDING_INITIAL_PROBES = 64, FOUNDING_SEARCH_RADIUS = 32;
  /**
   * centerProbe covers a square of 65 by 65 = 4225 positions around the centre.
   */
  public static final int CENTER_SEARCH_RADIUS = 32;

  /**
   * Reads and validates an existing save; any RuntimeException raised while checking, such as a
   * parse error, a null field or a bad number, becomes an IOException so a damaged file stops
   * construction instead of being overwritten.
   */
  public VillageConstruction(Path file) throws IOException {
    this.file = file;
    // Without a file the state starts empty and nothing is written until the first save.
    if (Files.exists(file))
      try {
        state = JSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), State.class);
        if (state == null || state.format != 1 || state.villages == null)
          throw new IllegalArgumentException("Invalid construction save");
        // Older saves without these collections get empty ones instead of being rejected.
        if (state.playerEdits == null)
          state.playerEdits = new HashSet<>();
        if (state.ownedLights == null)
          state.ownedLights = new HashMap<>();
        if (state.ownedRoads == null)
          state.ownedRoads = new HashMap<>();
        if (state.foundingRequests == null)
          state.foundingRequests = new LinkedHashMap<>();
        if (state.deniedFoundations == null)
          state.deniedFoundations = new ArrayList<>();
        // Each request must be complete and stored under the key built from its own world and
        // founder.
        for (var request : state.foundingRequests.entrySet()) {
          var value = request.getValue();
          if (value == null || value.token == null || value.founder == null || value.world == null
              || value.position == null || value.decision == null
              || !request.getKey().equals(requestKey(value.world, value.founder)))
            throw new IllegalArgumentException("Invalid founding request");
        }
        for (var area : state.deniedFoundations)
          if (area == null || area.world == null || area.position == null)
            throw new IllegalArgumentException("Invalid denied foundation");
        for (var v : state.villages.values()) {
          // buildingLimit must be 1 to 3 and must not be below the number of unfinished jobs.
          if (v == null || v.id == null || v.style == null || v.jobs == null
              || v.jobs.size() > MAX_BUILDINGS || v.prosperity < 0 || v.buildingLimit < 1
              || v.buildingLimit > 3
              || v.jobs.stream().filter(job -> !job.complete).count() > v.buildingLimit)
            throw new IllegalArgumentException("Invalid village");
          if (v.world == null)
            v.world = "";
          if (v.foundingStage == null)
            v.foundingStage = FoundingStage.NONE;
          // Once founding has started the founder, centre prefab and centre origin must all be
          // present.
          if (v.foundingStage != FoundingStage.NONE
              && (v.founder == null || v.founder.isBlank() || v.centerPrefab == null
                  || v.centerOrigin == null))
            throw new IllegalArgumentException("Invalid village foundation");
          if (v.waiting == null)
            v.waiting = "";
          if (v.population < -1 || v.beds < 0 || v.nextGrowthAt < 0L)
            throw new IllegalArgumentException("Invalid housing census");
          // A spare bed count below 1 is raised to 1 rather than rejected.
          if (v.spareBeds < 1)
            v.spareBeds = 1;
          if (v.lightingAreas == null)
            v.lightingAreas = new ArrayList<>();
          // Lighting areas must be lighting-only and complete, as lightingArea creates them.
          if (v.lightingAreas.size() > MAX_LIGHTING_AREAS
              || v.lightingAreas.stream().anyMatch(job -> job == null || !job.lightingOnly || !job.complete))
            throw new IllegalArgumentException("Invalid village lighting areas");
          // Building jobs and lighting areas are validated together.
          for (var j : v.lightingSites()) {
            if (j == null)
              throw new IllegalArgumentException("Invalid construction job");
            if (j.lightingPause == null)
              j.lightingPause = "";
            if (j.placementOrder == null)
              j.placementOrder = new ArrayList<>();
            // A workshop or farm must be civic, and no job may be both.
            if ((j.workshop || j.farm) && !j.civic || j.workshop && j.farm)
              throw new IllegalArgumentException("Invalid building purpose");
            if (j.ground == null)
              j.ground = new ArrayList<>();
            // groundOffset is 0 or 1, groundCursor lies within the list, pending ground work needs
            // a ground workplace, and no cell may be placed before ground work is done.
            if (j.groundOffset < 0 || j.groundOffset > 1 || j.groundCursor < 0
                || j.groundCursor > j.ground.size() || j.ground.size() > MAX_CELLS
                || (!j.ground.isEmpty() && j.groundWorkplace == null)
                || (j.cursor > 0 && j.groundCursor != j.ground.size()))
              throw new IllegalArgumentException("Invalid terrain preparation");
            // Each operation must differ before and after with one side AIR, lie within the
            // footprint padded by two blocks, sit from two below grade up to two above it, and not
            // repeat a position.
            var saved = new HashSet<Pos>();
            for (var op : j.ground)
              if (op == null || op.position == null || op.before == null || op.after == null
                  || op.before.equals(op.after) || !AIR.equals(op.before) && !AIR.equals(op.after)
                  || op.position.x() < j.origin.x() - 2
                  || op.position.x() >= j.origin.x() + j.prefab.width() + 2
                  || op.position.z() < j.origin.z() - 2
                  || op.position.z() >= j.origin.z() + j.prefab.depth() + 2
                  || op.position.y() < j.origin.y() + j.groundOffset - 2
                  || op.position.y() >= j.origin.y() + j.groundOffset + 2
                  || !saved.add(op.position))
                throw new IllegalArgumentException("Invalid ground operation");
            // cursor must be between 0 and the cell count, and complete must hold exactly when it
            // equals the count.
            if (j.prefab == null || j.origin == null || j.workplace == null || j.cursor < 0
                || j.cursor > j.prefab.cells().size() || j.complete && j.cursor != j.prefab.cells().size()
                || !j.complete && j.cursor == j.prefab.cells().size())
              throw new IllegalArgumentException("Invalid construction job");
            // Building the record again reruns the Blueprint checks on the saved cells; the new
            // object is discarded.
            new Blueprint(j.prefab.id(), j.prefab.fingerprint(), j.prefab.width(), j.prefab.height(),
                j.prefab.depth(), j.prefab.cells());
            validateOrder(j);
            if (j.irrigationWater == null)
              j.irrigationWater = new TreeMap<>();
            // At most one entry per prefab cell, and only farms may have any.
            if (j.irrigationWater.size() > j.prefab.cells().size() || !j.farm && !j.irrigationWater.isEmpty())
              throw new IllegalArgumentException("Invalid irrigation history");
            for (var water : j.irrigationWater.entrySet()) {
              // The -1 limit keeps trailing empty parts, so "1,2," splits into three parts and
              // then fails parseInt instead of passing the length check.
              String[] part = water.getKey().split(",", -1);
              if (part.length != 3 || water.getValue() == null || water.getValue().isBlank())
                throw new IllegalArgumentException("Invalid irrigation cell");
              int x = Integer.parseInt(part[0]), y = Integer.parseInt(part[1]),
                  z = Integer.parseInt(part[2]);
              if (x < 0 || x >= j.prefab.width() || y < 0 || y >= j.prefab.height() || z < 0
                  || z >= j.prefab.depth())
                throw new IllegalArgumentException("Irrigation outside saved prefab");
            }
          }
        }
      } catch (RuntimeException bad) {
        // The original exception stays attached as the cause.
        throw new IOException("Damaged village construction save; refusing world changes", bad);
      }
    // Records statuses as loaded so flushStatus writes only after a later change.
    rememberStatus();
  }

  public Collection<Village> villages() {
    // The list is a snapshot, but the Village objects in it are the live ones.
    return List.copyOf(state.villages.values());
  }

  public Village get(String id) {
    // Returns null for an unknown id.
    return state.villages.get(id);
  }

  private static String requestKey(String world, String founder) {
    // The key that every founding request must be stored under.
    return world + "/" + founder;
  }

  public boolean foundationDenied(String world, Pos point) {
    // After a failed save every position counts as denied. Otherwise true when the point is within
    // FOUNDING_DISTANCE, horizontally, of any denied position in the same world.
    return failed || state.deniedFoundations.stream()
        .anyMatch(area -> area.world.equals(world) && near(point.x, point.z, area.position.x,
            area.position.z, FOUNDING_DISTANCE));
  }

  /**
   * Returns null while denied or while a LATER answer has not expired, returns the existing
   * request when it is YES or PENDING within 4 blocks, and otherwise replaces it with a new
   * PENDING request. A pending request at x 0 stays when asked again at x 3, and a fresh one
   * replaces it at x 10.
   */
  public FoundingRequest requestFoundation(String founder, String world, Pos point,
      long now) throws IOException {
    if (founder == null || founder.isBlank() || world == null || point == null)
      throw new IllegalArgumentException("Missing founding proposal");
    if (foundationDenied(world, point))
      return null;
    String key = requestKey(world, founder);
    var old = state.foundingRequests.get(key);
    if (old != null && old.decision == FoundingDecision.LATER && now < old.due)
      return null;
    if (old != null && near(point.x, point.z, old.position.x, old.position.z, 4)
        && (old.decision == FoundingDecision.YES || old.decision == FoundingDecision.PENDING))
      return old;
    // A fresh token means an answer to the replaced request no longer equals the stored one, so
    // answerFoundation rejects it.
    var request = new FoundingRequest(UUID.randomUUID().toString(), founder, world,
        point, FoundingDecision.PENDING, now);
    state.foundingRequests.put(key, request);
    save();
    return request;
  }

  public FoundingRequest foundationRequest(String founder, String world) {
    return state.foundingRequests.get(requestKey(world, founder));
  }

  public boolean foundationApproved(String founder, String world, Pos point) {
    var request = foundationRequest(founder, world);
    // Approval needs a YES request within 4 blocks of the point and no denial nearby.
    return !foundationDenied(world, point) && request != null
        && request.decision == FoundingDecision.YES
        && near(point.x, point.z, request.position.x, request.position.z, 4);
  }

  public boolean answerFoundation(FoundingRequest answered, FoundingDecision decision,
      long now, long dayLength) throws IOException {
    // PENDING is not an answer, and a non-positive day length is refused because LATER is due one
    // day later.
    if (failed || answered == null || decision == null || decision == FoundingDecision.PENDING
        || dayLength <= 0L)
      return false;
    var current = foundationRequest(answered.founder, answered.world);
    // The answered record must equal the stored one in every field, including token and decision,
    // so a request that has been replaced or already answered cannot be answered again.
    if (!answered.equals(current) || current.decision != FoundingDecision.PENDING
        || foundationDenied(current.world, current.position))
      return false;
    // LATER sets due to now plus one day; Math.addExact throws ArithmeticException instead of
    // wrapping on overflow. Other decisions use now.
    var next = new FoundingRequest(current.token, current.founder, current.world,
        current.position, decision,
        decision == FoundingDecision.LATER ? Math.addExact(now, dayLength) : now);
    state.foundingRequests.put(requestKey(current.world, current.founder), next);
    // A NO also records a denial, which blocks this founder and all others within
    // FOUNDING_DISTANCE.
    if (decision == FoundingDecision.NO)
      state.deniedFoundations.add(new DeniedFoundation(current.world, current.position));
    save();
    return true;
  }

  public static boolean near(double x, double z, double otherX, double otherZ, int radius) {
    // Inclusive horizontal distance test: near(0, 0, 3, 4, 5) compares 25 with 25 and returns
    // true.
    return Math.pow(x - otherX, 2) + Math.pow(z - otherZ, 2) <= (double) radius * radius;
  }

  /**
   * The first 64 indices place the house beside the centre, then 4225 indices follow centerProbe's
   * spiral, all wrapping modulo 4289. Spiral positions whose padded house footprint touches the
   * padded centre return null. The y coordinate is always 0.
   */
  public static Pos foundingProbe(Village v, Blueprint house, int centerW, int centerD, int index) {
    int maxRadius = 32, side = maxRadius * 2 + 1, centerProbes = side * side;
    index = Math.floorMod(index, 64 + centerProbes);
    if (index >= 64) {
      Pos candidate = centerProbe(v, index - 64);
      Pos center = v.centerOrigin;
      // Clear when the house rectangle padded by two lies wholly on one side of the centre
      // rectangle padded by two.
      boolean clear = candidate.x() + house.width() + 2 <= center.x() - 2
          || candidate.x() - 2 >= center.x() + centerW + 2
          || candidate.z() + house.depth() + 2 <= center.z() - 2
          || candidate.z() - 2 >= center.z() + centerD + 2;
      return clear ? candidate : null;
    }
    int[] offsets = { 0, 4, -4, 8, -8, 12, -12, 16 };
    // Side is index % 4 (+x, -x, +z, -z), the shift along it is offsets[(index / 4) % 8], and the
    // gap is 6 for indices below 32 and 10 above. Index 5 gives the -x side, a shift of 4 and a
    // gap of 6.
    int gap = 6 + (index / 32) * 4, along = offsets[(index / 4) % offsets.length];
    int x = v.centerOrigin.x(), z = v.centerOrigin.z();
    return switch (index % 4) {
      case 0 -> new Pos(x + centerW + gap, 0, z + centerD / 2 - house.depth() / 2 + along);
      case 1 -> new Pos(x - house.width() - gap, 0, z + centerD / 2 - house.depth() / 2 + along);
      case 2 -> new Pos(x + centerW / 2 - house.width() / 2 + along, 0, z + centerD + gap);
      default -> new Pos(x + centerW / 2 - house.width() / 2 + along, 0, z - house.depth() - gap);
    };
  }

  /**
   * Square spiral around centerOrigin: index 0 is the centre, ring 1 holds the next 8 positions,
   * ring 2 the next 16, up to ring 32, and indices wrap modulo 4225.
   */
  public static Pos centerProbe(Village v, int index) {
    int maxRadius = CENTER_SEARCH_RADIUS, side = maxRadius * 2 + 1,
        n = Math.floorMod(index, side * side), x = 0, z = 0;
    if (n > 0) {
      // ring is the smallest r with (2r + 1)^2 > n, and offset counts from the ring's first
      // position. n = 1 gives ring 1, face 0 and point (1, 0); n = 8 gives face 3, along 1 and
      // point (1, -1); n = 9 starts ring 2 at (2, -1).
      int ring = (int) Math.ceil((Math.sqrt(n + 1.0) - 1) / 2), edge = ring * 2,
          offset = n - (edge - 1) * (edge - 1), face = offset / edge, along = offset % edge;
      switch (face) {
        case 0 -> {
          x = ring;
          z = -ring + 1 + along;
        }
        case 1 -> {
          x = ring - 1 - along;
          z = ring;
        }
        case 2 -> {
          x = -ring;
          z = ring - 1 - along;
        }
        default -> {
          x = -ring + 1 + along;
          z = -ring;
        }
      }
    }
    return v.centerOrigin.add(x, 0, z);
  }

  public void found(Village v, String founder, String centerPrefab, Pos centerOrigin)
      throws IOException {
    // Refuses a village that has started founding or already has jobs.
    if (failed || v.foundingStage != FoundingStage.NONE || !v.jobs.isEmpty())
      throw new IOException("Village cannot be founded again");
    // Approval is checked at the village centre, which must be within 4 blocks of the approved
    // request.
    if (!foundationApproved(founder, v.world, new Pos(v.x, 0, v.z)))
      throw new IOException("Player approval required before founding a village");
    if (founder == null || founder.isBlank() || centerPrefab == null || centerOrigin == null)
      throw new IllegalArgumentException("Missing foundation identity");
    v.founder = founder;
    v.centerPrefab = centerPrefab;
    v.centerOrigin = centerOrigin;
    // Founding begins with the starter house.
    v.foundingStage = FoundingStage.HOUSE;
    save();
  }

  public boolean planFounding(Village v, Blueprint prefab, Pos origin, World world, boolean civic)
      throws IOException {
    return planFounding(v, prefab, origin, world, civic, 0);
  }

  public boolean planFounding(Village v, Blueprint prefab, Pos origin, World world, boolean civic,
      int groundOffset) throws IOException {
    // The civic centre may only be planned in the CENTER stage and only once; other founding jobs
    // only in the HOUSE stage; neither while another job is unfinished.
    if (failed || v.active() != null || v.jobs.size() >= MAX_BUILDINGS
        || (civic ? v.foundingStage != FoundingStage.CENTER
            || v.jobs.stream().anyMatch(job -> job.civic)
            : v.foundingStage != FoundingStage.HOUSE))
      return false;
    var job = preview(v, prefab, origin, world, groundOffset);
    if (job == null)
      return false;
    job.civic = civic;
    v.jobs.add(job);
    // The centre origin follows the site actually chosen for the civic job.
    if (civic)
      v.centerOrigin = origin;
    v.waiting = "";
    save();
    return true;
  }

  public boolean starterReady(Village v, int beds) throws IOException {
    // Needs at least two beds, a finished starter job with nothing unfinished, and all jobs lit
    // when lighting is required.
    if (failed || v.foundingStage != FoundingStage.HOUSE || beds < 2 || v.jobs.isEmpty()
        || v.active() != null
        || (v.lightingRequired && v.jobs.stream().anyMatch(job -> !job.lightingComplete)))
      return false;
    v.foundingStage = FoundingStage.COMPANION;
    save();
    return true;
  }

  public void reserveCompanion(Village v, String companion) throws IOException {
    // Throws instead of returning false when the stage is wrong.
    if (v.foundingStage != FoundingStage.COMPANION || companion == null || companion.isBlank())
      throw new IllegalArgumentException("Companion not ready");
    // Only the first reservation is kept; later names are ignored here and refused by
    // companionArrived.
    if (v.companion == null) {
      v.companion = companion;
      save();
    }
  }

  public boolean companionArrived(Village v, String companion, long now) throws IOException {
    // The founder cannot be its own companion.
    if (failed || v.foundingStage != FoundingStage.COMPANION || companion == null
        || companion.equals(v.founder))
      return false;
    // A reserved companion may only be replaced by the same name.
    if (v.companion != null && !v.companion.equals(companion))
      return false;
    v.companion = companion;
    v.foundingStage = FoundingStage.CENTER;
    // Growth waits at least one full interval after the companion arrives.
    v.nextGrowthAt = Math.max(v.nextGrowthAt, now + GROWTH_INTERVAL_MS);
    save();
    return true;
  }

  public boolean centerReady(Village v) throws IOException {
    // Completes founding once a civic job is finished and, when required, lit.
    if (failed || v.foundingStage != FoundingStage.CENTER
        || v.jobs.stream().noneMatch(
            job -> job.civic && job.complete && (!v.lightingRequired || job.lightingComplete)))
      return false;
    v.foundingStage = FoundingStage.COMPLETE;
    v.waiting = "";
    save();
    return true;
  }

  private static String positionKey(String world, Pos p) {
    // Example key: world "w" and position (1, 64, -3) give "w/1,64,-3".
    return world + "/" + p.x() + "," + p.y() + "," + p.z();
  }

  // After a failed save every position counts as protected.
  public boolean protectedAt(String world, Pos p) {
    return failed || state.playerEdits.contains(positionKey(world, p));
  }

  /**
   * Marks the positions as player-edited and drops any light or road ownership there; saves only
   * if something changed.
   */
  public void playerEdited(String world, Collection<Pos> positions) throws IOException {
    boolean changed = false;
    for (var p : positions) {
      String key = positionKey(world, p);
      changed |= state.playerEdits.add(key);
      changed |= state.ownedLights.remove(key) != null;
      changed |= state.ownedRoads.remove(key) != null;
    }
    if (changed)
      save();
  }

  public List<Pos> playerEdits(String world) {
    String prefix = world + "/";
    // Turns the stored keys for this world back into positions by splitting the part after the
    // world prefix.
    return state.playerEdits.stream().filter(key -> key.startsWith(prefix)).map(key -> {
      String[] xyz = key.substring(prefix.length()).split(",");
      return new Pos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
    }).toList();
  }

  /**
   * Lifts protection from the positions; saves only if one was removed.
   */
  public void releasePlayerEdits(String world, Collection<Pos> positions) throws IOException {
    boolean changed = false;
    for (var p : positions)
      changed |= state.playerEdits.remove(positionKey(world, p));
    if (changed)
      save();
  }

  public void lightOwned(String world, Pos p, String block) throws IOException {
    // Throws for protected positions, which after a failed save means all of them.
    if (protectedAt(world, p))
      throw new IOException("Player-edited lamp position");
    state.ownedLights.put(positionKey(world, p), block);
    save();
  }

  public boolean ownsLight(String world, Pos p, String block) {
    // Ownership needs the recorded block to equal the given one, so a light recorded as one block
    // and read back as another is not owned.
    return !protectedAt(world, p) && block != null && block.equals(state.ownedLights.get(positionKey(world, p)));
  }

  public List<Pos> ownedLights(String world) {
    String prefix = world + "/";
    return state.ownedLights.keySet().stream().filter(key -> key.startsWith(prefix)).map(key -> {
      String[] xyz = key.substring(prefix.length()).split(",");
      return new Pos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
    }).toList();
  }

  public void lightingRequired(Village v, boolean required) throws IOException {
    if (v.lightingRequired == required)
      return;
    v.lightingRequired = required;
    save();
  }

  /**
   * Marks every site in that world as needing a lighting check again, not just those near the
   * position.
   */
  public void lightRemoved(String world, Pos p) throws IOException {
    state.ownedLights.remove(positionKey(world, p));
    for (var village : state.villages.values())
      if (village.world.equals(world))
        for (var job : village.lightingSites())
          job.lightingComplete = false;
    save();
  }

  public void roadOwned(String world, Pos p, String block) throws IOException {
    // Same rules as lightOwned, for street blocks.
    if (protectedAt(world, p))
      throw new IOException("Player-edited street position");
    state.ownedRoads.put(positionKey(world, p), block);
    save();
  }

  public boolean ownsRoad(String world, Pos p, String block) {
    return !protectedAt(world, p) && block != null && block.equals(state.ownedRoads.get(positionKey(world, p)));
  }

  public Village observe(String id, String style, int x, int z, int prosperity) throws IOException {
    // Uses the empty world name.
    return observe(id, style, "", x, z, prosperity);
  }

  /**
   * Creates the village on first sight with the given style and centre; later calls keep the
   * stored style and centre.
   */
  public Village observe(String id, String style, String world, int x, int z, int prosperity) throws IOException {
    Village v = state.villages.get(id);
    if (v == null) {
      v = new Village();
      v.id = id;
      v.style = style;
      v.world = world;
      v.x = x;
      v.z = z;
      state.villages.put(id, v);
    }
    // An id seen again in another world throws IOException.
    if (!v.world.equals(world))
      throw new IOException("Village dimension changed");
    // Prosperity only rises, and only a rise saves, so a new village with prosperity 0 is written
    // with the next save from elsewhere.
    if (prosperity > v.prosperity) {
      v.prosperity = prosperity;
      save();
    }
    return v;
  }

  public void buildingLimit(Village v, int limit) throws IOException {
    // The limit cannot drop below the number of unfinished jobs.
    if (limit < 1 || limit > 3 || v.jobs.stream().filter(job -> !job.complete).count() > limit)
      throw new IllegalArgumentException("Invalid simultaneous house limit");
    if (v.buildingLimit == limit)
      return;
    v.buildingLimit = limit;
    save();
  }

  public void housing(Village v, int population, int beds, int spareBeds, boolean ready)
      throws IOException {
    if (population < 0 || beds < 0 || spareBeds < 1)
      throw new IllegalArgumentException("Invalid housing census");
    // A census that is not ready only clears censusReady and keeps the last numbers; nothing is
    // saved when nothing changes.
    if (v.censusReady == ready && (!ready || v.population == population && v.beds == beds && v.spareBeds == spareBeds))
      return;
    v.censusReady = ready;
    if (ready) {
      v.population = population;
      v.beds = beds;
      v.spareBeds = spareBeds;
    }
    save();
  }

  // Starts a growth interval when the village is ready and persists the next growth time.
  public boolean beginGrowth(Village v, long now) throws IOException {
    // Allowed outside founding or during the COMPANION stage, with a census, at least one
    // resident, more beds than residents, no unfinished job, all finished sites lit when required,
    // and the scheduled time reached.
    if (failed || (v.founding() && v.foundingStage != FoundingStage.COMPANION) || !v.censusReady
        || v.population < 1 || v.beds <= v.population || v.active() != null
        || (v.lightingRequired && v.jobs.stream().anyMatch(job -> job.complete && !job.lightingComplete))
        || now < v.nextGrowthAt)
      return false;
    v.nextGrowthAt = now + GROWTH_INTERVAL_MS;
    save();
    return true;
  }

  // One lighting area per 32x32 grid cell that contains the resident.
  public Job lightingArea(Village v, Pos resident) throws IOException {
    // floorDiv snaps negative coordinates downward: x -5 gives -32, not 0.
    int x = Math.floorDiv(resident.x(), 32) * 32;
    int z = Math.floorDiv(resident.z(), 32) * 32;
    var existing = v.lightingAreas.stream()
        .filter(job -> job.origin.x() == x && job.origin.z() == z).findFirst();
    // An existing area is returned even after a failed save.
    if (existing.isPresent())
      return existing.get();
    if (failed || v.lightingAreas.size() >= MAX_LIGHTING_AREAS)
      return null;
    // The job is complete from the start with cursor 1 and a single placeholder cell, which
    // satisfies both Blueprint and load validation.
    var job = new Job();
    // A style containing that text selects a different prefab id; the id appears only in the saved
    // blueprint.
    String namespace = v.style.toLowerCase(Locale.ROOT).contains("feran") ? "village/Feran/lighting"
        : "village/lighting";
    job.prefab = new Blueprint(namespace, "ground-v1", 32, 1, 32,
        List.of(new Cell(0, 0, 0, "lighting_area")));
    job.origin = new Pos(x, resident.y(), z);
    job.workplace = resident;
    job.lightingOnly = true;
    job.complete = true;
    job.cursor = 1;
    v.lightingAreas.add(job);
    save();
    return job;
  }

  // Covers the given extent, clipped to the village radius, with lighting areas.
  public void lightingExtent(Village v, int minX, int minZ, int maxX, int maxZ, int y) throws IOException {
    // Clipped to a square of RADIUS around the centre, not a circle.
    minX = Math.max(minX, v.x - RADIUS);
    minZ = Math.max(minZ, v.z - RADIUS);
    maxX = Math.min(maxX, v.x + RADIUS);
    maxZ = Math.min(maxZ, v.z + RADIUS);
    // Steps across the 32-block grid starting at the cell that holds the minimum: minX -40 starts
    // at -64 and continues -32, 0 and so on while not past maxX. Once the cap is reached
    // lightingArea returns null and those cells get no area.
    for (int x = Math.floorDiv(minX, 32) * 32; x <= maxX; x += 32)
      for (int z = Math.floorDiv(minZ, 32) * 32; z <= maxZ; z += 32)
        lightingArea(v, new Pos(x, y, z));
  }

  public boolean plan(Village v, Blueprint prefab, Pos origin, World world) throws IOException {
    // Plans at grade offset 0.
    return plan(v, prefab, origin, world, 0);
  }

  public boolean plan(Village v, Blueprint prefab, Pos origin, World world, int groundOffset)
      throws IOException {
    // A plain house job is planned only when canExpand holds.
    if (failed || !v.canExpand())
      return false;
    var job = preview(v, prefab, origin, world, groundOffset);
    if (job == null)
      return false;
    v.jobs.add(job);
    v.waiting = "";
    save();
    return true;
  }

  public boolean planWorkshop(Village v, Blueprint prefab, Pos origin, World world, int groundOffset)
      throws IOException {
    // The job is marked both civic and workshop.
    if (failed || !v.canWorkshop())
      return false;
    var job = preview(v, prefab, origin, world, groundOffset);
    if (job == null)
      return false;
    job.civic = true;
    job.workshop = true;
    v.jobs.add(job);
    v.waiting = "";
    save();
    return true;
  }

  public boolean planFarm(Village v, Blueprint prefab, Pos origin, World world, int groundOffset,
      List<Integer> placementOrder) throws IOException {
    // The job is marked civic and farm and keeps its own placement order.
    if (failed || !v.canFarm())
      return false;
    var job = preview(v, prefab, origin, world, groundOffset);
    if (job == null)
      return false;
    job.civic = true;
    job.farm = true;
    // A copy, so later changes to the caller's list do not affect the job; an invalid order throws
    // before the job is added.
    job.placementOrder = new ArrayList<>(placementOrder);
    validateOrder(job);
    v.jobs.add(job);
    v.waiting = "";
    save();
    return true;
  }

  private static void validateOrder(Job job) {
    // An empty order means the prefab's own order.
    if (job.placementOrder.isEmpty())
      return;
    int size = job.prefab.cells().size();
    // The order must be a permutation of 0 to size-1: right length, no repeats, no nulls and no
    // out-of-range values.
    if (job.placementOrder.size() != size
        || new HashSet<>(job.placementOrder).size() != size
        || job.placementOrder.stream()
            .anyMatch(value -> value == null || value < 0 || value >= size))
      throw new IllegalArgumentException("Invalid saved placement order");
  }

  public Job preview(Village v, Blueprint prefab, Pos origin, World world) {
    // Plans at grade offset 0.
    return preview(v, prefab, origin, world, 0);
  }

  // Tries grades at and below the ground first, then above it, and returns the
  // candidate that needs the fewest terrain changes within the first group that fits.
  public Job previewAtGround(Village v, Blueprint prefab, Pos ground, Function<Pos, World> worlds) {
    // The numbers are grade heights relative to the given ground: first the ground and up to two
    // below, then one or two above.
    for (int[] changes : new int[][] { { 0, -1, -2 }, { 1, 2 } }) {
      Job best = null;
      int cost = Integer.MAX_VALUE;
      // The raised grade offset is tried before the flat one for each height.
      for (int offset : new int[] { 1, 0 })
        for (int dy : changes) {
          // origin.y = ground.y + dy - offset, so the grade origin.y + offset equals ground.y + dy
          // whichever offset is used.
          Pos origin = ground.add(0, dy - offset, 0);
          Job candidate = preview(v, prefab, origin, worlds.apply(origin), offset);
          if (candidate == null)
            continue;
          int grade = origin.y() + offset;
          // Effort counts fills and any cuts at or above grade; cuts below grade are left out.
          int effort = (int) candidate.ground.stream()
              .filter(op -> !AIR.equals(op.after) || op.position.y() >= grade)
              .count();
          // Strict comparison keeps the earlier candidate on a tie.
          if (effort < cost) {
            best = candidate;
            cost = effort;
          }
          // Zero effort cannot be beaten, so the remaining heights for this offset are skipped.
          if (cost == 0)
            break;
        }
      if (best != null)
        return best;
    }
    return null;
  }

  public Job preview(Village v, Blueprint prefab, Pos origin, World world, int groundOffset) {
    if (failed)
      return null;
    // Grade offsets other than 0 or 1 throw rather than return null.
    if (groundOffset < 0 || groundOffset > 1)
      throw new IllegalArgumentException("Invalid construction grade");
    var ground = prepareGround(v, prefab, origin, world, groundOffset);
    if (ground == null)
      return null;
    // The new job is not added to any village; callers decide whether to keep it.
    var job = new Job();
    job.prefab = prefab;
    job.origin = origin;
    job.groundOffset = groundOffset;
    job.ground = ground;
    job.workplace = origin.add(-2, groundOffset, prefab.depth() / 2);
    if (!ground.isEmpty()) {
      // A job with ground work needs a standing point outside the site, and without one the
      // preview fails.
      job.groundWorkplace = findApproach(v, job, world, null);
      if (job.groundWorkplace == null)
        return null;
    }
    return job;
  }

  /**
   * Two sites overlap when their footprints, each padded by two blocks, intersect in the same
   * world. Width-5 sites at x 0 and x 9 do not overlap: 0 + 5 + 2 = 7 is not more than 9 - 2 = 7.
   */
  public boolean overlaps(Village v, Blueprint prefab, Pos origin) {
    for (Village other : state.villages.values())
      if (Objects.equals(v.world, other.world))
        for (Job job : other.jobs) {
          Pos a = job.origin;
          Blueprint b = job.prefab;
          if (origin.x - 2 < a.x + b.width + 2 && origin.x + prefab.width + 2 > a.x - 2
              && origin.z - 2 < a.z + b.depth + 2 && origin.z + prefab.depth + 2 > a.z - 2)
            return true;
        }
    return false;
  }

  /**
   * Returns the ground operations needed to build at origin, or null when the site overlaps
   * another, leaves RADIUS, touches protection or needs changes other than cutting soil and
   * filling onto support. Each column of the padded footprint is handled in turn: first its floor,
   * then the blocks from height+1 down to the origin.
   */
  private List<GroundWork> prepareGround(Village v, Blueprint prefab, Pos origin, World w,
      int groundOffset) {
    if (overlaps(v, prefab, origin))
      return null;
    var work = new ArrayList<GroundWork>();
    // Fills are appended after all cuts.
    var fillWork = new ArrayList<GroundWork>();
    // With a raised grade, prefab cells at y=0 sit in the ground.
    var embeddedFloor = new HashMap<Pos, String>();
    // With grade 1, prefab cells in layer 0 sit one block into the ground.
    if (groundOffset > 0)
      for (var cell : prefab.cells())
        if (cell.y() == 0)
          embeddedFloor.put(new Pos(cell.x(), 0, cell.z()), cell.block());
    for (int x = -2; x < prefab.width() + 2; x++)
      for (int z = -2; z < prefab.depth() + 2; z++) {
        // long arithmetic keeps the squared distances from overflowing.
        long dx = (long) origin.x + x - v.x, dz = (long) origin.z + z - v.z;
        // Holds the layer-0 block only in embedded columns.
        String supportBlock = embeddedFloor.get(new Pos(x, 0, z));
        // The floor under an embedded cell is one block below the origin.
        Pos floor = origin.add(x, supportBlock == null ? groundOffset - 1 : -1, z);
        // Any column beyond RADIUS or with a protected floor rejects the whole site.
        if (dx * dx + dz * dz > (long) RADIUS * RADIUS || w.protectedAt(floor))
          return null;
        if (!groundSupport(prefab, origin, w, floor)) {
          // Look for a foundation at most two blocks lower and fill up to the floor.
          Pos support = null;
          // Searches at most two blocks below the normal floor. With origin.y 64 and offset 0 the
          // floor is 63 and the search covers 62 and 61.
          for (int y = floor.y() - 1; y >= origin.y() + groundOffset - 1 - 2; y--) {
            Pos candidate = new Pos(floor.x(), y, floor.z());
            if (w.protectedAt(candidate) || w.read(candidate) == null)
              return null;
            if (w.foundation(candidate)) {
              support = candidate;
              break;
            }
            // Air and owned lights may be passed over; anything else in the way rejects the site.
            if (AIR.equals(w.read(candidate)) || w.ownedLight(candidate))
              continue;
            return null;
          }
          // No support found, or support that cannot carry fill, leaves fillBlock null and rejects
          // the site.
          String fillBlock = support == null || !w.fillSupport(support) ? null
              : w.fillMaterial(support, floor);
          if (fillBlock == null || AIR.equals(fillBlock))
            return null;
          // Every position from just above the support up to the floor is filled.
          for (int y = support.y() + 1; y <= floor.y(); y++) {
            Pos candidate = new Pos(floor.x(), y, floor.z());
            if (w.protectedAt(candidate) || !AIR.equals(w.read(candidate))
                && !w.ownedLight(candidate))
              return null;
            fillWork.add(new GroundWork(candidate, AIR, fillBlock));
          }
        }
        // Scans from one block above the prefab top down to the origin layer.
        for (int y = prefab.height() + 1; y >= 0; y--) {
          Pos position = origin.add(x, y, z);
          // Protected positions abort the plan; owned lights are left for removal.
          if (w.protectedAt(position))
            return null;
          if (AIR.equals(w.read(position)) || w.ownedLight(position))
            continue;
          // Solid ground below grade may stay when it supports the site and
          // matches any embedded floor cell.
          if (y < groundOffset
              && ((w.fillSupport(position) && w.foundation(position))
                  || (exterior(prefab, origin, position)
                      && w.walkingSupport(position)))
              && (supportBlock == null || w.matches(position, supportBlock, w.read(position))
                  || w.keepEmbeddedSoil(position, supportBlock)))
            continue;
          // Only soil up to two blocks above grade may be cut.
          if (y >= groundOffset + 2
              || !w.soil(position))
            return null;
          // The current block is recorded as before, so step can later tell whether the terrain
          // changed.
          work.add(new GroundWork(position, w.read(position), AIR));
        }
      }
    // Cut from the top down, then fill from the bottom up.
    work.sort(Comparator.comparingInt((GroundWork cut) -> cut.position().y()).reversed());
    fillWork.sort(Comparator.comparingInt(fill -> fill.position().y()));
    // The result lists all cuts before any fill.
    work.addAll(fillWork);
    return work;
  }

  // Whether the position lies outside the prefab footprint.
  private static boolean exterior(Blueprint prefab, Pos origin, Pos position) {
    // Touching the far edge counts as outside: with origin x 100 and width 7, x 107 is exterior.
    return position.x() < origin.x() || position.x() >= origin.x() + prefab.width()
        || position.z() < origin.z() || position.z() >= origin.z() + prefab.depth();
  }

  private static boolean groundSupport(Blueprint prefab, Pos origin, World w, Pos position) {
    // Inside the footprint a floor must be a foundation; in the padding walking support is enough.
    return exterior(prefab, origin, position) ? w.walkingSupport(position)
        : w.foundation(position);
  }

  // The lowest empty position under the floor, at most two blocks below grade,
  // that rests on fill support; null when terrain edits are not reused.
  private static Pos terrainFill(Job job, World w, Pos floor) {
    int maximumDepth = 2;
    // The deepest allowed support level: origin.y 64 with offset 0 gives limit 61, so positions 63
    // and 62 can be filled.
    int limit = job.origin.y() + job.groundOffset - 1 - maximumDepth;
    // No result when fills are not reused, when the floor already carries weight, or when the
    // floor is too deep to have room above the limit.
    if (!w.reuseTerrainEdits() || w.foundation(floor) || floor.y() < limit + 1)
      return null;
    Pos position = floor;
    while (position.y() > limit) {
      // A protected or non-air position in the column ends the search.
      if (w.protectedAt(position) || !AIR.equals(w.read(position)))
        return null;
      Pos below = position.add(0, -1, 0);
      // Returns the first air position above fill-capable foundation, which is the bottom of the
      // empty column.
      if (w.fillSupport(below) && w.foundation(below))
        return position;
      position = below;
    }
    return null;
  }

  // Most plot probes a PlotBudget allows, all within 3 ms of the first one.
  public static final int PLOT_PROBES_PER_TICK = 2;

  /**
   * Nothing resets the counter, so each new budget period needs a new instance.
   */
  public static final class PlotBudget {
    private final LongSupplier clock;
    private int probes;
    private long start;

    public PlotBudget() {
      // Uses System.nanoTime, so the 3_000_000 limit means 3 ms.
      this(System::nanoTime);
    }

    public PlotBudget(LongSupplier clock) {
      this.clock = clock;
    }

    public boolean available() {
      // The first probe is always allowed; the second only within 3 ms of the first.
      return probes < PLOT_PROBES_PER_TICK
          && (probes == 0 || clock.getAsLong() - start < 3_000_000L);
    }

    // Counts one probe if the budget still allows it.
    public boolean next() {
      if (!available())
        return false;
      // The clock is read again because time has passed since available checked it.
      long now = clock.getAsLong();
      if (probes >= PLOT_PROBES_PER_TICK
          || probes > 0 && now - start >= 3_000_000L)
        return false;
      if (probes == 0)
        start = now;
      probes++;
      return true;
    }
  }

  /**
   * Spiral rings up to 28 around the village centre on a 4-block lattice, 57 * 57 = 3249
   * positions, repeated for 16 phases (51984 indices in all) and wrapped by floorMod. The result
   * is shifted back by half the prefab size so the prefab centres on the probe.
   */
  public static Pos plotProbe(Village v, Blueprint prefab, int index) {
    int maximumRing = 28, side = maximumRing * 2 + 1, positions = side * side, phases = 16;
    // Index 3250 gives phase 1 and n = 1, so ring 1 point (1, 0) and x = v.x + 4 + 1 - width / 2.
    int total = positions * phases, n = Math.floorMod(index, total), phase = n / positions,
        ring = 0, x = 0, z = 0;
    n %= positions;
    if (n > 0) {
      ring = (int) Math.ceil((Math.sqrt(n + 1.0) - 1) / 2);
      int edge = ring * 2, offset = n - (edge - 1) * (edge - 1), face = offset / edge,
          along = offset % edge;
      switch (face) {
        case 0 -> { x = ring; z = -ring + 1 + along; }
        case 1 -> { x = ring - 1 - along; z = ring; }
        case 2 -> { x = -ring; z = ring - 1 - along; }
        default -> { x = -ring + 1 + along; z = -ring; }
      }
    }
    // The phase shifts the probe within each 4x4 step of the spiral.
    return new Pos(v.x + x * 4 + phase % 4 - prefab.width() / 2, 0,
        v.z + z * 4 + phase / 4 - prefab.depth() / 2);
  }

  /**
   * Does at most one action per call, in this order: remove an owned light, restore a lower fill,
   * do the next ground operation, repair a removed block, clear added soil, place the next cell.
   * Returns true after a saved action and false when finished, failed or paused.
   */
  public boolean step(Job job, String expectedFingerprint, boolean available, World w) throws IOException {
    if (failed || job.complete)
      return false;
    // A changed prefab stops the job without touching what was built.
    if (!job.prefab.fingerprint().equals(expectedFingerprint))
      return pause(job, "Prefab mudou; obra preservada.");
    if (!available)
      return pause(job, "Aguardando um morador livre no canteiro.");
    // The ground workplace must still be safe while ground work remains.
    if (job.groundCursor < job.ground.size() && !safeApproach(job.groundWorkplace, w))
      return pause(job, "A aproximação do canteiro foi alterada; obra preservada.");
    // Maps each planned position to its index, for both the checks and the floor test.
    var planned = new HashMap<Pos, Integer>();
    for (int i = 0; i < job.ground.size(); i++)
      planned.put(job.ground.get(i).position(), i);
    // Check the planned ground work against the world; remember the lowest
    // fill that needs restoring.
    Pos groundRepair = null;
    for (int i = 0; i < job.ground.size(); i++) {
      var op = job.ground.get(i);
      String actual = w.read(op.position());
      // Finished cuts are no longer checked.
      if (!AIR.equals(op.after()) || job.groundCursor != job.ground.size()) {
        // A fill still counts as done when the world shows the block or matchesFill accepts what
        // is there.
        boolean settledSoil = !AIR.equals(op.after()) && w.matchesFill(op.position(),
            op.after(), actual);
        // A pending cut whose position still holds soil of some kind is acceptable.
        boolean madeByTerrain = !AIR.equals(op.before()) && AIR.equals(op.after())
            && w.soil(op.position());
        // A done fill that has gone missing but can be restored by terrainFill becomes a repair
        // candidate instead of a reason to pause.
        Pos protectedFill = i < job.groundCursor && !AIR.equals(op.after())
            ? terrainFill(job, w, op.position()) : null;
        // A cut that already reads as air is accepted when the world reuses terrain edits.
        boolean legitimateCut = w.reuseTerrainEdits() && AIR.equals(op.after())
            && AIR.equals(actual);
        // The lowest restorable fill is kept, since fills go back bottom-up.
        if (protectedFill != null
            && (groundRepair == null || protectedFill.y() < groundRepair.y()))
          groundRepair = protectedFill;
        // Done operations must show their target or an accepted variant; pending ones must still
        // show their original block, except for the listed variants, or the next operation may
        // already be done.
        if (w.protectedAt(op.position())
            || (i < job.groundCursor
                ? !op.after().equals(actual) && !settledSoil && protectedFill == null
                : !op.before().equals(actual) && !madeByTerrain
                    && !(AIR.equals(op.before()) && w.ownedLight(op.position()))
                    && !legitimateCut
                    && !(i == job.groundCursor
                        && (op.after().equals(actual) || settledSoil))))
          return pause(job, "Solo alterado ou descarregado; obra preservada.");
        // A fill needs support below: a planned position, something that can carry fill, or a
        // restorable gap.
        if (!AIR.equals(op.after())) {
          Pos support = op.position().add(0, -1, 0);
          if (w.protectedAt(support) || w.read(support) == null
              || (!planned.containsKey(support) && !w.fillSupport(support)
                  && protectedFill == null))
            return pause(job, "A base do terreno foi alterada; obra preservada.");
        }
      }
    }
    // Every floor position of the site must still be supported or restorable.
    for (Pos floor : groundFloors(job)) {
      Integer planIndex = planned.get(floor);
      if (w.protectedAt(floor))
        return pause(job, "A base do terreno foi alterada; obra preservada.");
      // Floors covered by pending ground work are skipped; every other floor must carry weight or
      // be restorable by terrainFill.
      if (!groundSupport(job.prefab, job.origin, w, floor)
          && (planIndex == null || planIndex < job.groundCursor)) {
        Pos fill = terrainFill(job, w, floor);
        if (fill == null)
          return pause(job, "A base do terreno foi alterada; obra preservada.");
        if (groundRepair == null || fill.y() < groundRepair.y()) groundRepair = fill;
      }
    }
    // Expected blocks of the whole prefab and the cells already placed.
    var expected = new HashMap<Pos, String>();
    var completedCells = new HashSet<Pos>();
    // Uses cell() so completedCells follows the placement order.
    for (int i = 0; i < job.prefab.cells().size(); i++) {
      var c = cell(job, i);
      Pos p = job.origin.add(c.x(), c.y(), c.z());
      expected.put(p, c.block());
      if (i < job.cursor)
        completedCells.add(p);
    }
    // At most one removed prefab block and one added soil block are handled per step.
    Pos repair = null;
    Pos addedSoil = null;
    // Scans the padded site from the origin layer to one above the prefab top.
    for (int x = -2; x < job.prefab.width() + 2; x++)
      for (int z = -2; z < job.prefab.depth() + 2; z++)
        for (int y = 0; y < job.prefab.height() + 2; y++) {
          Pos p = job.origin.add(x, y, z);
          var actual = w.read(p);
          var block = expected.getOrDefault(p, AIR);
          boolean protectedCell = w.protectedAt(p);
          // A protected position inside the site stops the job unless it is a prefab cell that
          // already matches.
          if (protectedCell) {
            if (AIR.equals(block) || !w.matchesReadOnly(p, block, actual))
              return pause(job, "Área editada por jogador; obra preservada.");
            continue;
          }
          // Skip positions still covered by ground work, supporting ground below
          // grade, cells not placed yet that are ready, and matching blocks.
          if ((planned.containsKey(p) && job.groundCursor < job.ground.size())
              || (y < job.groundOffset && AIR.equals(block) && w.fillSupport(p)
                  && w.foundation(p))
              || (y < job.groundOffset && exterior(job.prefab, job.origin, p) && AIR.equals(block)
                  && w.walkingSupport(p))
              || !completedCells.contains(p) && w.readyToPlace(p, block)
              || w.matches(p, block, actual))
            continue;
          // A placed cell that the world allows to be placed again becomes a repair candidate
          // instead of a reason to pause.
          if (completedCells.contains(p) && w.repairablePrefab(p, block, actual)) {
            // Keep the lowest removed block, ordered by y, then z, then x.
            if (repair == null || p.y() < repair.y()
                || p.y() == repair.y() && (p.z() < repair.z()
                    || p.z() == repair.z() && p.x() < repair.x()))
              repair = p;
            continue;
          }
          // Only soil added in the two layers above grade may be cleared.
          if (y < job.groundOffset || y >= job.groundOffset + 2
              || !w.clearAddedSoil(p))
            return pause(job, "Terreno alterado ou descarregado em " + p.x() + ","
                + p.y() + "," + p.z() + "; obra preservada.");
          // The highest added soil is cleared first.
          if (addedSoil == null || p.y() > addedSoil.y()) addedSoil = p;
        }
    // Remove the village's own lights from the site before working on it.
    for (int x = -2; x < job.prefab.width() + 2; x++)
      for (int z = -2; z < job.prefab.depth() + 2; z++)
        for (int y = job.ground.isEmpty() ? 0 : -2; y < job.prefab.height() + 2; y++) {
          // With ground work the scan starts two blocks lower, where fills are placed.
          Pos p = job.origin.add(x, y, z);
          if (!w.ownedLight(p))
            continue;
          // One light per call; the call ends after the removal is saved.
          if (!w.occupied(p) && w.removeLight(p)) {
            save();
            return true;
          }
          // A light whose position is occupied, or that cannot be removed, pauses the job.
          return pause(job, "Aguardando retirar uma tocha da própria vila.");
        }
    if (groundRepair != null) {
      Pos fillAt = groundRepair;
      // The planned fill block from the same column is used first, and otherwise the world's fill
      // material for the support below.
      String fillBlock = job.ground.stream()
          .filter(op -> !AIR.equals(op.after()) && op.position().x() == fillAt.x()
              && op.position().z() == fillAt.z())
          .map(GroundWork::after)
          .findFirst()
          .orElseGet(() -> w.fillMaterial(fillAt.add(0, -1, 0),
              new Pos(fillAt.x(), job.origin.y() + job.groundOffset - 1, fillAt.z())));
      // The gap must still be air and not occupied.
      if (fillBlock == null || w.occupied(groundRepair)
          || !w.level(groundRepair, AIR, fillBlock))
        return pause(job, "Aguardando apoiar o solo removido do canteiro.");
      job.pause = "";
      save();
      return true;
    }
    if (job.groundCursor < job.ground.size()) {
      var op = job.ground.get(job.groundCursor);
      // A cut also waits while the position above it is occupied.
      if (w.occupied(op.position())
          || (AIR.equals(op.after()) && w.occupied(op.position().add(0, 1, 0))))
        return pause(job, "Aguardando liberar o solo do canteiro.");
      // The operation advances when the world already shows the target, when a fill is accepted by
      // matchesFill, or when level succeeds; a fill is only levelled onto a foundation.
      if (op.after().equals(w.read(op.position()))
          || (!AIR.equals(op.after()) && w.matchesFill(op.position(),
              op.after(), w.read(op.position())))
          || (AIR.equals(op.after())
              || w.foundation(op.position().add(0, -1, 0)))
              && w.level(op.position(), w.read(op.position()), op.after())) {
        job.groundCursor++;
        job.pause = "";
        save();
        return true;
      }
      return pause(job, "Aguardando preparar o terreno natural.");
    }
    if (repair != null) {
      // The block to restore comes from the expected map built from the prefab.
      if (w.occupied(repair)
          || !w.place(repair, expected.get(repair)))
        return pause(job, "Aguardando repor uma peça removida da casa em construção.");
      job.pause = "";
      save();
      return true;
    }
    if (addedSoil != null) {
      // Both the soil and the position above it must be free.
      if (w.occupied(addedSoil) || w.occupied(addedSoil.add(0, 1, 0))
          || !w.level(addedSoil, w.read(addedSoil), AIR))
        return pause(job, "Aguardando retirar terra adicionada ao canteiro.");
      job.pause = "";
      save();
      return true;
    }
    Cell cell = cell(job, job.cursor);
    Pos target = job.origin.add(cell.x(), cell.y(), cell.z());
    if (w.occupied(target))
      return pause(job, "Aguardando o espaço do próximo bloco ficar livre.");
    // A cell that already matches is counted without placing; protected targets are compared with
    // matchesReadOnly.
    if ((w.protectedAt(target) ? !w.matchesReadOnly(target, cell.block(), w.read(target))
        : !w.matches(target, cell.block(), w.read(target)))
        && !w.place(target, cell.block()))
      return pause(job, "Não foi possível colocar o próximo bloco.");
    job.cursor++;
    job.pause = "";
    // Completion is set on the same save as the final cell.
    if (job.cursor == job.prefab.cells().size())
      job.complete = true;
    save();
    return true;
  }

  /**
   * One floor per column of the padded footprint: the grade-1 layer, or one below the origin for
   * embedded layer-0 cells. With origin.y 64 and grade 1 that is 64 for ordinary columns and 63
   * for embedded ones.
   */
  private static List<Pos> groundFloors(Job job) {
    var embedded = new HashSet<Pos>();
    if (job.groundOffset > 0)
      for (var cell : job.prefab.cells())
        if (cell.y() == 0)
          embedded.add(new Pos(cell.x(), 0, cell.z()));
    var result = new ArrayList<Pos>();
    for (int x = -2; x < job.prefab.width() + 2; x++)
      for (int z = -2; z < job.prefab.depth() + 2; z++)
        result.add(job.origin.add(x, embedded.contains(new Pos(x, 0, z)) ? -1
            : job.groundOffset - 1, z));
    return result;
  }

  /**
   * Saves only when the reason changes and always returns false, so callers can return pause(...)
   * directly.
   */
  private boolean pause(Job job, String reason) throws IOException {
    if (!reason.equals(job.pause)) {
      job.pause = reason;
      save();
    }
    return false;
  }

  /**
   * Saves only when the reason changes.
   */
  public void waiting(Village v, String reason) throws IOException {
    if (reason.equals(v.waiting))
      return;
    v.waiting = reason;
    save();
  }

  public void status(Village v, String reason) {
    // Changes memory only; flushStatus writes it later.
    v.waiting = reason;
  }

  // Saves only if some village's status changed since the last save.
  public void flushStatus() throws IOException {
    // One save writes every village, so the first difference found is enough.
    for (var v : state.villages.values())
      if (!Objects.equals(savedStatus.get(v.id), v.waiting)) {
        save();
        return;
      }
  }

  /**
   * Each village's waiting text as of the last successful save or load.
   */
  private final Map<String, String> savedStatus = new HashMap<>();
  /**
   * Counts successful saves made by this instance, starting at 0.
   */
  private long revision;

  public long revision() {
    return revision;
  }

  // Records water first seen at prefab-relative positions of an unfinished farm.
  public void irrigationObserved(Job job, Map<Pos, String> water) throws IOException {
    // Finished jobs, non-farms and jobs without a map are ignored.
    if (job.complete || !job.farm || job.irrigationWater == null)
      return;
    boolean changed = false;
    for (var entry : water.entrySet()) {
      Pos p = entry.getKey();
      // World (105, 64, 203) with origin (100, 64, 200) gives the key "5,0,3".
      String key = (p.x() - job.origin.x()) + "," + (p.y() - job.origin.y()) + ","
          + (p.z() - job.origin.z());
      // The first value seen for a position is kept, and no more are added once there are as many
      // entries as cells, which load validation also requires.
      if (!job.irrigationWater.containsKey(key)
          && job.irrigationWater.size() < job.prefab.cells().size()) {
        job.irrigationWater.put(key, entry.getValue());
        changed = true;
      }
    }
    if (changed)
      save();
  }

  /**
   * False once a save has failed.
   */
  public boolean canMutate() {
    return !failed;
  }

  /**
   * Saves only when something changed; reason must not be null because equals is called on it.
   */
  public void lightingStatus(Job job, int targets, int dark, boolean complete, String reason)
      throws IOException {
    if (job.lightingTargets == targets && job.lightingDark == dark
        && job.lightingComplete == complete && reason.equals(job.lightingPause))
      return;
    job.lightingTargets = targets;
    job.lightingDark = dark;
    job.lightingComplete = complete;
    job.lightingPause = reason;
    save();
  }

  public void lightPlaced(Job job) throws IOException {
    job.lightsPlaced++;
    // A new light leaves the site unconfirmed until the next lighting check.
    job.lightingComplete = false;
    job.lightingPause = "Aguardando a atualização da luz.";
    save();
  }

  public void save() throws IOException {
    // After a failure every later save throws immediately.
    if (failed)
      throw new IOException("Construction persistence unavailable");
    try {
      // The absolute path gives a parent even for a bare file name.
      Files.createDirectories(file.toAbsolutePath().getParent());
      // The temporary file sits beside the target so the move stays within one directory.
      Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
      try (BufferedWriter writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
        JSON.toJson(state, writer);
      }
      // Retry a denied move a few times, since a reader on Windows may briefly
      // hold the file; any other failure marks persistence as failed.
      for (int attempt = 0; ; attempt++) {
        try {
          try {
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
          } catch (AtomicMoveNotSupportedException ignored) {
            // Falls back to a plain replacing move when the file system cannot move atomically.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
          }
          break;
        } catch (AccessDeniedException busyWindowsReader) {
          // Six attempts in all, sleeping 10, 20, 30, 40 and 50 ms between them before the sixth
          // failure is rethrown.
          if (attempt >= 5)
            throw busyWindowsReader;
          try {
            Thread.sleep(10L * (attempt + 1));
          } catch (InterruptedException interrupted) {
            // The interrupt flag is restored before failing.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted saving construction", interrupted);
          }
        }
      }
      // Counted only once the file has been replaced.
      revision++;
      rememberStatus();
    } catch (IOException failure) {
      // Any IOException, including from creating directories or writing the temporary file,
      // disables persistence for this instance.
      failed = true;
      throw failure;
    }
  }

  private void rememberStatus() {
    // Snapshot of each village's waiting text, compared by flushStatus.
    savedStatus.clear();
    for (var v : state.villages.values())
      savedStatus.put(v.id, v.waiting);
  }

  public static String fingerprint(String content) {
    try {
      // SHA-256 of the UTF-8 bytes as 64 lowercase hex characters; step compares a blueprint's
      // fingerprint with the one the caller expects.
      return HexFormat.of()
          .formatHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException impossible) {
      // Every Java platform must provide SHA-256, so this cannot be reached.
      throw new AssertionError(impossible);
    }
  }

  public static String describe(Village v) {
    // A null village gives a fixed placeholder text.
    if (v == null)
      return "Aguardando reconhecer os moradores desta vila.";
    Job active = v.active(), light = v.needsLighting();
    // Lists prosperity, residents or a checking note, beds, the bed target with reserve houses and
    // the count of finished non-civic buildings, then the founding stage while founding, then
    // either the active job's ground and block progress with its pause, or the census or housing
    // state, and lighting details when a site needs them.
    return "Prosperidade: " + v.prosperity + " · Moradores: "
        + (v.population < 0 ? "verificando" : v.population) + " · Camas: " + v.beds + " · Meta: "
        + v.requiredBeds() + " camas (" + v.reserveHouses() + " casa(s) de reserva) · Construções: "
        + v.jobs.stream().filter(job -> job.complete && !job.civic).count()
        + (v.founding() ? " · Fundação: " + switch (v.foundingStage) {
          case HOUSE -> "moradia para dois";
          case COMPANION -> "chegada do companheiro";
          case CENTER -> "praça central";
          // Only reached while founding, so the default does not cover NONE.
          default -> "concluída";
        } : "")
        + (active != null
            ? (active.groundCursor < active.ground.size()
                ? " · Solo: " + active.groundCursor + "/" + active.ground.size() + " ajustes" : "")
                + " · Obra: " + active.cursor + "/" + active.prefab.cells().size() + " blocos. "
                + active.pause
            : !v.censusReady ? " · Aguardando carregar a área da vila para conferir as moradias."
        : v.housingNeeded()
            ? " · "
                + (v.waiting.isBlank() ? "Preparando a próxima casa." : v.waiting)
            : " · Há moradia de reserva.")
            + (light != null ? " · Iluminação: "
                + (light.lightingDark < 0 ? "verificando" : light.lightingDark + " pontos escuros")
                + ". " + light.lightingPause : "");
  }
}
