// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.Opacity;
import com.hypixel.hytale.server.core.asset.type.blocksound.config.BlockSoundSet;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.List;
import java.util.Map;

/** A block kind of the base game, read from the stand-in's data (index 0 is air, 1 the unknown block). */
public class BlockType {
    private static final AssetMap<String, BlockType> ASSETS = AssetMap.load("blocks", BlockType.class, BlockType::getId);
    private String id;
    private BlockMaterial material = BlockMaterial.Solid;
    private boolean cube = true;
    private boolean supportive = true;
    private Opacity opacity = Opacity.Solid;
    private Integer light;
    private List<String> beds;
    private String farming;
    /** State name -> block id, for blocks with states (an open door, a grown crop). */
    private Map<String, String> states;
    private BlockGathering gathering;
    private String item;
    private String soundSet;

    public static AssetMap<String, BlockType> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
    public BlockMaterial getMaterial() { return material; }
    public boolean isCubeDrawType() { return cube; }
    public boolean isFullySupportive() { return supportive; }
    public Opacity getOpacity() { return opacity; }
    public boolean isUnknown() { return "Unknown".equals(id); }
    /** The light level the block gives, or null. */
    public Integer getLight() { return light; }
    public List<String> getBeds() { return beds; }
    public String getFarming() { return farming; }
    public Map<String, String> getStates() { return states; }
    public BlockGathering getGathering() { return gathering; }
    public Item getItem() { return item == null ? null : Item.getAssetMap().getAsset(item); }
    public int getBlockSoundSetIndex() { return soundSet == null ? -1 : BlockSoundSet.getAssetMap().getIndex(soundSet); }

    /** The state name under which this block lists the given block, or null. */
    public String getStateForBlock(BlockType block) {
        if (states == null || block == null) return null;
        for (Map.Entry<String, String> state : states.entrySet()) if (state.getValue().equals(block.getId())) return state.getKey();
        return null;
    }
}
