// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import org.joml.Vector3i;

/** An entity damages a block (mining progress). */
public class DamageBlockEvent extends CancellableEcsEvent {
    private final Vector3i targetBlock;

    public DamageBlockEvent(Vector3i targetBlock) { this.targetBlock = targetBlock; }

    public Vector3i getTargetBlock() { return targetBlock; }
}
