// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core;

import java.util.ArrayList;
import java.util.List;

/** A chat or UI text: raw text or a translation key, with inserted parts. */
public class Message {
    private final String text;
    private final boolean translation;
    private final List<Message> parts = new ArrayList<>();

    private Message(String text, boolean translation) {
        this.text = text;
        this.translation = translation;
    }

    public static Message raw(String text) { return new Message(text, false); }

    public static Message translation(String key) { return new Message(key, true); }

    public Message insert(Message part) {
        parts.add(part);
        return this;
    }

    /** The text a client would show; a translation shows its key in brackets. */
    @Override public String toString() {
        StringBuilder out = new StringBuilder(translation ? "{" + text + "}" : String.valueOf(text));
        for (Message part : parts) out.append(part);
        return out.toString();
    }
}
