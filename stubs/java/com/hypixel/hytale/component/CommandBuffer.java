// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Queues changes made during a system's pass; the store applies them after the system. */
public class CommandBuffer<ECS> implements ComponentAccessor<ECS> {
    private final Store<ECS> store;
    private final List<Consumer<Store<ECS>>> queue = new ArrayList<>();

    public CommandBuffer(Store<ECS> store) { this.store = store; }

    @Override public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) { return store.getComponent(ref, type); }

    @Override public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T value) {
        queue.add(s -> s.putComponent(ref, type, value));
    }

    public <T> void removeComponent(Ref<ECS> ref, ComponentType<ECS, T> type) { queue.add(s -> s.removeComponent(ref, type)); }

    public <T> void ensureComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        queue.add(s -> { if (s.getComponent(ref, type) == null) s.putComponent(ref, type, type.create()); });
    }

    public void run(Consumer<Store<ECS>> task) { queue.add(task); }

    public void apply() {
        for (int i = 0; i < queue.size(); i++) queue.get(i).accept(store);
        queue.clear();
    }
}
