/*
 * Checks that generated quest titles and descriptions agree with the quest's mechanics, and
 * replaces them with a generic text when they don't. All matching runs on normalize()d text, with
 * accents removed and letters lower-cased, so "Pão" matches "pao". compatible() rejects text that
 * echoes prompt phrases, uses a verb of the wrong kind, or states a count different from the quest
 * amount. grounded() combines that check with wrongTarget(), which catches a known item or
 * creature named in the text but absent from the objective.
 */
package com.talmevia.ai;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QuestNarrative {
    public record Text(String title, String description) {}

    /**
     * Patterns are only ever applied to normalized text, so they list unaccented, lower-case
     * words.
     */
    private static final Pattern GOODS = Pattern.compile(
            "\\b(traga|trazer|entregue|entregar|colete|coletar|recolha|recolher|bring|collect|deliver)\\b");
    private static final Pattern COMBAT = Pattern.compile(
            "\\b(mate|matar|derrote|derrotar|elimine|eliminar|abata|abater|kill|defeat|slay)\\b");
    /**
     * Group 1 catches a number right after a verb ("mate 5"); group 2 catches forms like "5x " or
     * "5 × ", which need whitespace after the marker.
     */
    private static final Pattern QUANTITY = Pattern.compile(
            "\\b(?:traga|trazer|entregue|entregar|colete|coletar|recolha|recolher|mate|matar|derrote|derrotar|elimine|eliminar|abata|abater|bring|collect|deliver|kill|defeat|slay)\\s+(\\d+)\\b"
                    + "|\\b(\\d+)\\s*[x×]\\s");
    // O pedido do giver pode variar, mas o objetivo mecânico não.
    private static final String[] TARGETS = {
            "pedregulh\\w*|cobblestone", "trigos?|wheat", "cenouras?|carrots?", "carvao|coal",
            "troncos?|logs?", "paes|pao|bread", "zumbis?|zombies?",
    };

    private QuestNarrative() {}

    public static Text grounded(
            String action,
            int amount,
            String title,
            String description,
            String fallbackTitle,
            String objective
    ) {
        // && binds tighter than ||, so the description's target check runs only when the
        // description contains a goods or combat verb; the title's target check always runs.
        if (!compatible(action, amount, title)
                || !compatible(action, amount, description)
                || wrongTarget(title, objective)
                || (GOODS.matcher(normalize(description == null ? "" : description)).find()
                || COMBAT.matcher(normalize(description == null ? "" : description)).find())
                && wrongTarget(description, objective)) {
            // The fallback keeps the caller's title and appends the objective text to a fixed
            // plea.
            return new Text(fallbackTitle, "Preciso da sua ajuda para cuidar da nossa comunidade. " + objective);
        }
        return new Text(title, description);
    }

    /**
     * Example: for action KILL with amount 5, "mate 5 zumbis" passes, "mate 3 zumbis" fails on the
     * count, and "traga 5 paes" fails because a goods verb appears in a combat quest. Every number
     * found must equal amount; a text with no numbers passes that step.
     */
    public static boolean compatible(String action, int amount, String text) {
        if (text == null || text.isBlank()) return false;
        String normalized = normalize(text);
        if (normalized.contains("peca ajuda")
                || normalized.contains("voce e um villager")
                || normalized.contains("motivacao concreta")
                || normalized.contains("copie action")
                || normalized.contains("memorias confirmadas")
                || normalized.contains("opcoes:")) {
            return false;
        }

        boolean goods = action.equals("COLLECT")
                || action.equals("DELIVER")
                || action.equals("COLLECT_DELIVER");
        boolean combat = action.equals("KILL") || action.equals("DEFEND_ALLY");
        if ((!goods && GOODS.matcher(normalized).find())
                || (!combat && COMBAT.matcher(normalized).find())) return false;

        Matcher quantities = QUANTITY.matcher(normalized);
        while (quantities.find()) {
            String value = quantities.group(1) == null ? quantities.group(2) : quantities.group(1);
            try {
                // A digit run too large for int raises NumberFormatException, and that text is
                // rejected too.
                if (Integer.parseInt(value) != amount) return false;
            } catch (NumberFormatException invalid) {
                return false;
            }
        }
        return true;
    }

    private static String normalize(String text) {
        // NFD splits accented letters into base letter plus combining mark, and \p{M} then removes
        // the marks.
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
    }

    private static boolean wrongTarget(String text, String objective) {
        // A null text counts as a wrong target, so a null title always leads to the fallback.
        if (text == null) return true;
        for (String target : TARGETS) {
            // Each target is compiled on every call. Example: title "Traga trigo" against
            // objective "Colete 5 cenouras" matches the wheat pattern only in the title, so it
            // returns true.
            Pattern pattern = Pattern.compile("\\b(?:" + target + ")\\b");
            if (pattern.matcher(normalize(text)).find()
                    && !pattern.matcher(normalize(objective)).find()) return true;
        }
        return false;
    }
}
