/*
 * Mutable data holder for one generated quest, which publishAttack serializes with Gson into the
 * active-quest record. Beyond name, description, risk and rewards, it can carry a kill or defence
 * objective, a collection objective and a social objective, plus battle, narrative, story and
 * execution plans. The has methods for the kill and collection objectives report one only when it
 * is present and passes its own valid check, so an objective that is set but invalid counts as
 * absent.
 */
package com.talmevia.ai;

import com.google.gson.JsonElement;

public class QuestModel {
    private String missionName;
    private String description;
    /**
     * Kept as a raw JSON element, so its shape is not checked here.
     */
    private JsonElement objective; 
    private String riskLevel;

    private String rewardItemId;
    private String realRewardItemId;
    /**
     * Stays 0 until set.
     */
    private int realRewardQuantity;
    /**
     * Each label is the Portuguese plural that kill descriptions insert after the quantity.
     */
    public enum KillCategory {
        NEUTRAL_ANIMAL("animais neutros"), HOSTILE_MONSTER("monstros hostis");
        private final String label; KillCategory(String label) { this.label = label; }
        public String label() { return label; }
    }
    /**
     * Shared by plain kill quests and ally defence; for DEFEND_ALLY, quantity is the number of
     * attackers.
     */
    public record KillObjective(String type, KillCategory category, int quantity, String npcId) {
        public boolean valid() {
            // Quantity must be 1 to 64, and a category is required even for DEFEND_ALLY.
            return ("KILL".equals(type) || "DEFEND_ALLY".equals(type)) && category != null && quantity > 0 && quantity <= 64
                    && npcId != null && !npcId.isBlank();
        }
        public String description() {
            // The defence text leaves out the category; the kill text reads, for example, "Abata 3
            // animais neutros e volte ao NPC."
            return "DEFEND_ALLY".equals(type)
                    ? "Defenda o aliado indicado contra " + quantity
                    + " agressores. Ele precisa sobreviver. Retorne ao solicitante."
                    : "Abata " + quantity + " " + category.label() + " e volte ao NPC.";
        }
    }
    private KillObjective killObjective;
    private BattleDirector.Plan battlePlan;
    private NarrativeDirector.Plan narrativePlan;
    private StoryArcService.Episode storyEpisode;
    private QuestActionCatalog.ExecutionPlan executionPlan;
    private SocialQuestService.Objective socialObjective;

    public BattleDirector.Plan getBattlePlan() { return battlePlan; }
    public void setBattlePlan(BattleDirector.Plan battlePlan) { this.battlePlan = battlePlan; }
    public StoryArcService.Episode getStoryEpisode() { return storyEpisode; }
    public void setStoryEpisode(StoryArcService.Episode storyEpisode) { this.storyEpisode = storyEpisode; }
    public QuestActionCatalog.ExecutionPlan getExecutionPlan() { return executionPlan; }
    public void setExecutionPlan(QuestActionCatalog.ExecutionPlan executionPlan) { this.executionPlan = executionPlan; }
    public NarrativeDirector.Plan getNarrativePlan() { return narrativePlan; }
    public void setNarrativePlan(NarrativeDirector.Plan narrativePlan) { this.narrativePlan = narrativePlan; }
    public KillObjective getKillObjective() { return killObjective; }
    public SocialQuestService.Objective getSocialObjective() { return socialObjective; }
    public void setSocialObjective(SocialQuestService.Objective socialObjective) { this.socialObjective = socialObjective; }
    public boolean hasSocialObjective() { return socialObjective != null && socialObjective.valid(); }
    public void setKillObjective(KillObjective killObjective) { this.killObjective = killObjective; }
    public boolean hasKillObjective() { return killObjective != null && killObjective.valid(); }

    /**
     * valid accepts only type COLLECT_DELIVER with non-blank item and NPC ids and 1 to 64 items;
     * itemName is not checked.
     */
    public record CollectionObjective(String type, String itemId, String itemName, int quantity, String npcId) {
        public boolean valid() {
            return "COLLECT_DELIVER".equals(type) && itemId != null && !itemId.isBlank()
                    && npcId != null && !npcId.isBlank() && quantity > 0 && quantity <= 64;
        }
    }
    private CollectionObjective collectionObjective;

    public CollectionObjective getCollectionObjective() { return collectionObjective; }
    public void setCollectionObjective(CollectionObjective objective) { this.collectionObjective = objective; }
    /**
     * A collection objective that is set but fails valid is reported as absent here.
     */
    public boolean hasCollectionObjective() { return collectionObjective != null && collectionObjective.valid(); }

    public String getMissionName() { return missionName; }
    public void setMissionName(String missionName) { this.missionName = missionName; }
    
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getRiskLevel() { return riskLevel; }
    public void setRiskLevel(String riskLevel) { this.riskLevel = riskLevel; }

    public void setRewardItemId(String rewardItemId) { this.rewardItemId = rewardItemId; }
    public String getRewardItemId() { return rewardItemId; }

    public void setRealRewardItemId(String id) { this.realRewardItemId = id; }
    public String getRealRewardItemId() { return realRewardItemId; }
    public void setRealRewardQuantity(int qty) { this.realRewardQuantity = qty; }
    public int getRealRewardQuantity() { return realRewardQuantity; }
}
