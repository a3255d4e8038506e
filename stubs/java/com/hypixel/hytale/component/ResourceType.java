// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component;

import java.util.function.Function;

/** Names a per-store resource; the store makes it on first use. */
public class ResourceType<ECS, R> {
    final Function<Store<ECS>, R> factory;

    public ResourceType(Function<Store<ECS>, R> factory) { this.factory = factory; }
}
