/*
 * For each player with an entity viewer, rewrites the nameplate text of visible NPCs to show quest
 * markers. It edits the viewer's queued entity updates after the tracker's queue-update group and
 * before packets are sent. A ViewState per player holds the marker table, rebuilt at most once a
 * second, and the text last written for each NPC. This lets unchanged names go unsent and restores
 * plain names when a marker goes away.
 */
package com.talmevia.ai.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.dependency.SystemGroupDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems.EntityViewer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.talmevia.ai.BattleDirector;
import com.talmevia.ai.CollectionQuestService;
import com.talmevia.ai.NpcIdentity;
import com.talmevia.ai.QuestNameMarkers;
import com.talmevia.ai.QuestNameMarkers.Marker;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.talmevia.ai.QuestNameMarkers.clean;
import static com.talmevia.ai.QuestNameMarkers.hasNameUpdate;
import static com.talmevia.ai.QuestNameMarkers.replaceName;

public final class QuestNameMarkerSystem extends EntityTickingSystem<EntityStore> {

    /**
     * Concurrent map shared by all player ticks; refs of removed players are pruned during a
     * refresh.
     */
    private final Map<Ref<EntityStore>, ViewState> views = new ConcurrentHashMap<>();

    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(PlayerRef.getComponentType(), EntityViewer.getComponentType());
    }

    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return Set.of(
                new SystemGroupDependency<>(Order.AFTER, EntityTrackerSystems.QUEUE_UPDATE_GROUP),
                new SystemDependency<>(Order.BEFORE, EntityTrackerSystems.SendPackets.class));
    }

    @Override
    public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk,
                     Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
        PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
        EntityViewer viewer = chunk.getComponent(index, EntityViewer.getComponentType());
        if (player == null || viewer == null) return;

        Ref<EntityStore> playerRef = chunk.getReferenceTo(index);
        // A fresh ViewState is created when the player has none or its EntityViewer instance has
        // changed, which discards the old record of written names.
        ViewState state = views.compute(playerRef,
                (ref, old) -> old == null || old.viewer != viewer ? new ViewState(viewer) : old);

        long now = System.nanoTime();
        if (now >= state.refresh) {
            // Caches material counts per item id for this refresh only, so each item is counted
            // once even when several quests ask for it.
            Map<String, Integer> counts = new HashMap<>();
            state.markers = QuestNameMarkers.forPlayer(player.getUuid().toString(),
                    item -> counts.computeIfAbsent(item, id -> CollectionQuestService.materialCount(player, id)),
                    quest -> {
                        // A battle quest counts as ready only when the ally id starts with this
                        // world's UUID and BattleDirector reports no completion error. A malformed
                        // plan counts as not ready.
                        String ally = quest.getBattlePlan().allyId();
                        String world = store.getExternalData().getWorld().getWorldConfig().getUuid().toString();
                        if (ally == null || !ally.startsWith("iq:" + world + ":")) return false;
                        try { return BattleDirector.completionError(quest) == null; }
                        catch (IllegalArgumentException malformed) { return false; }
                    });
            state.refresh = now + 1_000_000_000L;
            views.keySet().removeIf(ref -> !ref.isValid());
        }

        // Forgets NPCs that left view or were removed; no update is queued for them here.
        state.rendered.keySet().removeIf(ref -> !ref.isValid() || !viewer.visible.contains(ref));
        for (Ref<EntityStore> ref : viewer.visible) {
            if (!ref.isValid() || ref.getStore() != store) continue;
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            if (npc == null) continue;

            String character = NpcIdentity.key(ref);
            // The character key is looked up first and the NPC type id is the fallback; a dead NPC
            // never shows a marker.
            Marker marker = character == null ? null : state.markers.get(character);
            if (marker == null && npc.getNPCTypeId() != null) marker = state.markers.get(npc.getNPCTypeId());
            if (store.getComponent(ref, DeathComponent.getComponentType()) != null) marker = null;
            String previous = state.rendered.get(ref);
            // NPCs with no marker now and none written before are left to normal tracking.
            if (marker == null && previous == null) continue;

            Nameplate plate = store.getComponent(ref, Nameplate.getComponentType());
            String nativeName = plate == null ? null : clean(plate.getText());
            // With no marker, the desired text is the plain nameplate, which restores an NPC whose
            // marker has just ended.
            String desired = marker == null ? nativeName : marker.text(nativeName);
            var pending = viewer.updates.get(ref);
            // Queues an update when the text changed, when the viewer has not been sent this
            // entity yet, or when hasNameUpdate reports on the pending update. In each case the
            // pending update is replaced by replaceName with the desired text.
            if (!Objects.equals(previous, desired) || !viewer.sent.containsKey(ref) || hasNameUpdate(pending))
                viewer.updates.put(ref, replaceName(pending, desired));
            if (marker == null) state.rendered.remove(ref);
            else state.rendered.put(ref, desired);
        }
    }

    private static final class ViewState {
        final EntityViewer viewer;
        final Map<Ref<EntityStore>, String> rendered = new HashMap<>();
        Map<String, Marker> markers = Map.of();
        /**
         * The System.nanoTime at or after which the markers are rebuilt.
         */
        long refresh;

        ViewState(EntityViewer viewer) { this.viewer = viewer; }
    }
}
