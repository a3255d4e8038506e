package com.talmevia.ai.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.ai.VillageGrowthService;

/**
 * Tells village growth about the blocks a player places, breaks, damages and uses, so village works
 * can protect the player's edits. A use is keyed by the player's UUID, the same before and after.
 */
public final class VillagePlayerEditSystems {
    private VillagePlayerEditSystems() {}

    private static World world(Store<EntityStore> store) { return store.getExternalData().getWorld(); }

    private static Object player(ArchetypeChunk<EntityStore> chunk, int index) {
        return chunk.getComponent(index, PlayerRef.getComponentType()).getUuid();
    }

    public static final class Place extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public Place() { super(PlaceBlockEvent.class); }

        @Override public Query<EntityStore> getQuery() { return PlayerRef.getComponentType(); }

        @Override public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                                     CommandBuffer<EntityStore> commandBuffer, PlaceBlockEvent event) {
            if (!event.isCancelled()) VillageGrowthService.playerEdited(world(store), event.getTargetBlock());
        }
    }

    public static final class Break extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public Break() { super(BreakBlockEvent.class); }

        @Override public Query<EntityStore> getQuery() { return PlayerRef.getComponentType(); }

        @Override public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                                     CommandBuffer<EntityStore> commandBuffer, BreakBlockEvent event) {
            if (!event.isCancelled()) VillageGrowthService.playerEdited(world(store), event.getTargetBlock());
        }
    }

    public static final class Damage extends EntityEventSystem<EntityStore, DamageBlockEvent> {
        public Damage() { super(DamageBlockEvent.class); }

        @Override public Query<EntityStore> getQuery() { return PlayerRef.getComponentType(); }

        @Override public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                                     CommandBuffer<EntityStore> commandBuffer, DamageBlockEvent event) {
            if (!event.isCancelled()) VillageGrowthService.playerEdited(world(store), event.getTargetBlock());
        }
    }

    public static final class Use extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
        public Use() { super(UseBlockEvent.Pre.class); }

        @Override public Query<EntityStore> getQuery() { return PlayerRef.getComponentType(); }

        @Override public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                                     CommandBuffer<EntityStore> commandBuffer, UseBlockEvent.Pre event) {
            if (!event.isCancelled()) VillageGrowthService.playerUseBefore(world(store), player(chunk, index), event.getTargetBlock());
        }
    }

    public static final class Used extends EntityEventSystem<EntityStore, UseBlockEvent.Post> {
        public Used() { super(UseBlockEvent.Post.class); }

        @Override public Query<EntityStore> getQuery() { return PlayerRef.getComponentType(); }

        @Override public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                                     CommandBuffer<EntityStore> commandBuffer, UseBlockEvent.Post event) {
            VillageGrowthService.playerUseAfter(world(store), player(chunk, index));
        }
    }
}
