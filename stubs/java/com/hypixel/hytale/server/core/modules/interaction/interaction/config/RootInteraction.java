// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.plugin.CodecRegistry;

import java.util.List;
import java.util.Map;

/**
 * A named chain of interaction assets, bound to entities by id; read from the plug-in's
 * Server/Item/RootInteractions, its interactions from Server/Item/Interactions.
 */
public class RootInteraction {
    private static final AssetMap<String, RootInteraction> ASSETS = AssetMap.folder("Server/Item/RootInteractions", RootInteraction.class);
    private static final AssetMap<String, Map> INTERACTIONS = AssetMap.folder("Server/Item/Interactions", Map.class);
    private List<String> interactions = List.of();

    public static AssetMap<String, RootInteraction> getAssetMap() { return ASSETS; }

    /** Runs each interaction of the chain: its "Type" picks the codec registered under that id. */
    public void run(InteractionType type, InteractionContext context) {
        for (String id : interactions) {
            Map<?, ?> asset = INTERACTIONS.getAsset(id);
            BuilderCodec<?> codec = asset == null ? null : CodecRegistry.of(Interaction.CODEC).get(String.valueOf(asset.get("Type")));
            if (codec == null) throw new IllegalStateException("Interaction " + id + " has no registered type");
            ((Interaction) codec.decode(Map.of())).run(type, context, new CooldownHandler());
        }
    }
}
