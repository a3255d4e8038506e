// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PacketAdapters {
    private static final List<PacketFilter> INBOUND = new CopyOnWriteArrayList<>();

    private PacketAdapters() {}

    public static PacketFilter registerInbound(InboundPacketHandler handler) {
        PacketFilter filter = new PacketFilter(handler);
        INBOUND.add(filter);
        return filter;
    }

    public static void deregisterInbound(PacketFilter filter) { INBOUND.remove(filter); }

    public static int inboundCount() { return INBOUND.size(); }

    /** Passes a player's packet through the filters; true when one blocked it. */
    public static boolean handleInbound(PlayerRef player, Packet packet) {
        for (PacketFilter filter : INBOUND) if (filter.handler.test(player, packet)) return true;
        return false;
    }
}
