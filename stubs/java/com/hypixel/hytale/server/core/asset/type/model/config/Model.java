// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.core.asset.type.model.config;

import java.util.Map;

/** An entity's model: its asset, attachments and animation sets; other parts are carried along unread. */
public class Model {
    private final String modelAssetId;
    private final Object scale;
    private final Object randomAttachmentIds;
    private final ModelAttachment[] attachments;
    private final Object boundingBox;
    private final String model;
    private final Object texture;
    private final Object gradientSet;
    private final Object gradientId;
    private final Object eyeHeight;
    private final Object crouchOffset;
    private final Object sittingOffset;
    private final Object sleepingOffset;
    private final Map<String, ?> animationSetMap;
    private final Object camera;
    private final Object light;
    private final Object particles;
    private final Object trails;
    private final Object physicsValues;
    private final Object detailBoxes;
    private final Object phobia;
    private final Object phobiaModelAssetId;

    public Model(String modelAssetId, Object scale, Object randomAttachmentIds, ModelAttachment[] attachments, Object boundingBox,
                 String model, Object texture, Object gradientSet, Object gradientId, Object eyeHeight, Object crouchOffset,
                 Object sittingOffset, Object sleepingOffset, Map<String, ?> animationSetMap, Object camera, Object light,
                 Object particles, Object trails, Object physicsValues, Object detailBoxes, Object phobia, Object phobiaModelAssetId) {
        this.modelAssetId = modelAssetId;
        this.scale = scale;
        this.randomAttachmentIds = randomAttachmentIds;
        this.attachments = attachments;
        this.boundingBox = boundingBox;
        this.model = model;
        this.texture = texture;
        this.gradientSet = gradientSet;
        this.gradientId = gradientId;
        this.eyeHeight = eyeHeight;
        this.crouchOffset = crouchOffset;
        this.sittingOffset = sittingOffset;
        this.sleepingOffset = sleepingOffset;
        this.animationSetMap = animationSetMap;
        this.camera = camera;
        this.light = light;
        this.particles = particles;
        this.trails = trails;
        this.physicsValues = physicsValues;
        this.detailBoxes = detailBoxes;
        this.phobia = phobia;
        this.phobiaModelAssetId = phobiaModelAssetId;
    }

    public String getModelAssetId() { return modelAssetId; }
    public Object getScale() { return scale; }
    public Object getRandomAttachmentIds() { return randomAttachmentIds; }
    public ModelAttachment[] getAttachments() { return attachments; }
    public Object getBoundingBox() { return boundingBox; }
    public String getModel() { return model; }
    public Object getTexture() { return texture; }
    public Object getGradientSet() { return gradientSet; }
    public Object getGradientId() { return gradientId; }
    public Object getEyeHeight() { return eyeHeight; }
    public Object getCrouchOffset() { return crouchOffset; }
    public Object getSittingOffset() { return sittingOffset; }
    public Object getSleepingOffset() { return sleepingOffset; }
    public Map<String, ?> getAnimationSetMap() { return animationSetMap; }
    public Object getCamera() { return camera; }
    public Object getLight() { return light; }
    public Object getParticles() { return particles; }
    public Object getTrails() { return trails; }
    public Object getPhysicsValues() { return physicsValues; }
    public Object getDetailBoxes() { return detailBoxes; }
    public Object getPhobia() { return phobia; }
    public Object getPhobiaModelAssetId() { return phobiaModelAssetId; }
}
