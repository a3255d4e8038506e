// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.assetstore.map;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Assets of one kind by key, each also numbered in the order it was added. */
public class AssetMap<K, T> {
    private static final Gson GSON = new Gson();
    private final Map<K, T> byKey = new LinkedHashMap<>();
    private final List<T> byIndex = new ArrayList<>();
    private final Map<K, Integer> indices = new LinkedHashMap<>();
    private Function<K, T> loader;

    /** Assets read on first use from the resource FOLDER/KEY.json, with PascalCase field names. */
    public static <T> AssetMap<String, T> folder(String folder, Class<T> type) {
        AssetMap<String, T> map = new AssetMap<>();
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
        map.loader = key -> {
            try (InputStream in = AssetMap.class.getResourceAsStream("/" + folder + "/" + key + ".json")) {
                return in == null ? null : gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
            } catch (Exception e) {
                throw new IllegalStateException("Asset " + folder + "/" + key + ": " + e, e);
            }
        };
        return map;
    }

    /** Reads the JSON array /standin/{name}.json (the stand-in's base-game data), keyed by key. */
    public static <K, T> AssetMap<K, T> load(String name, Class<T> type, Function<T, K> key) {
        AssetMap<K, T> map = new AssetMap<>();
        try (InputStream in = AssetMap.class.getResourceAsStream("/standin/" + name + ".json")) {
            if (in == null) return map;
            JsonArray array = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement element : array) {
                T asset = GSON.fromJson(element, type);
                map.register(key.apply(asset), asset);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in data " + name + ": " + e, e);
        }
        return map;
    }

    public void register(K key, T asset) {
        if (byKey.put(key, asset) == null) {
            indices.put(key, byIndex.size());
            byIndex.add(asset);
        } else {
            byIndex.set(indices.get(key), asset);
        }
    }

    public T getAsset(K key) {
        T asset = byKey.get(key);
        if (asset == null && loader != null && key != null && (asset = loader.apply(key)) != null) register(key, asset);
        return asset;
    }

    public T getAsset(int index) { return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null; }

    public int getIndex(K key) { return indices.getOrDefault(key, Integer.MIN_VALUE); }

    public Map<K, T> getAssetMap() { return Collections.unmodifiableMap(byKey); }
}
