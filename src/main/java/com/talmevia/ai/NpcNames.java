package com.talmevia.ai;

import java.util.Locale;
import java.util.Set;

public final class NpcNames {
    private static final int MAX_NAME_LENGTH = 24;
    private static final Set<String> CONNECTORS = Set.of("o", "a", "os", "as", "de", "do", "da", "dos", "das", "e");
    private static final Set<String> ROLE_WORDS = Set.of("temple", "templo", "guard", "guarda", "warrior", "guerreiro", "merchant", "comerciante", "traveler", "viajante", "npc", "default", "village", "villager", "aldeão", "kweebec", "ferreiro", "blacksmith", "soldier", "soldado", "ancient", "antigo", "great", "grande"
    );
    private static final String[] NICKNAME_STARTS = {"Bo", "Ka", "Lu", "Mi", "No", "Ro", "Ta", "Vi"};

    private static final String[] NICKNAME_ENDINGS = {"ran", "rin", "lo", "ka", "mi", "ri", "to", "na"};

    private NpcNames() {}

    /**
     * Retorna o nome curto do NPC. Instâncias individuais usam o nome registrado;
     * caso contrário, usa o nome formatado do ID ou, se for longo demais, uma palavra
     * humana do ID, descartando títulos, cargos e conjunções. Em último caso, usa um apelido.
     */
    public static String display(String id) {
        // Individual IDs take the stored name as it is and skip formatting, shortening and
        // nickname fallback.
        if (NpcIdentity.individual(id)) {
            return NpcIdentity.displayName(id);
        }
        String fullName = format(id);
        if (fullName.length() <= MAX_NAME_LENGTH) return fullName;
        // When the full name is longer than 24 characters, the first word of 3 to 14 letters that
        // is neither a connector nor a role word is used.
        for (String word : fullName.split(" ")) {
            String lower = word.toLowerCase(Locale.ROOT);
            if (word.length() >= 3 && word.length() <= 14 && word.matches("\\p{L}+") && !CONNECTORS.contains(lower) && !ROLE_WORDS.contains(lower)) return word;
        }
        int hash = id.hashCode();
        // The nickname is stable for a given ID. Dividing by the start count before picking the
        // ending keeps the two choices from moving together: hash 19 gives start index 3 and
        // ending index 2, so "Mi" + "ka".
        return NICKNAME_STARTS[Math.floorMod(hash, NICKNAME_STARTS.length)] + NICKNAME_ENDINGS[Math.floorMod(hash / NICKNAME_STARTS.length, NICKNAME_ENDINGS.length)];
    }

    private static String format(String id) {
        if (id == null || id.isBlank()) return "Viajante";
        // Only the part after the last ':' is used. camelCase is split into words, and runs of
        // '_', '-' or whitespace become one space.
        String name = id.substring(id.lastIndexOf(':') + 1).replaceAll("([a-z])([A-Z])", "$1 $2").replaceAll("[_\\-\\s]+", " ").trim();
        if (name.isBlank()) return "Viajante";

        StringBuilder result = new StringBuilder();
        for (String token : name.split(" ")) {
            String word = token.toLowerCase(Locale.ROOT);
            if (!result.isEmpty()) result.append(' ');
            // Connectors stay lowercase only after the first word; the first word is always
            // capitalized.
            result.append(CONNECTORS.contains(word) && result.length() > 0 ? word : word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1));
        }
        String formatted = result.toString();
        // A leading "Temple" becomes a suffix, so "Temple Guard" reads "Guard do Templo".
        return formatted.startsWith("Temple ") ? formatted.substring(7) + " do Templo" : formatted;
    }

    /**
     * Substitui no texto o identificador bruto do NPC, e suas formas legíveis,
     * pelo nome curto do NPC.
     */
    public static String inText(String text, String npcId) {
        if (text == null || npcId == null || npcId.isBlank()) return text;
        String nickname = display(npcId);
        // Individual IDs are replaced only in their raw form, since their formatted forms are not
        // names.
        if (NpcIdentity.individual(npcId)) return text.replace(npcId, nickname);
        return text.replace(npcId, nickname).replace(format(npcId), nickname).replace(npcId.replace('_', ' '), nickname);
    }

}
