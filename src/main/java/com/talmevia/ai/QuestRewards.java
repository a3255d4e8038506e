/*
 * Works out quest payment offers from a JSON catalog loaded once when the class initializes.
 * candidates() gets a budget from the action, quantity, reputation and profile bonus. It then
 * gathers options from the profile's metals, the bar of a collected ore and catalog payments
 * filtered by kind and tier. Each option is sized to cover the budget within a per-kind cap and a
 * tolerance. choose() draws one through pick(), which first draws a kind by fixed weights and then
 * an item inside that kind. If the catalog is missing or invalid, class initialization fails with
 * IllegalStateException.
 */
package com.talmevia.ai;

import com.google.gson.Gson;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

public final class QuestRewards {
    /**
     * load() requires value and gearLevel of at least 1, a non-blank name, and barValue strictly
     * above value.
     */
    record Ore(int value, int barValue, String name, int gearLevel) {}
    /**
     * Catalog payments need tier 0 for CURRENCY and 1 to 3 for FOOD or SUPPORT; metal options
     * built in candidates() use kind ORE or REFINED with tier 0.
     */
    record Option(String itemId, String name, int value, int minimumBudget,
                  String kind, int tier) {}
    record Catalog(Map<String, Ore> ores, Map<String, Integer> materials,
                   List<Option> payments) {}

    /**
     * budget is the target value the offer was sized against, and totalValue is quantity times the
     * item's unit value.
     */
    public record Payment(String itemId, String name, int quantity, int budget,
                          int totalValue) {
        public String label() { return quantity + "x " + name; }
    }

    /**
     * Loaded during class initialization, so a bad catalog makes every use of the class fail.
     */
    private static final Catalog CATALOG = load();

    private QuestRewards() {}

    public static Payment choose(QuestActionCatalog.Choice choice, int reputation) {
        return choose(choice, reputation, defaultProfile(choice));
    }

    public static Payment choose(QuestActionCatalog.Choice choice,
                                 int reputation,
                                 EquipmentRewards.Profile profile) {
        List<Payment> candidates = candidates(
                choice,
                reputation,
                profile,
                QuestRewards::available,
                QuestRewards::itemLevel);
        // Callers that must not fail can ask canReward() first, which runs the same candidate
        // search.
        if (candidates.isEmpty()) {
            throw new IllegalArgumentException("Não há recompensa compatível com este pedido no servidor.");
        }
        return pick(candidates, ThreadLocalRandom.current().nextDouble());
    }

    /**
     * Groups follow first appearance, so a given roll always gives the same result. Example:
     * groups ORE (40) and FOOD (35) make 75; a roll of 0.6 gives a draw of 45, which is past ORE,
     * leaving 5 inside FOOD. That 5 selects index 5/35 of the FOOD list.
     */
    static Payment pick(List<Payment> candidates, double roll) {
        LinkedHashMap<String, List<Payment>> groups = new LinkedHashMap<>();
        for (Payment payment : candidates) {
            groups.computeIfAbsent(kind(payment.itemId()), id -> new ArrayList<>()).add(payment);
        }
        int totalWeight = groups.keySet().stream().mapToInt(QuestRewards::weight).sum();
        // The roll is clamped to [0, 1), so the draw always falls inside some group when there are
        // candidates.
        double draw = Math.max(0, Math.min(Math.nextDown(1.0), roll)) * totalWeight;
        for (Map.Entry<String, List<Payment>> group : groups.entrySet()) {
            int weight = weight(group.getKey());
            if (draw < weight) {
                List<Payment> options = group.getValue();
                // Com a essência concentrada disponível, a comum sai do sorteio.
                if (group.getKey().equals("CURRENCY")
                        && options.stream().anyMatch(p -> p.itemId().equals("Ingredient_Life_Essence_Concentrated"))) {
                    options = options.stream().filter(p -> !p.itemId().equals("Ingredient_Life_Essence")).toList();
                }
                // draw/weight is the position inside the group, from 0 up to 1, scaled to the list
                // size, which may be the filtered size; Math.min guards the top edge.
                return options.get(Math.min(options.size() - 1, (int) (draw / weight * options.size())));
            }
            draw -= weight;
        }
        // Reached only with an empty candidate list, where the total weight is 0 and there are no
        // groups.
        throw new IllegalArgumentException("Catálogo de pagamentos vazio");
    }

    private static int weight(String kind) {
        return switch (kind) {
            case "ORE", "REFINED" -> 40;
            case "FOOD" -> 35;
            case "SUPPORT" -> 15;
            default -> 5; // CURRENCY e outros tipos
        };
    }

    private static String kind(String item) {
        // Prefixes are checked first because the ORE and REFINED options built from metals are not
        // catalog payments; an unknown id falls back to CURRENCY.
        if (item.startsWith("Ore_")) return "ORE";
        if (item.startsWith("Ingredient_Bar_")) return "REFINED";
        return CATALOG.payments().stream()
                .filter(o -> o.itemId().equals(item)).map(Option::kind)
                .findFirst().orElse("CURRENCY");
    }

    /** Perfil padrão baseado apenas no nível de arma da dificuldade. */
    private static EquipmentRewards.Profile defaultProfile(QuestActionCatalog.Choice choice) {
        // With no choice or difficulty, weapon level 0 is used, and the profile offers only that
        // level's fallback metal.
        int weapon = choice == null || choice.difficulty() == null
                ? 0 : choice.difficulty().weaponLevel();
        return new EquipmentRewards.Profile(0, weapon,
                List.of(EquipmentRewards.fallbackMetal(weapon)));
    }

    static boolean canReward(QuestActionCatalog.Choice choice, int reputation) {
        return !candidates(choice, reputation, QuestRewards::available,
                QuestRewards::itemLevel).isEmpty();
    }

    static boolean canReward(QuestActionCatalog.Choice choice, int reputation,
                             EquipmentRewards.Profile profile) {
        return !candidates(choice, reputation, profile, QuestRewards::available,
                QuestRewards::itemLevel).isEmpty();
    }

    static List<Payment> candidates(QuestActionCatalog.Choice choice, int reputation,
                                    Predicate<String> exists,
                                    ToIntFunction<String> itemLevel) {
        return candidates(choice, reputation, defaultProfile(choice), exists, itemLevel);
    }

    static List<Payment> candidates(QuestActionCatalog.Choice choice, int reputation,
                                    EquipmentRewards.Profile profile,
                                    Predicate<String> exists,
                                    ToIntFunction<String> itemLevel) {
        // No offers are made for an incomplete choice or a quantity outside 1 to 64.
        if (choice == null || choice.target() == null || choice.action() == null
                || choice.quantity() < 1 || choice.quantity() > 64) return List.of();

        // Only collection quests price the requested material; other actions get their base from
        // budget() alone.
        boolean collection = choice.action().equals("COLLECT_DELIVER");
        int unit = collection ? materialValue(choice.target(), itemLevel) : 0;
        // The profile bonus is added after the reputation scaling, and the sum is capped again at
        // 1,000,000.
        int budget = Math.min(1_000_000, budget(choice, reputation, unit) + profile.bonus());
        // Coleta valiosa restringe o catálogo a pagamentos em moeda.
        boolean valuable = collection && (unit >= 10 || choice.target().startsWith("Ore_"));
        ArrayList<Option> options = new ArrayList<>();
        // Each metal known to the catalog gives both an ore offer, with "Barra de" renamed to
        // "Minério de", and a bar offer; unknown metals are skipped.
        for (String usedMetal : profile.metals()) {
            Ore ore = CATALOG.ores().get(usedMetal);
            if (ore != null) options.add(new Option("Ore_" + usedMetal,
                    ore.name().replace("Barra de", "Minério de"), ore.value(), 0, "ORE", 0));
            if (ore != null) options.add(new Option("Ingredient_Bar_" + usedMetal,
                    ore.name(), ore.barValue(), 0, "REFINED", 0));
        }
        String metal = metal(choice.target());
        // When collecting a catalog ore, its bar is offered too; ore is non-null here because
        // metal() only returns catalog keys.
        if (collection && metal != null) {
            Ore ore = CATALOG.ores().get(metal);
            options.add(new Option("Ingredient_Bar_" + metal, ore.name(), ore.barValue(), 0, "REFINED", 0));
        }
        for (Option option : CATALOG.payments()) {
            if (valuable && !option.kind().equals("CURRENCY")) continue;
            // FOOD and SUPPORT entries are kept only when their tier matches the profile's tier.
            if (option.kind().equals("FOOD") && option.tier() != profile.foodTier()) continue;
            if (option.kind().equals("SUPPORT") && option.tier() != profile.supportTier()) continue;
            // Food_Bread is offered only for collection, conversation or neutral-animal kills;
            // every other option passes this check.
            if (collection || choice.action().equals("TALK_TO_ALLY")
                    || choice.target().equals("NEUTRAL_ANIMAL")
                    || !option.itemId().equals("Food_Bread")) options.add(option);
        }

        ArrayList<Payment> result = new ArrayList<>();
        for (Option option : options) {
            if (budget < option.minimumBudget()) continue;
            // The item being requested is never offered as its own payment.
            if (option.itemId().equals(choice.target())) continue;
            if (!exists.test(option.itemId())) continue;
            // Quantity rounds up to cover the budget: a budget of 50 with a value of 12 gives 5,
            // for a total of 60.
            int quantity = (budget + option.value() - 1) / option.value();
            int total = quantity * option.value();
            int limit = switch (option.kind()) {
                case "ORE", "FOOD", "SUPPORT" -> 3;
                case "REFINED" -> 6;
                default -> maxQuantity(option.itemId());
            };
            // For non-collection quests, an offer over the cap or over budget plus 25% plus 10 is
            // rounded down to what fits. Example: budget 50, ORE value 12, cap 3 gives min(3, 4) =
            // 3 and a total of 36. That is under 50 - 12 = 38, so the offer is dropped.
            if (!collection && (quantity > limit || total > budget + budget / 4 + 10)) {
                quantity = Math.min(limit, budget / option.value());
                total = quantity * option.value();
                if (total < budget - budget / 4) continue;
            }
            // Collection offers are never rounded down, so they are dropped here when they break
            // the cap or the tolerance.
            if (quantity < 1 || quantity > limit || total > budget + budget / 4 + 10) continue;
            result.add(new Payment(option.itemId(), option.name(), quantity, budget, total));
        }
        // distinct() removes identical offers, for example a bar added both from the profile's
        // metals and from the collected ore.
        return result.stream().distinct().toList();
    }

    static int budget(QuestActionCatalog.Choice choice, int reputation, int materialValue) {
        // Reputation adds 1% per 10 points, up to 25%; negative reputation counts as 0.
        int bonus = Math.min(25, Math.max(0, reputation) / 10);
        int quantity = choice.quantity();
        // Base values use long so large material values times quantity cannot overflow before the
        // cap.
        long base = switch (choice.action()) {
            case "COLLECT_DELIVER" -> (long) materialValue * quantity;
            case "TALK_TO_ALLY" -> 12L;
            case "KILL" -> (choice.target().equals("NEUTRAL_ANIMAL") ? 8L : 20L) * quantity + 4L;
            case "DEFEND_ALLY" -> (24L + 12L * (choice.difficulty() == null
                    ? 0 : choice.difficulty().tier())) * quantity + 12L;
            default -> throw new IllegalArgumentException("Ação sem regra de recompensa");
        };
        // Collection adds 20% plus 4 plus half the quantity rounded up, and both formulas round
        // up. Example: material 3, quantity 10, reputation 100 gives base 30 and bonus 10, then
        // (30*130 + 99)/100 = 39, plus 4 plus 5 = 48.
        long budget = choice.action().equals("COLLECT_DELIVER")
                ? (base * (120 + bonus) + 99L) / 100L + 4L + (quantity + 1) / 2
                : (base * (100 + bonus) + 99L) / 100L;
        // Clamped to between 1 and 1,000,000.
        return (int) Math.min(1_000_000L, Math.max(1L, budget));
    }

    /**
     * Lookup order is catalog ore value, then explicit material value, then catalog payment value,
     * then prefix rules using the item level. Example: a Wood_ item at level 4 is worth max(3, 3 +
     * 2) = 5.
     */
    static int materialValue(String id, ToIntFunction<String> itemLevel) {
        String metal = metal(id);
        if (metal != null) return CATALOG.ores().get(metal).value();
        Integer known = CATALOG.materials().get(id);
        if (known != null) return known;
        for (Option payment : CATALOG.payments()) {
            if (payment.itemId().equals(id)) return payment.value();
        }
        // Item levels are clamped to 0 to 100 here, so gems are worth 40 to 140 and unknown ores
        // 20 to 120.
        if (id.startsWith("Rock_Gem_")) return Math.max(40, 40 + Math.min(100, Math.max(0, itemLevel.applyAsInt(id))));
        if (id.startsWith("Ore_")) return Math.max(20, 20 + Math.min(100, Math.max(0, itemLevel.applyAsInt(id))));
        if (id.startsWith("Ingredient_Bar_")) {
            Ore ore = CATALOG.ores().get(id.substring("Ingredient_Bar_".length()));
            if (ore != null) return ore.barValue();
        }
        if (id.startsWith("Plant_Fruit_") || id.startsWith("Plant_Petals_") || id.startsWith("Plant_Vegetable_")) return 2;
        if (id.startsWith("Wood_") || id.startsWith("Rock_")) return Math.max(3, 3 + itemLevel.applyAsInt(id) / 2);
        // Anything else is worth 4 plus half its level, kept between 4 and 1,000.
        return Math.max(4, Math.min(1_000, 4 + itemLevel.applyAsInt(id) / 2));
    }

    private static String metal(String id) {
        if (id == null || !id.startsWith("Ore_")) return null;
        // For an id like Ore_X_Y, X is taken and kept only when it is a catalog ore key.
        String name = id.substring(4).split("_", 2)[0];
        return CATALOG.ores().containsKey(name) ? name : null;
    }

    private static boolean available(String id) {
        // Offers whose item is absent from the server's item asset map are filtered out.
        return Item.getAssetMap().getAsset(id) != null;
    }

    private static int itemLevel(String id) {
        Item item = Item.getAssetMap().getAsset(id);
        // Unknown items count as level 0.
        return item == null ? 0 : item.getItemLevel();
    }

    static Catalog catalog() { return CATALOG; }

    static int maxQuantity(String id) {
        // Only Ingredient_Life_Essence gets the larger cap of 1,024.
        return "Ingredient_Life_Essence".equals(id) ? 1_024 : 64;
    }

    private static Catalog load() {
        try (InputStream input = QuestRewards.class.getResourceAsStream("/quest-rewards.json")) {
            // The resource must sit at the classpath root.
            if (input == null) throw new IllegalStateException("Catálogo de recompensas ausente");
            Catalog catalog = new Gson().fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), Catalog.class);
            if (catalog.ores() == null || catalog.materials() == null || catalog.payments() == null
                    || catalog.payments().isEmpty()) {
                throw new IllegalStateException("Catálogo de recompensas incompleto");
            }
            // Every ore, material and payment is validated, including allowed kinds and tier
            // ranges; any failure, JSON errors included, is wrapped into the IllegalStateException
            // below.
            if (catalog.ores().values().stream().anyMatch(o -> o.value() < 1 || o.gearLevel() < 1
                    || o.barValue() <= o.value() || o.name() == null || o.name().isBlank())
                    || catalog.materials().values().stream().anyMatch(v -> v < 1)
                    || catalog.payments().stream().anyMatch(o -> o.itemId() == null
                    || o.name() == null || o.name().isBlank() || o.value() < 1
                    || o.minimumBudget() < 0 || (o.kind().equals("CURRENCY")
                    ? o.tier() != 0 : o.tier() < 1 || o.tier() > 3)
                    || !Set.of("FOOD", "SUPPORT", "CURRENCY").contains(o.kind()))) {
                throw new IllegalStateException("Valor de recompensa inválido");
            }
            // Immutable copies keep the shared catalog unchanged after loading.
            return new Catalog(Map.copyOf(catalog.ores()), Map.copyOf(catalog.materials()),
                    List.copyOf(catalog.payments()));
        } catch (Exception invalid) {
            throw new IllegalStateException("Não foi possível carregar as recompensas", invalid);
        }
    }
}
