// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component.dependency;

/** An ordering constraint between systems (not enforced: systems run in registration order). */
public abstract class Dependency<ECS> {
    protected Dependency(Order order) {}
}
