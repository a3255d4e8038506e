// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.builtin.instances.config;

import com.hypixel.hytale.server.core.universe.world.WorldConfig;

import java.util.Map;
import java.util.WeakHashMap;

/** The instance a world was made from, when it is an instance world. */
public class InstanceWorldConfig {
    private static final Map<WorldConfig, InstanceWorldConfig> INSTANCES = new WeakHashMap<>();
    private final String instanceName;

    public InstanceWorldConfig(String instanceName) { this.instanceName = instanceName; }

    public static InstanceWorldConfig get(WorldConfig config) { return INSTANCES.get(config); }

    public String getInstanceName() { return instanceName; }
}
