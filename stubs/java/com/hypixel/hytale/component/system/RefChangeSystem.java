// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

/** Runs when a component of its type is added to an entity its query selects. */
public abstract class RefChangeSystem<ECS, T> implements ISystem<ECS> {
    public abstract ComponentType<ECS, T> componentType();
    public abstract Query<ECS> getQuery();
    public abstract void onComponentAdded(Ref<ECS> ref, T component, Store<ECS> store, CommandBuffer<ECS> buffer);
}
