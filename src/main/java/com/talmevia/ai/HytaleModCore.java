/*
 * Plugin entry point that wires the quest engine into the server and keeps the online player
 * registry. setup publishes the singleton, starts the AI service and database, then registers the
 * command, event listeners and entity systems; shutdown stops the services and clears the
 * registry. The onPlayer methods give other code one entry point that logs each action, passes it
 * to NPCInteractionManager, and contains any exception. Other services read players through
 * getOnlinePlayers and getPlayerByUuid.
 */
package com.talmevia.ai;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.talmevia.ai.commands.NpcQuestCommand;
import com.talmevia.ai.interactions.TalkToNpcInteraction;
import com.talmevia.ai.systems.NpcConversationSystem;
import com.talmevia.ai.systems.ProximityQuestSystem;
import com.talmevia.ai.systems.QuestKillSystem;
import com.talmevia.ai.systems.QuestNameMarkerSystem;
import com.talmevia.ai.systems.QuestShopSystem;
import com.talmevia.ai.systems.VillagePlayerEditSystems;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HytaleModCore extends JavaPlugin {
    /**
     * Set only in setup, so getInstance returns null before the server calls it.
     */
    private static HytaleModCore instance;
    // Online players keyed by UUID
    private final Map<String, PlayerRef> onlinePlayers = new ConcurrentHashMap<>();

    public HytaleModCore(JavaPluginInit init) {
        super(init);
    }

    public static HytaleModCore getInstance() {
        return instance;
    }

    /**
     * Re-tracking a UUID replaces the earlier PlayerRef for that key.
     */
    public void trackPlayerOnline(PlayerRef player) {
        this.onlinePlayers.put(player.getUuid().toString(), player);
    }

    /**
     * Also drops conversation and welcome state for the player, so a rejoin starts those fresh.
     */
    public void untrackPlayerOnline(PlayerRef player) {
        this.onlinePlayers.remove(player.getUuid().toString());
        NpcConversationService.forgetPlayer(player.getUuid().toString());
        VillageWelcomeService.forgetPlayer(player.getUuid().toString());
    }

    /**
     * A live view of the map values, so it reflects later joins and leaves rather than a snapshot.
     */
    public Collection<PlayerRef> getOnlinePlayers() {
        return this.onlinePlayers.values();
    }

    public PlayerRef getPlayerByUuid(String uuid) {
        return this.onlinePlayers.get(uuid);
    }

    @Override
    public void setup() {
        // Assigned first so that code run by the following steps can already reach the plugin
        // through getInstance.
        instance = this;
        // These two calls sit outside the guarded steps below, so an exception from either leaves
        // setup before the database or commands are set up.
        TalkToNpcInteraction.register(this);
        AIService.initialize(getDataDirectory());
        System.out.println("[InfinityQuest] Inicializando o motor de missões por IA...");

        // 1. Initialize SQLite database
        try {
            DatabaseManager.initializeDatabase();
            System.out.println("[InfinityQuest] Banco de dados SQLite carregado com sucesso!");
        } catch (Exception e) {
            System.err.println("[InfinityQuest] Erro ao iniciar o SQLite: " + e.getMessage());
        }

        // 2. Register slash commands
        try {
            getCommandRegistry().registerCommand(
                    new NpcQuestCommand("npcquest", "Comandos de missões por IA")
            );
            System.out.println("[InfinityQuest] Comando /npcquest registrado com sucesso!");
        } catch (Exception e) {
            System.err.println("[InfinityQuest] Erro ao registrar comando: " + e.getMessage());
        }

        // 3. Register event listeners (NpcQuestEvents)
        try {
            NpcQuestEvents.register(this);
            System.out.println("[InfinityQuest] Ouvinte de eventos NpcQuestEvents ativado!");
        } catch (Exception e) {
            System.err.println("[InfinityQuest] Erro ao ativar ouvintes de evento: " + e.getMessage());
        }

        // 4. Register entity systems
        try {
            // All systems share one try block, so an exception in any registration skips the ones
            // after it.
            ComponentType<EntityStore, NPCEntity> npcType = NPCEntity.getComponentType();
            getEntityStoreRegistry().registerSystem(new ProximityQuestSystem(npcType));
            getEntityStoreRegistry().registerSystem(new NpcConversationSystem());
            getEntityStoreRegistry().registerSystem(new QuestNameMarkerSystem());
            getEntityStoreRegistry().registerSystem(new QuestKillSystem());
            getEntityStoreRegistry().registerSystem(new QuestShopSystem());
            getEntityStoreRegistry().registerSystem(new VillagePlayerEditSystems.Place());
            getEntityStoreRegistry().registerSystem(new VillagePlayerEditSystems.Break());
            getEntityStoreRegistry().registerSystem(new VillagePlayerEditSystems.Damage());
            getEntityStoreRegistry().registerSystem(new VillagePlayerEditSystems.Use());
            getEntityStoreRegistry().registerSystem(new VillagePlayerEditSystems.Used());
            System.out.println("[InfinityQuest] ProximityQuestSystem ativado!");
        } catch (Exception e) {
            System.err.println("[InfinityQuest] Erro ao ativar ProximityQuestSystem: " + e.getMessage());
        }

        System.out.println("[InfinityQuest] Plugin InfinityQuest ativado e pronto no servidor!");
    }

    @Override
    protected void shutdown() {
        com.talmevia.ai.NpcConversationService.shutdown();
        com.talmevia.ai.VillageWelcomeService.shutdown();
        com.talmevia.ai.VillageGrowthService.shutdown();
        com.talmevia.ai.VillageGuardService.shutdown();
        com.talmevia.ai.BattleDirector.shutdown();
        com.talmevia.ai.SocialQuestMarkers.shutdown();
        com.talmevia.ai.NpcPersonalNames.shutdown();
        com.talmevia.ai.NpcQuestEvents.shutdown();
        com.talmevia.ai.QuestDraftService.shutdown();
        NPCInteractionManager.shutdown();
        com.talmevia.ai.AIService.shutdown();
        onlinePlayers.clear();
    }

    // Called when a player interacts with an NPC
    public void onPlayerInteractWithNPC(String playerUuid, String npcId) {
        System.out.println("[InfinityQuest] Interação detectada: Player " + playerUuid + " com NPC " + npcId);
        try {
            NPCInteractionManager.interagirComNPC(playerUuid, npcId);
        } catch (Exception e) {
            System.err.println("[InfinityQuest] Erro ao processar interação: " + e.getMessage());
        }
    }

    // Called when a player completes a quest
    public void onPlayerCompleteQuest(String playerUuid, String npcId, String questId) {
        System.out.println("[InfinityQuest] Conclusão de missão: Player " + playerUuid + ", Quest " + questId);
        try {
            NPCInteractionManager.concluirMissao(playerUuid, npcId, questId);
        } catch (Exception e) {
            System.err.println("[InfinityQuest] Erro ao concluir missão: " + e.getMessage());
        }
    }

    // Called when a player accepts a quest
    public void onPlayerAcceptQuest(String playerUuid, String questId) {
        System.out.println("[InfinityQuest] Aceite de missão: Player " + playerUuid + ", Quest " + questId);
        try {
            NPCInteractionManager.aceitarMissao(playerUuid, questId);
        } catch (Exception e) {
            System.err.println("[InfinityQuest] Erro ao aceitar missão: " + e.getMessage());
        }
    }

    // Called when a player declines a quest
    public void onPlayerDeclineQuest(String playerUuid, String questId) {
        System.out.println("[InfinityQuest] Recusa de missão: Player " + playerUuid + ", Quest " + questId);
        try {
            NPCInteractionManager.recusarMissao(playerUuid, questId);
        } catch (Exception e) {
            System.err.println("[InfinityQuest] Erro ao recusar missão: " + e.getMessage());
        }
    }
}
