// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Global event listeners by event class. */
public class EventRegistry {
    private final List<Listener<?>> listeners = new ArrayList<>();

    private record Listener<E>(Class<E> type, Consumer<E> handler) {}

    public <E> void registerGlobal(Class<E> type, Consumer<E> handler) { listeners.add(new Listener<>(type, handler)); }

    /** Hands the event to every listener of its class. */
    @SuppressWarnings("unchecked")
    public <E> void dispatch(E event) {
        for (Listener<?> listener : List.copyOf(listeners)) {
            if (listener.type().isInstance(event)) ((Consumer<E>) listener.handler()).accept(event);
        }
    }
}
