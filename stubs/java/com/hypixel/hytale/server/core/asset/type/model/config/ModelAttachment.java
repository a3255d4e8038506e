// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.asset.type.model.config;

public class ModelAttachment {
    public ModelAttachment(String model, String texture, String gradientSet, String gradientId, int weight) {}
}
