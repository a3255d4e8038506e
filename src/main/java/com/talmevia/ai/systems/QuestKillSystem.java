/*
 * Reacts when a DeathComponent is added to an NPC entity. Any NPC death with death info and a UUID
 * is recorded as a battle death in the current world. When the damage came from an entity in the
 * same store that is a player, the NPC's role is classified and, if it gets a category, counted as
 * that player's kill, tagged with the world UUID.
 */
package com.talmevia.ai.systems;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.talmevia.ai.KillQuestService;

public final class QuestKillSystem extends DeathSystems.OnDeathSystem {

    @Override
    public Query<EntityStore> getQuery() { return NPCEntity.getComponentType(); }

    @Override
    public void onComponentAdded(Ref<EntityStore> ref, DeathComponent death,
                                 Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
        var damage = death.getDeathInfo();
        UUIDComponent battleVictim = store.getComponent(ref, UUIDComponent.getComponentType());
        // This record does not depend on the damage source, so deaths not caused by an entity
        // count here too.
        if (damage != null && battleVictim != null)
            KillQuestService.recordBattleDeath(battleVictim.getUuid().toString(),
                    store.getExternalData().getWorld().getWorldConfig().getUuid().toString());
        if (!(damage != null && damage.getSource() instanceof Damage.EntitySource source)) return;
        Ref<EntityStore> killer = source.getRef();
        // Killers that are removed or in another store are ignored, because their components
        // cannot be read from this store.
        if (killer == null || !killer.isValid() || killer.getStore() != store) return;

        PlayerRef player = store.getComponent(killer, PlayerRef.getComponentType());
        UUIDComponent victimId = store.getComponent(ref, UUIDComponent.getComponentType());
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        if (player == null || victimId == null || npc == null) return;

        var category = KillQuestService.classify(npc.getRoleName());
        // Roles that classify maps to null are not counted as kills.
        if (category != null) KillQuestService.recordKill(
                player.getUuid().toString(), victimId.getUuid().toString(), category,
                store.getExternalData().getWorld().getWorldConfig().getUuid().toString());
    }
}
