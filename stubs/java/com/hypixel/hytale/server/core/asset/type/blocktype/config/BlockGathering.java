// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public class BlockGathering {
    private BlockBreakingDropType breaking;
    private HarvestDrop harvest;
    private SoftDrop soft;

    public BlockBreakingDropType getBreaking() { return breaking; }
    public HarvestDrop getHarvest() { return harvest; }
    public SoftDrop getSoft() { return soft; }
}
