// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The page a player has open: built with recording builders, printed, its buttons kept for clicks. */
public class PageManager {
    private CustomUIPage page;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;
    private final List<UIEventBuilder.Binding> bindings = new ArrayList<>();
    private final List<UICommandBuilder.Command> shown = new ArrayList<>();

    public CustomUIPage getCustomPage() { return page; }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage page) {
        this.page = page;
        this.ref = ref;
        this.store = store;
        page.manager = this;
        bindings.clear();
        shown.clear();
        build(page, "opened");
    }

    void rebuild(CustomUIPage page) {
        if (this.page != page) return;
        bindings.clear();
        shown.clear();
        build(page, "rebuilt");
    }

    private void build(CustomUIPage page, String how) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        show(page, how, commands, events);
    }

    void update(CustomUIPage page, UICommandBuilder commands, UIEventBuilder events, boolean clear) {
        if (this.page != page) return;
        if (clear) {
            bindings.clear();
            shown.clear();
        }
        show(page, "updated", commands, events == null ? new UIEventBuilder() : events);
    }

    private void show(CustomUIPage page, String how, UICommandBuilder commands, UIEventBuilder events) {
        shown.addAll(commands.getCommands());
        bindings.addAll(events.getBindings());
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
        for (UIEventBuilder.Binding binding : List.copyOf(bindings)) {
            if (binding.selector().equals(selector)) {
                page.handleData(ref, store, Map.copyOf(binding.data().values()));
                return true;
            }
        }
        return false;
    }

    public List<UICommandBuilder.Command> getShown() { return shown; }
    public List<UIEventBuilder.Binding> getBindings() { return bindings; }
}
