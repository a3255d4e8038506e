// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component.spatial;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Supplier;
import org.joml.Vector3d;

/** Entities with a position, looked up by distance or box. */
public class SpatialResource<T, ECS> {
    private final SpatialStructure<T> structure;

    public SpatialResource(Supplier<Collection<T>> items, Function<T, Vector3d> position) {
        this.structure = new SpatialStructure<>(items, position);
    }

    public SpatialStructure<T> getSpatialStructure() { return structure; }
}
