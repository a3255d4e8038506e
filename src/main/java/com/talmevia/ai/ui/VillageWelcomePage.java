/*
 * Shows a welcome message from a village NPC with a single close button. The message explains how
 * to talk to residents, take quests and read the ? and ! markers. The constructor derives the NPC
 * key once and registers the conversation under it. onDismiss releases that same key, so the two
 * calls stay paired.
 */
package com.talmevia.ai.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.ai.NpcConversationService;
import com.talmevia.ai.NpcIdentity;

public final class VillageWelcomePage extends InteractiveCustomUIPage<VillageWelcomePage.Event> {
    /**
     * Computed once from the NPC reference in the constructor; the page keeps this key and not the
     * reference itself.
     */
    private final String npcId;
    /**
     * Display name supplied by the caller, used both as the header and inside the greeting text.
     */
    private final String name;

    public VillageWelcomePage(PlayerRef player, Ref<EntityStore> npc, String name) {
        super(player, CustomPageLifetime.CanDismiss, Event.CODEC);
        this.npcId = NpcIdentity.key(npc);
        this.name = name;
        // Registers the conversation and attaches this page under the same key that onDismiss
        // later passes to closed.
        NpcConversationService.begin(player, npc, this.npcId);
        NpcConversationService.attach(player, this.npcId, this);
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events, Store<EntityStore> store) {
        commands.append("VillageWelcome.ui");
        commands.set("#Npc.Text", this.name);
        commands.set(
                "#Description.Text",
                "Seja bem-vindo à nossa vila! Sou " + this.name
                        + ". Aqui vivem os moradores que você encontrará pelo caminho.\n\n"
                        + "Converse com eles usando F: alguns têm uma loja, outros podem pedir sua ajuda. "
                        + "Se aceitar uma missão, acompanhe o objetivo no diário e volte ao morador para receber a recompensa.\n\n"
                        + "O símbolo ? indica uma missão em andamento; ! significa que ela está pronta para entregar. "
                        + "Fique à vontade para conhecer o lugar!");
        // This is the only binding: #Close sends Action=Close, the one value that handleDataEvent
        // acts on.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Close", EventData.of("Action", "Close"));
    }

    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, Event data) {
        // Comparing from the literal means a null action, such as event data without the Action
        // key, does not throw; any other value is ignored.
        if ("Close".equals(data.action)) {
            this.close();
        }
    }

    @Override
    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
        NpcConversationService.closed(this.playerRef, this.npcId, this);
    }

    public static final class Event {
        public String action;

        /**
         * Maps the Action key of incoming event data onto the action field and back.
         */
        public static final BuilderCodec<Event> CODEC = BuilderCodec.builder(Event.class, Event::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (event, value) -> event.action = value, event -> event.action)
                .add()
                .build();
    }
}
