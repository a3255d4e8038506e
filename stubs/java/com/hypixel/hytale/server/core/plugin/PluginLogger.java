// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.plugin;

public class PluginLogger {
    private final String name;

    public PluginLogger(String name) { this.name = name; }

    public LogApi atInfo() { return new LogApi(name, "INFO"); }
}
