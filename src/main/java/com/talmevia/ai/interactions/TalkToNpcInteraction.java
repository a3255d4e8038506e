/*
 * Binds a server-side talk action to NPCs and runs it when a player uses one. needsBinding and
 * withoutBinding compare an entity's Interactions component with ROOT_ID in the Use slot and with
 * HINT, so callers can add or strip this binding. register adds CODEC to the Interaction codec
 * registry under INTERACTION_ID. firstRun passes a player's use of an NPC to
 * NpcQuestEvents.interact.
 */
package com.talmevia.ai.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.talmevia.ai.HytaleModCore;
import com.talmevia.ai.NpcQuestEvents;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TalkToNpcInteraction extends SimpleInstantInteraction {

    public static final String INTERACTION_ID = "hytale_ai:talk_to_npc";
    public static final String ROOT_ID = "InfinityQuest_Talk";
    public static final String HINT = "server.interactionHints.infinityQuestTalk";

    /**
     * Returns true when either part of the binding is absent, so a component with the right Use id
     * but a different hint still counts as unbound.
     */
    public static boolean needsBinding(@Nullable Interactions interactions) {
        return interactions == null
                || !ROOT_ID.equals(interactions.getInteractionId(InteractionType.Use))
                || !HINT.equals(interactions.getInteractionHint());
    }

    public static @Nullable Interactions withoutBinding(@Nullable Interactions interactions) {
        if (interactions == null) return null;
        boolean ownAction = ROOT_ID.equals(interactions.getInteractionId(InteractionType.Use));
        boolean ownHint = HINT.equals(interactions.getInteractionHint());
        // Returning the same instance when nothing matches lets callers detect "no change" by
        // comparing references.
        if (!ownAction && !ownHint) return interactions;

        // Edits a clone, so the stored component is never changed in place. Only the matching
        // parts are cleared: with Use set to ROOT_ID and a foreign hint, the hint stays and only
        // Use is removed.
        Interactions restored = (Interactions) interactions.clone();
        if (ownAction) restored.removeInteractionId(InteractionType.Use);
        if (ownHint) restored.setInteractionHint(null);
        return restored;
    }

    public static final BuilderCodec<TalkToNpcInteraction> CODEC = BuilderCodec.builder(
            TalkToNpcInteraction.class,
            TalkToNpcInteraction::new,
            SimpleInstantInteraction.CODEC
    ).build();

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        Ref<EntityStore> playerEntity = context.getEntity();
        Ref<EntityStore> target = context.getTargetEntity();

        if (playerEntity == null || target == null) return;

        var store = playerEntity.getStore();
        PlayerRef player = store.getComponent(playerEntity, PlayerRef.getComponentType());
        NPCEntity npc = target.getStore().getComponent(target, NPCEntity.getComponentType());
        // Only a player acting on an NPC reaches the quest handler; any other pair of entities
        // ends here with no effect.
        if (player == null || npc == null) return;

        NpcQuestEvents.interact(player, target);
    }

    public static void register(HytaleModCore plugin) {
        plugin.getCodecRegistry(Interaction.CODEC).register(
                INTERACTION_ID,
                TalkToNpcInteraction.class,
                CODEC
        );
        plugin.getLogger().atInfo().log("[HytaleMod] TalkToNpcInteraction registered.");
    }
}
