// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component.spatial;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import org.joml.Vector3d;

public class SpatialStructure<T> {
    private final Supplier<Collection<T>> items;
    private final Function<T, Vector3d> position;

    SpatialStructure(Supplier<Collection<T>> items, Function<T, Vector3d> position) {
        this.items = items;
        this.position = position;
    }

    public void collect(Vector3d center, double radius, List<T> out) {
        for (T item : items.get()) {
            Vector3d p = position.apply(item);
            if (p != null && p.distanceSquared(center) <= radius * radius) out.add(item);
        }
    }

    public void collectBox(Vector3d min, Vector3d max, List<T> out) {
        for (T item : items.get()) {
            Vector3d p = position.apply(item);
            if (p != null && p.x >= min.x && p.y >= min.y && p.z >= min.z && p.x <= max.x && p.y <= max.y && p.z <= max.z) out.add(item);
        }
    }
}
