// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.ComponentUpdate;
import com.hypixel.hytale.protocol.NameplateUpdate;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.systems.RoleSystems;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One flat world: its chunks (made on first access), entities and clock. Everything that touches
 * it runs on the world's own thread: tasks posted with execute, and the host's work through call.
 * Systems run only when the host ticks the world.
 */
public class World {
    public static final long TICK_NANOS = 1_000_000_000L / 30;
    private final String name;
    private final WorldConfig config;
    private final Path savePath;
    private final EntityStore entityStore;
    private final Map<Long, WorldChunk> chunks = new ConcurrentHashMap<>();
    private final WorldMapManager worldMap = new WorldMapManager();
    private final ChunkLighting lighting = new ChunkLighting(this);
    private final MetricSet tickLengths = new MetricSet();
    private final WorldLayout layout = WorldLayout.load();
    private final AtomicInteger pending = new AtomicInteger();
    private volatile long lastActivity = System.nanoTime();
    private volatile Thread worldThread;
    private final ExecutorService thread;

    public World(String name, UUID uuid, Path savePath) {
        this.name = name;
        this.config = new WorldConfig(uuid, name, "Flat");
        this.savePath = savePath;
        this.entityStore = new EntityStore(this);
        for (WorldLayout.Marker marker : layout.markers) {
            worldMap.getPointsOfInterest().put(marker.id, new com.hypixel.hytale.protocol.packets.worldmap.MapMarker(marker.image,
                    new com.hypixel.hytale.protocol.packets.worldmap.MarkerTransform(new com.hypixel.hytale.protocol.Position(marker.x, marker.y, marker.z))));
        }
        this.thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "WorldThread - " + name);
            t.setDaemon(true);
            worldThread = t;
            return t;
        });
    }

    public String getName() { return name; }
    public WorldConfig getWorldConfig() { return config; }
    public Path getSavePath() { return savePath; }
    public EntityStore getEntityStore() { return entityStore; }
    public WorldMapManager getWorldMapManager() { return worldMap; }
    public ChunkLighting getChunkLighting() { return lighting; }
    public MetricSet getBufferedTickLengthMetricSet() { return tickLengths; }
    public long getTickStepNanos() { return TICK_NANOS; }
    public boolean isInThread() { return Thread.currentThread() == worldThread; }

    /** Runs the task on the world thread, after what is already queued there. */
    public void execute(Runnable task) {
        pending.incrementAndGet();
        thread.execute(() -> {
            try {
                task.run();
            } catch (Throwable failure) {
                System.err.println("[world] task failed: " + failure);
                failure.printStackTrace();
            } finally {
                lastActivity = System.nanoTime();
                pending.decrementAndGet();
            }
        });
    }

    /** Runs the host's work on the world thread and waits for its result. */
    public <T> T call(Callable<T> work) {
        if (isInThread()) {
            try { return work.call(); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        pending.incrementAndGet();
        try {
            return thread.submit(() -> {
                try { return work.call(); } finally { lastActivity = System.nanoTime(); pending.decrementAndGet(); }
            }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
    }

    /** Waits until no task has run on the world thread for quietMillis, at most maxMillis. */
    public void settle(long quietMillis, long maxMillis) {
        long end = System.nanoTime() + maxMillis * 1_000_000L;
        while (System.nanoTime() < end) {
            if (pending.get() == 0 && System.nanoTime() - lastActivity >= quietMillis * 1_000_000L) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    public WorldChunk getChunkIfLoaded(long index) {
        // Unlike the real server, where a chunk that is not loaded gives null here, this stub
        // makes and keeps a flat chunk for any index on first access, so callers never get null
        // and every lookup loads the chunk.
        return chunks.computeIfAbsent(index, i -> new WorldChunk(this, ChunkUtil.xOfChunkIndex(i), ChunkUtil.zOfChunkIndex(i), layout));
    }

    public WorldChunk chunkAt(int x, int z) { return getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z)); }

    public Ref<EntityStore> addEntity(Holder<EntityStore> holder) { return entityStore.getStore().addEntity(holder); }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        for (Ref<EntityStore> ref : entityStore.getStore().getRefs()) {
            UUIDComponent id = entityStore.getStore().getComponent(ref, UUIDComponent.getComponentType());
            if (id != null && id.getUuid().equals(uuid)) return ref;
        }
        return null;
    }

    public Collection<PlayerRef> getPlayerRefs() {
        List<PlayerRef> players = new ArrayList<>();
        for (Ref<EntityStore> ref : entityStore.getStore().getRefs()) {
            PlayerRef player = entityStore.getStore().getComponent(ref, PlayerRef.getComponentType());
            if (player != null) players.add(player);
        }
        return players;
    }

    /**
     * One server tick: the clock, what each player sees, NPC behaviour, the systems, NPC
     * steering, the updates sent to players, the lighting queue; an entity that was dead when the
     * tick began is removed.
     */
    public void tick() {
        long start = System.nanoTime();
        Store<EntityStore> store = entityStore.getStore();
        float dt = TICK_NANOS / 1e9f;
        List<Ref<EntityStore>> dead = store.matching(DeathComponent.getComponentType());
        store.getResource(WorldTimeResource.getResourceType()).advance(dt);
        track(store);
        RoleSystems.BehaviourTickSystem.tick(store);
        store.tick(dt);
        NPCPlugin.get().steer(store, dt);
        send(store);
        lighting.process();
        for (Ref<EntityStore> ref : dead) store.removeEntity(ref, RemoveReason.REMOVE);
        tickLengths.add(System.nanoTime() - start);
    }

    /** Each player sees the entities within its view radius (in chunks). */
    private void track(Store<EntityStore> store) {
        for (Ref<EntityStore> viewerRef : store.matching(EntityTrackerSystems.EntityViewer.getComponentType())) {
            EntityTrackerSystems.EntityViewer viewer = store.getComponent(viewerRef, EntityTrackerSystems.EntityViewer.getComponentType());
            Player player = store.getComponent(viewerRef, Player.getComponentType());
            TransformComponent at = store.getComponent(viewerRef, TransformComponent.getComponentType());
            double range = (player == null ? 6 : player.getViewRadius()) * 32.0;
            viewer.visible.clear();
            for (Ref<EntityStore> ref : store.getRefs()) {
                TransformComponent other = store.getComponent(ref, TransformComponent.getComponentType());
                if (ref != viewerRef && at != null && other != null && other.getPosition().distanceSquared(at.getPosition()) <= range * range) {
                    viewer.visible.add(ref);
                }
            }
            viewer.sent.keySet().removeIf(ref -> !viewer.visible.contains(ref));
        }
    }

    /** Sends each player its queued updates; a nameplate update is printed. */
    private void send(Store<EntityStore> store) {
        for (Ref<EntityStore> viewerRef : store.matching(EntityTrackerSystems.EntityViewer.getComponentType())) {
            EntityTrackerSystems.EntityViewer viewer = store.getComponent(viewerRef, EntityTrackerSystems.EntityViewer.getComponentType());
            PlayerRef player = store.getComponent(viewerRef, PlayerRef.getComponentType());
            for (Map.Entry<Ref<EntityStore>, EntityTrackerSystems.EntityUpdate> update : viewer.updates.entrySet()) {
                for (ComponentUpdate part : update.getValue().toUpdatesArray()) {
                    if (part instanceof NameplateUpdate name) {
                        // Nameplate text is the only update that reaches any output in this stub,
                        // printed to the console; the real server sends each player's queued
                        // component updates to its client, while here every other kind is dropped
                        // when the map is cleared below.
                        System.out.println("[nameplate for " + (player == null ? "?" : player.getUsername()) + "] #"
                                + update.getKey().getIndex() + " " + name.text);
                    }
                }
            }
            viewer.updates.clear();
            for (Ref<EntityStore> ref : viewer.visible) viewer.sent.put(ref, Boolean.TRUE);
        }
    }
}
