// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.npc.systems;

public final class RoleSystems {
    private RoleSystems() {}

    /** The system that runs NPC behaviour each tick. */
    public static class BehaviourTickSystem {
    }
}
