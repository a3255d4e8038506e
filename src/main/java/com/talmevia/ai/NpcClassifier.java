/*
 * Decides from one or more NPC names whether an NPC is excluded from narrative use and which
 * playable race it belongs to. Names are split at camel-case boundaries and at non-letters into
 * lowercase letter-only tokens, so keywords match whole words only. isBlocked rejects guards,
 * kill-quest targets and keyword matches. Otherwise it rejects any NPC for which race finds
 * nothing.
 */
package com.talmevia.ai;

import java.util.List;
import java.util.Locale;

/** Blocks wildlife, guards, known hostile NPCs and NPCs without a known race. */
public final class NpcClassifier {
    /**
     * Unlike isBlocked, this is a substring match, so "StoneGolemKing" counts. Null names are
     * skipped.
     */
    public static boolean isGolem(String... names) {
        for (String name : names) if (name != null && name.toLowerCase(Locale.ROOT).contains("golem")) return true;
        return false;
    }

    private NpcClassifier() {
    }

    private static final List<String> BLOCKED_KEYWORDS = List.of(
            "deer", "wolf", "bear", "boar", "rabbit", "bunny", "finch",
            "minnow", "frog", "toad", "pigeon", "sparrow", "owl", "duck",
            "crow", "raven", "parrot", "flamingo", "penguin", "antelope",
            "armadillo", "bison", "camel", "crab", "goat", "hatworm",
            "lizard", "lobster", "moose", "mosshorn", "mouflon", "ram",
            "skrill", "tetrabird", "tortoise", "trillodon", "turkey",
            "warthog", "fox", "hyena", "crocodile", "scorpion", "shark",
            "chicken", "fish", "spider", "skeleton", "zombie", "snail",
            "bee", "ant", "snake", "bat", "rat", "cow", "pig", "sheep",
            "horse", "bird", "monster", "golem", "trork"
    );

    /**
     * A single name that is a guard, a kill target or holds a keyword is enough to block.
     * Otherwise the result rests on race over all names, so an NPC with no race token, or with
     * only null names, is blocked.
     */
    public static boolean isBlocked(String... names) {
        for (String name : names) {
            if (name == null) continue;
            if (VillageGuardService.guard(name)) return true;
            if (KillQuestService.classify(name) != null) return true;
            // Example: "ForestDeer_01" becomes "forest_deer_01" and then the tokens forest and
            // deer, so deer matches. "Giant" yields the single token giant and does not match ant.
            String spaced = name.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
            List<String> tokens = List.of(spaced.split("[^a-z]+"));
            for (String keyword : BLOCKED_KEYWORDS) {
                if (tokens.contains(keyword)) return true;
            }
        }
        return race(names) == null;
    }

    /**
     * Returns the race of the first name that has one. Within a name the checks run KLOPS,
     * KWEEBEC, FERAN, then HUMAN, so a name holding both klops and human tokens is KLOPS.
     */
    public static String race(String... names) {
        for (String name : names) {
            if (name == null) continue;
            List<String> tokens = List.of(name.replaceAll("([a-z])([A-Z])", "$1_$2")
                    .toLowerCase(Locale.ROOT).split("[^a-z]+"));
            if (tokens.contains("klops")) return "KLOPS";
            if (tokens.contains("kweebec") || tokens.contains("kweebecs")) return "KWEEBEC";
            if (tokens.contains("feran") || tokens.contains("ferans")) return "FERAN";
            if (tokens.contains("human") || tokens.contains("humans")
                    || tokens.contains("humano") || tokens.contains("humanos")
                    || tokens.contains("villager") || tokens.contains("traveler")) return "HUMAN";
        }
        return null;
    }
}
