// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

/** Who typed a command. */
public interface CommandSender {
    UUID getUuid();
    void sendMessage(Message message);
}
