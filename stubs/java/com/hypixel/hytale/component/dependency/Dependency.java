// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component.dependency;

/** An ordering constraint between systems (kept, not enforced: systems run in registration order). */
public abstract class Dependency<ECS> {
    private final Order order;

    protected Dependency(Order order) { this.order = order; }

    public Order getOrder() { return order; }
}
