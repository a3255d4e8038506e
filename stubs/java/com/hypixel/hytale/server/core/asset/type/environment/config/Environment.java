// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.asset.type.environment.config;

import com.hypixel.hytale.assetstore.map.AssetMap;

public class Environment {
    public static final Environment UNKNOWN = new Environment();
    private static final AssetMap<String, Environment> ASSETS = AssetMap.load("environments", Environment.class, Environment::getId);
    private String id = "Unknown";

    public static AssetMap<String, Environment> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
}
