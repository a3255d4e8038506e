// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.inventory;

/** An immutable stack of one item. */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("Empty", 0);
    private final String itemId;
    private final int quantity;
    private final double durability;

    public ItemStack(String itemId, int quantity) { this(itemId, quantity, 100); }

    public ItemStack(String itemId, int quantity, double durability) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
    }

    public static boolean isEmpty(ItemStack stack) { return stack == null || stack.quantity <= 0 || "Empty".equals(stack.itemId); }

    public String getItemId() { return itemId; }
    public int getQuantity() { return quantity; }
    public double getDurability() { return durability; }

    public ItemStack withQuantity(int quantity) { return quantity <= 0 ? EMPTY : new ItemStack(itemId, quantity, durability); }

    @Override public String toString() { return quantity + "x " + itemId; }
}
