// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class InventoryComponent {
    public static final Object HOTBAR_FIRST = "HOTBAR_FIRST";

    private InventoryComponent() {}

    public static CombinedItemContainer getCombined(Store<EntityStore> store, Ref<EntityStore> ref, Object order) {
        Player player = store.getComponent(ref, Player.getComponentType());
        return player == null ? new CombinedItemContainer() : player.getInventory().getCombinedHotbarFirst();
    }
}
