// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import org.joml.Vector3i;

/** Yaw, pitch and roll in quarter turns; index packs them as yaw + 4 * pitch + 16 * roll. */
public record RotationTuple(Rotation yaw, Rotation pitch, Rotation roll) {
    public static RotationTuple of(Rotation yaw, Rotation pitch, Rotation roll) { return new RotationTuple(yaw, pitch, roll); }

    public int index() { return yaw.ordinal() + 4 * pitch.ordinal() + 16 * roll.ordinal(); }

    /** Turns the vector about the y axis by the yaw (counter-clockwise seen from above). */
    public Vector3i applyRotationTo(Vector3i v) {
        for (int i = 0; i < yaw.ordinal(); i++) {
            int x = v.x;
            v.x = v.z;
            v.z = -x;
        }
        return v;
    }
}
