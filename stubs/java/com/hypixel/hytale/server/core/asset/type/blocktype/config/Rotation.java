// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public enum Rotation {
    None, Ninety, OneEighty, TwoSeventy;

    public static final Rotation[] NORMAL = values();
}
