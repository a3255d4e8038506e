// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.inventory.transaction;

import java.util.List;

public class ListTransaction<T> {
    private final boolean succeeded;
    private final List<T> results;

    public ListTransaction(boolean succeeded, List<T> results) {
        this.succeeded = succeeded;
        this.results = results;
    }

    public boolean succeeded() { return succeeded; }
    public List<T> getResults() { return results; }
}
