// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Added to an entity when it dies. */
public class DeathComponent {
    private static final ComponentType<EntityStore, DeathComponent> TYPE = new ComponentType<>("DeathComponent", null);
    private final Damage deathInfo;

    public DeathComponent(Damage deathInfo) { this.deathInfo = deathInfo; }

    public static ComponentType<EntityStore, DeathComponent> getComponentType() { return TYPE; }

    public Damage getDeathInfo() { return deathInfo; }
}
