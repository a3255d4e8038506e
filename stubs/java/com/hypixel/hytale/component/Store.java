// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/** Entities with their components, the store's resources, and the systems that run over them. */
public class Store<ECS> implements ComponentAccessor<ECS> {
    private final ECS external;
    private final List<? extends ISystem<ECS>> systems;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> entities = new LinkedHashMap<>();
    private final Map<ResourceType<ECS, ?>, Object> resources = new HashMap<>();
    private int nextIndex = 1;

    public Store(ECS external, List<? extends ISystem<ECS>> systems) {
        this.external = external;
        this.systems = systems;
    }

    public ECS getExternalData() { return external; }

    public Ref<ECS> addEntity(Holder<ECS> holder) {
        Ref<ECS> ref = new Ref<>(this, nextIndex++);
        entities.put(ref, new LinkedHashMap<>(holder.components));
        return ref;
    }

    public List<Ref<ECS>> getRefs() { return new ArrayList<>(entities.keySet()); }

    @SuppressWarnings("unchecked")
    @Override public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    @Override public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T value) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        if (components == null) return;
        if (components.put(type, value) != null) return;
        for (ISystem<ECS> system : List.copyOf(systems)) {
            if (system instanceof RefChangeSystem<?, ?> change && change.componentType() == type
                    && change.getQuery().test((Store) this, (Ref) ref)) {
                CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
                ((RefChangeSystem<ECS, T>) change).onComponentAdded(ref, value, this, buffer);
                buffer.apply();
            }
        }
    }

    public <T> void removeComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        if (components != null) components.remove(type);
    }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        if (entities.remove(ref) != null) ref.valid = false;
    }

    @SuppressWarnings("unchecked")
    public <R> R getResource(ResourceType<ECS, R> type) {
        return (R) resources.computeIfAbsent(type, t -> type.factory.apply(this));
    }

    public List<Ref<ECS>> matching(Query<ECS> query) {
        List<Ref<ECS>> out = new ArrayList<>();
        for (Ref<ECS> ref : getRefs()) if (query.test(this, ref)) out.add(ref);
        return out;
    }

    public void forEachChunk(Query<ECS> query, BiConsumer<ArchetypeChunk<ECS>, CommandBuffer<ECS>> consumer) {
        CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
        consumer.accept(new ArchetypeChunk<>(this, matching(query)), buffer);
        buffer.apply();
    }

    /** Dispatches the event on the entity to each event system of its type whose query selects it. */
    @SuppressWarnings("unchecked")
    public <E extends EcsEvent> void invoke(Ref<ECS> ref, E event) {
        for (ISystem<ECS> system : List.copyOf(systems)) {
            if (system instanceof EntityEventSystem<ECS, ?> handler && handler.getEventType().isInstance(event)
                    && ref.isValid() && handler.getQuery().test(this, ref)) {
                CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
                ((EntityEventSystem<ECS, E>) handler).handle(0, new ArchetypeChunk<>(this, List.of(ref)), this, buffer, event);
                buffer.apply();
            }
        }
    }

    /** One tick: every ticking system in registration order, each one's buffer applied after it. */
    public void tick(float dt) {
        for (ISystem<ECS> system : List.copyOf(systems)) {
            if (!(system instanceof EntityTickingSystem<ECS> ticking)) continue;
            List<Ref<ECS>> refs = matching(ticking.getQuery());
            ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(this, refs);
            CommandBuffer<ECS> buffer = new CommandBuffer<>(this);
            for (int i = 0; i < refs.size(); i++) {
                if (refs.get(i).isValid()) ticking.tick(dt, i, chunk, this, buffer);
            }
            buffer.apply();
        }
    }
}
