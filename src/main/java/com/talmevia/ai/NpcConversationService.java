/*
 * Tracks at most one open conversation per player and reports whether an NPC has a live
 * conversation that should hold it in place. begin opens a session with a ten-second window for
 * the dialogue page to appear. attach binds the page once it opens, and closed ends the session
 * for that exact page. shouldWait checks every session for an NPC each time it is asked and drops
 * those no longer valid. The sessions live in a concurrent map keyed by player UUID string, shared
 * by all these methods and emptied by forgetPlayer and shutdown.
 */
package com.talmevia.ai;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.Steering;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps an NPC in place while a player's conversation with it is open. */
public final class NpcConversationService {
    /**
     * A lease with a null page is in its opening window. After attach, it stays valid only while
     * the player's current custom page is that same object, compared by identity.
     */
    record Lease(String npcId, long openingUntil, Object page) {
        Lease attach(Object next) { return new Lease(npcId, openingUntil, next); }
        boolean closedBy(String npc, Object closingPage) { return npcId.equals(npc) && page == closingPage; }
        boolean allows(long now, Object currentPage, boolean sameWorld, double distanceSquared) {
            // 25.0 is a squared distance, so the player must stay within 5 units of the NPC.
            if (!sameWorld || distanceSquared > 25.0d) return false;
            // Example: begin at time t sets openingUntil to t+10 s. At t+4 s with no custom page
            // the lease holds, and at t+11 s it lapses. Once a page is attached, replacing or
            // closing that page ends the lease.
            return page != null ? page == currentPage : currentPage == null && now < openingUntil;
        }
    }
    private record Session(PlayerRef player, Ref<EntityStore> npc, Lease lease) {}
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private NpcConversationService() {}

    /**
     * Replaces any earlier session of the player. The deadline uses nanoTime, so wall-clock
     * changes do not affect it.
     */
    public static void begin(PlayerRef player, Ref<EntityStore> npc, String npcId) {
        sessions.put(player.getUuid().toString(), new Session(player, npc, new Lease(
                npcId, System.nanoTime() + 10_000_000_000L, null)));
    }

    /** Attaches the opened page to an existing session; a type-level id rebinds it when the NPC's type matches. */
    public static void attach(PlayerRef player, String npcId, Object page) {
        if (npcId == null) return;
        // For a different id, the session is rebound only when four conditions hold: the id is
        // type-level, both player and NPC refs are valid, they share one store, and the NPC's type
        // id equals npcId. The new lease keeps the original opening deadline. In every other case
        // the session stays unchanged.
        sessions.computeIfPresent(player.getUuid().toString(), (id, session) -> {
            if (session.lease.npcId.equals(npcId)) return new Session(player, session.npc, session.lease.attach(page));
            Ref<EntityStore> ref = player.getReference();
            if (NpcIdentity.individual(npcId) || ref == null || !ref.isValid()
                    || !session.npc.isValid() || ref.getStore() != session.npc.getStore()) return session;
            NPCEntity npc = ref.getStore().getComponent(session.npc, NPCEntity.getComponentType());
            if (npc == null || !npcId.equals(npc.getNPCTypeId())) return session;
            return new Session(player, session.npc, new Lease(npcId, session.lease.openingUntil, page));
        });
    }

    public static void closed(PlayerRef player, String npcId, Object page) {
        // Returning null from computeIfPresent removes the entry. A close for another NPC or
        // another page is ignored.
        sessions.computeIfPresent(player.getUuid().toString(),
                (id, session) -> session.lease.closedBy(npcId, page) ? null : session);
    }

    /**
     * Death, any damage dealt or taken, a missing component or an active threat marks the NPC
     * interrupted, which ends every session with it. Sessions whose NPC ref is no longer valid are
     * removed whichever NPC is being asked about.
     */
    public static boolean shouldWait(Ref<EntityStore> npcRef, Store<EntityStore> store) {
        if (sessions.isEmpty()) return false;
        NPCEntity npc = store.getComponent(npcRef, NPCEntity.getComponentType());
        TransformComponent position = store.getComponent(npcRef, TransformComponent.getComponentType());
        boolean interrupted = npc == null || position == null
                || store.getComponent(npcRef, DeathComponent.getComponentType()) != null
                || npc.getDamageData().getMaxDamageSuffered() > 0.0
                || npc.getDamageData().getMaxDamageInflicted() > 0.0
                || BattleDirector.hasActiveThreat(npcRef);
        boolean waiting = false;
        long now = System.nanoTime();
        for (Map.Entry<String, Session> entry : sessions.entrySet()) {
            Session session = entry.getValue();
            // remove(key, value) removes only if the entry still holds this session, so a session
            // begun concurrently for the same player is kept.
            if (!session.npc.isValid()) { sessions.remove(entry.getKey(), session); continue; }
            if (!session.npc.equals(npcRef)) continue;
            Ref<EntityStore> playerRef = session.player.getReference();
            boolean valid = !interrupted && playerRef != null && playerRef.isValid()
                    && playerRef.getStore() == store
                    && store.getComponent(playerRef, DeathComponent.getComponentType()) == null;
            if (valid) {
                Player player = store.getComponent(playerRef, Player.getComponentType());
                TransformComponent playerPosition = store.getComponent(
                        playerRef, TransformComponent.getComponentType());
                // sameWorld is passed as true because the store comparison above already required
                // it.
                valid = player != null && playerPosition != null && session.lease.allows(now,
                        player.getPageManager().getCustomPage(), true, position.getPosition()
                                .distanceSquared(playerPosition.getPosition()));
            }
            if (valid) waiting = true;
            else sessions.remove(entry.getKey(), session);
        }
        return waiting;
    }

    /**
     * Clears the steering's translation and its distance limits so the NPC stops moving.
     */
    public static void stopWalking(Steering steering) {
        steering.clearTranslation();
        steering.clearMaxDistance();
        steering.clearMaxDistanceComponentSelector();
    }
    public static void forgetPlayer(String player) { sessions.remove(player); }
    public static void shutdown() { sessions.clear(); }
}
