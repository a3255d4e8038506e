// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.npc.movement.controllers;

import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.npc.movement.Steering;
import org.joml.Vector3d;

/** Moves an NPC: its top speed, its collision box and outside pushes. */
public class MotionController {
    private final double maximumSpeed;
    private final Vector3d externalVelocity = new Vector3d();
    private final Box box = new Box(new Vector3d(-.3, 0, -.3), new Vector3d(.3, 1.8, .3));

    public MotionController(double maximumSpeed) { this.maximumSpeed = maximumSpeed; }

    public void clearExternalForces() { externalVelocity.set(0, 0, 0); }
    public Box getCollisionBoundingBox() { return box; }
    public double getMaximumSpeed() { return maximumSpeed; }
    public Vector3d getExternalVelocity() { return externalVelocity; }

    /** The velocity the steering asks for at this controller's speed. */
    public void estimateVelocity(Steering steering, Vector3d out) {
        if (!steering.hasTranslation()) out.set(0, 0, 0);
        else out.set(steering.getTranslation()).mul(maximumSpeed * steering.getSpeed());
    }

    public void requirePreciseMovement(Vector3d target) {}
}
