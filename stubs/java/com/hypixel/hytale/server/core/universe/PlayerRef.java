// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A connected player: name, UUID, world and entity; chat lines sent to it are printed and kept. */
public class PlayerRef implements CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>("PlayerRef", null);
    private final UUID uuid;
    private final String username;
    private UUID worldUuid;
    private Ref<EntityStore> reference;
    private final List<String> chat = new ArrayList<>();

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    @Override public UUID getUuid() { return uuid; }
    public String getUsername() { return username; }
    public UUID getWorldUuid() { return worldUuid; }
    public Ref<EntityStore> getReference() { return reference; }

    public void setReference(Ref<EntityStore> reference, UUID worldUuid) {
        this.reference = reference;
        this.worldUuid = worldUuid;
    }

    @Override public void sendMessage(Message message) {
        String line = message.toString();
        chat.add(line);
        System.out.println("[chat " + username + "] " + line);
    }

    /** Every chat line this player has been sent. */
    public List<String> getChat() { return chat; }
}
