/*
 * Each tick, for every entity with both Player and PlayerRef, this system looks at the custom page
 * the player has open. If it is already a QuestShopPage, the page is asked to refresh itself. If
 * it is exactly the native BarterPage, the private shop asset is read by reflection. The asset id
 * is turned into a race, and the player's quest trade benefits for this world and race give a
 * discount percentage. When that discount is non-zero, a command-buffer task swaps the barter page
 * for a QuestShopPage built from the same asset.
 */
package com.talmevia.ai.systems;

import com.hypixel.hytale.builtin.adventure.shop.barter.BarterPage;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterShopAsset;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.ai.NpcClassifier;
import com.talmevia.ai.QuestDiscount;
import com.talmevia.ai.QuestTradeBenefits;
import com.talmevia.ai.ui.QuestShopPage;

import java.lang.reflect.Field;

public final class QuestShopSystem extends EntityTickingSystem<EntityStore> {
    /**
     * Resolved once when the class loads. A null value disables the barter replacement path in
     * tick for the life of the server.
     */
    private static final Field SHOP_ASSET = findShopAsset();

    private static Field findShopAsset() {
        try {
            Field field = BarterPage.class.getDeclaredField("shopAsset");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException incompatible) {
            System.err.println("[InfinityQuest] Native barter page API changed; quest shop discounts unavailable.");
            return null;
        }
    }

    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(Player.getComponentType(), PlayerRef.getComponentType());
    }

    @Override
    public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
            CommandBuffer<EntityStore> buffer) {
        Player player = chunk.getComponent(index, Player.getComponentType());
        PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
        CustomUIPage page = player.getPageManager().getCustomPage();
        // An already-replaced page only refreshes and returns early, so the discount lookup below
        // does not reopen it on every tick.
        if (page instanceof QuestShopPage shop) {
            shop.refreshIfNeeded(chunk.getReferenceTo(index), store);
            return;
        }
        // The exact-class comparison skips subclasses of BarterPage. Only the plain native page is
        // considered.
        if (page == null || page.getClass() != BarterPage.class || SHOP_ASSET == null) {
            return;
        }
        try {
            BarterShopAsset asset = (BarterShopAsset) SHOP_ASSET.get(page);
            if (asset == null) return;
            String race = NpcClassifier.race(asset.getId());
            String world = store.getExternalData().getWorld().getWorldConfig().getUuid().toString();
            int discount = QuestDiscount.percent(
                    QuestTradeBenefits.read(playerRef.getUuid().toString(), world, race),
                    System.currentTimeMillis());
            // With a zero discount the native barter page stays as it is.
            if (discount == 0) return;
            Ref<EntityStore> ref = chunk.getReferenceTo(index);
            // The swap runs later through the command buffer. By then the entity may have been
            // removed or the player may have opened another page, so both are checked again before
            // replacing.
            buffer.run(accessor -> {
                if (ref.isValid() && player.getPageManager().getCustomPage() == page) {
                    player.getPageManager().openCustomPage(ref, store, new QuestShopPage(playerRef, asset, world, race));
                }
            });
        } catch (IllegalAccessException ignored) {
        }
    }
}
