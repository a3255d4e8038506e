// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.inventory.transaction;

import java.util.List;

public class ListTransaction<T> {
    private final boolean succeeded;

    public ListTransaction(boolean succeeded, List<T> results) { this.succeeded = succeeded; }

    public boolean succeeded() { return succeeded; }
}
