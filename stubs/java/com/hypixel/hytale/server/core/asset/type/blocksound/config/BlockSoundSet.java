// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.asset.type.blocksound.config;

import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.assetstore.map.EnumIntMap;
import com.hypixel.hytale.protocol.BlockSoundEvent;

import java.util.Map;

/** A block's sounds: sound event index per block sound event. */
public class BlockSoundSet {
    private static final AssetMap<String, BlockSoundSet> ASSETS = AssetMap.load("block-sound-sets", BlockSoundSet.class, BlockSoundSet::getId);
    private String id;
    private Map<BlockSoundEvent, Integer> sounds = Map.of();

    public static AssetMap<String, BlockSoundSet> getAssetMap() { return ASSETS; }

    public String getId() { return id; }

    public EnumIntMap<BlockSoundEvent> getSoundEventIndices() { return new EnumIntMap<>(sounds); }
}
