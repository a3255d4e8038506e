/*
 * Runs timed defense encounters in which hostile NPCs are turned against an ally NPC until enough
 * kills are recorded, the ally falls or the deadline passes. Both accepted and tick queue start on
 * the world thread. start reads the quest and encounter rows from the SQLite file and either
 * resumes a persisted attacker list or picks nearby monsters, spawning raid actors for any
 * shortfall; it then saves the plan in one transaction and registers a Session. tick, at most once
 * a second per store, launches due encounters, re-applies hostility through engage and closes
 * sessions through fail or WorldEncounterService.finish, after which release undoes targeting.
 * Sessions, throttle times and retry windows live in static maps shared by these methods.
 */
package com.talmevia.ai;

import com.google.gson.Gson;
import com.hypixel.hytale.builtin.npccombatactionevaluator.memory.TargetMemory;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.role.support.StateSupport;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

public final class BattleDirector {
    /**
     * Battle plan stored as Gson JSON inside quest_data. A null or empty attackers list means the
     * encounter has not started; start fills attackers, deadline and spawnedAttackers when it
     * begins. allyId carries the world UUID in its second colon-separated field and the entity
     * UUID after its last colon.
     */
    public record Plan(String allyId, String allyName, List<String> attackers,
        long deadlineMillis, String raidRole, List<String> spawnedAttackers,
        RaidDifficulty.Profile difficulty) {
        /**
         * Shorter constructors default difficulty to null, and the two below also default raidRole
         * to null and spawnedAttackers to an empty list.
         */
        public Plan(String allyId, String allyName, List<String> attackers,
            long deadlineMillis, String raidRole, List<String> spawnedAttackers) {
            this(allyId, allyName, attackers, deadlineMillis, raidRole, spawnedAttackers, null);
        }
        /**
         * A deadline of 0 is always in the past, so if attackers were non-empty, the resume branch
         * in start would fail such a plan at once.
         */
        public Plan(String allyId, String allyName, List<String> attackers) {
            this(allyId, allyName, attackers, 0, null, List.of());
        }
        public Plan(String allyId, String allyName, List<String> attackers,
            long deadlineMillis) {
            this(allyId, allyName, attackers, deadlineMillis, null, List.of());
        }
    }
    /**
     * In-memory state of one running encounter. required is the kill quantity, and tick compares
     * it with the database kill count rather than with the live attackers, so a resumed session
     * may hold fewer refs than required. spawnedAttackers are UUID strings of raid actors that
     * release removes.
     */
    private record Session(String player, String quest, Ref<EntityStore> ally,
        List<Ref<EntityStore>> attackers, int required, long deadline,
        List<String> spawnedAttackers) {}

    private static final Gson GSON = new Gson();
    /**
     * Keyed by entity store so each world tracks its own encounters; inner maps are created lazily
     * by start and keyed by quest id.
     */
    private static final Map<Store<EntityStore>, Map<String, Session>> sessions = new ConcurrentHashMap<>();
    /**
     * Last time tick did work for a store, used for its one-second throttle.
     */
    private static final Map<Store<EntityStore>, Long> checked = new ConcurrentHashMap<>();
    /**
     * Quest id to the earliest time start may run again; set 5 s ahead on BlindSpotUnavailable and
     * cleared on success or fail.
     */
    private static final Map<String, Long> retries = new ConcurrentHashMap<>();
    private BattleDirector() {}

    /**
     * Returns silently when the player is offline or the world is not loaded; start is queued on
     * that world with that world's store.
     */
    public static void accepted(String playerId, String questId) {
        PlayerRef player = HytaleModCore.getInstance().getPlayerByUuid(playerId);
        if (player == null || player.getWorldUuid() == null) return;
        World world = Universe.get().getWorld(player.getWorldUuid());
        if (world == null) return;
        world.execute(() -> start(playerId, questId, world.getEntityStore().getStore()));
    }

    /**
     * Silent returns leave the encounter untouched so a later tick can try again; fail closes it
     * for good.
     */
    private static void start(String player, String questId, Store<EntityStore> store) {
        if (System.currentTimeMillis() < retries.getOrDefault(questId, 0L)) return;
        List<Ref<EntityStore>> generated = new ArrayList<>();
        boolean started = false;
        // Only encounters still SCHEDULED or ACTIVE whose start time has passed qualify; no row
        // means nothing to do yet.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
             PreparedStatement query = db.prepareStatement(
                 "SELECT q.quest_data,e.deadline FROM active_quests q " +
                 "JOIN world_encounters e ON e.quest_id=q.quest_id " +
                 "WHERE q.quest_id=? AND q.player_uuid=? " +
                 "AND e.status IN ('SCHEDULED','ACTIVE') AND e.starts_at<=?")) {
            query.setString(1, questId); query.setString(2, player);
            query.setLong(3, System.currentTimeMillis());
            QuestModel quest; long eventDeadline;
            try (ResultSet rows = query.executeQuery()) {
                if (!rows.next()) return;
                quest = GSON.fromJson(rows.getString(1), QuestModel.class);
                eventDeadline = rows.getLong(2);
            }
            if (quest == null || quest.getBattlePlan() == null) {
                fail(player, questId, "O encontro não possui um plano de defesa válido."); return; }
            Plan plan = quest.getBattlePlan();
            QuestModel.KillObjective objective = quest.getKillObjective();
            World world = store.getExternalData().getWorld();
            // Quantity is capped at 3, and the ally must belong to this world according to
            // NpcIdentity.
            if (objective == null || !objective.valid() || objective.quantity() > 3 ||
                !NpcIdentity.belongsToWorld(plan.allyId(), world.getWorldConfig().getUuid().toString())) {
                fail(player, questId, "Este encontro não possui um plano local válido."); return; }
            Ref<EntityStore> selectedAlly = world.getEntityRef(UUID.fromString(
                plan.allyId().substring(plan.allyId().lastIndexOf(':') + 1)));
            // A null or invalid ref means the ally is not loaded, so the encounter waits unless
            // its event deadline has passed; a valid ref with a DeathComponent means the ally
            // died, which ends it.
            if (!alive(selectedAlly)) {
                if (selectedAlly == null || !selectedAlly.isValid()) {
                    if (eventDeadline <= System.currentTimeMillis()) fail(player, questId,
                        "O prazo do ataque terminou sem o aliado disponível.");
                    return;
                }
                fail(player, questId, "O aliado morreu antes da defesa."); return;
            }
            // Protected or peaceful encounters end, and raid actors spawned for an earlier start
            // are queued for removal.
            if (EncounterPolicy.identityProtected(objective.npcId()) ||
                EncounterPolicy.peaceful(selectedAlly)) {
                fail(player, questId, "O Templo de Gaia é uma região pacífica. " +
                    "Esta defesa foi encerrada sem ataque.");
                if (plan.spawnedAttackers() != null)
                    world.execute(() -> RaidSpawner.remove(store, plan.spawnedAttackers()));
                return;
            }
            if (plan.raidRole() != null && !EncounterPolicy.RAID_ROLES.contains(plan.raidRole())) {
                fail(player, questId, "O tipo de agressor não está autorizado para incursões."); return; }
            // A persisted attacker list must match the objective exactly; two stored attackers for
            // a quantity of 3 fail here.
            if (plan.attackers() != null && !plan.attackers().isEmpty() &&
                plan.attackers().size() != objective.quantity()) {
                fail(player, questId, "A quantidade de atores do encontro está fora do plano autorizado."); return; }
            Map<String,Session> worldSessions = sessions.computeIfAbsent(store, s -> new HashMap<>());
            // Already running in this world, so nothing to do.
            if (worldSessions.containsKey(questId)) return;
            if (eventDeadline <= System.currentTimeMillis() &&
                KillQuestService.count(db, questId) < objective.quantity()) {
                fail(player, questId, "O prazo do ataque terminou; a história seguirá por outro caminho."); return; }
            // Resume branch: a non-empty attacker list means an earlier start already persisted
            // the plan, for example before a restart or unload.
            if (plan.attackers() != null && !plan.attackers().isEmpty()) {
                if (KillQuestService.count(db, questId) >= quest.getKillObjective().quantity()) {
                    WorldEncounterService.finish(player, questId, true,
                        "Os agressores foram derrotados e o aliado sobreviveu."); return; }
                if (plan.deadlineMillis() <= System.currentTimeMillis()) {
                    fail(player, questId, "O prazo da defesa terminou durante sua ausência. " +
                        "A história seguirá por outro caminho."); return; }
                Ref<EntityStore> ally = world.getEntityRef(UUID.fromString(
                    plan.allyId().substring(plan.allyId().lastIndexOf(':') + 1)));
                if (!alive(ally)) {
                    fail(player, questId, "O aliado deixou de estar disponível durante sua ausência."); return; }
                List<Ref<EntityStore>> attackers = new ArrayList<>();
                // Each stored attacker must be alive and not peaceful, or have a row in
                // quest_battle_deaths. Recorded deaths are skipped, since the database kill count
                // already covers them; any other missing actor ends the encounter.
                for (String id : plan.attackers()) {
                    Ref<EntityStore> actor = world.getEntityRef(UUID.fromString(id));
                    if (alive(actor) && !EncounterPolicy.peaceful(actor)) { attackers.add(actor); continue; }
                    try (PreparedStatement confirmed = db.prepareStatement(
                        "SELECT 1 FROM quest_battle_deaths WHERE quest_id=? AND victim_id=?")) {
                        confirmed.setString(1, questId); confirmed.setString(2, id);
                        try (ResultSet rows = confirmed.executeQuery()) {
                            if (rows.next()) continue; }
                    }
                    fail(player, questId, "Os atores da defesa já não estão disponíveis. " +
                        "O encontro foi interrompido."); return;
                }
                // A resumed encounter may not share its ally or any attacker with another session
                // in this world.
                if (worldSessions.values().stream().anyMatch(s -> s.ally().equals(ally)
                    || s.attackers().stream().anyMatch(attackers::contains))) {
                    fail(player, questId, "Os atores já participam de outro encontro. " +
                        "Este caminho foi interrompido."); return;
                }
                // A null spawned list from the stored JSON becomes empty because release calls
                // isEmpty on it.
                Session resumed = new Session(player, questId, ally, List.copyOf(attackers),
                    quest.getKillObjective().quantity(), plan.deadlineMillis(),
                    plan.spawnedAttackers() == null ? List.of() : plan.spawnedAttackers());
                worldSessions.put(questId, resumed); engage(resumed, store); started = true; return; }
            // Fresh-start branch: select attackers now and persist them.
            Ref<EntityStore> ally = world.getEntityRef(UUID.fromString(
                plan.allyId().substring(plan.allyId().lastIndexOf(':') + 1)));
            if (!alive(ally)) { fail(player, questId, "O aliado já não está disponível neste local."); return; }
            List<Ref<EntityStore>> candidates = new ArrayList<>();
            Set<Ref<EntityStore>> occupied = new HashSet<>();
            // Occupied collects the allies and attackers of every session in this world, so no
            // entity serves two encounters.
            worldSessions.values().forEach(s -> { occupied.add(s.ally()); occupied.addAll(s.attackers()); });
            if (occupied.contains(ally)) {
                fail(player, questId, "Este aliado já participa de outro encontro."); return; }
            // The cap of three applies only to fresh starts; the resume branch does not check it.
            if (worldSessions.size() >= 3) {
                fail(player, questId, "Já há três encontros em andamento neste mundo. " +
                    "Procure outro caminho por enquanto.");
                return;
            }
            // Candidates are hostile-monster NPCs within 24 units of the ally, compared as squared
            // distance 576. Roles beginning with InfinityQuest_Raid_ are never scanned, so for
            // those all attackers come from RaidSpawner. Both supports are required because engage
            // dereferences them without null checks.
            store.forEachChunk(NPCEntity.getComponentType(), (chunk, buffer) -> {
                for (int i = 0; i < chunk.size(); i++) {
                    NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                    Ref<EntityStore> candidate = chunk.getReferenceTo(i);
                    if (npc != null && KillQuestService.classify(npc.getRoleName()) ==
                        QuestModel.KillCategory.HOSTILE_MONSTER && !occupied.contains(candidate) &&
                        (plan.raidRole() == null ||
                        !plan.raidRole().startsWith("InfinityQuest_Raid_")) &&
                        alive(candidate) && (plan.raidRole() == null ||
                        plan.raidRole().equals(npc.getRoleName())) &&
                        distance(candidate, ally) <= 24d * 24d &&
                        !EncounterPolicy.peaceful(candidate) &&
                        WorldSupport.get(candidate, store) != null &&
                        MarkedEntitySupport.get(candidate, store) != null)
                        candidates.add(candidate);
                }
            });
            // Nearest first, so the subList below keeps the closest; with 5 candidates and
            // quantity 2, the two nearest are taken.
            candidates.sort(Comparator.comparingDouble(r -> distance(r, ally)));
            int count = quest.getKillObjective().quantity();
            // On a shortfall, only a raid role can make it up: quantity 3 with one candidate
            // spawns 2 actors, appended after the sorted natives.
            if (candidates.size() < count) {
                if (plan.raidRole() == null) {
                    fail(player, questId,
                        "Os agressores já deixaram os arredores. " +
                        "Peça um novo caminho para a história."); return; }
                generated.addAll(RaidSpawner.spawn(store, ally, plan.raidRole(),
                    count - candidates.size()));
                candidates.addAll(generated);
            }
            // If the spawner returned fewer refs than asked, subList throws, the generic catch
            // fails the quest and finally deletes the spawned actors.
            List<Ref<EntityStore>> attackers = List.copyOf(candidates.subList(0, count));
            List<String> ids = attackers.stream().map(r -> store.getComponent(r, UUIDComponent.getComponentType()).getUuid().toString()).toList();
            // 180,000 ms is the three-minute defense window announced to the player.
            long deadline = System.currentTimeMillis() + 180_000L;
            List<String> spawnedIds = generated.stream().map(r -> store.getComponent(
                r, UUIDComponent.getComponentType()).getUuid().toString()).toList();
            // Storing the chosen UUIDs makes any later start for this quest take the resume
            // branch.
            quest.setBattlePlan(new Plan(plan.allyId(), plan.allyName(), ids,
                deadline, plan.raidRole(), spawnedIds, plan.difficulty()));
            // Activation, spawn record, quest update and narrative event commit together. Each
            // early return rolls back, and because started is still false, finally removes spawned
            // actors.
            db.setAutoCommit(false);
            if (!WorldEncounterService.activate(db, questId, deadline)) {
                db.rollback(); return; }
            RaidSpawner.record(db, questId, world.getWorldConfig().getUuid().toString(),
                spawnedIds, deadline);
            try (PreparedStatement update = db.prepareStatement(
                "UPDATE active_quests SET quest_data=? WHERE quest_id=? AND player_uuid=?")) {
                update.setString(1, GSON.toJson(quest)); update.setString(2, questId);
                update.setString(3, player);
                // Exactly one row must change, otherwise nothing from this start is kept.
                if (update.executeUpdate() != 1) { db.rollback(); return; }
            }
            NarrativeMemory.record(db, player, objective.npcId(), questId,
                NarrativeMemory.Event.ENCOUNTER_STARTED,
                GSON.toJson(Map.of("ally", plan.allyId(), "attackers", ids,
                    "deadline", deadline)));
            db.commit();
            // The session is registered only after commit. started is set after engage, so an
            // exception in engage leaves the session for the catch below to remove and release.
            Session session = new Session(player, questId, ally, attackers, count, deadline, spawnedIds);
            worldSessions.put(questId, session); engage(session, store); started = true;
            retries.remove(questId);
            NPCInteractionManager.falarComJogador(player, "Ataque contra " +
                plan.allyName() + "! A batalha começou e seguirá mesmo sem aceitar a missão. O prazo da defesa é de 3 minutos.");
        } catch (RaidSpawner.BlindSpotUnavailable unavailable) {
            retries.put(questId, System.currentTimeMillis() + 5_000L);
        } catch (Exception failure) {
            // The session exists here only if the failure came after registration, for example
            // inside engage.
            Map<String, Session> active = sessions.get(store);
            Session session = active == null ? null : active.remove(questId);
            if (session != null) release(session, store);
            System.err.println("[InfinityQuest] Encontro indisponível: " + failure.getMessage());
            fail(player, questId, "Não foi possível iniciar o encontro; peça outra missão.");
        } finally {
            // Spawned actors outlive start only when a session actually began.
            if (!started) {
                for (Ref<EntityStore> ref : generated) {
                    if (ref.isValid()) store.removeEntity(ref, RemoveReason.REMOVE);
                }
            }
        }
    }

    /**
     * Dead means the DeathComponent is present, so a valid ref can still be not alive.
     */
    public static boolean alive(Ref<EntityStore> ref) {
        return ref != null && ref.isValid() && ref.getStore().getComponent(ref,
            DeathComponent.getComponentType()) == null;
    }

    /**
     * Returns squared Euclidean distance, e.g. offsets (3, 4, 0) give 25. A missing transform
     * yields infinity, which fails the 576 radius and sorts last.
     */
    private static double distance(Ref<EntityStore> a, Ref<EntityStore> b) {
        TransformComponent fromTransform = a.getStore().getComponent(a, TransformComponent.getComponentType());
        TransformComponent toTransform = b.getStore().getComponent(b, TransformComponent.getComponentType());
        if (fromTransform == null || toTransform == null) return Double.POSITIVE_INFINITY;
        Vector3d fromPos = fromTransform.getPosition();
        Vector3d toPos = toTransform.getPosition();
        double dx = fromPos.x - toPos.x;
        double dy = fromPos.y - toPos.y;
        double dz = fromPos.z - toPos.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Makes attacker and ally mutually hostile for 2.5 and locks the attacker on the ally. It runs
     * at start and on every tick pass that keeps the session open, so the short override keeps
     * being refreshed.
     */
    private static void engage(Session session, Store<EntityStore> store) {
        for (Ref<EntityStore> attacker : session.attackers()) {
            if (alive(attacker)) {
                WorldSupport.get(attacker, store).overrideAttitude(session.ally(), Attitude.HOSTILE, 2.5d);
                MarkedEntitySupport.get(attacker, store).setMarkedEntity("LockedTarget", session.ally());
                NPCEntity npc = store.getComponent(attacker, NPCEntity.getComponentType());
                // Only raid-role actors that are idling, searching or returning home are pushed
                // into RaidApproach; other states are left alone.
                if (npc != null && npc.getRoleName().startsWith("InfinityQuest_Raid_")) {
                    StateSupport state = StateSupport.get(attacker, store);
                    if (state != null && (state.getStateName().startsWith("Idle") ||
                        state.getStateName().startsWith("Search") ||
                        state.getStateName().startsWith("ReturnHome"))) {
                        state.setState(attacker, "RaidApproach", null, store);
                    }
                }
                TargetMemory memory = store.getComponent(attacker, TargetMemory.getComponentType());
                if (memory != null) memory.setClosestHostile(session.ally());
                WorldSupport support = WorldSupport.get(session.ally(), store);
                if (support != null) support.overrideAttitude(attacker, Attitude.HOSTILE, 2.5d);
            }
        }
    }

    /**
     * Launches due encounters, then decides for each session whether it continues, succeeds or
     * fails.
     */
    public static void tick(Store<EntityStore> store) {
        long now = System.currentTimeMillis();
        // With a last run at 10,000 ms, a call at 10,600 returns and one at 11,000 proceeds.
        if (now - checked.getOrDefault(store, 0L) < 1_000) return;
        checked.put(store, now);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            World world = store.getExternalData().getWorld();
            Map<String, Session> current = sessions.get(store);
            for (WorldEncounterService.Due event : WorldEncounterService.due(
                db, world.getWorldConfig().getUuid().toString(), now)) {
                // Quests already in a session are skipped; the rest are queued and re-validated by
                // start.
                if (current != null && current.containsKey(event.quest())) continue;
                world.execute(() -> start(event.player(), event.quest(), store));
            }
        } catch (SQLException failure) {
            System.err.println("[InfinityQuest] Relógio de ataques indisponível: " + failure.getMessage());
        }
        // Spawn cleanup runs even when the schedule query failed.
        RaidSpawner.cleanup(store);
        Map<String, Session> active = sessions.get(store);
        if (active == null || active.isEmpty()) return;
        Iterator<Session> iterator = active.values().iterator();
        while (iterator.hasNext()) {
            Session session = iterator.next();
            boolean finish = false;
            int defeated = 0;
            // A missing row or non-ACTIVE status means the encounter was closed elsewhere, so it
            // is released without a message. On an SQL error the session is kept and checked on
            // the next pass.
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
                 PreparedStatement query = db.prepareStatement(
                     "SELECT status FROM world_encounters WHERE quest_id=?")) {
                query.setString(1, session.quest());
                try (ResultSet rows = query.executeQuery()) {
                    finish = !rows.next() || !rows.getString(1).equals("ACTIVE");
                }
                defeated = KillQuestService.count(db, session.quest());
            } catch (SQLException failure) { continue; }
            // Entering the peaceful region, by the ally or any living attacker, ends the
            // encounter.
            if (!finish && ((alive(session.ally()) && EncounterPolicy.peaceful(session.ally())) ||
                session.attackers().stream().filter(BattleDirector::alive)
                    .anyMatch(EncounterPolicy::peaceful))) {
                fail(session.player(), session.quest(),
                    "O encontro alcançou a região pacífica de Gaia e foi encerrado.");
                finish = true;
            }
            // The ally is checked before the deadline, and the message depends on its state: alive
            // means time ran out, a valid but dead ref means it died, an invalid ref means it is
            // gone.
            if (!finish && (!alive(session.ally()) || now > session.deadline())) {
                fail(session.player(), session.quest(), alive(session.ally())
                    ? "O tempo de defesa terminou; a história seguirá por outro caminho."
                    : session.ally().isValid()
                        ? "O aliado morreu. Esta defesa falhou; a história precisa de outro caminho."
                        : "O aliado deixou de estar disponível. O encontro foi interrompido.");
                finish = true;
            }
            // All attackers gone while kills are short, e.g. required 3 and defeated 2, cannot be
            // confirmed as a defense.
            if (!finish && session.attackers().stream().noneMatch(BattleDirector::alive) &&
                defeated < session.required()) {
                fail(session.player(), session.quest(),
                    "Os agressores deixaram de estar disponíveis antes de confirmar a defesa. " +
                    "O encontro foi interrompido.");
                finish = true;
            }
            // Still running: refresh hostility and keep the session.
            if (!finish && defeated < session.required()) { engage(session, store); continue; }
            // Enough kills with no failure is a success; the player is told only when finish
            // reports true.
            if (!finish && WorldEncounterService.finish(session.player(), session.quest(), true,
                "Os agressores foram derrotados e o aliado sobreviveu.")) {
                NPCInteractionManager.falarComJogador(session.player(),
                    "Ataque repelido! Se você assumiu a defesa, volte ao solicitante para receber sua recompensa.");
            }
            // Every closed session is released and removed through the iterator, so the loop goes
            // on over the remaining entries.
            release(session, store); iterator.remove();
        }
    }

    /**
     * Undoes engage for each still-valid attacker. Attitudes are set back to neutral only while
     * the ally ref is valid, and target marks or memory are cleared only if they still point at
     * this ally, so other targets stay. Spawned actors are then queued for removal.
     */
    private static void release(Session session, Store<EntityStore> store) {
        for (Ref<EntityStore> attacker : session.attackers()) {
            if (!attacker.isValid()) continue;
            WorldSupport attitude = WorldSupport.get(attacker, store);
            if (attitude != null && session.ally().isValid())
                attitude.overrideAttitude(session.ally(), Attitude.NEUTRAL, 0.1d);
            if (session.ally().isValid()) {
                WorldSupport allyAttitude = WorldSupport.get(session.ally(), store);
                if (allyAttitude != null)
                    allyAttitude.overrideAttitude(attacker, Attitude.NEUTRAL, 0.1d);
            }
            MarkedEntitySupport marked = MarkedEntitySupport.get(attacker, store);
            if (marked != null && session.ally().equals(marked.getMarkedEntityRef("LockedTarget")))
                marked.setMarkedEntity("LockedTarget", null);
            TargetMemory memory = store.getComponent(attacker, TargetMemory.getComponentType());
            if (memory != null && session.ally().equals(memory.getClosestHostile()))
                memory.setClosestHostile(null);
        }
        if (!session.spawnedAttackers().isEmpty()) {
            store.getExternalData().getWorld().execute(() -> RaidSpawner.remove(store,
                session.spawnedAttackers()));
        }
    }

    /**
     * Drops in-memory state only; it neither releases entities nor changes the database.
     */
    public static void shutdown() {
        sessions.clear(); checked.clear(); retries.clear();
    }

    /**
     * Clears the retry window so nothing blocks a later start; the player hears the consequence
     * only when finish reports true.
     */
    private static void fail(String player, String quest, String consequence) {
        retries.remove(quest);
        if (WorldEncounterService.finish(player, quest, false, consequence))
            NPCInteractionManager.falarComJogador(player, consequence);
    }

    /**
     * Returns null when nothing blocks completion: for quests without a battle plan, or when the
     * ally's world is loaded and the ally is alive.
     */
    public static String completionError(QuestModel quest) {
        if (quest.getBattlePlan() == null) return null;
        Plan plan = quest.getBattlePlan();
        if (plan.attackers() == null || plan.attackers().isEmpty()) return "O encontro de defesa ainda não começou.";
        // The world UUID comes from the second colon-separated field of allyId, so an unloaded
        // world reads the same as a dead ally.
        String worldId = plan.allyId().split(":")[1];
        World world = Universe.get().getWorld(UUID.fromString(worldId));
        return world != null && alive(world.getEntityRef(UUID.fromString(
            plan.allyId().substring(plan.allyId().lastIndexOf(':') + 1)))) ? null :
            "O aliado não sobreviveu ou não está carregado. A defesa não pode ser confirmada.";
    }
    /**
     * True only if some session in the ally's own store guards this ally and still has a living
     * attacker.
     */
    static boolean hasActiveThreat(Ref<EntityStore> ally) {
        return sessions.getOrDefault(ally.getStore(), Map.of()).values().stream()
            .anyMatch(session -> session.ally.equals(ally) &&
                session.attackers.stream().anyMatch(BattleDirector::alive));
    }
}
