// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The player entity component: pages, inventory, view radius in chunks. */
public class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>("Player", null);
    private final PageManager pageManager = new PageManager();
    private final Inventory inventory = new Inventory();
    private int viewRadius = 6;

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public PageManager getPageManager() { return pageManager; }
    public Inventory getInventory() { return inventory; }
    public int getViewRadius() { return viewRadius; }
}
