package com.talmevia.ai;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.standin.Console;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** Test helper: the plug-in started on the stand-in console in a clean working directory. */
final class Host {
    final Console console;

    private Host(Console console) { this.console = console; }

    static Host start() throws Exception {
        for (String stale : List.of("hytale_ai_quests.db", "worlds", "mods")) delete(Path.of(stale));
        return new Host(Console.start(Path.of(".")));
    }

    private static void delete(Path path) throws Exception {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    Host run(String... lines) {
        for (String line : lines) console.run(line);
        return this;
    }

    Store<EntityStore> store() { return console.world().getEntityStore().getStore(); }
    PlayerRef player() { return console.player(); }
    String uuid() { return player().getUuid().toString(); }
    List<String> chat() { return player().getChat(); }
    String lastChat() { return chat().isEmpty() ? "" : chat().getLast(); }

    /** The chat lines sent while these console lines ran; a chapter's attack may be announced after a completion. */
    List<String> said(String... lines) {
        int before = chat().size();
        run(lines);
        return console.world().call(() -> List.copyOf(chat().subList(before, chat().size())));
    }

    CustomUIPage page() {
        return console.world().call(() -> store().getComponent(player().getReference(), Player.getComponentType()).getPageManager().getCustomPage());
    }

    String pageName() { CustomUIPage page = page(); return page == null ? null : page.getClass().getSimpleName(); }

    /** The network id of the NPC of that role nearest to x, z. */
    String npc(String role, double x, double z) {
        return console.world().call(() -> {
            Ref<EntityStore> best = null;
            double bestDistance = Double.MAX_VALUE;
            for (Ref<EntityStore> ref : store().matching(NPCEntity.getComponentType())) {
                if (!role.equals(store().getComponent(ref, NPCEntity.getComponentType()).getRoleName())) continue;
                var p = store().getComponent(ref, TransformComponent.getComponentType()).getPosition();
                double d = (p.x - x) * (p.x - x) + (p.z - z) * (p.z - z);
                if (d < bestDistance) { best = ref; bestDistance = d; }
            }
            return best == null ? null : String.valueOf(best.getIndex());
        });
    }

    Ref<EntityStore> ref(String networkId) {
        return console.world().call(() -> store().getExternalData().getRefFromNetworkId(Integer.parseInt(networkId)));
    }

    /** The character key (iq:world:uuid) of an NPC. */
    String key(String networkId) { return console.world().call(() -> NpcIdentity.key(ref(networkId))); }

    /** Ticks at about thirty ticks a second (villages keep real-time deadlines) until the value shows. */
    <T> T tickUntil(int seconds, Supplier<T> value) throws InterruptedException {
        long start = System.nanoTime(), end = start + seconds * 1_000_000_000L;
        T v = null;
        for (int step = 1; System.nanoTime() < end; step++) {
            console.world().call(() -> { for (int i = 0; i < 6; i++) console.world().tick(); return null; });
            v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(Math.max(0, (start + step * 200_000_000L - System.nanoTime()) / 1_000_000L));
        }
        return v;
    }

    /** Waits up to ten seconds for a value that is not null or false. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.nanoTime() > end) return v;
            Thread.sleep(50);
        }
    }

    /** Asks the NPC for quests, declining other kinds, until one of the action is offered; accepts it. */
    DatabaseManager.JournalQuest accept(String npc, String action) throws Exception {
        for (int attempt = 0; attempt < 6; attempt++) {
            run("tick 40", "use " + npc);
            Host.await(() -> "OfferPage".equals(pageName()));
            var offered = quests().stream().filter(q -> q.status().equals("PENDING_ACCEPTANCE")).findFirst().orElseThrow();
            boolean match = switch (action) {
                case "KILL" -> offered.killObjective() != null && "KILL".equals(offered.killObjective().type());
                case "TALK_TO_ALLY" -> offered.socialObjective() != null;
                case "DEFEND_ALLY" -> offered.killObjective() != null && "DEFEND_ALLY".equals(offered.killObjective().type());
                default -> offered.objective() != null;
            };
            if (match) run("click #Accept"); else run("click #Decline", "close");
            if (match) return quests().stream().filter(q -> q.questId().equals(offered.questId())).findFirst().orElseThrow();
        }
        throw new AssertionError("no " + action + " quest offered");
    }

    List<DatabaseManager.JournalQuest> quests() { return DatabaseManager.listarMissoesDoDiario(uuid()); }
}
