// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

/** Records what a page does to its documents: documents appended, values set, lists cleared. */
public class UICommandBuilder {
    public record Command(String op, String selector, Object value) {}

    private final List<Command> commands = new ArrayList<>();

    public UICommandBuilder append(String document) { return add("append", null, document); }
    public UICommandBuilder append(String selector, String document) { return add("append", selector, document); }
    public UICommandBuilder set(String selector, String value) { return add("set", selector, value); }
    public UICommandBuilder set(String selector, Message value) { return add("set", selector, value); }
    public UICommandBuilder set(String selector, boolean value) { return add("set", selector, value); }
    public UICommandBuilder clear(String selector) { return add("clear", selector, null); }

    private UICommandBuilder add(String op, String selector, Object value) {
        commands.add(new Command(op, selector, value));
        return this;
    }

    public List<Command> getCommands() { return commands; }
}
