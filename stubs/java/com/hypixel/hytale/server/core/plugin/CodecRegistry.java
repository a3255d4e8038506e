// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.LinkedHashMap;
import java.util.Map;

/** Codecs of one base type by type id, for assets that name the type. */
public class CodecRegistry {
    private static final Map<Object, CodecRegistry> REGISTRIES = new LinkedHashMap<>();
    private final Map<String, BuilderCodec<?>> codecs = new LinkedHashMap<>();

    public static CodecRegistry of(Object baseCodec) { return REGISTRIES.computeIfAbsent(baseCodec, k -> new CodecRegistry()); }

    public <T> void register(String id, Class<T> type, BuilderCodec<T> codec) { codecs.put(id, codec); }

    public BuilderCodec<?> get(String id) { return codecs.get(id); }
}
