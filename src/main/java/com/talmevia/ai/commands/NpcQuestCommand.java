/*
 * Registers the npcquest command with seven subcommands. talk, accept and decline take a string
 * argument and pass it with the sender's UUID to the mod core singleton. complete, village,
 * journal and help are player commands that also receive the player's entity store, ref and world.
 * complete shows the message returned by material delivery, village describes the nearby village
 * from the player's position, journal opens the quest journal UI, and help prints fixed rule
 * lines. Each handler finishes its work before returning.
 */
package com.talmevia.ai.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.ai.CollectionQuestService;
import com.talmevia.ai.HytaleModCore;
import com.talmevia.ai.NpcNames;
import com.talmevia.ai.VillageGrowthService;
import com.talmevia.ai.ui.QuestJournalUI;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NpcQuestCommand extends AbstractCommandCollection {

    /**
     * Registers all subcommands in the constructor, so they exist as soon as the collection is
     * built.
     */
    public NpcQuestCommand(String name, String description) {
        super(name, description);
        addSubCommand(new TalkSubCommand());
        addSubCommand(new AcceptSubCommand());
        addSubCommand(new DeclineSubCommand());
        addSubCommand(new CompleteSubCommand());
        addSubCommand(new JournalSubCommand());
        addSubCommand(new VillageSubCommand());
        addSubCommand(new HelpSubCommand());
    }

    /**
     * Static entry point that the journal subcommand also uses; it opens the journal UI for the
     * given player.
     */
    public static void processarComandoDiario(PlayerRef player) {
        QuestJournalUI.abrir(player);
    }

    /**
     * A plain AbstractCommand that needs only the sender's UUID, not the player's entity or world.
     */
    private static class TalkSubCommand extends AbstractCommand {
        private final RequiredArg<String> npcIdArg = withRequiredArg("npcId", "ID do NPC", ArgTypes.STRING);

        TalkSubCommand() {
            super("talk", "Testa a interação com um NPC do Infinity Quest");
        }

        @Nullable
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            // The raw id is forwarded unchecked; NpcNames.display only formats the reply.
            String npcId = npcIdArg.get(context);
            String playerUuid = context.sender().getUuid().toString();
            HytaleModCore.getInstance().onPlayerInteractWithNPC(playerUuid, npcId);
            // This confirmation is sent whatever onPlayerInteractWithNPC did.
            context.sender().sendMessage(Message.raw("Consultando as missões de " + NpcNames.display(npcId) + "."));
            // All work happens synchronously, so an already completed future is returned.
            return CompletableFuture.completedFuture(null);
        }
    }

    private static class AcceptSubCommand extends AbstractCommand {
        private final RequiredArg<String> questIdArg = withRequiredArg("questId", "ID da missão", ArgTypes.STRING);

        AcceptSubCommand() {
            super("accept", "Aceita uma missão pendente");
        }

        @Nullable
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            String questId = questIdArg.get(context);
            String playerUuid = context.sender().getUuid().toString();
            // This handler sends no reply; any feedback comes from onPlayerAcceptQuest.
            HytaleModCore.getInstance().onPlayerAcceptQuest(playerUuid, questId);
            return CompletableFuture.completedFuture(null);
        }
    }

    private static class DeclineSubCommand extends AbstractCommand {
        private final RequiredArg<String> questIdArg = withRequiredArg("questId", "ID da missão", ArgTypes.STRING);

        DeclineSubCommand() {
            super("decline", "Recusa uma missão pendente");
        }

        @Nullable
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            String questId = questIdArg.get(context);
            String playerUuid = context.sender().getUuid().toString();
            // Like accept, it sends no reply; the mod core handles any message.
            HytaleModCore.getInstance().onPlayerDeclineQuest(playerUuid, questId);
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * A player command because delivery needs the PlayerRef, presumably to read the carried
     * materials.
     */
    private static class CompleteSubCommand extends AbstractPlayerCommand {
        private final RequiredArg<String> npcIdArg = withRequiredArg("npcId", "ID do NPC", ArgTypes.STRING);
        private final RequiredArg<String> questIdArg = withRequiredArg("questId", "ID da missão", ArgTypes.STRING);

        CompleteSubCommand() {
            super("complete", "Entrega os materiais de uma missão ao NPC próximo");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            String npcId = npcIdArg.get(context);
            String questId = questIdArg.get(context);
            // deliver returns the text to show, whether delivery succeeded or failed.
            context.sendMessage(Message.raw(CollectionQuestService.deliver(player, npcId, questId)));
        }
    }

    private static class HelpSubCommand extends AbstractPlayerCommand {
        HelpSubCommand() {
            super("help", "Explica os controles e as regras do InfinityQuest");
        }

        @Override
        protected void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
            // Each line is sent as its own message with the same prefix.
            for (String line : new String[] {
                    "Controles: use Interagir (F por padrão) perto de um NPC elegível sem loja. Sua tecla remapeada também funciona.",
                    "Diário: /npcquest journal ou o botão Diário de missões. Vila: /npcquest village. Não há atalho J próprio.",
                    "Aceitar inicia sua participação. Recusar encerra a oferta. Depois/Esc fecha a janela e mantém a missão salva.",
                    "Cumpra o objetivo e volte ao NPC indicado para concluir. Coleta usa os materiais que você carrega; abates comuns exigem mortes atribuídas a você.",
                    "Ataques de defesa anunciados seguem mesmo se você recusar, escolher Depois ou cancelar. Acontecem no mundo compartilhado, em áreas carregadas.",
                    "Aceite enquanto o ataque estiver em aberto. Vitória exige o aliado vivo e os agressores derrotados; conclua junto ao solicitante para receber a recompensa.",
                    "? indica oferta ou missão em andamento; ! indica objetivo cumprido, ainda aguardando conclusão. Seu diário e marcadores são pessoais.",
                    "Vilas Kweebec e Feran recebem defensores armados nativos até o limite local de 2, chegando a 4 com prosperidade. Reposição após morte espera 20 minutos reais. Outros povos mantêm suas defesas existentes.",
                    "Cancelar mantém a reputação no Hytale, mas a decisão fica na memória. Eventos do mundo podem influenciar as próximas histórias mesmo sem participação.",
                    "Moradores constroem casas com camas conforme a população, mantendo uma casa de reserva. Novos moradores chegam gradualmente às casas prontas e iluminadas. Consulte /npcquest village.",
                    "Desconto: 5% por conclusão, até 25%, por 30 minutos reais nas lojas de troca do povo ajudado neste mundo. Cada custo permanece no mínimo em 1."
            }) context.sendMessage(Message.raw("[InfinityQuest] " + line));
        }
    }

    private static class VillageSubCommand extends AbstractPlayerCommand {
        VillageSubCommand() {
            super("village", "Mostra a prosperidade e as construções da vila próxima");
        }

        @Override
        protected void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef player, World world) {
            // When the player has no transform, the command sends nothing.
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform != null) {
                // Passes only the horizontal x and z coordinates; height is ignored.
                context.sendMessage(Message.raw(VillageGrowthService.describe(
                        world,
                        transform.getPosition().x,
                        transform.getPosition().z)));
            }
        }
    }

    private static class JournalSubCommand extends AbstractPlayerCommand {
        JournalSubCommand() {
            super("journal", "Abre a interface visual do Diário de Missões");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
            // Routes through the shared static method instead of opening the UI directly.
            NpcQuestCommand.processarComandoDiario(player);
        }
    }
}
