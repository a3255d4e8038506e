/*
 * Shows per-player quest markers on NPC nameplates, using quests read from a SQLite database, and
 * rewrites pending entity tracker updates to carry them. current() reloads every ACTIVE and
 * PENDING_ACCEPTANCE quest at most once per second into an immutable map keyed by player UUID,
 * guarded by the class lock. forPlayer() turns one player's entries into markers keyed by NPC id:
 * "!" when the quest can be handed in, "?" otherwise. Marker.text() puts the symbol after the
 * first line of the name and may add a request line starting with REQUEST_SUFFIX, which clean()
 * cuts off again. hasNameUpdate() and replaceName() find and swap the nameplate part of a batched
 * update.
 */
package com.talmevia.ai;

import com.google.gson.Gson;
import com.hypixel.hytale.protocol.ComponentUpdate;
import com.hypixel.hytale.protocol.ComponentUpdateType;
import com.hypixel.hytale.protocol.NameplateUpdate;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

public final class QuestNameMarkers {
    /**
     * clean() cuts a name at the first occurrence of this separator, so any name that already
     * contains it loses everything after it.
     */
    static final String REQUEST_SUFFIX = "\n[Missão] ";

    private static final Gson GSON = new Gson();
    /**
     * A whole snapshot that is replaced and never changed in place, so a reference a caller
     * already holds stays consistent.
     */
    private static Map<String, List<Entry>> cached = Map.of();
    /**
     * Epoch milliseconds until which cached is served; 0 forces the next current() call to reload.
     */
    private static long expires;

    /**
     * One quest row: kills is 0 when there is no progress row, conversationComplete is true only
     * for social quests whose conversation is recorded as done, and name is the display name of
     * the quest giver.
     */
    record Entry(String npc, String status, QuestModel quest, int kills, boolean conversationComplete, String name) {
    }

    public record Marker(String symbol, String request, String fallbackName) {
        /**
         * Example: a native name "Ana\nFerreira" with symbol "!" and request "Pedido de Bob" gives
         * "Ana !\nFerreira\n[Missão] Pedido de Bob". A null or blank native name uses fallbackName
         * instead.
         */
        public String text(String nativeName) {
            String name = clean(nativeName);
            if (name == null || name.isBlank()) name = fallbackName;
            int line = name.indexOf('\n');
            String result = line < 0 ? name + " " + symbol : name.substring(0, line) + " " + symbol + name.substring(line);
            return request == null ? result : result + REQUEST_SUFFIX + request;
        }
    }

    private QuestNameMarkers() {
    }

    /**
     * Synchronized, so only one thread reloads while the others wait, and the expiry check cannot
     * interleave with invalidate() or shutdown().
     */
    private static synchronized Map<String, List<Entry>> current() {
        long now = System.currentTimeMillis();
        if (now < expires) return cached;
        Map<String, List<Entry>> next = new HashMap<>();
        // The LEFT JOINs keep quests that have no kill progress or character row. ORDER BY rowid
        // keeps insertion order, and markers() relies on that order when later entries for one NPC
        // take over the name from earlier ones.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
             PreparedStatement query = conn.prepareStatement("SELECT q.player_uuid,q.quest_id,q.npc_id,q.status,q.quest_data, COALESCE(k.kills,0) AS kills,c.display_name FROM active_quests q LEFT JOIN quest_kill_progress k ON k.quest_id=q.quest_id LEFT JOIN narrative_characters c ON c.npc_id=q.npc_id WHERE q.status IN ('ACTIVE','PENDING_ACCEPTANCE') ORDER BY q.rowid");
             ResultSet rows = query.executeQuery()) {
            while (rows.next()) {
                // A per-row catch makes a malformed JSON row or a failing lookup drop only that
                // quest, not the whole reload.
                try {
                    QuestModel quest = GSON.fromJson(rows.getString("quest_data"), QuestModel.class);
                    if (quest == null) continue;
                    String npc = rows.getString("npc_id");
                    String name = rows.getString("display_name");
                    if (name == null || name.isBlank()) {
                        // Used only when the character table gives no usable name.
                        name = NpcIdentity.individual(npc) ? "Viajante" : NpcNames.display(npc);
                    }
                    // Asked only for quests with a social objective, and it reuses the open
                    // connection.
                    boolean socialDone = quest.hasSocialObjective() && SocialQuestService.completed(
                            conn,
                            rows.getString("quest_id"),
                            quest.getSocialObjective());
                    next.computeIfAbsent(rows.getString("player_uuid"), id -> new ArrayList<>())
                            .add(new Entry(npc, rows.getString("status"), quest,
                                    rows.getInt("kills"), socialDone, name));
                } catch (RuntimeException ignored) {
                }
            }
            // Each player's list and the outer map become immutable before they are published.
            next.replaceAll((player, entries) -> List.copyOf(entries));
            cached = Map.copyOf(next);
        } catch (SQLException failure) {
            // A failed load caches an empty map for the usual second. Markers then disappear
            // instead of staying stale, and the database is not hit on every call.
            cached = Map.of();
            System.err.println("[InfinityQuest] Indicadores de missão indisponíveis: " + failure.getMessage());
        }
        // Set after both success and failure, so at most one reload is attempted per second unless
        // invalidate() clears it.
        expires = now + 1_000L;
        return cached;
    }

    public static Map<String, Marker> forPlayer(String player, ToIntFunction<String> materials,
                                                Predicate<QuestModel> battleReady) {
        // A player with no quests gets an empty marker map.
        return markers(current().getOrDefault(player, List.of()), materials, battleReady);
    }

    static Map<String, Marker> markers(List<Entry> entries, ToIntFunction<String> materials,
                                       Predicate<QuestModel> battleReady) {
        Map<String, Marker> result = new HashMap<>();
        for (Entry entry : entries) {
            // Repeats the SQL status filter, so entries passed straight into this package-visible
            // method are filtered the same way.
            if (!"ACTIVE".equals(entry.status()) && !"PENDING_ACCEPTANCE".equals(entry.status())) continue;
            String symbol = ready(entry, materials, battleReady) ? "!" : "?";
            merge(result, entry.npc(), symbol, null, entry.name());

            // An active social quest that is not yet complete also marks its conversation target
            // with "?" and a request line naming the giver. The target's name is its personal name
            // when one is known, otherwise the objective's target name.
            if ("ACTIVE".equals(entry.status()) && entry.quest().hasSocialObjective()
                    && !entry.conversationComplete()) {
                SocialQuestService.Objective objective = entry.quest().getSocialObjective();
                String personalName = NpcPersonalNames.personalName(objective.targetId());
                merge(result, objective.targetId(), "?",
                        "Pedido de " + entry.name(),
                        personalName == null ? objective.targetName() : personalName);
            }
        }
        return Map.copyOf(result);
    }

    /**
     * When an NPC already has a marker, "!" wins over "?" and requests are joined with "; ", but
     * the name comes from the latest call. Example: an existing "?" with request "Pedido de Ana"
     * plus a new "!" with no request gives "!" with "Pedido de Ana".
     */
    private static void merge(Map<String, Marker> result, String npc, String symbol,
                              String request, String name) {
        Marker previous = result.get(npc);
        if (previous != null) {
            if ("!".equals(previous.symbol())) symbol = "!";
            if (previous.request() != null) {
                request = request == null ? previous.request()
                        : previous.request() + "; " + request;
            }
        }
        result.put(npc, new Marker(symbol, request, name));
    }

    static boolean ready(Entry entry, ToIntFunction<String> materials,
                         Predicate<QuestModel> battleReady) {
        // Only active quests can show "!"; pending offers always show "?".
        if (!"ACTIVE".equals(entry.status())) return false;
        QuestModel quest = entry.quest();
        // Quests with no objective or with several objective types never count as ready.
        if ((quest.hasCollectionObjective() ? 1 : 0)
                + (quest.hasKillObjective() ? 1 : 0)
                + (quest.hasSocialObjective() ? 1 : 0) != 1) return false;
        String giver = quest.hasCollectionObjective()
                ? quest.getCollectionObjective().npcId()
                : quest.hasKillObjective() ? quest.getKillObjective().npcId()
                : quest.getSocialObjective().npcId();
        // The giver comes from the single objective. Only the giver's own entry can turn "!", so a
        // quest whose row NPC differs from the objective giver stays "?".
        if (!entry.npc().equals(giver)) return false;
        // Quests with a battle plan also need the caller's battleReady check to pass.
        if (quest.getBattlePlan() != null && !battleReady.test(quest)) return false;
        // For collection, the caller's item count is compared with the required quantity; 10 items
        // needed and 10 held is ready.
        if (quest.hasCollectionObjective()) return materials.applyAsInt(
                quest.getCollectionObjective().itemId()) >= quest.getCollectionObjective().quantity();
        if (quest.hasKillObjective()) return entry.kills() >= quest.getKillObjective().quantity();
        return entry.conversationComplete();
    }

    public static String clean(String text) {
        // Null stays null, and a name without the separator comes back unchanged.
        if (text == null) return null;
        int suffix = text.indexOf(REQUEST_SUFFIX);
        return suffix < 0 ? text : text.substring(0, suffix);
    }

    /** Atualizações agrupadas podem trocar o nome por remoção ou substituição parcial. */
    public static boolean hasNameUpdate(EntityTrackerSystems.EntityUpdate pending) {
        // Both queued updates and queued removals are scanned, and a null array is treated as
        // empty.
        if (pending == null) return false;
        ComponentUpdate[] updates = pending.toUpdatesArray();
        if (updates != null) {
            for (ComponentUpdate update : updates) {
                if (update instanceof NameplateUpdate) return true;
            }
        }
        ComponentUpdateType[] removed = pending.toRemovedArray();
        if (removed != null) {
            for (ComponentUpdateType type : removed) {
                if (type == ComponentUpdateType.Nameplate) return true;
            }
        }
        return false;
    }

    public static EntityTrackerSystems.EntityUpdate replaceName(
            EntityTrackerSystems.EntityUpdate pending,
            String text
    ) {
        // Builds a new update, so pending itself is left untouched. Every non-nameplate removal
        // and update is copied over, then exactly one nameplate change is added.
        EntityTrackerSystems.EntityUpdate result = new EntityTrackerSystems.EntityUpdate();
        if (pending != null) {
            ComponentUpdateType[] removed = pending.toRemovedArray();
            if (removed != null) {
                for (ComponentUpdateType type : removed) {
                    if (type != ComponentUpdateType.Nameplate) result.queueRemove(type);
                }
            }
            ComponentUpdate[] updates = pending.toUpdatesArray();
            if (updates != null) {
                for (ComponentUpdate update : updates) {
                    if (!(update instanceof NameplateUpdate)) result.queueUpdate(update);
                }
            }
        }
        // A null text removes the nameplate; any other text, even an empty one, sets it.
        if (text == null) result.queueRemove(ComponentUpdateType.Nameplate);
        else result.queueUpdate(new NameplateUpdate(text));
        return result;
    }

    /**
     * Only the expiry is reset, so the old snapshot is served to no one: the next current() call
     * reloads.
     */
    public static synchronized void invalidate() { expires = 0L; }
    /**
     * Also drops the cached quests, releasing the snapshot until the next reload.
     */
    public static synchronized void shutdown() { cached = Map.of(); expires = 0L; }
}
