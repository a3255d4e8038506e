// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component.dependency;

public class SystemDependency<ECS> extends Dependency<ECS> {
    public SystemDependency(Order order, Class<?> system) { super(order); }
}
