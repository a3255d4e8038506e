// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class SoundUtil {
    private SoundUtil() {}

    public static void playSoundEvent3d(int sound, SoundCategory category, double x, double y, double z, float volume, int pitch,
                                        ComponentAccessor<EntityStore> accessor) {
        System.out.println("[sound] " + sound + " " + category + " at " + x + " " + y + " " + z);
    }
}
