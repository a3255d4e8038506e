/*
 * Keeps an NPC's nameplate in step with its personal name, falling back to the current nameplate
 * text cleaned by QuestNameMarkers when no personal name exists. A replacement is queued through
 * the command buffer only when the text differs; shutdown and invalidate just forward to
 * QuestNameMarkers.
 */
package com.talmevia.ai;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class SocialQuestMarkers {
    private SocialQuestMarkers() {}

    public static void update(Ref<EntityStore> ref, String npc, Store<EntityStore> store,
                              CommandBuffer<EntityStore> buffer) {
        ComponentType<EntityStore, Nameplate> type = Nameplate.getComponentType();
        Nameplate plate = store.getComponent(ref, type);
        String personalName = NpcPersonalNames.personalName(npc);
        String text = personalName != null ? personalName
            : plate == null ? null : QuestNameMarkers.clean(plate.getText());
        // With no personal name and no plate, nothing is written, and equal text avoids a
        // redundant component write.
        if (text != null && (plate == null || !text.equals(plate.getText()))) {
            buffer.putComponent(ref, type, new Nameplate(text));
        }
    }

    public static void shutdown() { QuestNameMarkers.shutdown(); }
    static void invalidate() { QuestNameMarkers.invalidate(); }
}
