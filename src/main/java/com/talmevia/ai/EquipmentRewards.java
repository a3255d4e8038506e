/*
 * Summarises a player's equipment into a Profile of armor level, weapon level and metals, which
 * drives reward tiers. capture reads the armor, hand, hotbar, storage and backpack containers,
 * gear turns each stack into a cached Gear description, and profile combines those into the levels
 * and metal list. Metals come from the item id, then from crafting recipe inputs, then from
 * fallbackMetal by level, always limited to ores in the reward catalog.
 */
package com.talmevia.ai;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class EquipmentRewards {
    /**
     * The compact constructor clamps both levels to 0..100 and removes duplicate metals while
     * keeping first-seen order.
     */
    public record Profile(int armorLevel,int weaponLevel,List<String> metals){
        public Profile{armorLevel=Math.max(0,Math.min(100,armorLevel));weaponLevel=Math.max(0,Math.min(100,weaponLevel));metals=List.copyOf(new LinkedHashSet<>(metals));}
        /**
         * Armor 5 gives tier 1, 20 gives 2, 30 or more gives 3; supportTier applies 20 and 40
         * thresholds to the higher of the two levels.
         */
        public int foodTier(){return armorLevel<10?1:armorLevel<30?2:3;}
        public int supportTier(){int level=Math.max(armorLevel,weaponLevel);return level<20?1:level<40?2:3;}
        /**
         * Capped at 50; for example armor 45 and weapon 30 give 30 + 15 = 45.
         */
        public int bonus(){return Math.min(30,armorLevel)+Math.min(20,weaponLevel/2);}
        public static Profile starter(){return new Profile(0,0,List.of("Copper"));}
    }
    record Gear(String id,int level,boolean armor,boolean weapon,List<String> metals){}

    /**
     * Per item id, shared across players and threads; entries are computed once and kept for the
     * life of the class, and non-gear items are never stored.
     */
    private static final Map<String,Gear> metadata=new ConcurrentHashMap<>();

    private EquipmentRewards(){}

    /**
     * Invalid refs and entities without a Player component get the starter profile. Only
     * armor-flagged worn pieces and weapon-flagged carried items are collected.
     */
    public static Profile capture(Ref<EntityStore> ref){
        if(ref==null||!ref.isValid())return Profile.starter();
        Player player=ref.getStore().getComponent(ref,Player.getComponentType());
        if(player==null)return Profile.starter();
        Inventory inventory=player.getInventory();
        ArrayList<Gear> armor=new ArrayList<>();
        ItemContainer worn=inventory.getArmor();
        if(worn!=null)for(short slot=0;slot<worn.getCapacity();slot++){Gear gear=gear(worn.getItemStack(slot));if(gear!=null&&gear.armor)armor.add(gear);}
        Gear held=gear(inventory.getItemInHand());
        ArrayList<Gear> carried=new ArrayList<>();
        for(ItemContainer container:new ItemContainer[]{inventory.getHotbar(),inventory.getStorage(),inventory.getBackpack()})
            if(container!=null)for(short slot=0;slot<container.getCapacity();slot++){Gear gear=gear(container.getItemStack(slot));if(gear!=null&&gear.weapon)carried.add(gear);}
        return profile(armor,held,carried);
    }

    /**
     * The armor level is the rounded mean of armor pieces, e.g. levels 10 and 15 give 12.5, which
     * rounds to 13; no armor gives 0.
     */
    static Profile profile(List<Gear> armor,Gear held,List<Gear> carried){
        int armorLevel=(int)Math.round(armor.stream().filter(Gear::armor).mapToInt(Gear::level).average().orElse(0));
        // A held weapon wins even if a carried one has a higher level; otherwise the highest-level
        // carried weapon is used.
        Gear weapon=held!=null&&held.weapon?held:carried.stream().filter(Gear::weapon).max(Comparator.comparingInt(Gear::level)).orElse(null);
        LinkedHashSet<String> metals=new LinkedHashSet<>();
        armor.stream().filter(Gear::armor).forEach(piece->metals.addAll(piece.metals));
        if(weapon!=null)metals.addAll(weapon.metals);
        int weaponLevel=weapon==null?0:weapon.level;
        // Reached only when no worn or chosen gear names a known metal.
        if(metals.isEmpty())metals.add(fallbackMetal(Math.max(armorLevel,weaponLevel)));
        return new Profile(armorLevel,weaponLevel,List.copyOf(metals));
    }

    /**
     * Picks the highest-gearLevel metal among the seven listed that appear in the catalog and do
     * not exceed the level, with levels below 10 treated as 10; with none eligible it returns
     * Copper.
     */
    static String fallbackMetal(int level){
        return QuestRewards.catalog().ores().entrySet().stream()
                .filter(e->Set.of("Copper","Iron","Thorium","Cobalt","Adamantite","Mithril","Prisma").contains(e.getKey()))
                .filter(e->e.getValue().gearLevel()<=Math.max(10,level))
                .max(Comparator.comparingInt(e->e.getValue().gearLevel()))
                .map(Map.Entry::getKey).orElse("Copper");
    }

    /**
     * Empty stacks, unknown ids and items with neither armor nor weapon data return null.
     */
    private static Gear gear(ItemStack stack){
        if(ItemStack.isEmpty(stack))return null;
        String id=stack.getItemId();Item item=Item.getAssetMap().getAsset(id);
        if(item==null||item.getArmor()==null&&item.getWeapon()==null)return null;
        return metadata.computeIfAbsent(id,key->{
            LinkedHashSet<String> metals=new LinkedHashSet<>();
            // Matches whole underscore-separated tokens of the id, so an id containing the token
            // "Iron" yields Iron.
            for(String metal:QuestRewards.catalog().ores().keySet())if(Arrays.asList(key.split("_")).contains(metal))metals.add(metal);
            if(metals.isEmpty()){
                ArrayList<CraftingRecipe> recipes=new ArrayList<>();
                item.collectRecipesToGenerate(recipes);
                if(recipes.isEmpty())
                    CraftingRecipe.getAssetMap().getAssetMap().values().forEach(recipe->{
                        if(recipe.getPrimaryOutput()!=null&&key.equals(recipe.getPrimaryOutput().getItemId()))
                            recipes.add(recipe);
                    });
                for(CraftingRecipe recipe:recipes){
                    if(recipe.getInput()==null)continue;
                    for(MaterialQuantity ingredient:recipe.getInput()){
                        String input=ingredient.getItemId();
                        if(input==null)continue;
                        // "Ingredient_Bar_Iron" gives "Iron", and "Ore_Iron_Stone" gives the first
                        // token after "Ore_", "Iron"; any result not in the ore catalog is
                        // ignored.
                        String metal=input.startsWith("Ingredient_Bar_")?input.substring("Ingredient_Bar_".length())
                                :input.startsWith("Ore_")?input.substring(4).split("_",2)[0]:null;
                        if(metal!=null&&QuestRewards.catalog().ores().containsKey(metal))metals.add(metal);
                    }
                }
            }
            return new Gear(key,Math.max(0,item.getItemLevel()),item.getArmor()!=null,item.getWeapon()!=null,List.copyOf(metals));
        });
    }
}
