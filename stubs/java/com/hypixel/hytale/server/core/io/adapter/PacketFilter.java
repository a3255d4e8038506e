// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.io.adapter;

/** A registered inbound packet handler, kept to deregister it. */
public class PacketFilter {
    final InboundPacketHandler handler;

    PacketFilter(InboundPacketHandler handler) { this.handler = handler; }
}
