// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.math.shape;

import org.joml.Vector3d;

public class Box {
    public Vector3d min;
    public Vector3d max;

    public Box(Vector3d min, Vector3d max) {
        this.min = min;
        this.max = max;
    }

    public Vector3d getMin() { return min; }
    public Vector3d getMax() { return max; }
}
