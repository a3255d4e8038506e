// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.asset.type.attitude;

public enum Attitude { HOSTILE, NEUTRAL, FRIENDLY, IGNORE, REVERED }
