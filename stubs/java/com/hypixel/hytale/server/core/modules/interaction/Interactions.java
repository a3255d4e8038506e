// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.Map;

/** The root interaction an entity runs per interaction type, and its hint text key. */
public class Interactions implements Cloneable {
    private static final ComponentType<EntityStore, Interactions> TYPE = new ComponentType<>("Interactions", Interactions::new);
    private Map<InteractionType, String> ids = new EnumMap<>(InteractionType.class);
    private String hint;

    public static ComponentType<EntityStore, Interactions> getComponentType() { return TYPE; }

    public String getInteractionId(InteractionType type) { return ids.get(type); }
    public void setInteractionId(InteractionType type, String id) { ids.put(type, id); }
    public void removeInteractionId(InteractionType type) { ids.remove(type); }
    public String getInteractionHint() { return hint; }
    public void setInteractionHint(String hint) { this.hint = hint; }
    public boolean isEmpty() { return ids.isEmpty() && hint == null; }

    @Override public Object clone() {
        Interactions copy = new Interactions();
        copy.ids = new EnumMap<>(ids);
        copy.hint = hint;
        return copy;
    }
}
