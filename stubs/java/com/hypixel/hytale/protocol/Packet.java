// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.protocol;

/** A packet from a client. */
public interface Packet {
}
