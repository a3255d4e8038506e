// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class BoundingBox {
    private static final ComponentType<EntityStore, BoundingBox> TYPE = new ComponentType<>("BoundingBox", null);
    private final Box box;

    public BoundingBox(Box box) { this.box = box; }

    public static ComponentType<EntityStore, BoundingBox> getComponentType() { return TYPE; }

    public Box getBoundingBox() { return box; }
}
