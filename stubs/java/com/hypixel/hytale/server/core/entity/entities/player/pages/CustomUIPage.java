// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/** A page shown to one player; the page manager that opened it sends its updates. */
public abstract class CustomUIPage {
    protected PlayerRef playerRef;
    protected CustomPageLifetime lifetime;
    PageManager manager;

    protected CustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events, Store<EntityStore> store);

    /** A button press with the data its binding sends. */
    public void handleData(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> data) {}

    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {}

    protected void close() { if (manager != null) manager.closed(this); }

    protected void rebuild() { if (manager != null) manager.rebuild(this); }

    protected void sendUpdate() { sendUpdate(new UICommandBuilder(), null, false); }

    protected void sendUpdate(UICommandBuilder commands, boolean clear) { sendUpdate(commands, null, clear); }

    protected void sendUpdate(UICommandBuilder commands, UIEventBuilder events, boolean clear) {
        if (manager != null) manager.update(this, commands, events, clear);
    }
}
