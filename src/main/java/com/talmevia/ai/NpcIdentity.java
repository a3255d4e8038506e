/*
 * Builds per-world instance ids for NPC entities and records a player's encounter with one in
 * hytale_ai_quests.db. key derives the id. encounter upserts the character and its npcs row, links
 * village data and logs a MET memory in one transaction. displayName reads the stored name back.
 * Ids starting with "iq:" mark instances, and any other id is treated as an archetype.
 */
package com.talmevia.ai;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class NpcIdentity {
    private NpcIdentity() {}

    /**
     * Retorna a identidade da instância (iq:&lt;mundo&gt;:&lt;uuid&gt;), nunca
     * um arquétipo.
     */
    public static String key(Ref<EntityStore> ref) {
        // A missing or stale ref, or an entity without a UUID component, gives null, which callers
        // read as "no identity".
        if (ref == null || !ref.isValid()) return null;
        UUIDComponent uuid = ref.getStore().getComponent(ref, UUIDComponent.getComponentType());
        if (uuid == null) return null;
        // The id joins the world config UUID and the entity UUID. For example, world W and entity
        // E give "iq:W:E", so the same entity in two worlds yields two keys.
        return "iq:" + String.valueOf(ref.getStore().getExternalData().getWorld().getWorldConfig().getUuid()) + ":" + String.valueOf(uuid.getUuid());
    }


    public static boolean individual(String id) {
        return id != null && id.startsWith("iq:");
    }

    /**
     * Registra o personagem individual e o encontro do jogador com ele.
     * Tipos bloqueados e entidades sem tipo não são registrados.
     */
    public static String encounter(Ref<EntityStore> ref, String playerUuid) {
        String id = key(ref);
        if (id == null) return null;
        NPCEntity npc = ref.getStore().getComponent(ref, NPCEntity.getComponentType());
        if (npc == null || npc.getNPCTypeId() == null) return null;
        String type = npc.getNPCTypeId();
        String role = npc.getRoleName();
        // A blank role falls back to the type id, and that value feeds both the blocklist check
        // and npcs.archetype.
        if (role == null || role.isBlank()) role = type;
        if (NpcClassifier.isBlocked(type, role)) return null;
        String world = ref.getStore().getExternalData().getWorld().getWorldConfig().getUuid().toString();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db")) {
            // Autocommit is off, so both upserts and the writes made by VillageProsperity.bind and
            // NarrativeMemory.record on this connection are committed together.
            conn.setAutoCommit(false);
            try {
                // On a repeat encounter only type_id is refreshed, and display_name keeps its
                // stored value.
                try (PreparedStatement insert = conn.prepareStatement("INSERT INTO narrative_characters(npc_id, world_id, entity_uuid, type_id, display_name) VALUES (?, ?, ?, ?, ?) ON CONFLICT(npc_id) DO UPDATE SET type_id = excluded.type_id"
                )) {
                    insert.setString(1, id);
                    insert.setString(2, world);
                    insert.setString(3, ref.getStore().getComponent(ref, UUIDComponent.getComponentType()).getUuid().toString());
                    insert.setString(4, type);
                    insert.setString(5, NpcNames.display(type));
                    insert.executeUpdate();
                }
                try (PreparedStatement insert = conn.prepareStatement("INSERT INTO npcs(npc_id, archetype, zone_id) VALUES (?, ?, ?) ON CONFLICT(npc_id) DO UPDATE SET archetype = excluded.archetype, zone_id = excluded.zone_id"
                )) {
                    insert.setString(1, id);
                    insert.setString(2, role);
                    insert.setString(3, world);
                    insert.executeUpdate();
                }
                VillageProsperity.bind(conn, id, ref);
                if (playerUuid != null) NarrativeMemory.record(conn, playerUuid, id, null, NarrativeMemory.Event.MET, "{}");
                conn.commit();
                return id;
            }
            catch (Exception error) {
                conn.rollback();
                throw error;
            }
        }
        catch (Exception error) {
            System.err.println("[InfinityQuest] Falha ao registrar personagem: " + error.getMessage());
            return null;
        }
    }

    /**
     * Uma instância não pode receber um ID emitido por outro mundo.
     * Arquétipos são sempre aceitos.
     */
    public static boolean belongsToWorld(String id, String world) {
        // Archetype ids pass for any world. "iq:W:E" passes for world W, but fails for world V or
        // a null world.
        return !individual(id) || world != null && id.startsWith("iq:" + world + ":");
    }

    public static String displayName(String id) {
        try (java.sql.Connection conn = java.sql.DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
                java.sql.PreparedStatement query = conn.prepareStatement("SELECT display_name FROM narrative_characters WHERE npc_id = ?"
                )) {
            query.setString(1, id);
            try (java.sql.ResultSet rs = query.executeQuery()) {
                // Both a missing row and an SQL error yield "Viajante".
                return rs.next() ? rs.getString(1) : "Viajante";
            }
        }
        catch (java.sql.SQLException error) {
            return "Viajante";
        }
    }

}
