// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.protocol.packets.worldmap;

import com.hypixel.hytale.protocol.Position;

public class MarkerTransform {
    public Position position;

    public MarkerTransform(Position position) { this.position = position; }
}
