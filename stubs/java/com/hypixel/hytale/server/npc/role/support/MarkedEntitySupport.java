// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.HashMap;
import java.util.Map;

/** Entities an NPC has marked, by slot name. */
public class MarkedEntitySupport {
    private final Map<String, Ref<EntityStore>> marked = new HashMap<>();

    public static MarkedEntitySupport get(Ref<EntityStore> ref, Store<EntityStore> store) {
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        return npc == null ? null : npc.getRole().markedEntitySupport();
    }

    public Ref<EntityStore> getMarkedEntityRef(String slot) { return marked.get(slot); }

    public void setMarkedEntity(String slot, Ref<EntityStore> ref) {
        if (ref == null) marked.remove(slot);
        else marked.put(slot, ref);
    }
}
