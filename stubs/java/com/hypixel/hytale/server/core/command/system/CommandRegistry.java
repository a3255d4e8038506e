// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The commands a plug-in registered, run by the line a player types. */
public class CommandRegistry {
    private final Map<String, AbstractCommand> commands = new LinkedHashMap<>();

    public void registerCommand(AbstractCommand command) { commands.put(command.getName(), command); }

    /** Runs "/name words..." for the sender; false when no command has that name. */
    public boolean run(CommandSender sender, String line) {
        List<String> words = Arrays.asList(line.trim().replaceFirst("^/", "").split("\\s+"));
        AbstractCommand command = commands.get(words.getFirst());
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + words.getFirst()));
            return false;
        }
        command.dispatch(sender, words.subList(1, words.size())).join();
        return true;
    }
}
