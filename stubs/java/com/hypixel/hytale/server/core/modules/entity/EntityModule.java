// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * One shared instance gives a spatial resource type that maps each store ref to its
 * TransformComponent position, else null.
 */
public class EntityModule {
    private static final EntityModule INSTANCE = new EntityModule();
    private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> networkSendable =
            new ResourceType<>(store -> new SpatialResource<>(store::getRefs, ref -> {
                TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
                return transform == null ? null : transform.getPosition();
            }));

    public static EntityModule get() { return INSTANCE; }

    public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getNetworkSendableSpatialResourceType() {
        return networkSendable;
    }
}
