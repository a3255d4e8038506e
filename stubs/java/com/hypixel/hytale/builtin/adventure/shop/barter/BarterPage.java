// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.builtin.adventure.shop.barter;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The base game's barter page (its own document lies outside the plug-in). */
public class BarterPage extends CustomUIPage {
    private final BarterShopAsset shopAsset;

    public BarterPage(PlayerRef playerRef, BarterShopAsset shopAsset) {
        super(playerRef, CustomPageLifetime.CanDismiss);
        this.shopAsset = shopAsset;
    }

    @Override public void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events, Store<EntityStore> store) {
        commands.set("#Title", shopAsset.getId());
        for (BarterTrade trade : shopAsset.getTrades()) commands.append("#Trades", trade.getOutput().getItemId());
    }
}
