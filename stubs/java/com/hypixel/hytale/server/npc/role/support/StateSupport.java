// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.List;

/** An NPC's behaviour state, one of its role's states. */
public class StateSupport {
    private final List<String> states;
    private String state;

    public StateSupport(List<String> states) {
        this.states = states;
        this.state = states.getFirst();
    }

    public static StateSupport get(Ref<EntityStore> ref, Store<EntityStore> store) {
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        return npc == null ? null : npc.getRole().stateSupport();
    }

    public String getStateName() { return state; }

    public void setState(Ref<EntityStore> ref, String state, String subState, Store<EntityStore> store) {
        if (!states.contains(state)) throw new IllegalArgumentException("Role has no state " + state);
        this.state = state;
    }
}
