// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.HashMap;
import java.util.Map;

/** One run of a command: its sender and its parsed arguments. */
public class CommandContext {
    private final CommandSender sender;
    private final Map<RequiredArg<?>, Object> values = new HashMap<>();

    public CommandContext(CommandSender sender) { this.sender = sender; }

    public CommandSender sender() { return sender; }

    public void sendMessage(Message message) { sender.sendMessage(message); }

    public <T> void set(RequiredArg<T> arg, T value) { values.put(arg, value); }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> arg) { return (T) values.get(arg); }
}
