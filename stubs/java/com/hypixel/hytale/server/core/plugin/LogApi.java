// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.plugin;

public class LogApi {
    private final String name;
    private final String level;

    LogApi(String name, String level) {
        this.name = name;
        this.level = level;
    }

    public void log(String message) { System.out.println("[" + level + "] [" + name + "] " + message); }
}
