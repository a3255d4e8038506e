/*
 * Runs village NPCs through a daytime work routine. Each tick checks whether the NPC may work. It
 * rebuilds a per-village catalog of workshop furniture and tilled farm soil on a timer, and turns
 * catalog entries near the NPC into stations with a free standing cell. It then asks
 * VillageRoutine for a visit. perform steers the NPC to the standing cell and faces the target; on
 * a pulse it swaps in a model carrying a tool and plays a work animation. The static displays map
 * keeps the pre-swap model so restoreTool, stop, release and pause can put it back. All timers use
 * milliseconds from System.nanoTime.
 */
package com.talmevia.ai;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAttachment;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.Steering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.joml.Vector3d;

public final class HytaleWorkRoutine {
  /**
   * Pairs the model the NPC had before a tool was attached with its replacement, so restoreTool
   * can check whether the replacement is still in place.
   */
  private record Display(Model original, Model display) {}

  /**
   * Static and synchronized, so it is shared by every instance; weak keys let entries go once
   * nothing else references the entity ref.
   */
  private static final Map<Ref<EntityStore>, Display> displays =
      Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * A catalog entry holding the block position, the work kind, and the block id (cut at the first
   * "|") that must still be there when stations are built.
   */
  private record Target(VillageConstruction.Pos point, VillageRoutine.Kind kind, String block) {}

  /**
   * seen is the last tick time in milliseconds; the purge drops actors not seen for more than 5000
   * ms.
   */
  private record Actor(Ref<EntityStore> ref, String village, long seen) {}

  private final VillageRoutine routine = new VillageRoutine();
  private final Map<String, Actor> actors = new HashMap<>();
  /**
   * Ids whose NPC this routine has driven since its last release; release touches the tool and
   * animation only for these.
   */
  private final Set<String> controlled = new HashSet<>();
  /**
   * Target list per village id, rebuilt when its entry in scans comes due.
   */
  private final Map<String, List<Target>> catalogs = new HashMap<>();
  private final Map<String, Long> scans = new HashMap<>();
  private final Map<String, Long> decisions = new HashMap<>();
  private final VillageSites.Index sites;
  /**
   * Next time the stale-actor sweep runs; each sweep moves it 1000 ms ahead.
   */
  private long purge;

  public HytaleWorkRoutine(VillageConstruction engine) {
    sites = new VillageSites.Index(engine);
  }

  public void tick(
      World world,
      Store<EntityStore> store,
      ComponentAccessor<EntityStore> accessor,
      Ref<EntityStore> ref,
      VillageConstruction.Village village,
      boolean available,
      boolean busy) {
    // Uses the VillageLoad.FULL budget.
    tick(world, store, accessor, ref, village, available, busy, VillageLoad.FULL);
  }

  public void tick(
      World world,
      Store<EntityStore> store,
      ComponentAccessor<EntityStore> accessor,
      Ref<EntityStore> ref,
      VillageConstruction.Village village,
      boolean available,
      boolean busy,
      VillageLoad.Settings budget) {
    // An NPC without an identity key cannot be tracked, so the tick does nothing.
    String id = NpcIdentity.key(ref);
    if (id == null) {
      return;
    }
    long now = System.nanoTime() / 1_000_000L;
    if (now >= purge) {
      // Loops over a copy so entries can be removed during the loop; release runs before the
      // removal because it needs the actor's ref.
      for (Map.Entry<String, Actor> actor : List.copyOf(actors.entrySet())) {
        if (!actor.getValue().ref.isValid() || now - actor.getValue().seen > 5_000L) {
          release(actor.getKey(), accessor, true);
          actors.remove(actor.getKey());
          decisions.remove(actor.getKey());
        }
      }
      purge = now + 1_000L;
    }
    // Every failed gate releases the NPC and stops its work animation, for example when work hours
    // end or the village is founding.
    if (!available
        || !budget.allows(id)
        || village == null
        || !workHours(world)
        || village.founding()) {
      release(id, accessor, true);
      return;
    }
    // Recorded before the busy check, so a busy NPC still counts toward adults and avoids the
    // purge.
    actors.put(id, new Actor(ref, village.id, now));
    // A busy NPC keeps its current animation; only the tool model is restored.
    if (busy) {
      release(id, accessor, false);
      return;
    }
    Vector3d position =
        store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
    VillageRoutine.Visit visit = routine.visit(id);
    // Each actor decides at most once per decisionMillis; between decisions the visit from
    // routine.visit is reused.
    if (now >= decisions.getOrDefault(id, 0L)) {
      decisions.put(id, now + budget.decisionMillis());
      // The catalog is shared by the whole village and rebuilt at most once per catalogMillis.
      if (now >= scans.getOrDefault(village.id, 0L)) {
        ArrayList<Target> targets = new ArrayList<>();
        for (VillageConstruction.Job job : village.jobs) {
          if (!job.complete || (!job.workshop && !job.farm)) continue;
          // Farm jobs are FARM. Workshops whose prefab id contains "Bunny" or
          // "Small_Plot_Farm_003" are ANIMALS. Other workshops are PRODUCTION.
          VillageRoutine.Kind kind =
              job.farm
                  ? VillageRoutine.Kind.FARM
                  : job.prefab.id().contains("Bunny")
                          || job.prefab.id().contains("Small_Plot_Farm_003")
                      ? VillageRoutine.Kind.ANIMALS
                      : VillageRoutine.Kind.PRODUCTION;
          int count = 0;
          for (VillageConstruction.Cell cell : job.prefab.cells()) {
            // Drops everything after the first "|" so the id compares equal to getBlockType ids.
            String block = cell.block().split("\\|", 2)[0];
            // Farms use tilled soil; workshops use furniture other than beds and light sources.
            boolean use =
                job.farm
                    ? block.contains("Soil_Dirt_Tilled")
                    : block.startsWith("Furniture_")
                        && List.of("Bed", "Lamp", "Lantern", "Torch", "Light").stream()
                            .noneMatch(block::contains);
            if (!use) continue;
            targets.add(new Target(job.origin.add(cell.x(), cell.y(), cell.z()), kind, block));
            // Takes at most four targets per job. Further jobs are skipped once the list holds 64
            // or more.
            if (++count == 4) break;
          }
          if (targets.size() >= 64) break;
        }
        catalogs.put(village.id, List.copyOf(targets));
        scans.put(village.id, now + budget.catalogMillis());
      }
      ArrayList<VillageRoutine.Station> stations = new ArrayList<>();
      for (Target target : catalogs.getOrDefault(village.id, List.of())) {
        VillageConstruction.Pos p = target.point;
        // Skips targets whose block centre is more than 32 blocks away, compared as squared
        // distance against 1024.
        if (position.distanceSquared(new Vector3d(p.x() + .5, p.y(), p.z() + .5)) > 32 * 32) {
          continue;
        }
        WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(p.x(), p.z()));
        // Drops targets in unloaded chunks and targets whose block no longer matches the catalog.
        if (chunk == null || !chunk.getBlockType(p.x(), p.y(), p.z()).getId().equals(target.block))
          continue;
        // Targets with no safe neighbouring cell outside the site zones get no station.
        VillageConstruction.Pos standing = standing(world, p, sites.zones(""));
        if (standing != null)
          stations.add(
              new VillageRoutine.Station(
                  world.getWorldConfig().getUuid() + "/" + p, target.kind, p, standing));
      }
      // Counts tracked actors of this village, this NPC included, since it was put above.
      int adults = (int) actors.values().stream().filter(a -> a.village.equals(village.id)).count();
      VillageRoutine.Visit previous = visit;
      List<VillageRoutine.Kind> kinds =
          stations.stream().map(VillageRoutine.Station::kind).distinct().sorted().toList();
      // Kinds are distinct and sorted, and floorMod keeps the index non-negative, so each NPC's
      // preference is stable. With two kinds and a hashCode of -3, floorMod gives 1 and picks the
      // second kind.
      VillageRoutine.Kind preferred =
          kinds.isEmpty() ? null : kinds.get(Math.floorMod(id.hashCode(), kinds.size()));
      visit = routine.choose(id, village.id, preferred, adults, stations, now);
      // When the assignment changes, the old tool and animation are cleared before the new visit
      // starts.
      if (previous != null && !previous.equals(visit)) stop(ref, accessor);
    }
    if (visit == null) {
      release(id, accessor, true);
      return;
    }
    // Marked before the safety check so that a failed check, or a later release, restores the NPC.
    controlled.add(id);
    // Rechecked every tick because blocks may change after the station was chosen.
    if (!safe(world, visit.station().standing(), sites.zones(""))) {
      release(id, accessor, true);
      return;
    }
    perform(ref, store, accessor, visit, routine.pulse(id, now, budget.gestureMillis()));
  }

  /**
   * Tries +x, -x, +z, -z in that order, each one block below, level, then above, and returns the
   * first safe cell. For target (10,64,5) the first checks are (11,63,5), (11,64,5) and (11,65,5).
   * Returns null when all twelve fail.
   */
  private static VillageConstruction.Pos standing(
      World world, VillageConstruction.Pos target, List<VillageSites.Box> zones) {
    for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
      for (int y = -1; y <= 1; y++) {
        VillageConstruction.Pos p = target.add(d[0], y, d[1]);
        if (safe(world, p, zones)) return p;
      }
    return null;
  }

  /**
   * A cell is standable when y is within 1..317 and its two-block column is outside zones. Its
   * chunk must be loaded. The cell and the one above must have block id 0 and fluid id 0. The
   * block below must be nonzero and not tilled soil.
   */
  public static boolean safe(
      World world, VillageConstruction.Pos p, List<VillageSites.Box> zones) {
    if (p.y() < 1
        || p.y() > 317
        || VillageSites.inside(
            zones, new VillageSites.Box(p.x(), p.y(), p.z(), p.x() + 1, p.y() + 2, p.z() + 1))) {
      return false;
    }
    WorldChunk c = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(p.x(), p.z()));
    return c != null
        && c.getBlock(p.x(), p.y(), p.z()) == 0
        && c.getBlock(p.x(), p.y() + 1, p.z()) == 0
        && c.getFluidId(p.x(), p.y(), p.z()) == 0
        && c.getFluidId(p.x(), p.y() + 1, p.z()) == 0
        && c.getBlock(p.x(), p.y() - 1, p.z()) != 0
        && !c.getBlockType(p.x(), p.y() - 1, p.z()).getId().contains("Soil_Dirt_Tilled");
  }

  /**
   * True only on a VillageGrowthService work day, from 15% up to (not including) 70% of daytime
   * after sunrise. floorMod wraps times before sunrise into the previous day. With a daytime of
   * 1000 seconds, work runs from 150 to 699 seconds after sunrise.
   */
  private static boolean workHours(World world) {
    WorldTimeResource clock =
        world.getEntityStore().getStore().getResource(WorldTimeResource.getResourceType());
    if (clock == null || !VillageGrowthService.workDay(world)) return false;
    long sinceSunrise =
        Math.floorMod(
            clock.getGameDateTime().toLocalTime().toSecondOfDay()
                - WorldTimeResource.SUNRISE_SECONDS,
            WorldTimeResource.SECONDS_PER_DAY);
    return sinceSunrise >= WorldTimeResource.DAYTIME_SECONDS * .15
        && sinceSunrise < WorldTimeResource.DAYTIME_SECONDS * .7;
  }

  /**
   * Returns true only when the NPC is at its standing cell and either no pulse is due or the work
   * animation starts. Otherwise it walks or stops and returns false.
   */
  public static boolean perform(
      Ref<EntityStore> ref,
      Store<EntityStore> store,
      ComponentAccessor<EntityStore> accessor,
      VillageRoutine.Visit visit,
      boolean pulse) {
    NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
    if (npc == null || npc.getRole() == null) return false;
    VillageConstruction.Pos p = visit.station().standing();
    VillageConstruction.Pos t = visit.station().target();
    Vector3d at =
        store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
    Steering steering = npc.getRole().getBodySteering();
    double dx = p.x() + .5 - at.x;
    double dz = p.z() + .5 - at.z;
    double d = Math.sqrt(dx * dx + dz * dz);
    // Counts as away when the horizontal distance exceeds 0.8 or the height differs by more than
    // one block.
    if (d > .8 || Math.abs(p.y() - at.y) > 1) {
      // Checks the next cell one block along the direction; Math.max(1, d) limits the step to one
      // block. From (0.5,64,0.5) toward (3,64,0): dx=3, d=3, next x=floor(0.5+1)=1.
      int x = (int) Math.floor(at.x + dx / Math.max(1, d));
      int z = (int) Math.floor(at.z + dz / Math.max(1, d));
      World world = store.getExternalData().getWorld();
      // An empty zone list means only terrain blocks the step; an unsafe step stops walking
      // instead of moving.
      if (!safe(world, new VillageConstruction.Pos(x, (int) Math.floor(at.y), z), List.of())) {
        NpcConversationService.stopWalking(steering);
        return false;
      }
      // Clears earlier distance limits before setting the new translation.
      steering.clearMaxDistance();
      steering.clearMaxDistanceComponentSelector();
      steering.setTranslation(dx / Math.max(1, d), 0, dz / Math.max(1, d)).setTranslationRelativeSpeed(.5);
      // Stops 0.3 short of the cell centre, inside the 0.8 arrival radius.
      steering.setMaxDistance(Math.max(0, d - .3));
      return false;
    }
    NpcConversationService.stopWalking(steering);
    // Aims from a point 1.4 above the feet at the target block centre.
    Rotation3f look = Rotation3f.lookAt(t.x() + .5 - at.x, t.y() + .5 - at.y - 1.4, t.z() + .5 - at.z);
    npc.getRole().getHeadSteering().setYaw(look.yaw()).setPitch(look.pitch()).setRelativeTurnSpeed(1);
    npc.getRole().getBodySteering().setYaw(look.yaw()).setRelativeTurnSpeed(1);
    if (pulse) {
      showTool(ref, accessor, visit.station().kind());
      return VillageGrowthService.workAnimation(ref, accessor);
    }
    return true;
  }

  /**
   * Returns true if a tool is already shown. Only models whose path contains "Kweebec_Sapling" get
   * one. The new Model copies every field of the current one and adds one attachment chosen by
   * kind.
   */
  public static boolean showTool(
      Ref<EntityStore> ref,
      ComponentAccessor<EntityStore> accessor,
      VillageRoutine.Kind kind) {
    if (displays.containsKey(ref)) return true;
    ModelComponent component = accessor.getComponent(ref, ModelComponent.getComponentType());
    if (component == null || !component.getModel().getModel().contains("Kweebec_Sapling"))
      return false;
    Model m = component.getModel();
    String model =
        kind == VillageRoutine.Kind.FARM
            ? "Items/Tools/Hoe/Crude.blockymodel"
            : kind == VillageRoutine.Kind.ANIMALS
                ? "Items/Tools/Watering_Can/Watering_Can.blockymodel"
                : "Items/Tools/Hammer/Crude.blockymodel";
    String texture =
        kind == VillageRoutine.Kind.FARM
            ? "Items/Tools/Hoe/Crude_Texture.png"
            : kind == VillageRoutine.Kind.ANIMALS
                ? "Items/Tools/Watering_Can/Watering_Can_Texture.png"
                : "Items/Tools/Hammer/Crude_Texture.png";
    ArrayList<ModelAttachment> attachments = new ArrayList<>();
    // The current attachments may be null, in which case only the tool is attached.
    if (m.getAttachments() != null) attachments.addAll(Arrays.asList(m.getAttachments()));
    attachments.add(new ModelAttachment(model, texture, null, null, 1));
    Model display =
        new Model(
            m.getModelAssetId(),
            m.getScale(),
            m.getRandomAttachmentIds(),
            attachments.toArray(ModelAttachment[]::new),
            m.getBoundingBox(),
            m.getModel(),
            m.getTexture(),
            m.getGradientSet(),
            m.getGradientId(),
            m.getEyeHeight(),
            m.getCrouchOffset(),
            m.getSittingOffset(),
            m.getSleepingOffset(),
            m.getAnimationSetMap(),
            m.getCamera(),
            m.getLight(),
            m.getParticles(),
            m.getTrails(),
            m.getPhysicsValues(),
            m.getDetailBoxes(),
            m.getPhobia(),
            m.getPhobiaModelAssetId());
    // Saves the original before the swap so it can be restored later.
    displays.put(ref, new Display(m, display));
    accessor.putComponent(ref, ModelComponent.getComponentType(), new ModelComponent(display));
    return true;
  }

  /**
   * The map entry is removed even when the ref is invalid. The original comes back only if the
   * current model is the exact display instance, so a model set elsewhere since then is kept.
   */
  public static void restoreTool(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
    Display display = displays.remove(ref);
    if (display == null || !ref.isValid()) return;
    ModelComponent current = accessor.getComponent(ref, ModelComponent.getComponentType());
    if (current != null && current.getModel() == display.display)
      accessor.putComponent(ref, ModelComponent.getComponentType(), new ModelComponent(display.original));
  }

  /**
   * Restores the tool and stops walking. The work animation is stopped only when the ServerAction
   * slot is playing "Interact".
   */
  private static void stop(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
    restoreTool(ref, accessor);
    if (!ref.isValid()) return;
    NPCEntity npc = accessor.getComponent(ref, NPCEntity.getComponentType());
    if (npc != null && npc.getRole() != null)
      NpcConversationService.stopWalking(npc.getRole().getBodySteering());
    ActiveAnimationComponent a =
        accessor.getComponent(ref, ActiveAnimationComponent.getComponentType());
    if (npc != null
        && a != null
        && "Interact".equals(a.getActiveAnimations()[AnimationSlot.ServerAction.ordinal()]))
      VillageGrowthService.stopWorkAnimation(ref, accessor);
  }

  /**
   * The routine always forgets the id. The model and animation are touched only for controlled
   * actors still in actors; animation chooses between a full stop and a tool-only restore.
   */
  private void release(
      String id, ComponentAccessor<EntityStore> accessor, boolean animation) {
    routine.release(id);
    Actor actor = actors.get(id);
    if (controlled.remove(id) && actor != null) {
      if (animation) stop(actor.ref, accessor);
      else restoreTool(actor.ref, accessor);
    }
  }

  /**
   * Releases every tracked NPC and clears per-actor state; village catalogs and scan times are
   * kept.
   */
  public void pause(ComponentAccessor<EntityStore> accessor) {
    for (String id : List.copyOf(actors.keySet())) release(id, accessor, true);
    routine.clear();
    actors.clear();
    controlled.clear();
    decisions.clear();
  }
}
