/*
 * Decides whether an NPC's loaded role can open a shop. It walks the interaction and root
 * instruction trees depth-first, looking for a shop or barter-shop action.
 */
package com.talmevia.ai;

import com.hypixel.hytale.builtin.adventure.npcshop.npc.ActionOpenBarterShop;
import com.hypixel.hytale.builtin.adventure.npcshop.npc.ActionOpenShop;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.util.IAnnotatedComponent;
import com.hypixel.hytale.server.npc.util.IAnnotatedComponentCollection;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class NpcShops {
    private NpcShops() {}

    /**
     * Detecta lojas efetivamente presentes no comportamento do papel carregado. Esta
     * proteção não depende do nome do arquivo, de categorias ou das descrições.
     */
    public static boolean hasShop(NPCEntity npc) {
        Role role = npc.getRole();
        if (role == null) return false;
        // Identity-based and shared by both walks, so a component reached twice, or through a
        // cycle, is examined once.
        Set<IAnnotatedComponent> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        return containsShop(role.getInteractionInstruction(), visited)
                || containsShop(role.getRootInstruction(), visited);
    }

    private static boolean containsShop(IAnnotatedComponent component, Set<IAnnotatedComponent> visited) {
        // A null or already visited component counts as no shop.
        if (component == null || !visited.add(component)) return false;
        if (component instanceof ActionOpenShop || component instanceof ActionOpenBarterShop) return true;
        if (component instanceof IAnnotatedComponentCollection collection) {
            // Children are searched in order, and the walk stops at the first shop found.
            for (int i = 0; i < collection.componentCount(); i++) {
                if (containsShop(collection.getComponent(i), visited)) return true;
            }
        }
        return false;
    }
}
