/*
 * Scales raid encounters to a player. plan turns reputation and the best weapon level from
 * weaponLevel into a tier that picks one of four roles in a hostile family, plus an attacker
 * count. Role ids are the native role names with PREFIX added: roles lists both the prefixed and
 * unprefixed forms, compatible checks that a role belongs to a family, and nativeRole strips the
 * prefix again.
 */
package com.talmevia.ai;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RaidDifficulty {
    public static final String PREFIX = "InfinityQuest_Raid_";
    /**
     * Each family key maps to four roles indexed by tier 0 to 3, so every list needs four entries.
     */
    private static final Map<String,List<String>> FAMILIES = Map.of(
            "Trork_Warrior", List.of("Trork_Unarmed","Trork_Warrior","Trork_Mauler","Trork_Chieftain"),
            "Skeleton_Sand_Soldier", List.of("Skeleton_Sand_Scout","Skeleton_Sand_Soldier","Skeleton_Sand_Guard","Skeleton_Sand_Assassin"),
            "Skeleton_Frost_Fighter", List.of("Skeleton_Frost_Scout","Skeleton_Frost_Fighter","Skeleton_Frost_Soldier","Skeleton_Frost_Knight"),
            "Skeleton_Burnt_Soldier", List.of("Skeleton_Burnt_Archer","Skeleton_Burnt_Knight","Skeleton_Burnt_Soldier","Skeleton_Burnt_Praetorian"));

    public record Profile(int reputation,int weaponLevel,int tier,int attackers,String role) {}
    private RaidDifficulty() {}

    /**
     * Negative reputation counts as 0 and the weapon level is clamped to 0..100; a null or unknown
     * family throws IllegalArgumentException.
     */
    public static Profile plan(int reputation,int weaponLevel,String family) {
        List<String> roles = family == null ? null : FAMILIES.get(family);
        if (roles == null) throw new IllegalArgumentException("Região sem catálogo de incursão");
        int rep = Math.max(0,reputation), weapon = Math.max(0,Math.min(100,weaponLevel));
        int progress = rep < 25 ? 0 : rep < 75 ? 1 : rep < 150 ? 2 : 3;
        int gear = weapon < 15 ? 0 : weapon < 25 ? 1 : weapon < 40 ? 2 : 3;
        // Reputation progress weighs double, but the tier never exceeds one step above the player's gear.
        int tier = Math.min(gear + 1, (progress * 2 + gear) / 3);
        // The tier stays within 0..3 because progress and gear do, and attackers is tier plus one
        // capped at 3. For example, reputation 200 with weapon level 10 gives progress 3 and gear
        // 0, so the tier is min(1, 2) = 1 with 2 attackers.
        return new Profile(rep, weapon, tier, Math.min(3,tier + 1), PREFIX + roles.get(tier));
    }

    public static Set<String> roles() {
        HashSet<String> result = new HashSet<>();
        // The result holds the unprefixed family keys and every prefixed role, and Set.copyOf
        // makes it unmodifiable.
        FAMILIES.forEach((family,roles) -> { result.add(family); roles.forEach(role -> result.add(PREFIX + role)); });
        return Set.copyOf(result);
    }

    public static boolean compatible(String family,String role) {
        List<String> roles = family == null ? null : FAMILIES.get(family);
        // A family matches its own unprefixed key or a prefixed role from its list; an unprefixed
        // member such as Trork_Mauler does not match.
        return roles != null && (family.equals(role) || role != null && role.startsWith(PREFIX) && roles.contains(role.substring(PREFIX.length())));
    }

    public static String nativeRole(String role) {
        return role != null && role.startsWith(PREFIX) ? role.substring(PREFIX.length()) : role;
    }

    public static int weaponLevel(Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) return 0;
        Player player = ref.getStore().getComponent(ref, Player.getComponentType());
        if (player == null) return 0;
        Inventory inventory = player.getInventory();
        int level = 0;
        for (ItemContainer container : new ItemContainer[] {
                inventory.getHotbar(),
                inventory.getStorage(),
                inventory.getBackpack(),
                inventory.getTools()
        }) {
            if (container == null) continue;
            for (short slot = 0; slot < container.getCapacity(); slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (ItemStack.isEmpty(stack)) continue;
                Item item = Item.getAssetMap().getAsset(stack.getItemId());
                // A weapon counts when it has no durability limit or still has durability left, so
                // broken weapons are skipped, and the highest item level across the four
                // containers wins.
                if (item != null && item.getWeapon() != null && (!(item.getMaxDurability() > 0) || !(stack.getDurability() <= 0))) {
                    level = Math.max(level, item.getItemLevel());
                }
            }
        }
        // An invalid ref or a missing Player component gives 0, and the result is clamped to
        // 0..100, the same range plan uses.
        return Math.max(0, Math.min(100, level));
    }
}
