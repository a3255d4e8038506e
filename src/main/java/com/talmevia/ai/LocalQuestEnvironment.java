/*
 * Builds a read-only picture of an NPC's surroundings for quest generation: counts of gatherable
 * resources, nearby creatures by kill category, up to six friendly NPCs, whether the NPC is
 * peaceful, an optional raid role, and the player's weapon level and equipment. capture queues
 * every world read on the world's own thread and blocks the caller for up to five seconds on a
 * future. Any mismatch, timeout or error falls back to Snapshot.empty(). Resource counting goes
 * through resourceDrops, addDrops and addResource, which reduce each block type to a set of item
 * ids that capture caches per block id.
 */
package com.talmevia.ai;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockBreakingDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDrop;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;

/** Captura recursos e criaturas próximos a partir do estado vivo de um mundo. */
public final class LocalQuestEnvironment {
  /**
   * Shared radius in blocks: the horizontal disk for the block scan, and the sphere for both the
   * player-distance and NPC-distance checks; every check compares squared distances against 24 *
   * 24 = 576.
   */
  public static final int RADIUS = 24;

  /**
   * Result handed to quest generation; resources maps item id to block count, and allies maps
   * encounter id to display name.
   */
  public record Snapshot(
      Map<String, Integer> resources,
      Map<QuestModel.KillCategory, Integer> creatures,
      Map<String, String> allies,
      boolean peaceful,
      String raidRole,
      int weaponLevel,
      EquipmentRewards.Profile equipment) {
    /**
     * Defaults equipment to a profile built from 0, the given weapon level and a single fallback
     * metal chosen for that level.
     */
    public Snapshot(
        Map<String, Integer> resources,
        Map<QuestModel.KillCategory, Integer> creatures,
        Map<String, String> allies,
        boolean peaceful,
        String raidRole,
        int weaponLevel) {
      this(
          resources,
          creatures,
          allies,
          peaceful,
          raidRole,
          weaponLevel,
          new EquipmentRewards.Profile(
              0, weaponLevel, List.of(EquipmentRewards.fallbackMetal(weaponLevel))));
    }

    /**
     * Defaults weaponLevel to 0, which in turn drives the default equipment profile.
     */
    public Snapshot(
        Map<String, Integer> resources,
        Map<QuestModel.KillCategory, Integer> creatures,
        Map<String, String> allies,
        boolean peaceful,
        String raidRole) {
      this(resources, creatures, allies, peaceful, raidRole, 0);
    }

    /**
     * Not peaceful and no raid role.
     */
    public Snapshot(
        Map<String, Integer> resources,
        Map<QuestModel.KillCategory, Integer> creatures,
        Map<String, String> allies) {
      this(resources, creatures, allies, false, null);
    }

    /**
     * No allies, not peaceful, no raid role.
     */
    public Snapshot(Map<String, Integer> resources, Map<QuestModel.KillCategory, Integer> creatures) {
      this(resources, creatures, Map.of(), false, null);
    }

    /**
     * Every constructor ends here; Map.copyOf makes the three maps unmodifiable and throws on a
     * null map, key or value, so a snapshot can't be changed after it is built.
     */
    public Snapshot {
      resources = Map.copyOf(resources);
      creatures = Map.copyOf(creatures);
      allies = Map.copyOf(allies);
    }

    /**
     * Fallback for every failed capture; unlike the shorter constructors it is marked peaceful, so
     * an unreadable environment carries no raid role.
     */
    public static Snapshot empty() {
      return new Snapshot(Map.of(), Map.of(), Map.of(), true, null);
    }
  }

  private LocalQuestEnvironment() {}

  /**
   * Counts an NPC as friendly when it has no WorldSupport, and otherwise when its attitude toward
   * the player is anything other than HOSTILE.
   */
  static boolean friendlyToPlayer(
      WorldSupport support,
      Ref<EntityStore> npc,
      Ref<EntityStore> player,
      ComponentAccessor<EntityStore> store) {
    if (support == null) {
      return true;
    }
    // The attitude cache is prepared before the lookup that reads it.
    support.requireAttitudeCache();
    return support.getAttitude(npc, player, store) != Attitude.HOSTILE;
  }

  /**
   * Waits on work queued to the world thread, so it must run on another thread. Returns empty when
   * the player is offline or has no world, the world is gone, or the NPC id does not belong to
   * that world.
   */
  public static Snapshot capture(String playerId, String npcId) {
    PlayerRef player = HytaleModCore.getInstance().getPlayerByUuid(playerId);
    if (player == null || player.getWorldUuid() == null) {
      return Snapshot.empty();
    }
    UUID worldId = player.getWorldUuid();
    World world = Universe.get().getWorld(worldId);
    if (world == null || !NpcIdentity.belongsToWorld(npcId, worldId.toString())) {
      return Snapshot.empty();
    }
    CompletableFuture<Snapshot> result = new CompletableFuture<>();
    world.execute(
        () -> {
          try {
            // Set when the caller has already timed out and cancelled, so the queued task skips
            // the whole scan.
            if (result.isDone()) {
              return;
            }
            // Re-checks on the world thread that the player object is the same one seen earlier
            // and is still in the same world; a reconnect or world change between scheduling and
            // running would otherwise read the wrong place.
            if (HytaleModCore.getInstance().getPlayerByUuid(playerId) != player
                || !worldId.equals(player.getWorldUuid())) {
              result.complete(Snapshot.empty());
              return;
            }
            // The entity UUID is the text after the last ':' in the NPC id, or the whole id if it
            // has none; a malformed UUID throws, reaches the catch below and ends as an empty
            // snapshot.
            Ref<EntityStore> ref =
                world.getEntityRef(UUID.fromString(npcId.substring(npcId.lastIndexOf(':') + 1)));
            if (ref == null || !ref.isValid()) {
              result.complete(Snapshot.empty());
              return;
            }
            Store<EntityStore> store = ref.getStore();
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) {
              result.complete(Snapshot.empty());
              return;
            }
            Vector3d origin = transform.getPosition();
            boolean peaceful = EncounterPolicy.peaceful(ref);
            // Peaceful NPCs never get a raid role; for the rest, the role comes from the
            // environment at the NPC's position.
            String raidRole =
                peaceful
                    ? null
                    : EncounterPolicy.raidRole(
                        EncounterPolicy.environment(world, origin.x(), origin.y(), origin.z()));
            // A role the NPC plugin does not know is dropped rather than passed on.
            if (raidRole != null && !NPCPlugin.get().hasRoleName(raidRole)) {
              raidRole = null;
            }
            Ref<EntityStore> playerRef = player.getReference();
            // The player must be in the same entity store as the NPC, because its transform is
            // read through that store.
            if (playerRef == null || !playerRef.isValid() || playerRef.getStore() != store) {
              result.complete(Snapshot.empty());
              return;
            }
            TransformComponent playerTransform =
                store.getComponent(playerRef, TransformComponent.getComponentType());
            if (playerTransform == null) {
              result.complete(Snapshot.empty());
              return;
            }
            Vector3d playerPosition = playerTransform.getPosition();
            double pdx = playerPosition.x() - origin.x();
            double pdy = playerPosition.y() - origin.y();
            double pdz = playerPosition.z() - origin.z();
            // Sphere test on squared distance: a player 25 blocks away gives 625 > 576 and yields
            // an empty snapshot.
            if (pdx * pdx + pdy * pdy + pdz * pdz > (double) RADIUS * RADIUS) {
              result.complete(Snapshot.empty());
              return;
            }
            // Floored to block coordinates; x = -0.5 becomes -1, where a plain cast would give 0.
            int ox = (int) Math.floor(origin.x());
            int oy = (int) Math.floor(origin.y());
            int oz = (int) Math.floor(origin.z());
            Map<String, Integer> resources = new HashMap<>();
            // Caches the drop set per block id, so each distinct block type is resolved against
            // the asset maps once per capture.
            Map<Integer, Set<String>> dropsByBlock = new HashMap<>();
            for (int x = ox - RADIUS; x <= ox + RADIUS; x++) {
              for (int z = oz - RADIUS; z <= oz + RADIUS; z++) {
                // Keeps only columns inside the disk: at dx = 24 and dz = 1 the sum is 577, so
                // that column is skipped.
                if ((x - ox) * (x - ox) + (z - oz) * (z - oz) > RADIUS * RADIUS) {
                  continue;
                }
                // Unloaded chunks are skipped rather than loaded, so the counts cover only what is
                // already in memory.
                WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z));
                if (chunk == null) {
                  continue;
                }
                // Scans from 8 blocks below to 8 blocks above the NPC, clamped to heights 0
                // through 319.
                for (int y = Math.max(0, oy - 8); y <= Math.min(319, oy + 8); y++) {
                  int blockId = chunk.getBlock(x, y, z);
                  Set<String> drops =
                      dropsByBlock.computeIfAbsent(
                          blockId,
                          id ->
                              resourceDrops(
                                  BlockType.getAssetMap().getAsset(id.intValue())));
                  // Each block adds 1 for every distinct item it can drop, whatever the drop
                  // quantity, so ten log blocks that each drop one wood item count as 10.
                  for (String item : drops) {
                    resources.merge(item, 1, Integer::sum);
                  }
                }
              }
            }
            Map<QuestModel.KillCategory, Integer> creatures =
                new EnumMap<>(QuestModel.KillCategory.class);
            // Insertion order is kept, so the allies listed are the first six that qualify.
            Map<String, String> allies = new LinkedHashMap<>();
            store.forEachChunk(
                NPCEntity.getComponentType(),
                (npcChunk, commandBuffer) -> {
                  for (int i = 0; i < npcChunk.size(); i++) {
                    NPCEntity npc =
                        npcChunk.getComponent(i, NPCEntity.getComponentType());
                    TransformComponent position =
                        npcChunk.getComponent(i, TransformComponent.getComponentType());
                    // Entities without a transform, and dead NPCs marked by a DeathComponent, are
                    // ignored.
                    if (npc == null
                        || position == null
                        || npcChunk.getComponent(i, DeathComponent.getComponentType()) != null) {
                      continue;
                    }
                    QuestModel.KillCategory category = KillQuestService.classify(npc.getRoleName());
                    Vector3d pos = position.getPosition();
                    double dx = pos.x() - origin.x();
                    double dy = pos.y() - origin.y();
                    double dz = pos.z() - origin.z();
                    if (dx * dx + dy * dy + dz * dz > (double) RADIUS * RADIUS) {
                      continue;
                    }
                    // An NPC with a kill category counts as a creature and is never treated as an
                    // ally; any other NPC must fit under the cap of six, not be blocked, have no
                    // shop and not be hostile to the player.
                    if (category != null) {
                      creatures.merge(category, 1, Integer::sum);
                    } else if (allies.size() < 6
                        && !NpcClassifier.isBlocked(npc.getNPCTypeId(), npc.getRoleName())
                        && !NpcShops.hasShop(npc)
                        && friendlyToPlayer(
                            WorldSupport.get(npcChunk.getReferenceTo(i), store),
                            npcChunk.getReferenceTo(i),
                            playerRef,
                            store)) {
                      // The encounter id may be null, in which case the NPC is left out.
                      String id = NpcIdentity.encounter(npcChunk.getReferenceTo(i), null);
                      if (id != null) {
                        allies.put(id, NpcNames.display(id));
                      }
                    }
                  }
                });
            // Weapon level and equipment are read here on the world thread, together with the rest
            // of the state.
            result.complete(
                new Snapshot(
                    resources,
                    creatures,
                    allies,
                    peaceful,
                    raidRole,
                    RaidDifficulty.weaponLevel(playerRef),
                    EquipmentRewards.capture(playerRef)));
          } catch (Exception error) {
            // Passing the error to the future makes get throw, so the caller logs it and returns
            // an empty snapshot.
            result.completeExceptionally(error);
          }
        });
    try {
      // Five-second limit; a slow or blocked world thread yields an empty snapshot instead of
      // holding the caller indefinitely.
      return result.get(5, TimeUnit.SECONDS);
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      // Restores the interrupt flag and cancels the future, so a task that has not started yet
      // sees isDone and skips its work.
      result.cancel(false);
    } catch (Exception failure) {
      // Covers the timeout as well as failures raised inside the task.
      result.cancel(false);
      System.err.println("[InfinityQuest] Ambiente local indisponível: " + failure.getMessage());
    }
    return Snapshot.empty();
  }

  /**
   * Collects the resource item ids a block type can yield through breaking, harvest or soft
   * gathering; a missing block or missing gathering config gives an empty set. The result is
   * immutable because the same set is reused through the per-capture cache.
   */
  private static Set<String> resourceDrops(BlockType block) {
    if (block == null || block.getGathering() == null) {
      return Set.of();
    }
    Set<String> items = new HashSet<>();
    BlockGathering gathering = block.getGathering();
    if (gathering.getBreaking() != null) {
      BlockBreakingDropType drop = gathering.getBreaking();
      addDrops(items, drop.getItemId(), drop.getDropListId());
      // A breaking config that names neither an item nor a drop list falls back to the block's own
      // item.
      if (drop.getItemId() == null && drop.getDropListId() == null && block.getItem() != null) {
        addResource(items, block.getItem().getId());
      }
    }
    if (gathering.getHarvest() != null) {
      addDrops(items, gathering.getHarvest().getItemId(), gathering.getHarvest().getDropListId());
    }
    if (gathering.getSoft() != null) {
      addDrops(items, gathering.getSoft().getItemId(), gathering.getSoft().getDropListId());
    }
    return Set.copyOf(items);
  }

  /**
   * Adds the direct item plus every item in the named drop list whose maximum quantity is above
   * zero; an unknown list adds nothing.
   */
  private static void addDrops(Set<String> items, String direct, String listId) {
    addResource(items, direct);
    if (listId == null) {
      return;
    }
    ItemDropList list = ItemDropList.getAssetMap().getAsset(listId);
    if (list == null || list.getContainer() == null) {
      return;
    }
    for (ItemDrop drop : list.getContainer().getAllDrops(new ArrayList<>())) {
      if (drop.getQuantityMax() > 0) {
        addResource(items, drop.getItemId());
      }
    }
  }

  /**
   * Accepts only ids registered as items whose prefix marks them as ingredients, ores, wood, rock,
   * fruit or vegetables; every other id is dropped silently.
   */
  private static void addResource(Set<String> items, String id) {
    if (id == null || Item.getAssetMap().getAsset(id) == null) {
      return;
    }
    if (id.startsWith("Ingredient_")
        || id.startsWith("Ore_")
        || id.startsWith("Wood_")
        || id.startsWith("Rock_")
        || id.startsWith("Plant_Fruit_")
        || id.startsWith("Plant_Vegetable_")) {
      items.add(id);
    }
  }
}
