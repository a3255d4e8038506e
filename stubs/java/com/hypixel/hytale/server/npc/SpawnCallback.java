// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

/** Told of each NPC a spawn made. */
public interface SpawnCallback {
    void accept(NPCEntity npc, Ref<EntityStore> ref, Store<EntityStore> store);
}
