// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** One flat world: its chunks (made on first access), entities, queued tasks and clock. */
public class World {
    public static final long TICK_NANOS = 1_000_000_000L / 30;
    private final String name;
    private final WorldConfig config;
    private final Path savePath;
    private final EntityStore entityStore;
    private final Map<Long, WorldChunk> chunks = new HashMap<>();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private final WorldMapManager worldMap = new WorldMapManager();
    private final ChunkLighting lighting = new ChunkLighting(this);
    private final MetricSet tickLengths = new MetricSet();

    public World(String name, UUID uuid, Path savePath) {
        this.name = name;
        this.config = new WorldConfig(uuid, name, "Flat");
        this.savePath = savePath;
        this.entityStore = new EntityStore(this);
    }

    public String getName() { return name; }
    public WorldConfig getWorldConfig() { return config; }
    public Path getSavePath() { return savePath; }
    public EntityStore getEntityStore() { return entityStore; }
    public WorldMapManager getWorldMapManager() { return worldMap; }
    public ChunkLighting getChunkLighting() { return lighting; }
    public MetricSet getBufferedTickLengthMetricSet() { return tickLengths; }
    public long getTickStepNanos() { return TICK_NANOS; }

    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public WorldChunk getChunkIfLoaded(long index) {
        return chunks.computeIfAbsent(index, i -> new WorldChunk(this, ChunkUtil.xOfChunkIndex(i), ChunkUtil.zOfChunkIndex(i)));
    }

    public WorldChunk chunkAt(int x, int z) { return getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z)); }

    public Collection<WorldChunk> loadedChunks() { return chunks.values(); }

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

    /** One server tick: the tasks queued before it, the clock, the systems, NPC steering, then the lighting queue. */
    public void tick() {
        long start = System.nanoTime();
        List<Runnable> due;
        synchronized (tasks) {
            due = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (Runnable task : due) task.run();
        float dt = TICK_NANOS / 1e9f;
        entityStore.getStore().getResource(WorldTimeResource.getResourceType()).advance(dt);
        entityStore.getStore().tick(dt);
        com.hypixel.hytale.server.npc.NPCPlugin.get().steer(entityStore.getStore(), dt);
        lighting.process();
        tickLengths.add(System.nanoTime() - start);
    }
}
