// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;

import java.util.LinkedHashMap;
import java.util.Map;

/** The world map's points of interest by id. */
public class WorldMapManager {
    private final Map<String, MapMarker> points = new LinkedHashMap<>();

    public Map<String, MapMarker> getPointsOfInterest() { return points; }
}
