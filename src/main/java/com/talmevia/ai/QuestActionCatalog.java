/*
 * Builds and checks the quest actions an NPC may hand out, and turns a model's JSON reply into a
 * QuestModel. available() gathers local choices from an environment snapshot, filters them, and
 * rotates them against the player's recent quest targets read from SQLite. Those choices feed
 * prompt() and schema(), which instruct and constrain the model, or feed localProposal(), which
 * makes a reply without the model. compile() accepts a reply only if its plan copies one offered
 * choice exactly. Every rejection is an IllegalArgumentException built by invalid().
 */
package com.talmevia.ai;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/** Turns permissive LLM text into a tiny server-owned action contract. */
public final class QuestActionCatalog {
    /**
     * One offered action. raidRole and difficulty are null unless a raid DEFEND_ALLY choice was
     * built. compile() matches a reply against action, target and quantity together, and the
     * record's generated equals() is what diversify() relies on to skip duplicates.
     */
    public record Choice(String action, String target, String label, int quantity, String raidRole,
            RaidDifficulty.Profile difficulty) {
        /**
         * Shorthand for choices that carry no raid data.
         */
        public Choice(String action, String target, String label, int quantity) {
            this(action, target, label, quantity, null, null);
        }

        public Choice(String action, String target, String label, int quantity, String raidRole) {
            this(action, target, label, quantity, raidRole, null);
        }
    }

    /**
     * Mirrors the six plan fields that compile() requires. It is rebuilt from validated values and
     * stored on the quest.
     */
    public record ExecutionPlan(int version, String scope, String action, String target, int quantity,
            String conclusion) {}

    /**
     * One shared Gson instance; Gson is thread-safe, so the static methods can reuse it.
     */
    private static final Gson GSON = new Gson();
    private QuestActionCatalog() {}

    public static JsonObject localProposal(List<Choice> choices) {
        // With no choices there is nothing to pick, and nextInt(0) would throw anyway.
        if (choices.isEmpty()) throw invalid("catálogo local vazio");
        var random = ThreadLocalRandom.current();
        var selected = choices.get(random.nextInt(choices.size()));
        var action = selected.action();
        var proposal = new JsonObject();
        var openers = action.equals("COLLECT_DELIVER")
                ? new String[]{"Um pequeno favor", "Recursos dos arredores", "Uma ajuda necessária"}
                : new String[]{"Uma tarefa nos arredores", "Ajuda na região", "Um pedido local"};
        proposal.addProperty("missionName", openers[random.nextInt(openers.length)]);
        // The text is chosen in this order: collection, talk, defend, and then KILL, which is
        // worded by whether the target is NEUTRAL_ANIMAL.
        proposal.addProperty("description", action.equals("COLLECT_DELIVER")
                ? "Preciso de " + selected.label() + " para meus afazeres. Você pode reunir o material dos arredores e trazê-lo para mim?"
                : action.equals("TALK_TO_ALLY")
                ? "Procure " + selected.label() + " e ouça sua versão deste conflito. Volte para decidir nosso próximo passo."
                : action.equals("DEFEND_ALLY")
                ? "Defenda " + selected.label() + " contra os agressores próximos e retorne. O aliado precisa sobreviver."
                : selected.target().equals("NEUTRAL_ANIMAL")
                ? "Você pode ajudar com uma pequena caça nos arredores para nosso sustento? Volte para falar comigo quando terminar."
                : "Há criaturas hostis nos arredores. Você pode enfrentá-las e voltar para falar comigo?");
        // The plan fields come straight from the chosen choice, with fixed version, scope and
        // conclusion, so compile() finds the exact match.
        var plan = new JsonObject();
        plan.addProperty("version", 1);
        plan.addProperty("scope", "PERSONAL_LOCAL");
        plan.addProperty("action", selected.action());
        plan.addProperty("target", selected.target());
        plan.addProperty("quantity", selected.quantity());
        plan.addProperty("conclusion", "RETURN_TO_GIVER");
        proposal.add("plan", plan);
        return proposal;
    }

    /**
     * Builds the menu for one player and NPC. Collection targets must exist in the item asset map
     * and the reward check must pass. Talking to the giver is dropped, and so is defending when
     * either NPC is identity-protected or busy in a world encounter. The rest passes through
     * SocialDecisionService and is then rotated by diversify() using recent targets.
     */
    public static List<Choice> available(String playerId, String npcId, int reputation,
            LocalQuestEnvironment.Snapshot environment) {
        var valid = localChoices(environment, reputation).stream()
                .filter(c -> !c.action().equals("COLLECT_DELIVER") || Item.getAssetMap().getAsset(c.target()) != null)
                .filter(c -> QuestRewards.canReward(c, reputation, environment.equipment())).toList();
        return diversify(SocialDecisionService.nextChoices(playerId, npcId, valid.stream()
                .filter(c -> !c.action().equals("TALK_TO_ALLY") || !c.target().equals(npcId))
                .filter(c -> !c.action().equals("DEFEND_ALLY") || (!EncounterPolicy.identityProtected(npcId)
                        && !EncounterPolicy.identityProtected(c.target())
                        && !WorldEncounterService.busy(npcId) && !WorldEncounterService.busy(c.target())))
                .toList()), recentTargets(playerId, npcId));
    }

    /**
     * Turns the snapshot into raw choices, with amounts scaled by reputation: 0–20 allows 3, 21–50
     * allows 5, and above 50 allows 8. Ores are capped at 3. For example, at reputation 40 a
     * resource count of 4 for Wood_Oak gives quantity 4, while Ore_Iron with 10 gives
     * min(min(3,5),10)=3.
     */
    static List<Choice> localChoices(LocalQuestEnvironment.Snapshot environment, int reputation) {
        var choices = new ArrayList<Choice>();
        int maxAmount = reputation <= 20 ? 3 : reputation <= 50 ? 5 : 8;
        for (var resource : environment.resources().entrySet()) {
            // Resources with a zero or negative count are skipped, so a quantity is never above
            // what was observed.
            if (resource.getValue() > 0) choices.add(new Choice("COLLECT_DELIVER", resource.getKey(),
                    resourceName(resource.getKey()), Math.min(resource.getKey().startsWith("Ore_") ? Math.min(3, maxAmount) : maxAmount, resource.getValue())));
        }
        for (var category : QuestModel.KillCategory.values()) {
            int count = environment.creatures().getOrDefault(category, 0);
            // Kill choices appear only in non-peaceful places and ask for at most 3 creatures.
            if (count > 0 && !environment.peaceful()) choices.add(new Choice("KILL", category.name(),
                    category == QuestModel.KillCategory.NEUTRAL_ANIMAL ? "animais neutros" : "monstros hostis",
                    Math.min(3, count)));
        }
        int visibleHostiles = environment.creatures().getOrDefault(QuestModel.KillCategory.HOSTILE_MONSTER, 0);
        // A raid needs a non-peaceful place and a raid role listed in EncounterPolicy.RAID_ROLES.
        // When there is no raid, plan stays null and is stored as a null difficulty.
        boolean raid = !environment.peaceful() && environment.raidRole() != null
                && EncounterPolicy.RAID_ROLES.contains(environment.raidRole());
        var plan = raid ? RaidDifficulty.plan(reputation, environment.weaponLevel(), environment.raidRole()) : null;
        // DEFEND_ALLY is offered for each ally when hostiles are visible or a raid is possible. A
        // raid uses the planned attacker count; otherwise the count is min(3, visible hostiles).
        if (!environment.peaceful() && (visibleHostiles > 0 || raid)) {
            environment.allies().forEach((id, name) -> choices.add(new Choice("DEFEND_ALLY", id, name,
                    raid ? plan.attackers() : Math.min(3, visibleHostiles),
                    raid ? plan.role() : null, plan)));
        }
        // TALK_TO_ALLY is offered for every ally regardless of peace, always with quantity 1.
        environment.allies().forEach((id, name) -> choices.add(new Choice("TALK_TO_ALLY", id, name, 1)));
        return List.copyOf(choices);
    }

    /**
     * Keeps only the choices whose target appears least often in the recent list. If A was seen
     * twice and B never, only B survives, so the result can be shorter than the input. With fewer
     * than two choices the input is returned unchanged.
     */
    static List<Choice> diversify(List<Choice> available, List<String> recent) {
        if (available.size() < 2) return List.copyOf(available);
        var frequency = new HashMap<String, Integer>();
        for (String target : recent) frequency.merge(target, 1, Integer::sum);
        int minimum = available.stream()
                .mapToInt(c -> frequency.getOrDefault(c.target(), 0)).min().orElse(0);
        var fresh = new ArrayList<>(available.stream()
                .filter(c -> frequency.getOrDefault(c.target(), 0) == minimum).toList());
        // The shuffle makes the first-per-action pick and the order of the filler random from call
        // to call.
        Collections.shuffle(fresh);

        // One choice per action first, then fill up with the rest, at most six.
        var selected = new ArrayList<Choice>();
        var actions = new HashSet<String>();
        for (var choice : fresh) if (actions.add(choice.action())) selected.add(choice);
        // contains() uses record equality, so identical choices are not added twice.
        for (var choice : fresh) if (selected.size() < 6 && !selected.contains(choice)) selected.add(choice);
        return List.copyOf(selected.subList(0, Math.min(6, selected.size())));
    }

    /**
     * Collects the targets of the player's last 8 quest rows, newest first, from
     * hytale_ai_quests.db in the working directory. The rows belong to this exact NPC or to any id
     * matching the LIKE prefix built from its second colon-separated segment.
     */
    private static List<String> recentTargets(String playerId, String npcId) {
        var targets = new ArrayList<String>();
        try (var connection = DriverManager.getConnection("jdbc:sqlite:hytale_ai_quests.db");
                var statement = connection.prepareStatement(
                        "SELECT quest_data FROM active_quests WHERE player_uuid = ? AND (npc_id = ? OR npc_id LIKE ?) ORDER BY rowid DESC LIMIT 8")) {
            statement.setString(1, playerId);
            statement.setString(2, npcId);
            // For an id such as a:b:c this binds the pattern iq:b:%, which matches every id
            // sharing that segment.
            statement.setString(3, "iq:" + npcId.split(":")[1] + ":%");
            try (var rows = statement.executeQuery()) {
                while (rows.next()) try {
                    var quest = GSON.fromJson(rows.getString(1), QuestModel.class);
                    // The target is taken from the first field present: the execution plan, then
                    // the collection item, then the kill category name, then the social target.
                    if (quest.getExecutionPlan() != null) targets.add(quest.getExecutionPlan().target());
                    else if (quest.hasCollectionObjective()) targets.add(quest.getCollectionObjective().itemId());
                    else if (quest.hasKillObjective()) targets.add(quest.getKillObjective().category().name());
                    else if (quest.hasSocialObjective()) targets.add(quest.getSocialObjective().targetId());
                } catch (RuntimeException ignored) { /* Unreadable rows are skipped. */ }
            }
        } catch (SQLException failure) {
            // On a database error the targets gathered so far are still returned, so diversify()
            // only loses part of its history.
            System.err.println("[InfinityQuest] Histórico de variedade indisponível: " + failure.getMessage());
        }
        return List.copyOf(targets);
    }
    /**
     * Gives display names. Four ids have fixed names. Any other id has each known prefix replaced
     * and its underscores turned into spaces, so Wood_Oak_Trunk becomes "Madeira: Oak Trunk".
     */
    private static String resourceName(String itemId) {
        return switch (itemId) {
            case "Ingredient_Stick" -> "Graveto";
            case "Ingredient_Fibre" -> "Fibra vegetal";
            case "Ore_Iron" -> "Minério de ferro";
            case "Ore_Copper" -> "Minério de cobre";
            default -> itemId.replace("Ingredient_", "Ingrediente: ")
                    .replace("Ore_", "Minério: ").replace("Wood_", "Madeira: ")
                    .replace("Rock_", "Pedra: ").replace("Plant_Fruit_", "Fruta: ")
                    .replace("Plant_Vegetable_", "Vegetal: ").replace('_', ' ');
        };
    }

    /**
     * Embeds the catalog as JSON inside fixed Portuguese instructions. The instructions tell the
     * model to copy action, target and quantity, which compile() enforces. They also describe the
     * story and decision fields that schema() defines.
     */
    public static String prompt(List<Choice> choices) {
        return " Escolha UMA opção do catálogo conforme a história e a memória: " + GSON.toJson(choices)
                + ". Opções observadas a 24 blocos; não invente locais ou alvos. Copie action,target,quantity para plan; version=1,scope=PERSONAL_LOCAL,conclusion=RETURN_TO_GIVER. JSON: missionName,description,plan,story. story contém arcTitle,premise,goal,episode,consequence,dialogue: conflito persistente, objetivo épico, capítulo e consequência condicionada à conclusão. DEFEND_ALLY agenda um ataque real do mundo mesmo sem aceite; proteja o aliado indicado por target, enfrente quantity agressores e retorne com o aliado vivo. Prazo: 3 minutos. Se a opção traz raidRole, o servidor pode gerar essa espécie da região para a incursão, mesmo sem agressores presentes. Surgem em pontos cegos e marcham até o aliado. A força já considera reputação e armas do jogador; não invente níveis ou chefes adicionais. Descreva o motivo do ataque ligado ao arco, quem está ameaçado e por quê. raidRole é metadado da opção; não adicione campos a plan. O Templo de Gaia nunca permite ataques. TALK_TO_ALLY: converse usando F com target e retorne. Investigue versões, negocie apoio e construa tramas entre os personagens reais do catálogo. TALK_TO_ALLY exige story.decision com problem (o que os dois disputam), why (o que está em jogo), giverPosition, allyPosition e options: exatamente três objetos id,label,outcome, com ids SUPPORT_GIVER, SUPPORT_ALLY, MEDIATE. Explique motivos concretos de ambos e resultados diferentes. O jogador escolhe no diálogo; apoiar um lado concede +3 de confiança com ele, mediar +1 com cada. Decisões moldam pedidos futuros; não diga que construções ou mudanças físicas já ocorreram. dialogue é a fala do interlocutor quando visitado: uma pista, condição ou versão concreta ligada à trama. Não confirme a tarefa antes do jogador realizá-la. Título curto e motivação em português, até duas frases/280 caracteres. Coleta: só coletar e entregar, sem caça. KILL: abater a categoria e retornar; caça para sustento. Sem recompensa, comandos, coordenadas ou etapas extras.";
    }

    /**
     * Builds the JSON Schema for the structured reply. The length caps match the limits compile()
     * passes to string(). "decision" is added to the story properties but not to "required", so it
     * stays optional.
     */
    public static JsonObject schema(List<Choice> choices) {
        var object = JsonParser.parseString("""
                {"type":"object","additionalProperties":false,
                 "required":["missionName","description","plan","story"],"properties":{
                 "story":{"type":"object","additionalProperties":false,
                   "required":["arcTitle","premise","goal","episode","consequence","dialogue"],"properties":{
                     "dialogue":{"type":"string","minLength":1,"maxLength":180},
                     "arcTitle":{"type":"string","minLength":1,"maxLength":80},
                     "premise":{"type":"string","minLength":1,"maxLength":180},
                     "goal":{"type":"string","minLength":1,"maxLength":120},
                     "episode":{"type":"string","minLength":1,"maxLength":160},
                     "consequence":{"type":"string","minLength":1,"maxLength":140}}},
                 "missionName":{"type":"string","minLength":1,"maxLength":100},
                 "description":{"type":"string","minLength":1,"maxLength":600},
                 "plan":{"type":"object","additionalProperties":false,
                   "required":["version","scope","action","target","quantity","conclusion"],
                   "properties":{
                     "version":{"type":"integer","enum":[1]},
                     "scope":{"type":"string","enum":["PERSONAL_LOCAL"]},
                     "action":{"type":"string"},"target":{"type":"string"},
                     "quantity":{"type":"integer"},
                     "conclusion":{"type":"string","enum":["RETURN_TO_GIVER"]}}}}}
                """).getAsJsonObject();
        var plan = object.getAsJsonObject("properties").getAsJsonObject("plan").getAsJsonObject("properties");
        var story = object.getAsJsonObject("properties").getAsJsonObject("story");
        story.getAsJsonObject("properties").add("decision", JsonParser.parseString("""
                {"type":"object","additionalProperties":false,
                "required":["problem","why","giverPosition","allyPosition","options"],"properties":{
                "problem":{"type":"string","minLength":1,"maxLength":320},
                "why":{"type":"string","minLength":1,"maxLength":240},
                "giverPosition":{"type":"string","minLength":1,"maxLength":240},
                "allyPosition":{"type":"string","minLength":1,"maxLength":240},
                "options":{"type":"array","minItems":3,"maxItems":3,"items":{
                "type":"object","additionalProperties":false,"required":["id","label","outcome"],
                "properties":{"id":{"type":"string","enum":["SUPPORT_GIVER","SUPPORT_ALLY","MEDIATE"]},
                "label":{"type":"string","minLength":1,"maxLength":100},
                "outcome":{"type":"string","minLength":1,"maxLength":240}}}}}}
                """));
        // Each enum restricts one field on its own. A reply can still mix the action of one choice
        // with the target of another, so compile() checks the triple again.
        plan.getAsJsonObject("action").add("enum", GSON.toJsonTree(choices.stream().map(Choice::action).distinct().toList()));
        plan.getAsJsonObject("target").add("enum", GSON.toJsonTree(choices.stream().map(Choice::target).distinct().toList()));
        plan.getAsJsonObject("quantity").add("enum", GSON.toJsonTree(choices.stream().map(Choice::quantity).distinct().toList()));
        return object;
    }

    /**
     * Same as the full overload, but with the starter equipment profile used for reward selection.
     */
    public static QuestModel compile(JsonObject response, List<Choice> choices, String npcId,
            int reputation, NarrativeDirector.Plan narrative) {
        return compile(response, choices, npcId, reputation, narrative, EquipmentRewards.Profile.starter());
    }

    /**
     * Validates the reply in stages: top-level keys, text limits, the fixed plan fields, the exact
     * catalog triple, and the NPC's world context. It then builds the objective for the matched
     * action, chooses the reward, and assembles the story episode and description. Any failed
     * check throws before a quest is returned.
     */
    public static QuestModel compile(JsonObject response, List<Choice> choices, String npcId,
            int reputation, NarrativeDirector.Plan narrative, EquipmentRewards.Profile equipment) {
        // "story" is optional at the top level. Any other missing or extra key is rejected.
        exactKeys(response, response.has("story")
                ? Set.of("missionName", "description", "plan", "story")
                : Set.of("missionName", "description", "plan"));
        String title = string(response, "missionName", 100);
        String description = string(response, "description", 600);
        if (!response.get("plan").isJsonObject()) throw invalid("plan deve ser objeto");
        var plan = response.getAsJsonObject("plan");
        exactKeys(plan, Set.of("version","scope","action","target","quantity","conclusion"));
        // Each of version, scope and conclusion must equal the single value the schema allows.
        if (integer(plan, "version") != 1 || !string(plan, "scope", 32).equals("PERSONAL_LOCAL")
                || !string(plan, "conclusion", 32).equals("RETURN_TO_GIVER")) {
            throw invalid("versão, escopo ou conclusão não suportada");
        }
        String action = string(plan, "action", 32);
        String targetId = string(plan, "target", 128);
        int quantity = integer(plan, "quantity");
        // Takes the first catalog entry whose action, target and quantity all equal the reply's,
        // so the server-built choice supplies the label and raid data.
        var selected = choices.stream().filter(c -> c.action().equals(action) && c.target().equals(targetId)
                && c.quantity() == quantity).findFirst()
                .orElseThrow(() -> invalid("ação, alvo ou quantidade fora do catálogo oferecido"));
        // The giver must be an individual NPC that matches the narrative plan and belongs to its
        // world. A null narrative is rejected here, before narrative.worldId() is used below.
        if (!NpcIdentity.individual(npcId) || narrative == null
                || !npcId.equals(narrative.npcId()) || !NpcIdentity.belongsToWorld(npcId, narrative.worldId())) {
            throw invalid("contexto de personagem inválido");
        }

        var reward = QuestRewards.choose(selected, reputation, equipment);
        var quest = new QuestModel();
        String objectiveDescription;
        switch (action) {
            case "COLLECT_DELIVER" -> {
                // The item is checked again because the asset map can differ from when the choices
                // were filtered.
                if (Item.getAssetMap().getAsset(targetId) == null) throw invalid("recurso indisponível");
                quest.setCollectionObjective(new QuestModel.CollectionObjective(action, targetId,
                        selected.label(), quantity, npcId));
                objectiveDescription = "Colete " + quantity + "x " + selected.label() + " e entregue a " + NpcNames.display(npcId) + ".";
            }
            case "KILL" -> {
                // KILL targets in the catalog come from category.name(), so a matched target
                // converts back with valueOf().
                var category = QuestModel.KillCategory.valueOf(targetId);
                var objective = new QuestModel.KillObjective(action, category, quantity, npcId);
                quest.setKillObjective(objective);
                objectiveDescription = objective.description();
            }
            case "DEFEND_ALLY" -> {
                var hostile = QuestModel.KillCategory.HOSTILE_MONSTER;
                // The objective is set before the checks below. A throw discards the whole quest
                // object, so the order is harmless.
                quest.setKillObjective(new QuestModel.KillObjective(action, hostile, quantity, npcId));
                if (!NpcIdentity.individual(targetId) || !NpcIdentity.belongsToWorld(targetId, narrative.worldId())) {
                    throw invalid("aliado de outro mundo");
                }
                if (EncounterPolicy.identityProtected(npcId) || EncounterPolicy.identityProtected(targetId)) {
                    throw invalid("o Templo de Gaia não permite ataques");
                }
                if (selected.raidRole() != null && !EncounterPolicy.RAID_ROLES.contains(selected.raidRole())) {
                    throw invalid("agressor fora do catálogo regional");
                }
                quest.setBattlePlan(new BattleDirector.Plan(targetId, selected.label(), List.of(), 0L,
                        selected.raidRole(), List.of(), selected.difficulty()));
                objectiveDescription = "Defenda " + selected.label() + " contra "
                        + quantity + (selected.raidRole() == null
                        ? " agressores próximos." : " " + RaidSpawner.label(selected.raidRole())
                                + " de uma incursão local.") + " O aliado precisa sobreviver. Volte ao solicitante.";
            }
            case "TALK_TO_ALLY" -> {
                if (!NpcIdentity.individual(targetId) || targetId.equals(npcId)
                        || !NpcIdentity.belongsToWorld(targetId, narrative.worldId())) {
                    throw invalid("interlocutor inválido");
                }
                quest.setSocialObjective(new SocialQuestService.Objective(targetId, selected.label(), npcId));
                objectiveDescription = "Converse com " + selected.label() + " usando F e retorne ao solicitante.";
            }
            default -> throw invalid("executor inexistente");
        }
        // The model's title and description go through QuestNarrative.grounded, and the quest uses
        // its title and description instead of the raw text.
        var fallback = QuestNarrative.grounded(action, quantity, title, description,
                "Um pedido de " + NpcNames.display(npcId), objectiveDescription);
        quest.setMissionName(fallback.title());
        description = fallback.description();
        var episode = narrative.story();
        var localEpisode = StoryArcService.localEpisode(
                episode, npcId, selected, choices);
        // Without a model story, the description becomes the local premise, or the decision's
        // reason when the local episode has one.
        if (!response.has("story")) {
            description = localEpisode.decision() == null ? localEpisode.premise() : localEpisode.decision().why();
            if (action.equals("TALK_TO_ALLY")) {
                quest.setMissionName("O acordo com " + selected.label());
            }
        }
        if (response.has("story")) {
            var story = response.getAsJsonObject("story");
            // "decision" is the only optional story key. Any other difference is rejected.
            exactKeys(story, story.has("decision")
                    ? Set.of("arcTitle","premise","goal","episode","consequence","dialogue","decision")
                    : Set.of("arcTitle","premise","goal","episode","consequence","dialogue"));
            // These three are validated even when a persistent arc discards them, so a bad value
            // still rejects the reply.
            String generatedArc = string(story, "arcTitle", 80);
            String generatedPremise = string(story, "premise", 180);
            String generatedGoal = string(story, "goal", 120);
            var decision = localEpisode.decision();
            // Only TALK_TO_ALLY takes the model's decision, and there it is required and must pass
            // valid(). For other actions the local decision is kept.
            if (action.equals("TALK_TO_ALLY")) {
                if (!story.has("decision")) throw invalid("diálogo sem conflito e decisões");
                try {
                    decision = GSON.fromJson(story.get("decision"), SocialDecisionService.Dilemma.class);
                } catch (RuntimeException malformed) {
                    throw invalid("decisão inválida");
                }
                if (decision == null || !decision.valid()) {
                    throw invalid("opções de decisão inválidas");
                }
            }
            // An established episode keeps its title, premise and goal unless its title is "A
            // vigília dos arredores". Without an episode the chapter starts at 1.
            boolean persistent = episode != null && episode.established()
                    && !episode.title().equals("A vigília dos arredores");
            localEpisode = new StoryArcService.Episode(
                    persistent ? episode.title() : generatedArc,
                    persistent ? episode.premise() : generatedPremise,
                    persistent ? episode.goal() : generatedGoal,
                    episode == null ? 1 : episode.chapter(),
                    string(story, "episode", 160),
                    string(story, "consequence", 140),
                    string(story, "dialogue", 180),
                    decision);
        }
        quest.setStoryEpisode(localEpisode);
        quest.setDescription(localEpisode.arcTitle() + " • Capítulo " + localEpisode.chapter()
                + "\nConflito do arco: " + localEpisode.premise()
                + "\nObjetivo maior: " + localEpisode.goal() + "\n" + localEpisode.episode()
                + (localEpisode.decision() == null ? "" : "\n" + localEpisode.decision().summary()) + "\n" + objectiveDescription
                + " " + description
                + "\nSe concluir: " + localEpisode.consequence());
        // Hostile kills and every defense count as moderate risk; everything else counts as low.
        quest.setRiskLevel(targetId.equals("HOSTILE_MONSTER") || action.equals("DEFEND_ALLY") ? "Moderado" : "Baixo");
        quest.setRealRewardItemId(reward.itemId());
        quest.setRealRewardQuantity(reward.quantity());
        quest.setRewardItemId(reward.label());
        quest.setNarrativePlan(narrative);
        // Rebuilt from validated values rather than copied from the reply, so recentTargets()
        // later reads the server's own plan.
        quest.setExecutionPlan(new ExecutionPlan(1, "PERSONAL_LOCAL", action, targetId, quantity, "RETURN_TO_GIVER"));
        return quest;
    }

    /**
     * Requires the key set to match exactly. Both missing and extra keys fail, and a null object
     * fails too.
     */
    private static void exactKeys(JsonObject object, Set<String> expected) {
        if (object == null || !object.keySet().equals(expected)) throw invalid("campos ausentes ou não permitidos");
    }

    /**
     * Returns the stripped text, which must be between 1 and maximum UTF-16 chars, with no control
     * characters except newline and tab. Strip also removes a trailing newline, so "  Olá \n"
     * becomes "Olá".
     */
    private static String string(JsonObject object, String key, int maximum) {
        var value = object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw invalid("campo textual inválido: " + key);
        }
        String text = value.getAsString().strip();
        if (text.isEmpty() || text.length() > maximum
                || text.chars().anyMatch(character -> Character.isISOControl(character) && character != '\n' && character != '\t')) {
            throw invalid("texto fora do limite: " + key);
        }
        return text;
    }

    /**
     * Only one- or two-digit JSON numbers pass, so values fall between 0 and 99. Inputs like 3.0,
     * -1 or 100 are rejected before getAsInt().
     */
    private static int integer(JsonObject object, String key) {
        var value = object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                || !value.toString().matches("[0-9]{1,2}")) throw invalid("inteiro inválido: " + key);
        return value.getAsInt();
    }

    /**
     * Builds the exception rather than throwing it, so callers can use it both in throw statements
     * and in orElseThrow.
     */
    private static IllegalArgumentException invalid(String reason) { return new IllegalArgumentException("Plano recusado: " + reason); }
}
