// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component.dependency;

public class SystemGroupDependency<ECS> extends Dependency<ECS> {
    public SystemGroupDependency(Order order, Object group) { super(order); }
}
