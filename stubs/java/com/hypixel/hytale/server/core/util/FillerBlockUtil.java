// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.util;

/** A filler cell packs its offset to the base block: x, y and z, ten signed bits each. */
public final class FillerBlockUtil {
    private FillerBlockUtil() {}

    public static int unpackX(int filler) { return filler << 22 >> 22; }
    public static int unpackY(int filler) { return filler << 12 >> 22; }
    public static int unpackZ(int filler) { return filler << 2 >> 22; }
}
