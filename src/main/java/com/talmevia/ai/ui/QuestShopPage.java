/*
 * Barter shop page that lists a shop asset's trades with a quest-based discount for this player,
 * world and race. render rebuilds the list from the shop state's resolved trades and
 * DiscountBarter quotes, records the shown quotes in displayed by trade index, and increments
 * revision. Buy buttons send "revision:index"; handleDataEvent rejects stale revisions, quotes the
 * trade again and compares it with what was shown before calling DiscountBarter.buy on the
 * player's inventory. refreshIfNeeded runs at most about once a second and redraws the whole list
 * only when the quotes differ; otherwise it updates just the discount text.
 */
package com.talmevia.ai.ui;

import com.hypixel.hytale.builtin.adventure.shop.barter.BarterItemStack;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterShopAsset;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterShopState;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterTrade;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.ai.DiscountBarter;
import com.talmevia.ai.QuestDiscount;
import com.talmevia.ai.QuestTradeBenefits;
import com.talmevia.ai.RaceReputation;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public final class QuestShopPage extends InteractiveCustomUIPage<QuestShopPage.Event> {

    public static final class Event {
        public static final BuilderCodec<Event> CODEC = BuilderCodec.builder(Event.class, Event::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (event, value) -> event.action = value, event -> event.action)
                .add().build();
        private String action;
    }

    private final BarterShopAsset asset;
    private final String world;
    private final String race;
    /**
     * Keyed by trade index, not row position. If trades 0, 1 and 2 exist and quote 1 is null,
     * displayed holds 0 and 2, shown as rows 0 and 1, and the buttons carry indices 0 and 2.
     */
    private final Map<Integer, DiscountBarter.Quote> displayed = new HashMap<>();
    /**
     * Wall-clock milliseconds before which refreshIfNeeded does nothing.
     */
    private long nextRefresh;
    /**
     * Incremented on every render; a buy action that carries an older value is treated as stale.
     */
    private int revision;
    private String feedback = "Cada clique compra uma unidade da oferta. Esc para fechar.";

    public QuestShopPage(PlayerRef player, BarterShopAsset asset, String world, String race) {
        super(player, CustomPageLifetime.CanDismissOrCloseThroughInteraction, Event.CODEC);
        this.asset = asset;
        this.world = world;
        this.race = race;
    }

    private QuestDiscount.Grant benefit() {
        return QuestTradeBenefits.read(playerRef.getUuid().toString(), world, race);
    }

    private Instant time(Store<EntityStore> store) {
        return store.getResource(WorldTimeResource.getResourceType()).getGameTime();
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events,
                      Store<EntityStore> store) {
        commands.append("QuestShop.ui");
        commands.set("#Title.Text", Message.translation(asset.getDisplayNameKey()));
        render(commands, events, store);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#Refresh", EventData.of("Action", "refresh"));
    }

    /**
     * Two clocks are used: wall-clock time for the discount percent and description, and world
     * game time for resolving trades and quotes.
     */
    private void render(UICommandBuilder commands, UIEventBuilder events, Store<EntityStore> store) {
        long now = System.currentTimeMillis();
        var grant = benefit();
        int percent = QuestDiscount.percent(grant, now);
        commands.set("#Discount.Text", RaceReputation.label(race) + " · "
                + QuestDiscount.description(grant, now));
        commands.set("#Feedback.Text", feedback);
        // The list and displayed are cleared before the state lookup, so a missing shop state
        // leaves an empty list instead of stale rows.
        commands.clear("#TradeList");
        displayed.clear();
        revision++;

        var state = BarterShopState.get();
        if (state == null) return;
        Instant time = time(store);
        BarterTrade[] trades = state.getResolvedTrades(asset, time);
        for (int i = 0; i < trades.length; i++) {
            var quote = DiscountBarter.quote(asset, i, percent, time);
            if (quote == null) continue;
            // The row number counts only the quotes shown so far, which keeps the selectors
            // contiguous when a trade is skipped.
            int row = displayed.size();
            displayed.put(i, quote);
            commands.append("#TradeList", "QuestShopRow.ui");
            String selector = "#TradeList[" + row + "]";
            BarterItemStack output = quote.trade().getOutput();
            commands.set(selector + " #OutputIcon.ItemId", output.getItemId());
            commands.set(selector + " #Output.Text", Message.raw(output.getQuantity() + "x ")
                    .insert(itemName(output.getItemId())));

            Message cost = Message.raw("Preço: ");
            boolean first = true;
            // Inputs are joined with " + " in the map's iteration order; for inputs of 2 A and 1 B
            // with stock 5 this reads "Preço: 2x A + 1x B · Estoque: 5".
            for (var input : quote.input().entrySet()) {
                if (!first) cost.insert(Message.raw(" + "));
                cost.insert(Message.raw(input.getValue() + "x "))
                        .insert(itemName(input.getKey()));
                first = false;
            }
            cost.insert(Message.raw(" · Estoque: " + quote.stock()));
            commands.set(selector + " #Cost.Text", cost);
            commands.set(selector + " #Buy.Disabled", quote.stock() <= 0);
            // The action carries the render revision so clicks on an outdated list are rejected
            events.addEventBinding(CustomUIEventBindingType.Activating, selector + " #Buy",
                    EventData.of("Action", revision + ":" + i));
        }
        nextRefresh = now + 1_000L;
    }

    private static Message itemName(String id) {
        var item = Item.getAssetMap().getAsset(id);
        return item == null ? Message.raw("Item indisponível") : item.getTranslationMessage();
    }

    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, Event event) {
        if (event.action == null) return;
        // Every action except refresh is treated as a buy; refresh falls through to the final
        // redraw.
        if (!"refresh".equals(event.action)) {
            final int index;
            try {
                String[] parts = event.action.split(":", 2);
                // With action "3:1" while revision is 4, the click came from an older list, so the
                // page shows a warning and redraws. An action with no colon is handled the same
                // way, while an unparsable number is dropped with no redraw.
                if (parts.length != 2 || Integer.parseInt(parts[0]) != revision) {
                    feedback = "A oferta foi atualizada. Confira o preço e clique novamente.";
                    refresh(ref, store);
                    return;
                }
                index = Integer.parseInt(parts[1]);
            } catch (NumberFormatException ignored) {
                return;
            }

            var old = displayed.get(index);
            // An index that was not shown in the current list is ignored.
            if (old == null) return;
            int percent = QuestDiscount.percent(benefit(), System.currentTimeMillis());
            Instant now = time(store);
            var current = DiscountBarter.quote(asset, index, percent, now);
            // The purchase goes ahead only if the fresh quote uses the same trade object and the
            // same input map as the displayed one; any other change forces a redraw before the
            // player can pay.
            if (current == null || old.trade() != current.trade() || !old.input().equals(current.input())) {
                feedback = "Os preços ou o estoque mudaram. Confira a oferta atualizada e clique novamente.";
                refresh(ref, store);
                return;
            }
            // Payment and delivery use the player's combined inventory, with the hotbar first.
            CombinedItemContainer inventory = InventoryComponent.getCombined(store, ref,
                    InventoryComponent.HOTBAR_FIRST);
            feedback = switch (DiscountBarter.buy(asset, index, percent, now, inventory)) {
                case BOUGHT -> "Compra concluída.";
                case INSUFFICIENT_ITEMS -> "Faltam itens para pagar esta oferta.";
                case INVENTORY_FULL -> "Libere espaço no inventário para receber sua compra.";
                case UNAVAILABLE -> "Oferta indisponível. Confira o estoque atualizado.";
            };
        }
        // Redraws after each handled purchase so stock and prices update; the new revision
        // invalidates buttons from the previous list.
        refresh(ref, store);
    }

    /**
     * The time check runs on the caller's thread and the quote work on the world thread. Inside
     * the task, nothing happens unless this page is still the player's open custom page.
     */
    public void refreshIfNeeded(Ref<EntityStore> ref, Store<EntityStore> store) {
        if (System.currentTimeMillis() < nextRefresh) return;
        store.getExternalData().getWorld().execute(() -> {
            if (!ref.isValid()) return;
            Player entity = store.getComponent(ref, Player.getComponentType());
            if (entity == null || entity.getPageManager().getCustomPage() != this) return;
            long now = System.currentTimeMillis();
            var grant = benefit();
            int percent = QuestDiscount.percent(grant, now);
            BarterShopState state = BarterShopState.get();
            if (state == null) return;
            Instant time = time(store);
            BarterTrade[] trades = state.getResolvedTrades(asset, time);
            Map<Integer, DiscountBarter.Quote> current = new HashMap<>();
            for (int i = 0; i < trades.length; i++) {
                var quote = DiscountBarter.quote(asset, i, percent, time);
                if (quote != null) current.put(i, quote);
            }
            // A change in any quote rebuilds the list and bumps revision. Otherwise only the
            // discount text is sent, and revision stays the same, so buy clicks already in flight
            // remain valid.
            if (!current.equals(displayed)) {
                refresh(ref, store);
                return;
            }

            var commands = new UICommandBuilder();
            commands.set("#Discount.Text", RaceReputation.label(race) + " · " + QuestDiscount.description(grant, now));
            sendUpdate(commands, false);
        });
        // Set right after queueing, so repeated calls within the same second do not queue further
        // tasks.
        nextRefresh = System.currentTimeMillis() + 1_000L;
    }

    /**
     * Sends a full render as an update: the list is cleared and rebuilt, and its event bindings
     * are sent again.
     */
    private void refresh(Ref<EntityStore> ref, Store<EntityStore> store) {
        var commands = new UICommandBuilder();
        var events = new UIEventBuilder();
        render(commands, events, store);
        sendUpdate(commands, events, false);
    }
}
