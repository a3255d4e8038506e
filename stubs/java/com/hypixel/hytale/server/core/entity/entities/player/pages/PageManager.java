// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The page a player has open: built with recording builders, checked against its documents under
 * the plug-in's Common/UI/Custom/, printed, and its buttons kept for clicks.
 */
public class PageManager {
    private CustomUIPage page;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;
    private final List<UIEventBuilder.Binding> bindings = new ArrayList<>();
    private final Set<String> ids = new HashSet<>();
    private static final Pattern ID = Pattern.compile("#([A-Za-z0-9_]+)");
    private static final Map<String, Optional<Set<String>>> DOCUMENTS = new ConcurrentHashMap<>();

    public CustomUIPage getCustomPage() { return page; }

    /**
     * Unlike the real server, which sends the page to the player's client, this stub prints the
     * built commands and button bindings to standard output. It also keeps the previous page when
     * the new one names a document or #Id that is missing under Common/UI/Custom/.
     */
    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage page) {
        CustomUIPage previous = this.page;
        this.page = page;
        this.ref = ref;
        this.store = store;
        page.manager = this;
        if (!build(page, "opened")) this.page = previous;
    }

    /** Null when every document exists and holds every #Id the commands and buttons name; else what is missing. */
    private String check(CustomUIPage page, UICommandBuilder commands, UIEventBuilder events, Set<String> known) {
        // A base-game page (a barter page) has its documents in the base game, not in the plug-in.
        if (page.getClass().getName().startsWith("com.hypixel.")) return null;
        List<String> selectors = new ArrayList<>();
        for (UICommandBuilder.Command command : commands.getCommands()) {
            if (command.op().equals("append")) {
                Set<String> documentIds = documentIds(String.valueOf(command.value()));
                if (documentIds == null) return "missing document " + command.value();
                known.addAll(documentIds);
            }
            if (command.selector() != null) selectors.add(command.selector());
        }
        for (UIEventBuilder.Binding binding : events.getBindings()) selectors.add(binding.selector());
        for (String selector : selectors) {
            Matcher m = ID.matcher(selector);
            while (m.find()) if (!known.contains(m.group(1))) return "no element #" + m.group(1);
        }
        return null;
    }

    /** The #Ids of a document under Common/UI/Custom/, read once; null when it is missing. */
    private static Set<String> documentIds(String name) {
        return DOCUMENTS.computeIfAbsent(name, key -> {
            try (InputStream in = PageManager.class.getResourceAsStream("/Common/UI/Custom/" + key)) {
                if (in == null) return Optional.empty();
                Set<String> found = new HashSet<>();
                Matcher m = ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) found.add(m.group(1));
                return Optional.of(Set.copyOf(found));
            } catch (IOException e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    void rebuild(CustomUIPage page) {
        if (this.page == page) build(page, "rebuilt");
    }

    /** Builds the page afresh; false, and nothing shown, when its documents lack what it names. */
    private boolean build(CustomUIPage page, String how) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        Set<String> known = new HashSet<>();
        String problem = check(page, commands, events, known);
        if (problem != null) {
            System.out.println("[page cannot be " + how + "] " + page.getClass().getSimpleName() + ": " + problem);
            return false;
        }
        bindings.clear();
        ids.clear();
        ids.addAll(known);
        show(page, how, commands, events);
        return true;
    }

    void update(CustomUIPage page, UICommandBuilder commands, UIEventBuilder given, boolean clear) {
        if (this.page != page) return;
        UIEventBuilder events = given == null ? new UIEventBuilder() : given;
        Set<String> known = new HashSet<>(ids);
        String problem = check(page, commands, events, known);
        if (problem != null) {
            System.out.println("[page cannot update] " + page.getClass().getSimpleName() + ": " + problem);
            return;
        }
        ids.addAll(known);
        if (clear) bindings.clear();
        show(page, "updated", commands, events);
    }

    private void show(CustomUIPage page, String how, UICommandBuilder commands, UIEventBuilder events) {
        for (UIEventBuilder.Binding binding : events.getBindings()) {
            bindings.removeIf(old -> old.selector().equals(binding.selector()));
            bindings.add(binding);
        }
        System.out.println("[page " + how + "] " + page.getClass().getSimpleName());
        for (UICommandBuilder.Command command : commands.getCommands()) {
            System.out.println("  " + command.op() + (command.selector() == null ? "" : " " + command.selector())
                    + (command.value() == null ? "" : " = " + command.value()));
        }
        for (UIEventBuilder.Binding binding : events.getBindings()) {
            System.out.println("  button " + binding.selector() + " -> " + binding.data());
        }
    }

    void closed(CustomUIPage page) {
        if (this.page != page) return;
        this.page = null;
        System.out.println("[page closed] " + page.getClass().getSimpleName());
    }

    /** The player dismisses the page. */
    public void dismiss() {
        CustomUIPage current = page;
        if (current == null) return;
        page = null;
        System.out.println("[page dismissed] " + current.getClass().getSimpleName());
        current.onDismiss(ref, store);
    }

    /** The player presses the button bound to the selector; false when no button has it. */
    public boolean click(String selector) {
        if (page == null) return false;
        for (UIEventBuilder.Binding binding : List.copyOf(bindings)) {
            if (binding.selector().equals(selector)) {
                page.handleData(ref, store, Map.copyOf(binding.data().values()));
                return true;
            }
        }
        return false;
    }

    public List<UIEventBuilder.Binding> getBindings() { return bindings; }
}
