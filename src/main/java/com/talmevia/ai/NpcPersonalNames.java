/*
 * Gives an individual NPC a unique personal name from per-race word lists once a quest with it is
 * completed. The lists load from the npc-personal-names.json resource at class initialization, and
 * an invalid catalog makes that initialization fail. introduce picks and stores a name on the
 * caller's connection. restoreCompleted backfills missing names in one transaction. personalName
 * serves names from an immutable snapshot, which invalidate forces to reload.
 */
package com.talmevia.ai;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class NpcPersonalNames {
    /**
     * A name joins a start, an ending and an epithet, so a culture offers starts × ends × epithets
     * base names.
     */
    record Culture(List<String> starts, List<String> ends, List<String> epithets) {}
    private static final Map<String, Culture> CULTURES = load();
    /**
     * Replaced as a whole immutable map, so readers never see a partly filled table.
     */
    private static volatile Map<String, String> names = Map.of();
    private static long expires;

    private NpcPersonalNames() {}

    /** Cria a tabela de nomes próprios, únicos dentro de cada mundo. */
    static void initialize(Statement statement) throws SQLException {
        // NOCASE makes names unique per world regardless of case, and the npc_id key keeps one
        // name per NPC.
        statement.execute("CREATE TABLE IF NOT EXISTS npc_personal_names(npc_id TEXT PRIMARY KEY,world_id TEXT NOT NULL,race_id TEXT NOT NULL,name TEXT NOT NULL COLLATE NOCASE,quest_id TEXT NOT NULL,named_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,UNIQUE(world_id,name))");
    }

    /**
     * Returns null unless the id is an instance, the quest is COMPLETED for this NPC, no name
     * exists yet, the race has a culture, and a narrative_characters row exists. It never commits;
     * the caller owns the transaction.
     */
    static String introduce(Connection conn, String npcId, String questId) throws SQLException {
        if (!NpcIdentity.individual(npcId)) return null;
        try(PreparedStatement query=conn.prepareStatement("SELECT 1 FROM active_quests WHERE quest_id=? AND npc_id=? AND status='COMPLETED'")){ query.setString(1,questId); query.setString(2,npcId); try(ResultSet rows=query.executeQuery()){ if(!rows.next()) return null; } }
        try(PreparedStatement query=conn.prepareStatement("SELECT 1 FROM npc_personal_names WHERE npc_id=?")){ query.setString(1,npcId); try(ResultSet rows=query.executeQuery()){ if(rows.next()) return null; } }
        String race=RaceReputation.race(conn,npcId);
        if(race==null||!CULTURES.containsKey(race)) return null;
        String world; try(PreparedStatement query=conn.prepareStatement("SELECT world_id FROM narrative_characters WHERE npc_id=?")){ query.setString(1,npcId); try(ResultSet rows=query.executeQuery()){ if(!rows.next()) return null; world=rows.getString(1); } }
        // Lowercasing matches the table's case-insensitive uniqueness.
        HashSet<String> occupied=new HashSet<>(); try(PreparedStatement query=conn.prepareStatement("SELECT name FROM npc_personal_names WHERE world_id=?")){ query.setString(1,world); try(ResultSet rows=query.executeQuery()){ while(rows.next()) occupied.add(rows.getString(1).toLowerCase(Locale.ROOT)); } }
        // The offset comes from the id hash, so an NPC always tries the same sequence. For
        // example, 3 starts, 2 ends and 2 epithets give 12 combinations and an offset from 0 to
        // 11.
        Culture culture=CULTURES.get(race); int combinations=culture.starts().size()*culture.ends().size()*culture.epithets().size(); int offset=Math.floorMod(npcId.hashCode(),combinations); String name=null;
        // Tries starts.size() full cycles; in the example that is 36 candidates, where the first
        // 12 are plain and the rest carry a suffix.
        for(int i=0;i<combinations*culture.starts().size();i++){ String candidate=candidate(race,offset+i); if(!occupied.contains(candidate.toLowerCase(Locale.ROOT))){ name=candidate; break; } }
        if(name==null) throw new SQLException("Não foi possível escolher um nome próprio inédito");
        try(PreparedStatement insert=conn.prepareStatement("INSERT INTO npc_personal_names(npc_id,world_id,race_id,name,quest_id) VALUES(?,?,?,?,?)")){ insert.setString(1,npcId); insert.setString(2,world); insert.setString(3,race); insert.setString(4,name); insert.setString(5,questId); insert.executeUpdate(); }
        // The new display_name is what NpcIdentity.displayName returns from now on.
        try(PreparedStatement update=conn.prepareStatement("UPDATE narrative_characters SET display_name=? WHERE npc_id=?")){ update.setString(1,name); update.setString(2,npcId); update.executeUpdate(); }
        return name;
    }

    static void restoreCompleted(Connection conn) throws SQLException {
        record Completed(String npc,String quest){}; ArrayList<Completed> completed=new ArrayList<>();
        // Collects completed quests whose NPC has a character row but no name, oldest rowid first,
        // so older quests claim names first.
        try(Statement query=conn.createStatement(); ResultSet rows=query.executeQuery("SELECT q.npc_id,q.quest_id FROM active_quests q JOIN narrative_characters c ON c.npc_id=q.npc_id LEFT JOIN npc_personal_names n ON n.npc_id=q.npc_id WHERE q.status='COMPLETED' AND n.npc_id IS NULL ORDER BY q.rowid")){ while(rows.next()) completed.add(new Completed(rows.getString(1),rows.getString(2))); }
        // All introductions commit together and then the cache is invalidated; any failure rolls
        // back everything, and autocommit is restored either way.
        conn.setAutoCommit(false); try { for(Completed saved:completed) introduce(conn,saved.npc(),saved.quest()); conn.commit(); invalidate(); } catch(Exception failure){ conn.rollback(); throw failure; } finally { conn.setAutoCommit(true); }
    }

    static String candidate(String race,int index){
        // The index splits into mixed-radix digits for start, ending and epithet, and each extra
        // cycle adds a suffix taken from the starts. In the 3×2×2 example, index 13 gives
        // normalized 1 and cycle 1, so the name is start1+end0+"-"+start0+" "+epithet0.
        Culture culture=CULTURES.get(race); int count=culture.starts().size()*culture.ends().size()*culture.epithets().size(); int normalized=Math.floorMod(index,count); String first=culture.starts().get(normalized%culture.starts().size()); String end=culture.ends().get((normalized/culture.starts().size())%culture.ends().size()); String epithet=culture.epithets().get(normalized/(culture.starts().size()*culture.ends().size())); int cycle=index/count; String extra=cycle==0?"":"-"+culture.starts().get(Math.floorMod(cycle-1,culture.starts().size())); return first+end+extra+" "+epithet;
    }

    /** Consulta os nomes próprios mantendo um cache de um segundo. */
    public static synchronized String personalName(String npc){ long now=System.currentTimeMillis(); if(now>=expires){ try(Connection conn=DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db"); Statement query=conn.createStatement(); ResultSet rows=query.executeQuery("SELECT npc_id,name FROM npc_personal_names")){ Map<String,String> next=new HashMap<>(); while(rows.next()) next.put(rows.getString(1),rows.getString(2)); names=Map.copyOf(next); }catch(SQLException failure){ System.err.println("[InfinityQuest] Nomes de personagens indisponíveis: "+failure.getMessage()); } expires=now+1000L; } return names.get(npc); }
    /**
     * A zero expiry makes the next personalName call reread the table.
     */
    static synchronized void invalidate(){ expires=0L; }
    public static synchronized void shutdown(){ names=Map.of(); expires=0L; }

    /**
     * Requires exactly the keys HUMAN, KLOPS, KWEEBEC and FERAN, each with non-empty lists and no
     * blank start or epithet. Any problem surfaces as an IllegalStateException.
     */
    private static Map<String,Culture> load(){ try(InputStream input=NpcPersonalNames.class.getResourceAsStream("/npc-personal-names.json")){ if(input==null) throw new IllegalStateException("Catálogo de nomes ausente"); Map<String,Culture> cultures=new Gson().fromJson(new InputStreamReader(input,StandardCharsets.UTF_8),new TypeToken<Map<String,Culture>>(){}.getType()); if(!cultures.keySet().equals(Set.of("HUMAN","KLOPS","KWEEBEC","FERAN"))) throw new IllegalStateException("Culturas de nomes incompletas"); for(Culture culture:cultures.values()) if(culture.starts().isEmpty()||culture.ends().isEmpty()||culture.epithets().isEmpty()||culture.starts().stream().anyMatch(String::isBlank)||culture.epithets().stream().anyMatch(String::isBlank)) throw new IllegalStateException("Vocabulário de nomes vazio"); return Map.copyOf(cultures); }catch(Exception invalid){ throw new IllegalStateException("Não foi possível carregar os nomes próprios",invalid); } }
}
