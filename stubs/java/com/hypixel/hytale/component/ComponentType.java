// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.function.Supplier;

/** Names one kind of component; as a query it matches the entities that hold one. */
public class ComponentType<ECS, T> implements Query<ECS> {
    private final String name;
    private final Supplier<T> factory;

    public ComponentType(String name, Supplier<T> factory) {
        this.name = name;
        this.factory = factory;
    }

    public T create() { return factory == null ? null : factory.get(); }

    @Override public boolean test(Store<ECS> store, Ref<ECS> ref) { return store.getComponent(ref, this) != null; }

    @Override public String toString() { return name; }
}
