// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/** A page whose button data is decoded by its codec into T. */
public abstract class InteractiveCustomUIPage<T> extends CustomUIPage {
    private final BuilderCodec<T> codec;

    public InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        super(playerRef, lifetime);
        this.codec = codec;
    }

    public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);

    @Override public void handleData(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> data) {
        handleDataEvent(ref, store, codec.decode(data));
    }
}
