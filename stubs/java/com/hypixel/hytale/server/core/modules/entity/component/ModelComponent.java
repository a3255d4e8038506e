// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class ModelComponent {
    private static final ComponentType<EntityStore, ModelComponent> TYPE = new ComponentType<>("ModelComponent", null);
    private final Model model;

    public ModelComponent(Model model) { this.model = model; }

    public static ComponentType<EntityStore, ModelComponent> getComponentType() { return TYPE; }

    public Model getModel() { return model; }

    /** The model's eye height, 1.6 without a model or a number there. */
    public static double getEyeHeight(Ref<EntityStore> ref, Store<EntityStore> store) {
        ModelComponent component = store.getComponent(ref, TYPE);
        return component != null && component.model.getEyeHeight() instanceof Number height ? height.doubleValue() : 1.6;
    }
}
