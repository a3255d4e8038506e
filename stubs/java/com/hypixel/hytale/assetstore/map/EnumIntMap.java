// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.assetstore.map;

import java.util.Map;

public class EnumIntMap<K extends Enum<K>> {
    private final Map<K, Integer> values;

    public EnumIntMap(Map<K, Integer> values) { this.values = values; }

    public int getInt(K key) { return values.getOrDefault(key, 0); }
}
