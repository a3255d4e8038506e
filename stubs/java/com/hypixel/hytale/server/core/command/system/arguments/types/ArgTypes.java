// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    public static final ArgType<String> STRING = new ArgType<>(s -> s);

    private ArgTypes() {}
}
