// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** A command with required arguments and sub-commands. */
public abstract class AbstractCommand {
    private final String name;
    private final List<RequiredArg<?>> args = new ArrayList<>();
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();

    protected AbstractCommand(String name, String description) {
        this.name = name;
    }

    public String getName() { return name; }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, description, type);
        args.add(arg);
        return arg;
    }

    public void addSubCommand(AbstractCommand command) { subCommands.put(command.getName(), command); }

    public Map<String, AbstractCommand> getSubCommands() { return subCommands; }

    protected abstract CompletableFuture<Void> execute(CommandContext context);

    /** Runs this command, or the sub-command the first word names, on the words that follow it. */
    public CompletableFuture<Void> dispatch(CommandSender sender, List<String> words) {
        if (!words.isEmpty() && subCommands.containsKey(words.getFirst())) {
            return subCommands.get(words.getFirst()).dispatch(sender, words.subList(1, words.size()));
        }
        if (words.size() != args.size()) {
            StringBuilder usage = new StringBuilder("Usage: " + name);
            for (RequiredArg<?> arg : args) usage.append(" <").append(arg.getName()).append('>');
            sender.sendMessage(Message.raw(usage.toString()));
            return CompletableFuture.completedFuture(null);
        }
        CommandContext context = new CommandContext(sender);
        for (int i = 0; i < args.size(); i++) parse(context, args.get(i), words.get(i));
        return execute(context);
    }

    private static <T> void parse(CommandContext context, RequiredArg<T> arg, String word) {
        context.set(arg, arg.getType().parse(word));
    }
}
