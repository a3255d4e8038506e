/*
 * Steers village NPCs each time these helpers run: guardSite keeps a body out of construction
 * zones, and sleepAndFamily walks idle Kweebec_Sapling NPCs to a free spot beside a bed, holds
 * them in the Sleep animation and spawns a Kweebec_Seedling once a household has slept. Both rely
 * on walkAt, which sets body steering toward a target and reports arrival, so callers repeat it
 * every tick until it returns true. Shared state lives in Runtime: sleepers keyed by NPC identity,
 * pending births per village, families, censuses and the disabled flag. Spawns run later through
 * world.execute, so the pending count is raised before queuing and lowered when the task ends.
 */
package com.talmevia.ai;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joml.Vector3d;

public final class VillageGrowthService {

    /**
     * One claimed bed: house is the village id joined to the job origin by a slash, point is the
     * free block beside the bed where the NPC stands, and since is the System.nanoTime at which
     * Sleep started, with 0 meaning still walking or interrupted.
     */
    private record Sleeping(Ref<EntityStore> ref, String village, String house, VillageConstruction.Pos bed, VillageConstruction.Pos point, long since) {}

    /**
     * Either leads an NPC already overlapping a zone out to a nearby standing spot, or trims its
     * predicted next step so it stops at the zone edge.
     */
    private static void guardSite(Ref<EntityStore> ref, Store<EntityStore> store, float dt, VillageConstruction construction, List<VillageSites.Box> zones) {
        if (zones.isEmpty()) return;
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (npc == null || npc.getRole() == null || transform == null || store.getComponent(ref, DeathComponent.getComponentType()) != null) return;
        MotionController motion = npc.getRole().getActiveMotionController();
        com.hypixel.hytale.math.shape.Box nativeBox = motion.getCollisionBoundingBox();
        Vector3d at = transform.getPosition();
        // The collision box is relative to the entity, so it is offset by the position to get the
        // world-space body tested against the zones.
        VillageSites.Box body = new VillageSites.Box(at.x + nativeBox.min.x, at.y + nativeBox.min.y, at.z + nativeBox.min.z, at.x + nativeBox.max.x, at.y + nativeBox.max.y, at.z + nativeBox.max.z);
        Steering steering = npc.getRole().getBodySteering();
        if (VillageSites.inside(zones, body)) {
            World world = ((EntityStore) store.getExternalData()).getWorld();
            ArrayList<VillageConstruction.Pos> points = new ArrayList<>();
            for (VillageSites.Box zone : zones) {
                if (!zone.intersects(body)) continue;
                // Rows run two blocks below the minimum and one above the maximum, e.g. a zone
                // spanning x 10 to 14 gives rows at x 8 and x 15, and each column is tried at five
                // heights from two below to two above the feet.
                for (int x = (int) zone.minX() - 2; x <= zone.maxX() + 1; x++) for (int z = (int) zone.minZ() - 2; z <= zone.maxZ() + 1; z++) if (x == (int) zone.minX() - 2 || x == (int) zone.maxX() + 1 || z == (int) zone.minZ() - 2 || z == (int) zone.maxZ() + 1) for (int y = (int) Math.floor(at.y) - 2; y <= Math.floor(at.y) + 2; y++) points.add(new VillageConstruction.Pos(x, y, z));
            }
            // Vertical offset is weighted four times, so a spot one block up ranks like one two
            // blocks away on flat ground.
            points.sort(Comparator.comparingDouble(p -> (p.x() + .5 - at.x) * (p.x() + .5 - at.x) + (p.z() + .5 - at.z) * (p.z() + .5 - at.z) + 4.0 * (p.y() - at.y) * (p.y() - at.y)));
            RoadPort port = new RoadPort(world, store, construction);
            for (VillageConstruction.Pos p : points) {
                // A spot needs loaded terrain, unprotected blocks, a solid non-fluid block below
                // and two free blocks for the body.
                if (port.protectedAt(p) || port.protectedAt(p.add(0, -1, 0)) || port.chunk(p) == null || port.chunk(p).getFluidId(p.x(), p.y() - 1, p.z()) != 0 || port.chunk(p).getBlock(p.x(), p.y() - 1, p.z()) == 0 || !port.clear(p) || !port.clear(p.add(0, 1, 0))) continue;
                // Rejects spots where the moved body would still overlap some zone, such as a
                // neighbouring one.
                if (VillageSites.inside(zones, body.move(p.x() + .5 - at.x, p.y() - at.y, p.z() + .5 - at.z))) continue;
                // Only the nearest valid spot is used, and steering is renewed each call until the
                // NPC leaves the zones.
                walk(p, ref, store, .5);
                return;
            }
            // With no usable spot the NPC is held still rather than pushed deeper in.
            NpcConversationService.stopWalking(steering);
            return;
        }
        // Predicts this tick's motion from the controller estimate, or the steering request if
        // that is faster, plus external pushes.
        Vector3d velocity = new Vector3d();
        motion.estimateVelocity(steering, velocity);
        if (steering.hasTranslation()) {
            Vector3d requested = new Vector3d(steering.getTranslation()).mul(motion.getMaximumSpeed() * steering.getSpeed());
            if (requested.lengthSquared() > velocity.lengthSquared()) velocity.set(requested);
        }
        velocity.add(motion.getExternalVelocity());
        // Short ticks are raised to 0.05 s, so at 4 blocks per second the step tested is 0.2
        // blocks even when dt is 0.016.
        double seconds = Math.max(dt, .05);
        VillageSites.Move move = VillageSites.clip(zones, body, velocity.x * seconds, velocity.y * seconds, velocity.z * seconds);
        // Steering is only overridden when clipping changed some axis by more than 1e-5, so free
        // movement is left untouched.
        if (Math.abs(move.x() - velocity.x * seconds) > 1e-5 || Math.abs(move.z() - velocity.z * seconds) > 1e-5 || Math.abs(move.y() - velocity.y * seconds) > 1e-5) {
            double distance = Math.sqrt(move.x() * move.x() + move.y() * move.y() + move.z() * move.z());
            // A clipped move under 0.05 blocks halts the NPC and drops knockback; otherwise it is
            // steered exactly to the clipped end point.
            if (distance < .05) { NpcConversationService.stopWalking(steering); motion.clearExternalForces(); }
            else { steering.setTranslation(move.x(), move.y(), move.z()); steering.setMaxDistance(distance); motion.requirePreciseMovement(new Vector3d(at).add(move.x(), move.y(), move.z())); }
        }
    }

    /**
     * A state machine per NPC: claim a bed, walk to it, start Sleep, then feed long-enough
     * sleepers of the same house into the family check that may yield a birth.
     */
    private static void sleepAndFamily(World world, Store<EntityStore> store, Runtime runtime, Ref<EntityStore> ref, CommandBuffer<EntityStore> buffer) throws Exception {
        String id = NpcIdentity.key(ref); if (id == null) return;
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        // Any NPC that stops qualifying loses its bed claim and has its Status animation cleared.
        if (npc == null || transform == null || npc.getRoleName() == null || !npc.getRoleName().startsWith("Kweebec_Sapling") || !available(ref, store)) { if (runtime.sleepers.remove(id) != null && npc != null) npc.playAnimation(ref, AnimationSlot.Status, null, buffer); return; }
        Sleeping sleeping = runtime.sleepers.get(id); long now = System.nanoTime(); Vector3d at = transform.getPosition();
        // Candidates are free blocks in the 3x3 around each existing, unclaimed bed of a finished,
        // lit, non-civic house within 112 blocks, kept inside the house footprint, with walking
        // support below and air at feet and head.
        if (sleeping == null) { ArrayList<Sleeping> candidates = new ArrayList<>(); for (VillageConstruction.Village v : runtime.construction.villages()) for (VillageConstruction.Job j : v.jobs) if (j.complete && !j.civic && !j.lightingOnly && j.lightingComplete && VillageConstruction.near(at.x, at.z, j.origin.x(), j.origin.z(), 112)) { Port port = new Port(world, store, load(j.prefab.id()), j.origin, runtime.construction); for (VillageConstruction.Cell c : j.prefab.cells()) if (c.block().contains("_Bed|")) { VillageConstruction.Pos bed = j.origin.add(c.x(), c.y(), c.z()); if (existingBed(world, bed) && runtime.sleepers.values().stream().noneMatch(s -> s.bed.equals(bed))) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) { VillageConstruction.Pos p = bed.add(x, 0, z); if (p.x() < j.origin.x() || p.x() >= j.origin.x() + j.prefab.width() || p.z() < j.origin.z() || p.z() >= j.origin.z() + j.prefab.depth() || !port.walkingSupport(p.add(0, -1, 0)) || !"air".equals(port.read(p)) || !"air".equals(port.read(p.add(0, 1, 0)))) continue; candidates.add(new Sleeping(ref, v.id, v.id + "/" + j.origin, bed, p, 0L)); } } }
            // The nearest spot by horizontal distance is claimed; if none exists the search simply
            // repeats on the next call.
            sleeping = candidates.stream().min(Comparator.comparingDouble(s -> (s.point.x() - at.x) * (s.point.x() - at.x) + (s.point.z() - at.z) * (s.point.z() - at.z))).orElse(null); if (sleeping == null) return; runtime.sleepers.put(id, sleeping); }
        if (!existingBed(world, sleeping.bed)) { runtime.sleepers.remove(id); npc.playAnimation(ref, AnimationSlot.Status, null, buffer); return; }
        // Not yet arrived: if the NPC had been sleeping it has drifted, so Sleep is cleared and
        // since reset to 0.
        if (!walk(sleeping.point, ref, store, .7)) { if (sleeping.since != 0L) { npc.playAnimation(ref, AnimationSlot.Status, null, buffer); runtime.sleepers.put(id, new Sleeping(ref, sleeping.village, sleeping.house, sleeping.bed, sleeping.point, 0L)); } return; }
        // On arrival Sleep starts and since records the time, which begins the two-second count
        // used below.
        if (sleeping.since == 0L) { npc.playAnimation(ref, AnimationSlot.Status, "Sleep", buffer); runtime.sleepers.put(id, new Sleeping(ref, sleeping.village, sleeping.house, sleeping.bed, sleeping.point, now)); return; }
        ActiveAnimationComponent animation = store.getComponent(ref, ActiveAnimationComponent.getComponentType());
        // If another Status animation replaced Sleep, it is replayed and the timer restarts, so
        // interrupted sleep does not count.
        if (animation == null || !"Sleep".equals(animation.getActiveAnimations()[AnimationSlot.Status.ordinal()])) { npc.playAnimation(ref, AnimationSlot.Status, "Sleep", buffer); runtime.sleepers.put(id, new Sleeping(ref, sleeping.village, sleeping.house, sleeping.bed, sleeping.point, now)); return; }
        VillageConstruction.Village v = runtime.construction.get(sleeping.village); if (v == null) return;
        String house = sleeping.house;
        // Adults are the sleeper ids of this house that have slept at least 2 seconds (2e9 ns),
        // still qualify, still show Sleep and stand within 0.7 blocks of their spot's centre
        // horizontally and 1 vertically.
        List<String> adults = runtime.sleepers.entrySet().stream().filter(e -> e.getValue().house.equals(house) && e.getValue().since > 0 && now - e.getValue().since >= 2000000000L && e.getValue().ref.isValid() && available(e.getValue().ref, store)).filter(e -> { ActiveAnimationComponent a = store.getComponent(e.getValue().ref, ActiveAnimationComponent.getComponentType()); return a != null && "Sleep".equals(a.getActiveAnimations()[AnimationSlot.Status.ordinal()]); }).filter(e -> { Sleeping s = e.getValue(); Vector3d p = store.getComponent(s.ref, TransformComponent.getComponentType()).getPosition(); return Math.abs(p.x - s.point.x() - .5) < .7 && Math.abs(p.z - s.point.z() - .5) < .7 && Math.abs(p.y - s.point.y()) < 1; }).map(Map.Entry::getKey).toList();
        // Index of the current in-game night, counted from the end of daytime.
        WorldTimeResource clock = store.getResource(WorldTimeResource.getResourceType()); long night = Math.floorDiv(clock.getGameDateTime().toEpochSecond(ZoneOffset.UTC) - WorldTimeResource.SUNRISE_SECONDS - WorldTimeResource.DAYTIME_SECONDS, WorldTimeResource.SECONDS_PER_DAY);
        // Each pair is skipped while the census is not ready or residents plus pending births
        // already reach the bed count, e.g. 3 residents and 1 pending with 4 beds; orElseThrow
        // throws out of this method if no job of the village matches the house key. The pending
        // count is raised before the spawn task is queued, a spawn that fails validation or
        // insertion is removed, any exception sets runtime.disabled, and the finally step lowers
        // the count, deleting the entry at zero.
        for (VillageFamilies.Pair pair : runtime.families.observe(world.getWorldConfig().getUuid().toString(), house, night, adults)) { try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) { if (!v.censusReady || VillageProsperity.residentCount(conn, v.id) + runtime.birthsPending.getOrDefault(v.id, 0) >= v.beds) continue; } VillageConstruction.Pos point = arrivalPoint(new Port(world, store, load(v.jobs.stream().filter(j -> (v.id + "/" + j.origin).equals(house)).findFirst().orElseThrow().prefab.id()), sleeping.bed), sleeping.point); if (point == null || !NPCPlugin.get().hasRoleName("Kweebec_Seedling") || runtime.families.claim(pair) == null) continue; runtime.birthsPending.merge(v.id, 1, Integer::sum); world.execute(() -> { boolean saved = false; try { ArrayList<Ref<EntityStore>> spawned = new ArrayList<>(); com.hypixel.hytale.server.spawning.SpawnTestResult result = NPCPlugin.get().spawnNPCWithSpaceValidation(store, "Kweebec_Seedling", null, new Vector3d(point.x() + .5, point.y(), point.z() + .5), new com.hypixel.hytale.math.vector.Rotation3f(), (spawnedEntity, spawnedRef, spawnedStore) -> spawned.add(spawnedRef)); if (result != com.hypixel.hytale.server.spawning.SpawnTestResult.TEST_OK || spawned.size() != 1) { for (Ref<EntityStore> r : spawned) if (r.isValid()) store.removeEntity(r, com.hypixel.hytale.component.RemoveReason.REMOVE); return; } Ref<EntityStore> child = spawned.getFirst(); try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db"); PreparedStatement insert = conn.prepareStatement("INSERT INTO village_residents VALUES(?,?)")) { insert.setString(1, NpcIdentity.key(child)); insert.setString(2, v.id); insert.executeUpdate(); saved = true; runtime.censuses.remove(v.id); } finally { if (!saved && child.isValid()) store.removeEntity(child, com.hypixel.hytale.component.RemoveReason.REMOVE); } } catch (Exception failure) { runtime.disabled = true; System.err.println("[InfinityQuest] Nascimento pausado: " + failure); } finally { runtime.birthsPending.computeIfPresent(v.id, (key, count) -> count > 1 ? count - 1 : null); } }); }
    }

    /**
     * Targets the workplace block, counting arrival only once the worker's one-block footprint is
     * outside the job area.
     */
    private static boolean walkConstruction(VillageConstruction.Job job, VillageConstruction.Pos workplace, Ref<EntityStore> ref, Store<EntityStore> store) {
        Vector3d at = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
        boolean outside = VillageConstruction.workerOutside(job, at.x - .5, at.z - .5, at.x + .5, at.z + .5);
        int margin = 2;
        // A workplace more than two blocks beyond the footprint on a side gets its target nudged a
        // quarter block further out on that axis.
        double dx = workplace.x() < job.origin.x() - margin ? -.25 : workplace.x() >= job.origin.x() + job.prefab.width() + margin ? .25 : 0.0;
        double dz = workplace.z() < job.origin.z() - margin ? -.25 : workplace.z() >= job.origin.z() + job.prefab.depth() + margin ? .25 : 0.0;
        return walkAt(new Vector3d(workplace.x() + .5 + dx, workplace.y(), workplace.z() + .5 + dz), ref, store, 1.5, outside);
    }
    /**
     * Targets the centre of the block and may report arrival.
     */
    private static boolean walk(VillageConstruction.Pos workplace, Ref<EntityStore> ref, Store<EntityStore> store, double reach) {
        return walkAt(new Vector3d(workplace.x() + .5, workplace.y(), workplace.z() + .5), ref, store, reach, true);
    }
    /**
     * Sets one tick of steering toward the target and returns whether the NPC is within reach;
     * when mayStop is false it never reports arrival.
     */
    private static boolean walkAt(Vector3d workplace, Ref<EntityStore> ref, Store<EntityStore> store, double reach, boolean mayStop) {
        World world = ((EntityStore) store.getExternalData()).getWorld();
        Vector3d position = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        Steering steering = npc.getRole().getBodySteering();
        double dx = workplace.x - position.x, dz = workplace.z - position.z, d = Math.sqrt(dx * dx + dz * dz);
        boolean ready = mayStop && d < reach && Math.abs(workplace.y - position.y) < 2.0;
        if (!ready) {
            // Looks 1.5 blocks ahead along the direction; dividing by max(d, 1) shortens this when
            // the target is under a block away.
            int aheadX = (int) Math.floor(position.x + dx / Math.max(d, 1.0) * 1.5);
            int aheadZ = (int) Math.floor(position.z + dz / Math.max(d, 1.0) * 1.5);
            VillageConstruction.Pos ahead = new VillageConstruction.Pos(aheadX, (int) Math.floor(position.y), aheadZ);
            WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(aheadX, aheadZ));
            // Moves only if the ahead cell is loaded, has solid ground, dry air at the feet and
            // air at head height; otherwise the NPC stops.
            if (chunk != null && ahead.y() > 0 && ahead.y() < 318 && chunk.getBlock(aheadX, ahead.y() - 1, aheadZ) != 0 && chunk.getBlock(aheadX, ahead.y(), aheadZ) == 0 && chunk.getFluidId(aheadX, ahead.y(), aheadZ) == 0 && chunk.getBlock(aheadX, ahead.y() + 1, aheadZ) == 0) {
                // Max distance stops short of the target by reach minus 0.5, e.g. d 5 and reach
                // 0.7 gives 4.8.
                steering.clearMaxDistance(); steering.clearMaxDistanceComponentSelector(); steering.setTranslation(dx / Math.max(d, 1.0), 0.0, dz / Math.max(d, 1.0)).setTranslationRelativeSpeed(.55); steering.setMaxDistance(Math.max(0.0, d - (mayStop ? reach - .5 : 0.0)));
            } else NpcConversationService.stopWalking(steering);
        } else NpcConversationService.stopWalking(steering);
        return ready;
    }

    /**
     * False when the world has no clock resource; otherwise the time of day is checked by
     * VillageConstruction.workDay.
     */
    public static boolean workDay(World world) {
        WorldTimeResource clock = world.getEntityStore().getStore().getResource(WorldTimeResource.getResourceType());
        return clock != null && VillageConstruction.workDay(clock.getGameDateTime().toLocalTime().toSecondOfDay(), WorldTimeResource.SECONDS_PER_DAY, WorldTimeResource.SUNRISE_SECONDS, WorldTimeResource.DAYTIME_SECONDS);
    }

    /**
     * True only for a live NPC in this store that is not blocked, a seedling or sproutling, a
     * shopkeeper, busy, threatened, or ever involved in damage, and is friendly to at least one
     * player in the same store.
     */
    private static boolean available(Ref<EntityStore> ref, Store<EntityStore> store) {
        if (!ref.isValid() || ref.getStore() != store) return false; NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType()); if (npc == null || npc.getRole() == null || NpcClassifier.isBlocked(npc.getNPCTypeId(), npc.getRoleName()) || npc.getRoleName() != null && (npc.getRoleName().contains("Seedling") || npc.getRoleName().contains("Sproutling")) || NpcShops.hasShop(npc) || store.getComponent(ref, TransformComponent.getComponentType()) == null || store.getComponent(ref, DeathComponent.getComponentType()) != null) return false;
        if (BattleDirector.hasActiveThreat(ref) || NpcConversationService.shouldWait(ref, store) || VillageWelcomeService.isApproaching(ref) || npc.getDamageData().getMaxDamageSuffered() > 0 || npc.getDamageData().getMaxDamageInflicted() > 0) return false;
        // The loop keeps scanning after a match; one friendly player is enough.
        boolean friendly = false; for (PlayerRef player : ((EntityStore) store.getExternalData()).getWorld().getPlayerRefs()) { Ref<EntityStore> p = player.getReference(); if (p != null && p.isValid() && p.getStore() == store && LocalQuestEnvironment.friendlyToPlayer(com.hypixel.hytale.server.npc.role.support.WorldSupport.get(ref, store), ref, p, store)) friendly = true; } return friendly;
    }

    /**
     * Kweebec styles map the Oak, Autumn and Redwood families to a garden or farm prefab path;
     * other families fall through to the check below.
     */
    public static String farmPrefab(String style, String family, int index) {
        if (style.toLowerCase(Locale.ROOT).contains("kweebec")) { if ("Oak".equals(family)) return "Npc/Kweebec/Oak/Garden/Small/Kweebec_Oak_Garden_Small_001.prefab.json"; if ("Autumn".equals(family)) return "Npc/Kweebec/Autumn/Garden_Small/Kweebec_Autumn_Garden_Small_001.prefab.json"; if ("Redwood".equals(family)) return "Npc/Kweebec/Redwood/Small_Plot/Farm/Kweebec_Redwood_Small_Plot_Farm_003.prefab.json"; }
        // Lowercased styles containing zone4 and village plus farm or forest get the grasslands
        // fields prefab, and anything else gets null.
        String e = style.toLowerCase(Locale.ROOT); if (e.contains("zone4") && e.contains("village") && (e.contains("farm") || e.contains("forest"))) return "Monuments/Incidental/Grasslands/Farms/Fields/Incidental_Grasslands_Fields_001.prefab.json"; return null;
    }
}
