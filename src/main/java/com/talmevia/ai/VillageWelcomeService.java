/*
 * Runs a two-phase welcome. consider takes a player and a nearby NPC, checks eligibility, and
 * queues a Reception for that NPC. tick, run per NPC, steers it toward the player, then opens the
 * welcome page and records the visit once within 3 units. Three static concurrent maps hold the
 * shared state: approaching (NPC to pending reception), probes (village lookups cached per world
 * and player) and retryAfter (a per-player cooldown after a cancel). Each database access opens a
 * new SQLite connection and goes through VillageVisits.
 */
package com.talmevia.ai;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;
import com.talmevia.ai.ui.VillageWelcomePage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

/** Has a village inhabitant walk up to a player and open the village introduction on the first visit. */
public final class VillageWelcomeService {
    /**
     * deadline is a System.nanoTime value; the reception is dropped once it passes.
     */
    private record Reception(PlayerRef player, VillageVisits.Village village, String environment, long deadline) {}
    /**
     * Holds the cached result of a village lookup. presented=true with a null village marks a
     * failed lookup and blocks approaches until `until` passes.
     */
    private record Probe(String environment, VillageVisits.Village village, boolean presented, long until) {}

    /**
     * Keyed by NPC ref, so each NPC carries at most one reception, and consider also keeps any
     * player from having two.
     */
    private static final Map<Ref<EntityStore>, Reception> approaching = new ConcurrentHashMap<>();
    private static final Map<String, Probe> probes = new ConcurrentHashMap<>();
    /**
     * Maps a player UUID string to a nanoTime before which consider ignores that player.
     */
    private static final Map<String, Long> retryAfter = new ConcurrentHashMap<>();

    private VillageWelcomeService() {}

    public static void consider(PlayerRef player, Ref<EntityStore> npcRef, Store<EntityStore> store) {
        // Cheap checks run first: the NPC must not already be approaching someone, and the player
        // must be past the cooldown.
        if (approaching.containsKey(npcRef)) return;
        String playerId = player.getUuid().toString();
        long startNow = System.nanoTime();
        if (startNow < retryAfter.getOrDefault(playerId, 0L)) return;
        // Invalid or expired receptions are purged before the per-player check, so a stale entry
        // cannot block the player indefinitely.
        approaching.entrySet().removeIf(entry -> !entry.getKey().isValid() || startNow >= entry.getValue().deadline());
        if (approaching.values().stream().anyMatch(reception -> reception.player().getUuid().equals(player.getUuid()))) return;
        Ref<EntityStore> ref = player.getReference();
        if (ref == null || !ref.isValid() || ref.getStore() != store || !available(npcRef, ref, store)) return;
        var playerPos = store.getComponent(ref, TransformComponent.getComponentType());
        var npcPos = store.getComponent(npcRef, TransformComponent.getComponentType());
        // The squared distance is compared with 24*24 = 576, which limits the pair to 24 units
        // apart.
        if (playerPos == null || npcPos == null
            || npcPos.getPosition().distanceSquared(playerPos.getPosition()) > 24 * 24) return;
        World world = store.getExternalData().getWorld();
        Vector3d p = playerPos.getPosition();
        String environment = EncounterPolicy.environment(world, p.x, p.y, p.z);
        if (!VillageVisits.villageEnvironment(environment)) return;
        String npcEnvironment = EncounterPolicy.environment(world, npcPos.getPosition().x,
            npcPos.getPosition().y, npcPos.getPosition().z);
        // Player and NPC must stand in the same village environment.
        if (!environment.equals(npcEnvironment)) return;
        // Builds the probe key as worldUuid:playerUuid; forgetPlayer matches on this suffix.
        String key = world.getWorldConfig().getUuid() + ":" + playerId;
        long now = System.nanoTime();
        Probe probe = probes.get(key);
        // A new lookup runs when there is no cache, the environment changed, the 2-second cache
        // expired, or the player left the 96-unit radius of the cached village.
        if (probe == null || !environment.equals(probe.environment()) || now >= probe.until()
            || probe.village() != null && !nearVillage(probe.village(), p.x, p.z)) {
            // Finds the closest map point of interest whose key or marker image names a village
            // culture, within 96 units. With none, poi stays null and resolve falls back to
            // proximity.
            String poi = null; double px = p.x, pz = p.z, best = 96 * 96;
            for (Map.Entry<String, MapMarker> marker : world.getWorldMapManager().getPointsOfInterest().entrySet()) {
                MapMarker value = marker.getValue();
                String id = (marker.getKey() + " " + value.markerImage).toLowerCase(Locale.ROOT);
                if (!(id.contains("village") || id.contains("kweebec") || id.contains("feran"))
                    || value.transform == null || value.transform.position == null) continue;
                Position position = value.transform.position;
                double dx = position.x - p.x, dz = position.z - p.z;
                // The strict < means a point exactly 96 units away is not taken, unlike the <= in
                // VillageVisits.
                if (dx * dx + dz * dz < best) {
                    best = dx * dx + dz * dz; poi = marker.getKey();
                    px = position.x; pz = position.z;
                }
            }
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
                VillageVisits.Village village = VillageVisits.resolve(db,
                    world.getWorldConfig().getUuid().toString(), environment, p.x, p.z, poi, px, pz);
                // resolve cannot return null here because environment already passed
                // villageEnvironment, so village.id() is always reachable. The probe lasts 2
                // seconds.
                probe = new Probe(environment, village,
                    VillageVisits.presented(db, playerId, village.id()), now + 2_000_000_000L);
                probes.put(key, probe);
            } catch (SQLException e) {
                // On a database error, a presented probe with no village is cached for 30 seconds,
                // so the database is not queried on every call.
                probes.put(key, new Probe(environment, null, true, now + 30_000_000_000L));
                System.err.println("[InfinityQuest] Recepção indisponível: " + e.getMessage());
                return;
            }
        }
        // An approach is queued only for a village not yet presented, and it expires after 30
        // seconds.
        if (!probe.presented() && probe.village() != null)
            approaching.put(npcRef, new Reception(player, probe.village(), probe.environment(), now + 30_000_000_000L));
    }

    /**
     * Both parties must be alive, and the player must have no custom page open. The NPC needs a
     * role, a recorded damage suffered and inflicted of zero or less, and no shop. It must also
     * not be blocked, not be under threat, not be waiting on a conversation, and be friendly to
     * the player.
     */
    private static boolean available(Ref<EntityStore> npcRef, Ref<EntityStore> playerRef, Store<EntityStore> store) {
        NPCEntity npc = store.getComponent(npcRef, NPCEntity.getComponentType());
        Player player = store.getComponent(playerRef, Player.getComponentType());
        return npc != null && npc.getRole() != null && player != null && player.getPageManager().getCustomPage() == null
            && !NpcClassifier.isBlocked(npc.getNPCTypeId(), npc.getRoleName()) && !NpcShops.hasShop(npc)
            && store.getComponent(npcRef, DeathComponent.getComponentType()) == null
            && store.getComponent(playerRef, DeathComponent.getComponentType()) == null
            && npc.getDamageData().getMaxDamageSuffered() <= 0
            && npc.getDamageData().getMaxDamageInflicted() <= 0
            && !BattleDirector.hasActiveThreat(npcRef) && !NpcConversationService.shouldWait(npcRef, store)
            && LocalQuestEnvironment.friendlyToPlayer(
            WorldSupport.get(npcRef, store), npcRef, playerRef, store);
    }

    public static void tick(Ref<EntityStore> npcRef, Store<EntityStore> store) {
        Reception reception = approaching.get(npcRef);
        if (reception == null) return;
        Ref<EntityStore> ref = reception.player().getReference();
        // Each tick checks again the player reference, the store, the deadline and the same rules
        // as consider. Any failure cancels with a cooldown.
        if (ref == null || !ref.isValid() || ref.getStore() != store || System.nanoTime() >= reception.deadline()
            || !available(npcRef, ref, store)) {
            cancel(npcRef, reception); return;
        }
        var npcPos = store.getComponent(npcRef, TransformComponent.getComponentType());
        var playerPos = store.getComponent(ref, TransformComponent.getComponentType());
        if (npcPos == null || playerPos == null) { cancel(npcRef, reception); return; }
        Vector3d p = playerPos.getPosition();
        String environment = EncounterPolicy.environment(store.getExternalData().getWorld(), p.x, p.y, p.z);
        double dx = p.x - npcPos.getPosition().x, dz = p.z - npcPos.getPosition().z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Aborts if the player changed environment, moved past 96 units from the village, or is
        // over 32 units horizontally or 4 vertically from the NPC.
        if (!reception.environment().equals(environment) || !nearVillage(reception.village(), p.x, p.z)
            || horizontal > 32 || Math.abs(p.y - npcPos.getPosition().y) > 4) {
            cancel(npcRef, reception); return;
        }
        NPCEntity npc = store.getComponent(npcRef, NPCEntity.getComponentType());
        Steering steering = npc.getRole().getBodySteering();
        // Beyond 3 units, the NPC is steered along the unit vector toward the player at relative
        // speed 0.65, with travel capped at horizontal - 3 so it stops about 3 units short. At 10
        // units away it moves at most 7.
        if (horizontal > 3) {
            steering.clearMaxDistance(); steering.clearMaxDistanceComponentSelector();
            steering.setTranslation(dx / horizontal, 0, dz / horizontal).setTranslationRelativeSpeed(0.65);
            steering.setMaxDistance(horizontal - 3);
            return;
        }
        NpcConversationService.stopWalking(steering);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            // The visit may have been recorded since the probe was cached. In that case the
            // reception ends quietly with no cooldown.
            if (VillageVisits.presented(db, reception.player().getUuid().toString(), reception.village().id())) {
                approaching.remove(npcRef); return;
            }
            String characterId = NpcIdentity.encounter(npcRef, reception.player().getUuid().toString());
            if (characterId == null) { cancel(npcRef, reception); return; }
            VillageWelcomePage page = new VillageWelcomePage(reception.player(), npcRef,
                NpcNames.display(characterId));
            store.getComponent(ref, Player.getComponentType()).getPageManager().openCustomPage(ref, store, page);
            VillageVisits.markPresented(db, reception.player().getUuid().toString(), reception.village().id());
            // Clearing every probe forces fresh presented lookups, so no cached probe still shows
            // this village as unvisited.
            probes.clear(); approaching.remove(npcRef);
        } catch (Exception e) {
            // Any failure here cancels with the 15-second cooldown and tells the player.
            cancel(npcRef, reception); reception.player().sendMessage(Message.raw(
                "Não foi possível registrar a apresentação da vila. Tente novamente mais tarde."));
            System.err.println("[InfinityQuest] Falha na apresentação: " + e.getMessage());
        }
    }

    private static void cancel(Ref<EntityStore> npc, Reception reception) {
        // The two-argument remove deletes the entry only if this exact reception is still mapped,
        // so a newer reception for the NPC survives.
        approaching.remove(npc, reception);
        retryAfter.put(reception.player().getUuid().toString(), System.nanoTime() + 15_000_000_000L);
    }

    /**
     * Uses the same 96-unit squared radius that VillageVisits uses for matching.
     */
    private static boolean nearVillage(VillageVisits.Village village, double x, double z) {
        double dx = x - village.x(), dz = z - village.z();
        return dx * dx + dz * dz <= 96 * 96;
    }

    /**
     * id is a player UUID string, and probe keys end in ":" plus that UUID, so the suffix match
     * picks out this player's probes.
     */
    public static void forgetPlayer(String id) {
        approaching.entrySet().removeIf(entry -> entry.getValue().player().getUuid().toString().equals(id));
        probes.keySet().removeIf(key -> key.endsWith(":" + id));
        retryAfter.remove(id);
    }

    public static void shutdown() { approaching.clear(); probes.clear(); retryAfter.clear(); }

    public static boolean isApproaching(Ref<EntityStore> npc) { return approaching.containsKey(npc); }
}
