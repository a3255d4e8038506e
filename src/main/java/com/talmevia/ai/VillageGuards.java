/*
 * Keeps, for each village, a fixed row of guard slots and saves them as pretty-printed JSON. The
 * constructor loads and checks the file. slots() adds an empty row for an unknown village.
 * available, assign, fallen and undoCreation read or change individual slots. Every change goes
 * through mutate, which takes a JSON snapshot, applies the change, writes a temporary file, moves
 * it over the roster, and restores the snapshot if anything fails. The static helpers turn
 * prosperity into a guard count and an environment plus slot index into an NPC role.
 */
package com.talmevia.ai;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class VillageGuards {
    /**
     * Equals the largest value capacity() can return (2 + 1 + 1).
     */
    public static final int MAX_GUARDS = 4;
    /**
     * Twenty minutes in milliseconds.
     */
    public static final long REPLACEMENT_DELAY = 20L * 60 * 1000;
    public static final int HOME_RADIUS = 112;

    /**
     * A slot is in one of three states: empty (no actor, both times 0), active (actor set, both
     * times 0), or fallen (actor set, replaceAt = fallenAt + REPLACEMENT_DELAY). The loader
     * rejects anything else.
     */
    public static final class Slot {
        public String actor;
        public long fallenAt;
        public long replaceAt;
    }

    private static final class State {
        int version=1;
        Map<String,List<Slot>> villages=new LinkedHashMap<>();
    }

    private static final Gson JSON=new GsonBuilder().setPrettyPrinting().create();
    private final Path path;
    private State state=new State();

    public VillageGuards(Path path) throws IOException {
        this.path=path;
        // With no file the roster starts empty; the file first appears on the first change.
        if(!Files.exists(path)) return;
        try(BufferedReader input=Files.newBufferedReader(path,StandardCharsets.UTF_8)) {
            state=JSON.fromJson(input,State.class);
            // Gson yields null for an empty file, so an empty roster file is rejected too.
            if(state==null||state.version!=1||state.villages==null) throw new IOException("Invalid village guard roster: "+path);
            Set<String> actors=new HashSet<>();
            for(Map.Entry<String,List<Slot>> entry:state.villages.entrySet()) {
                if(entry.getKey()==null||entry.getKey().isBlank()||entry.getValue()==null||entry.getValue().size()!=MAX_GUARDS) throw new IOException("Invalid garrison");
                for(Slot slot:entry.getValue()) {
                    // Example: fallenAt 1000 requires replaceAt 1,201,000; a non-zero time paired
                    // with a zero one is refused.
                    if(slot==null||slot.fallenAt<0||slot.replaceAt<0||(slot.fallenAt==0)!=(slot.replaceAt==0)||(slot.replaceAt>0&&(slot.actor==null||slot.replaceAt-slot.fallenAt!=REPLACEMENT_DELAY))) throw new IOException("Invalid guard slot");
                    if(slot.actor!=null) {
                        // Checks the format only; a malformed UUID throws
                        // IllegalArgumentException, which the catch below turns into an
                        // IOException.
                        UUID.fromString(slot.actor);
                        if(!actors.add(slot.actor)) throw new IOException("Duplicate guard identity");
                    }
                }
            }
        } catch(RuntimeException invalid) {
            throw new IOException("Cannot read guard roster",invalid);
        }
    }

    /**
     * Prosperity 14 gives 2, 15 gives 3, and 35 or more gives 4.
     */
    public static int capacity(int prosperity){return 2+(prosperity>=15?1:0)+(prosperity>=35?1:0);}
    /**
     * Odd slots (1 and 3) are archers.
     */
    public static boolean archer(int index){return (index&1)==1;}

    public static String hytaleRole(String environment,int index) {
        if(environment==null) return null;
        String e=environment.toLowerCase(Locale.ROOT);
        if(e.contains("kweebec")) return "InfinityQuest_Guard_Kweebec";
        // Only the exact Feran environment id (ignoring case) maps to a role; Kweebec villages use
        // one role for every slot.
        if(e.equals("env_zone2_feran")) return archer(index)?"InfinityQuest_Guard_Feran_Ranged":"InfinityQuest_Guard_Feran";
        return null;
    }

    /**
     * Creating the missing row is a persisted change, so even available() can write the file. The
     * returned list is read-only, but its Slot objects are the live ones.
     */
    public List<Slot> slots(String village) throws IOException {
        if(village==null||village.isBlank()) throw new IllegalArgumentException("Missing village");
        if(!state.villages.containsKey(village)) mutate(()->{
            ArrayList<Slot> slots=new ArrayList<>();
            for(int i=0;i<MAX_GUARDS;i++) slots.add(new Slot());
            state.villages.put(village,slots);
        });
        return Collections.unmodifiableList(state.villages.get(village));
    }

    public boolean available(String village,int index,int prosperity,long now) throws IOException {
        // Slots at or beyond the current capacity are unavailable, so a drop in prosperity shrinks
        // the usable slots without clearing them.
        if(index<0||index>=capacity(prosperity)||now<=0) return false;
        Slot slot=slots(village).get(index);
        // An active guard keeps its slot; a fallen one frees it only once replaceAt has passed.
        return slot.actor==null || (slot.fallenAt>0 && now>=slot.replaceAt);
    }

    public void assign(String village,int index,UUID actor,int prosperity,long now) throws IOException {
        Objects.requireNonNull(actor);
        if(!available(village,index,prosperity,now)) throw new IllegalStateException("Guard slot unavailable");
        // A UUID may occupy only one slot across all villages.
        for(List<Slot> slots:state.villages.values()) for(Slot slot:slots) if(actor.toString().equals(slot.actor)) throw new IllegalArgumentException("Guard already assigned");
        mutate(()->{Slot target=state.villages.get(village).get(index);target.actor=actor.toString();target.replaceAt=0;target.fallenAt=0;});
    }

    /**
     * Only active slots are cleared; a fallen slot keeps its actor until it is reassigned.
     */
    public void undoCreation(UUID actor) throws IOException {
        mutate(()->{for(List<Slot> slots:state.villages.values()) for(Slot slot:slots) if(actor.toString().equals(slot.actor)&&slot.fallenAt==0) slot.actor=null;});
    }

    public boolean fallen(UUID actor,long now) throws IOException {
        // The upper bound keeps now + REPLACEMENT_DELAY from overflowing a long.
        if(now<=0||now>Long.MAX_VALUE-REPLACEMENT_DELAY) return false;
        for(List<Slot> slots:state.villages.values()) for(Slot slot:slots) {
            if(actor.toString().equals(slot.actor)&&slot.fallenAt==0) {
                // Only the first matching active slot is marked; the method returns right after
                // saving.
                mutate(()->{slot.fallenAt=now;slot.replaceAt=now+REPLACEMENT_DELAY;});
                return true;
            }
        }
        return false;
    }

    // Applies the change and persists it; on failure the in-memory state is rolled back
    private void mutate(Runnable action) throws IOException {
        // Rolling back through a JSON round trip gives a deep copy, because the actions change
        // Slot objects in place. After a rollback the state is a new object graph, so lists
        // returned earlier by slots() no longer follow the roster.
        String before=JSON.toJson(state);
        try {action.run();save();} catch(IOException|RuntimeException failure){state=JSON.fromJson(before,State.class);throw failure;}
    }

    private void save() throws IOException {
        // toAbsolutePath keeps getParent from being null when the path is a bare file name.
        Files.createDirectories(path.toAbsolutePath().getParent());
        Path temporary=path.resolveSibling(path.getFileName()+".tmp");
        Files.writeString(temporary,JSON.toJson(state),StandardCharsets.UTF_8);
        for(int attempt=0;;attempt++) try {
            try {
                // When the file system refuses an atomic move, a plain replacing move is used
                // instead.
                Files.move(temporary,path,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
            } catch(AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary,path,StandardCopyOption.REPLACE_EXISTING);
            }
            return;
        } catch(AccessDeniedException locked) {
            // Attempts 0 and 1 wait and retry; the third denial is rethrown, which makes mutate
            // roll back.
            if(attempt>=2) throw locked;
            // Restores the interrupt flag and fails the save, which also rolls back.
            try{Thread.sleep(150);}catch(InterruptedException interrupted){Thread.currentThread().interrupt();throw new IOException(interrupted);}
        }
    }
}
