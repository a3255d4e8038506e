// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Damage {
    private final DamageSource source;

    public Damage(DamageSource source) { this.source = source; }

    public DamageSource getSource() { return source; }

    /** Damage dealt by an entity. */
    public static class EntitySource extends DamageSource {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) { this.ref = ref; }

        public Ref<EntityStore> getRef() { return ref; }
    }
}
