// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component.system;

public abstract class CancellableEcsEvent extends EcsEvent {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
}
