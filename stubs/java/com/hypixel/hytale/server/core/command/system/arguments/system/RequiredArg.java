// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgType;

public class RequiredArg<T> {
    private final String name;
    private final String description;
    private final ArgType<T> type;

    public RequiredArg(String name, String description, ArgType<T> type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public String getName() { return name; }
    public ArgType<T> getType() { return type; }

    public T get(CommandContext context) { return context.get(this); }
}
