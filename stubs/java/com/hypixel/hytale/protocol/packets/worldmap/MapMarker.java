// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.protocol.packets.worldmap;

public class MapMarker {
    public String markerImage;
    public MarkerTransform transform;

    public MapMarker(String markerImage, MarkerTransform transform) {
        this.markerImage = markerImage;
        this.transform = transform;
    }
}
