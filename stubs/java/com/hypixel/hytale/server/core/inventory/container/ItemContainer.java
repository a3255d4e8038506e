// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ListTransaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Numbered slots of item stacks; stacks of one item merge up to MAX_STACK. */
public abstract class ItemContainer {
    /**
     * Every item stacks to the same 100 in this stub, whereas real items each have their own
     * maximum stack size.
     */
    public static final int MAX_STACK = 100;

    public abstract short getCapacity();
    public abstract ItemStack getItemStack(short slot);
    public abstract void setItemStackForSlot(short slot, ItemStack stack, boolean filter);

    public int count(String itemId) {
        int total = 0;
        for (short slot = 0; slot < getCapacity(); slot++) {
            ItemStack stack = getItemStack(slot);
            if (!ItemStack.isEmpty(stack) && stack.getItemId().equals(itemId)) total += stack.getQuantity();
        }
        return total;
    }

    public int space(String itemId) {
        int space = 0;
        for (short slot = 0; slot < getCapacity(); slot++) {
            ItemStack stack = getItemStack(slot);
            if (ItemStack.isEmpty(stack)) space += MAX_STACK;
            else if (stack.getItemId().equals(itemId)) space += Math.max(0, MAX_STACK - stack.getQuantity());
        }
        return space;
    }

    public boolean canAddItemStack(ItemStack stack) { return canAddItemStack(stack, true, true); }

    public boolean canAddItemStack(ItemStack stack, boolean allOrNothing, boolean filter) {
        return ItemStack.isEmpty(stack) || space(stack.getItemId()) >= (allOrNothing ? stack.getQuantity() : 1);
    }

    public ItemStackTransaction addItemStack(ItemStack stack, boolean allOrNothing, boolean fullStacks, boolean filter) {
        if (ItemStack.isEmpty(stack)) return new ItemStackTransaction(true, ItemStack.EMPTY);
        if (allOrNothing && space(stack.getItemId()) < stack.getQuantity()) return new ItemStackTransaction(false, stack);
        int left = stack.getQuantity();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (short slot = 0; slot < getCapacity() && left > 0; slot++) {
                ItemStack current = getItemStack(slot);
                boolean empty = ItemStack.isEmpty(current);
                if (pass == 0 ? empty || !current.getItemId().equals(stack.getItemId()) : !empty) continue;
                int has = empty ? 0 : current.getQuantity();
                int put = Math.min(left, MAX_STACK - has);
                if (put <= 0) continue;
                setItemStackForSlot(slot, stack.withQuantity(has + put), filter);
                left -= put;
            }
        }
        return new ItemStackTransaction(left < stack.getQuantity(), stack.withQuantity(left));
    }

    public boolean canRemoveItemStack(ItemStack stack, boolean allOrNothing, boolean filter) {
        return ItemStack.isEmpty(stack) || count(stack.getItemId()) >= (allOrNothing ? stack.getQuantity() : 1);
    }

    public ItemStackTransaction removeItemStack(ItemStack stack, boolean allOrNothing, boolean filter) {
        if (ItemStack.isEmpty(stack)) return new ItemStackTransaction(true, ItemStack.EMPTY);
        if (!canRemoveItemStack(stack, allOrNothing, filter)) return new ItemStackTransaction(false, stack);
        int left = stack.getQuantity();
        for (short slot = 0; slot < getCapacity() && left > 0; slot++) {
            ItemStack current = getItemStack(slot);
            if (ItemStack.isEmpty(current) || !current.getItemId().equals(stack.getItemId())) continue;
            int take = Math.min(left, current.getQuantity());
            setItemStackForSlot(slot, current.withQuantity(current.getQuantity() - take), filter);
            left -= take;
        }
        return new ItemStackTransaction(left < stack.getQuantity(), stack.withQuantity(left));
    }

    public boolean canRemoveItemStacks(List<ItemStack> stacks) {
        Map<String, Integer> needed = new LinkedHashMap<>();
        for (ItemStack stack : stacks) if (!ItemStack.isEmpty(stack)) needed.merge(stack.getItemId(), stack.getQuantity(), Integer::sum);
        for (Map.Entry<String, Integer> need : needed.entrySet()) if (count(need.getKey()) < need.getValue()) return false;
        return true;
    }

    public ListTransaction<ItemStackTransaction> removeItemStacks(List<ItemStack> stacks, boolean allOrNothing, boolean filter) {
        if (allOrNothing && !canRemoveItemStacks(stacks)) return new ListTransaction<>(false, List.of());
        List<ItemStackTransaction> results = new ArrayList<>();
        boolean all = true;
        for (ItemStack stack : stacks) {
            ItemStackTransaction result = removeItemStack(stack, allOrNothing, filter);
            all &= result.succeeded();
            results.add(result);
        }
        return new ListTransaction<>(all, results);
    }
}
