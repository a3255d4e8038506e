// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterPage;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterShopAsset;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interaction.InteractionChainData;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChain;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChains;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.spawning.SpawnTestResult;
import org.joml.Vector3d;
import org.joml.Vector3i;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in server's console, the program's start: loads the plug-in named by manifest.json,
 * sets it up and starts it in one flat world, then runs the host's part for each line read.
 */
public final class Console {
    private final World world;
    private final JavaPlugin plugin;
    private PlayerRef player;

    private Console(World world, JavaPlugin plugin) {
        this.world = world;
        this.plugin = plugin;
    }

    public static void main(String[] args) throws Exception {
        Console console = start(Path.of("."));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("[console] ready; type a line (quit to stop)");
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (!console.run(line)) break;
        }
        console.quit();
    }

    /** Reads the manifest, builds its Main class with its data directory, then sets it up and starts it. */
    public static Console start(Path directory) throws Exception {
        JsonObject manifest;
        try (InputStream in = Console.class.getResourceAsStream("/manifest.json")) {
            if (in == null) throw new IllegalStateException("No manifest.json on the classpath");
            manifest = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String name = manifest.get("Name").getAsString();
        World world = new World("default", UUID.nameUUIDFromBytes("world:default".getBytes(StandardCharsets.UTF_8)),
                directory.resolve("worlds/default"));
        Universe.get().addWorld(world);
        JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(directory.resolve("mods").resolve(name)));
        System.out.println("[console] loading " + manifest.get("Group").getAsString() + ":" + name + " " + manifest.get("Version").getAsString());
        plugin.setupPlugin();
        plugin.startPlugin();
        return new Console(world, plugin);
    }

    public World world() { return world; }
    public PlayerRef player() { return player; }

    /** Runs one console line on the world thread and waits for the plug-in's work to settle; false on quit. */
    public boolean run(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("quit")) return false;
        try {
            world.call(() -> {
                verb(line.trim(), w);
                return null;
            });
        } catch (RuntimeException failure) {
            System.out.println("[console] " + failure.getMessage());
        }
        // A tick's own work is done when the call returns; other lines wait for the plug-in's
        // threads to go quiet.
        world.settle(w[0].equals("tick") ? 0 : 300, 10_000);
        return true;
    }

    /** Shuts the plug-in down. */
    public void quit() {
        world.call(() -> {
            plugin.shutdownPlugin();
            return null;
        });
        System.out.println("[console] plug-in shut down");
    }

    private Store<EntityStore> store() { return world.getEntityStore().getStore(); }

    private void verb(String line, String[] w) {
        if (line.startsWith("/")) {
            plugin.getCommandRegistry().run(needPlayer(), line);
            return;
        }
        switch (w[0]) {
            case "join" -> join(w[1]);
            case "leave" -> {
                PlayerRef leaving = needPlayer();
                JavaPlugin.events().dispatch(new PlayerDisconnectEvent(leaving));
                store().removeEntity(leaving.getReference(), RemoveReason.REMOVE);
                player = null;
                System.out.println("[console] " + leaving.getUsername() + " left");
            }
            case "spawn" -> {
                SpawnTestResult result = NPCPlugin.get().spawnNPCWithSpaceValidation(store(), w[1], null,
                        new Vector3d(d(w[2]), d(w[3]), d(w[4])), new Rotation3f(), null);
                if (result != SpawnTestResult.TEST_OK) System.out.println("[console] spawn failed: " + result);
            }
            case "npcs" -> npcs();
            case "tp" -> {
                store().getComponent(needPlayer().getReference(), TransformComponent.getComponentType())
                        .getPosition().set(d(w[1]), d(w[2]), d(w[3]));
                System.out.println("[console] " + player.getUsername() + " at " + w[1] + " " + w[2] + " " + w[3]);
            }
            case "use" -> use(npc(w[1]));
            case "click" -> {
                String selector = line.substring("click".length()).trim();
                if (!page().click(selector)) System.out.println("[console] no button " + selector + " on the open page");
            }
            case "close" -> page().dismiss();
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) world.tick();
            }
            case "time" -> {
                WorldTimeResource clock = store().getResource(WorldTimeResource.getResourceType());
                clock.setHour(d(w[1]));
                System.out.println("[console] time " + clock.getGameDateTime());
            }
            case "kill" -> {
                Ref<EntityStore> target = npc(w[1]);
                store().putComponent(target, DeathComponent.getComponentType(),
                        new DeathComponent(new Damage(new Damage.EntitySource(needPlayer().getReference()))));
                System.out.println("[console] #" + target.getIndex() + " killed");
            }
            case "give" -> {
                ItemStack stack = new ItemStack(w[1], Integer.parseInt(w[2]));
                if (!inventory().addItemStack(stack, true, false, true).succeeded()) System.out.println("[console] inventory full");
                else System.out.println("[console] gave " + stack);
            }
            case "inv" -> {
                ItemContainer items = inventory();
                for (short slot = 0; slot < items.getCapacity(); slot++) {
                    if (!ItemStack.isEmpty(items.getItemStack(slot))) System.out.println("  [" + slot + "] " + items.getItemStack(slot));
                }
            }
            case "place" -> place(i(w[1]), i(w[2]), i(w[3]), w[4]);
            case "break" -> breakBlock(i(w[1]), i(w[2]), i(w[3]));
            case "useblock" -> useBlock(i(w[1]), i(w[2]), i(w[3]));
            case "block" -> {
                WorldChunk chunk = world.chunkAt(i(w[1]), i(w[3]));
                BlockType type = chunk.getBlockType(i(w[1]), i(w[2]), i(w[3]));
                System.out.println("[block] " + w[1] + " " + w[2] + " " + w[3] + " " + (type == null ? "?" : type.getId())
                        + " rotation " + chunk.getRotationIndex(i(w[1]), i(w[2]), i(w[3])));
            }
            case "shop" -> {
                BarterShopAsset asset = BarterShopAsset.getAssetMap().getAsset(w[1]);
                if (asset == null) throw new IllegalArgumentException("no barter shop " + w[1]);
                page().openCustomPage(needPlayer().getReference(), store(), new BarterPage(player, asset));
            }
            default -> System.out.println("[console] unknown line: " + line);
        }
    }

    private void join(String name) {
        PlayerRef joined = new PlayerRef(UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8)), name);
        Holder<EntityStore> holder = new Holder<EntityStore>()
                .putComponent(Player.getComponentType(), new Player())
                .putComponent(PlayerRef.getComponentType(), joined)
                .putComponent(UUIDComponent.getComponentType(), new UUIDComponent(joined.getUuid()))
                .putComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0.5, WorldChunk.GROUND + 1, 0.5)))
                .putComponent(EntityTrackerSystems.EntityViewer.getComponentType(), new EntityTrackerSystems.EntityViewer());
        Ref<EntityStore> ref = world.addEntity(holder);
        joined.setReference(ref, world.getWorldConfig().getUuid());
        player = joined;
        System.out.println("[console] " + name + " joined as #" + ref.getIndex());
        JavaPlugin.events().dispatch(new PlayerReadyEvent(ref));
    }

    /** F on an NPC: the Use packet goes through the inbound filters, then the NPC's bound root interaction runs. */
    private void use(Ref<EntityStore> target) {
        PlayerRef user = needPlayer();
        SyncInteractionChain chain = new SyncInteractionChain();
        chain.initial = true;
        chain.interactionType = InteractionType.Use;
        chain.data = new InteractionChainData();
        chain.data.entityId = target.getIndex();
        SyncInteractionChains packet = new SyncInteractionChains();
        packet.updates = new SyncInteractionChain[]{chain};
        PacketAdapters.handleInbound(user, packet);
        Interactions interactions = store().getComponent(target, Interactions.getComponentType());
        String rootId = interactions == null ? null : interactions.getInteractionId(InteractionType.Use);
        RootInteraction root = rootId == null ? null : RootInteraction.getAssetMap().getAsset(rootId);
        if (root == null) {
            System.out.println("[console] #" + target.getIndex() + " has no Use interaction");
            return;
        }
        root.run(InteractionType.Use, new InteractionContext(user.getReference(), target));
    }

    private void npcs() {
        for (Ref<EntityStore> ref : store().matching(NPCEntity.getComponentType())) {
            NPCEntity npc = store().getComponent(ref, NPCEntity.getComponentType());
            Vector3d p = store().getComponent(ref, TransformComponent.getComponentType()).getPosition();
            Nameplate plate = store().getComponent(ref, Nameplate.getComponentType());
            ActiveAnimationComponent animations = store().getComponent(ref, ActiveAnimationComponent.getComponentType());
            System.out.printf("  #%d %s at %.1f %.1f %.1f%s%s%n", ref.getIndex(), npc.getRoleName(), p.x, p.y, p.z,
                    plate == null ? "" : " \"" + plate.getText() + "\"",
                    animations == null ? "" : " " + String.join(",", java.util.Arrays.stream(animations.getActiveAnimations())
                            .filter(a -> a != null).toList()));
        }
    }

    private void place(int x, int y, int z, String block) {
        BlockType type = BlockType.getAssetMap().getAsset(block);
        if (type == null) throw new IllegalArgumentException("no block " + block);
        PlaceBlockEvent event = new PlaceBlockEvent(new Vector3i(x, y, z));
        store().invoke(needPlayer().getReference(), event);
        if (event.isCancelled()) { System.out.println("[console] place cancelled"); return; }
        world.chunkAt(x, z).setBlock(x, y, z, BlockType.getAssetMap().getIndex(block), type, 0, 0, 0);
        System.out.println("[block] " + x + " " + y + " " + z + " " + block + " placed");
    }

    private void breakBlock(int x, int y, int z) {
        DamageBlockEvent damage = new DamageBlockEvent(new Vector3i(x, y, z));
        store().invoke(needPlayer().getReference(), damage);
        BreakBlockEvent event = new BreakBlockEvent(new Vector3i(x, y, z));
        if (!damage.isCancelled()) store().invoke(player.getReference(), event);
        if (damage.isCancelled() || event.isCancelled()) {
            System.out.println("[console] break cancelled");
            return;
        }
        world.chunkAt(x, z).setBlock(x, y, z, 0, BlockType.getAssetMap().getAsset(0), 0, 0, 0);
        System.out.println("[block] " + x + " " + y + " " + z + " broken");
    }

    /** Uses a block: a block with states turns to its next state (a door opens or closes); others do nothing. */
    private void useBlock(int x, int y, int z) {
        WorldChunk chunk = world.chunkAt(x, z);
        BlockType type = chunk.getBlockType(x, y, z);
        UseBlockEvent.Pre pre = new UseBlockEvent.Pre(new Vector3i(x, y, z));
        store().invoke(needPlayer().getReference(), pre);
        if (pre.isCancelled()) { System.out.println("[console] use cancelled"); return; }
        Map<String, String> states = type == null ? null : type.getStates();
        if (states != null && states.size() > 1) {
            java.util.List<String> order = java.util.List.copyOf(states.values());
            String next = order.get((order.indexOf(type.getId()) + 1) % order.size());
            chunk.setBlock(x, y, z, BlockType.getAssetMap().getIndex(next), BlockType.getAssetMap().getAsset(next),
                    chunk.getRotationIndex(x, y, z), 0, 0);
            System.out.println("[block] " + x + " " + y + " " + z + " now " + next);
        } else System.out.println("[block] " + x + " " + y + " " + z + " used, unchanged");
        store().invoke(player.getReference(), new UseBlockEvent.Post());
    }

    private PlayerRef needPlayer() {
        if (player == null) throw new IllegalStateException("no player: join <name> first");
        return player;
    }

    private com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager page() {
        return store().getComponent(needPlayer().getReference(), Player.getComponentType()).getPageManager();
    }

    private ItemContainer inventory() {
        return store().getComponent(needPlayer().getReference(), Player.getComponentType()).getInventory().getCombinedHotbarFirst();
    }

    /** An NPC by network id, or the nearest NPC of a role. */
    private Ref<EntityStore> npc(String key) {
        for (Ref<EntityStore> ref : store().matching(NPCEntity.getComponentType())) {
            if (key.equals(String.valueOf(ref.getIndex()))) return ref;
        }
        Vector3d at = store().getComponent(needPlayer().getReference(), TransformComponent.getComponentType()).getPosition();
        Ref<EntityStore> best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Ref<EntityStore> ref : store().matching(NPCEntity.getComponentType())) {
            if (!key.equals(store().getComponent(ref, NPCEntity.getComponentType()).getRoleName())) continue;
            double distance = store().getComponent(ref, TransformComponent.getComponentType()).getPosition().distanceSquared(at);
            if (distance < bestDistance) { best = ref; bestDistance = distance; }
        }
        if (best == null) throw new IllegalArgumentException("no NPC " + key);
        return best;
    }

    private static double d(String s) { return Double.parseDouble(s); }
    private static int i(String s) { return Integer.parseInt(s); }
}
