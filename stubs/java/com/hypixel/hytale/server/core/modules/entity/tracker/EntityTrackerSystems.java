// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.ComponentUpdate;
import com.hypixel.hytale.protocol.ComponentUpdateType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What each player sees of other entities, and the updates queued for it. */
public final class EntityTrackerSystems {
    public static final Object QUEUE_UPDATE_GROUP = "QueueUpdate";

    private EntityTrackerSystems() {}

    public static class EntityUpdate {
        private final List<ComponentUpdate> updates = new ArrayList<>();
        private final List<ComponentUpdateType> removed = new ArrayList<>();

        public ComponentUpdate[] toUpdatesArray() { return updates.toArray(ComponentUpdate[]::new); }
        public ComponentUpdateType[] toRemovedArray() { return removed.toArray(ComponentUpdateType[]::new); }
        public void queueUpdate(ComponentUpdate update) { updates.add(update); }
        public void queueRemove(ComponentUpdateType type) { removed.add(type); }
    }

    /** A player's view: the entities it sees, updates queued for them, and what was sent already. */
    public static class EntityViewer {
        private static final ComponentType<EntityStore, EntityViewer> TYPE = new ComponentType<>("EntityViewer", EntityViewer::new);
        public final Set<Ref<EntityStore>> visible = new HashSet<>();
        public final Map<Ref<EntityStore>, EntityUpdate> updates = new HashMap<>();
        public final Map<Ref<EntityStore>, Object> sent = new HashMap<>();

        public static ComponentType<EntityStore, EntityViewer> getComponentType() { return TYPE; }
    }

    /** The system that sends the queued updates. */
    public static class SendPackets {
    }
}
