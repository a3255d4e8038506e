/*
 * Runs once per NPC entity each tick. It hands the entity to the village welcome and growth
 * services, halts its walking while NpcConversationService says it should wait, and then lets
 * VillageGrowthService guard its site using the frame time.
 */
package com.talmevia.ai.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.systems.AvoidanceSystem;
import com.hypixel.hytale.server.npc.systems.RoleSystems;
import com.hypixel.hytale.server.npc.systems.SteeringSystem;
import com.talmevia.ai.NpcConversationService;
import com.talmevia.ai.VillageGrowthService;
import com.talmevia.ai.VillageWelcomeService;

import java.util.Set;

public final class NpcConversationSystem extends EntityTickingSystem<EntityStore> {
    @Override public Query<EntityStore> getQuery() { return NPCEntity.getComponentType(); }
    /**
     * Running after the behaviour and avoidance systems and before steering places the stop call
     * between the role's movement choice and the steering step.
     */
    @Override public Set<Dependency<EntityStore>> getDependencies() {
        return Set.of(
                new SystemDependency<>(Order.AFTER, RoleSystems.BehaviourTickSystem.class),
                new SystemDependency<>(Order.AFTER, AvoidanceSystem.class),
                new SystemDependency<>(Order.BEFORE, SteeringSystem.class));
    }

    @Override
    public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
        NPCEntity npc = chunk.getComponent(index, NPCEntity.getComponentType());
        VillageWelcomeService.tick(chunk.getReferenceTo(index), store);
        VillageGrowthService.tick(chunk.getReferenceTo(index), store, commandBuffer);
        // Needs both the NPC component and its role, because the body steering to stop comes from
        // the role.
        if (npc != null && npc.getRole() != null && NpcConversationService.shouldWait(chunk.getReferenceTo(index), store)) {
            NpcConversationService.stopWalking(npc.getRole().getBodySteering());
        }
        // Runs for every NPC, whether it is waiting or not.
        VillageGrowthService.guardSite(chunk.getReferenceTo(index), store, dt);
    }
}
