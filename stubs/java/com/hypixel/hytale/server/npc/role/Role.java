// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.npc.role;

import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.role.support.StateSupport;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;
import com.hypixel.hytale.server.npc.util.IAnnotatedComponent;

/** A spawned NPC's role: its steering, motion, instructions and supports. */
public class Role {
    private final Steering bodySteering = new Steering();
    private final Steering headSteering = new Steering();
    private final MotionController motion;
    private final IAnnotatedComponent interactionInstruction;
    private final IAnnotatedComponent rootInstruction;
    final WorldSupport worldSupport;
    final MarkedEntitySupport markedEntitySupport = new MarkedEntitySupport();
    final StateSupport stateSupport;

    public Role(RoleData data) {
        this.motion = new MotionController(data.speed);
        this.interactionInstruction = data.instruction();
        this.rootInstruction = null;
        this.worldSupport = new WorldSupport(data.attitude);
        this.stateSupport = new StateSupport(data.states);
    }

    public Steering getBodySteering() { return bodySteering; }
    public Steering getHeadSteering() { return headSteering; }
    public MotionController getActiveMotionController() { return motion; }
    public IAnnotatedComponent getInteractionInstruction() { return interactionInstruction; }
    public IAnnotatedComponent getRootInstruction() { return rootInstruction; }
    public WorldSupport worldSupport() { return worldSupport; }
    public MarkedEntitySupport markedEntitySupport() { return markedEntitySupport; }
    public StateSupport stateSupport() { return stateSupport; }
}
