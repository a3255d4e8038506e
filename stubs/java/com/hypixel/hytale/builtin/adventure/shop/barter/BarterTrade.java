// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.builtin.adventure.shop.barter;

public class BarterTrade {
    private BarterItemStack output;
    private BarterItemStack[] input;
    private int stock = 10;

    public BarterItemStack getOutput() { return output; }
    public BarterItemStack[] getInput() { return input; }
    public int getStock() { return stock; }
}
