// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PlayerReadyEvent {
    private final Ref<EntityStore> playerRef;

    public PlayerReadyEvent(Ref<EntityStore> playerRef) { this.playerRef = playerRef; }

    public Ref<EntityStore> getPlayerRef() { return playerRef; }
}
