// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.npc.movement;

import org.joml.Vector3d;

/** What an NPC's body or head is asked to do this tick: move along a direction, turn. */
public class Steering {
    private Vector3d translation;
    private double relativeSpeed = 1;
    private double maxDistance = Double.NaN;
    private float yaw;
    private float pitch;
    private double turnSpeed;

    public void clearMaxDistance() { maxDistance = Double.NaN; }
    public void clearMaxDistanceComponentSelector() {}
    public void clearTranslation() { translation = null; }
    public boolean hasTranslation() { return translation != null; }
    public void setMaxDistance(double maxDistance) { this.maxDistance = maxDistance; }
    public double getMaxDistance() { return maxDistance; }

    public Steering setTranslation(double x, double y, double z) {
        translation = new Vector3d(x, y, z);
        return this;
    }

    public Steering setTranslationRelativeSpeed(double speed) {
        relativeSpeed = speed;
        return this;
    }

    public double getSpeed() { return relativeSpeed; }
    public Vector3d getTranslation() { return translation; }

    public Steering setYaw(float yaw) {
        this.yaw = yaw;
        return this;
    }

    public Steering setPitch(float pitch) {
        this.pitch = pitch;
        return this;
    }

    public Steering setRelativeTurnSpeed(double speed) {
        turnSpeed = speed;
        return this;
    }
}
