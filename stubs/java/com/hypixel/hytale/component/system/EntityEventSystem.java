// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

/** Handles events of one type dispatched on the entities its query selects. */
public abstract class EntityEventSystem<ECS, E extends EcsEvent> implements ISystem<ECS> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) { this.eventType = eventType; }

    public Class<E> getEventType() { return eventType; }

    public abstract Query<ECS> getQuery();

    public abstract void handle(int index, ArchetypeChunk<ECS> chunk, Store<ECS> store, CommandBuffer<ECS> commandBuffer, E event);
}
