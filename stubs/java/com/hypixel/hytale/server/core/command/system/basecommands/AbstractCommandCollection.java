// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

/** A command that only holds sub-commands; run alone it lists them. */
public abstract class AbstractCommandCollection extends AbstractCommand {
    protected AbstractCommandCollection(String name, String description) { super(name, description); }

    @Override protected CompletableFuture<Void> execute(CommandContext context) {
        context.sendMessage(Message.raw("/" + getName() + " " + String.join("|", getSubCommands().keySet())));
        return CompletableFuture.completedFuture(null);
    }
}
