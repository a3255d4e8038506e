// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

/** Selects entities by their components. */
public interface Query<ECS> {
    boolean test(Store<ECS> store, Ref<ECS> ref);

    @SafeVarargs
    static <ECS> Query<ECS> and(Query<ECS>... queries) {
        return (store, ref) -> {
            for (Query<ECS> query : queries) if (!query.test(store, ref)) return false;
            return true;
        };
    }
}
