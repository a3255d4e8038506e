// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.ISystem;

import java.util.Set;

/** Ticks once per selected entity each server tick. */
public abstract class EntityTickingSystem<ECS> implements ISystem<ECS> {
    protected EntityTickingSystem() {}

    public abstract Query<ECS> getQuery();
    public abstract void tick(float dt, int index, ArchetypeChunk<ECS> chunk, Store<ECS> store, CommandBuffer<ECS> commandBuffer);
    public Set<Dependency<ECS>> getDependencies() { return Set.of(); }
}
