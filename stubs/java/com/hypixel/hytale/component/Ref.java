// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component;

/** An entity handle: the store it lives in and its index (also its network id here). */
public class Ref<ECS> {
    private final Store<ECS> store;
    private final int index;
    boolean valid = true;

    Ref(Store<ECS> store, int index) {
        this.store = store;
        this.index = index;
    }

    public boolean isValid() { return valid; }
    public Store<ECS> getStore() { return store; }
    public int getIndex() { return index; }

    @Override public String toString() { return "Ref#" + index; }
}
