// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.npc.entities;

/** The largest hit an NPC has taken and dealt. */
public class DamageData {
    private double maxDamageSuffered;
    private double maxDamageInflicted;

    public double getMaxDamageSuffered() { return maxDamageSuffered; }
    public double getMaxDamageInflicted() { return maxDamageInflicted; }
}
