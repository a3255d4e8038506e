// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/** Sees each packet a player sends; true blocks it. */
public interface InboundPacketHandler {
    boolean test(PlayerRef player, Packet packet);
}
