// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.math.vector;

/** Pitch and yaw in radians (a roll is taken and not kept). */
public class Rotation3f {
    private final float pitch;
    private final float yaw;

    public Rotation3f() { this(0, 0, 0); }

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
    }

    /** The rotation that looks along the direction (dx, dy, dz). */
    public static Rotation3f lookAt(double dx, double dy, double dz) {
        float yaw = (float) Math.atan2(-dx, -dz);
        float pitch = (float) Math.atan2(dy, Math.sqrt(dx * dx + dz * dz));
        return new Rotation3f(pitch, yaw, 0);
    }

    public float pitch() { return pitch; }
    public float yaw() { return yaw; }
}
