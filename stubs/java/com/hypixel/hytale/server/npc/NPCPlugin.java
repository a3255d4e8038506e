// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.npc;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.RoleData;
import com.hypixel.hytale.server.spawning.SpawnTestResult;
import org.joml.Vector3d;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * NPC roles and spawning. Roles are the base game's (/standin/roles.json) and the plug-in's
 * (Server/NPC/Roles/NAME.json in its resources: a variant naming its base role in "Reference").
 */
public class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();
    private final AssetMap<String, RoleData> baseRoles = AssetMap.load("roles", RoleData.class, r -> r.id);
    private final Map<String, RoleData> pluginRoles = new LinkedHashMap<>();

    public static NPCPlugin get() { return INSTANCE; }

    public boolean hasRoleName(String name) { return role(name) != null; }

    /** A role by name, or null; a plug-in role is its base role with the variant's changes. */
    public RoleData role(String name) {
        if (name == null) return null;
        RoleData base = baseRoles.getAsset(name);
        if (base != null) return base;
        return pluginRoles.computeIfAbsent(name, n -> {
            // Variants are read here as plain JSON from the classpath, and only the "States" and
            // "Attitude" entries of "Modify" change the copied base role; any other key a variant
            // sets has no effect in this stub, and a missing or unreadable file or an unknown
            // "Reference" gives null.
            try (InputStream in = NPCPlugin.class.getResourceAsStream("/Server/NPC/Roles/" + n + ".json")) {
                if (in == null) return null;
                Map<String, Object> variant = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, Object>>() {}.getType());
                RoleData parent = baseRoles.getAsset(String.valueOf(variant.get("Reference")));
                if (parent == null) return null;
                Gson gson = new Gson();
                RoleData role = gson.fromJson(gson.toJson(parent), RoleData.class);
                role.id = n;
                if (variant.get("Modify") instanceof Map<?, ?> modify) {
                    if (modify.get("States") instanceof java.util.List<?> states) {
                        role.states = states.stream().map(String::valueOf).toList();
                    }
                    if (modify.get("Attitude") != null) {
                        role.attitude = com.hypixel.hytale.server.core.asset.type.attitude.Attitude.valueOf(String.valueOf(modify.get("Attitude")));
                    }
                }
                return role;
            } catch (Exception e) {
                return null;
            }
        });
    }

    /** Spawns the role where there is room (two free blocks); the callback is told of the NPC. */
    public SpawnTestResult spawnNPCWithSpaceValidation(Store<EntityStore> store, String roleName, Object variant,
                                                       Vector3d position, Rotation3f rotation, SpawnCallback callback) {
        RoleData data = role(roleName);
        if (data == null) return SpawnTestResult.FAIL_INVALID_ROLE;
        World world = store.getExternalData().getWorld();
        int x = (int) Math.floor(position.x), y = (int) Math.floor(position.y), z = (int) Math.floor(position.z);
        for (int dy = 0; dy < 2; dy++) {
            BlockType block = world.chunkAt(x, z).getBlockType(x, y + dy, z);
            if (block != null && block.getMaterial() != BlockMaterial.Empty) return SpawnTestResult.FAIL_NO_POSITION;
        }
        Role role = new Role(data);
        NPCEntity npc = new NPCEntity(roleName, role);
        Map<String, Object> animations = new LinkedHashMap<>();
        for (String animation : data.animations) animations.put(animation, animation);
        Model model = new Model(data.model, 1.0, null, null, null, data.model, null, null, null, 1.6, null, null, null,
                animations, null, null, null, null, null, null, null, null);
        Holder<EntityStore> holder = new Holder<EntityStore>()
                .putComponent(NPCEntity.getComponentType(), npc)
                .putComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position)))
                .putComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()))
                .putComponent(ModelComponent.getComponentType(), new ModelComponent(model))
                .putComponent(BoundingBox.getComponentType(), new BoundingBox(new Box(new Vector3d(-.3, 0, -.3), new Vector3d(.3, 1.8, .3))))
                .putComponent(Interactions.getComponentType(), new Interactions())
                .putComponent(ActiveAnimationComponent.getComponentType(), new ActiveAnimationComponent());
        Ref<EntityStore> ref = store.addEntity(holder);
        System.out.printf("[npc spawned] #%d %s at %.1f %.1f %.1f%n", ref.getIndex(), roleName, position.x, position.y, position.z);
        if (callback != null) callback.accept(npc, ref, store);
        return SpawnTestResult.TEST_OK;
    }

    /**
     * Moves each NPC along its body steering a whole step of speed times dt; a max distance that is
     * covered (zero or less) ends the approach, and the NPC does not move.
     */
    public void steer(Store<EntityStore> store, float dt) {
        for (Ref<EntityStore> ref : store.matching(NPCEntity.getComponentType())) {
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            Steering steering = npc.getRole().getBodySteering();
            if (transform == null || !steering.hasTranslation() || steering.getMaxDistance() <= 0) continue;
            Vector3d direction = new Vector3d(steering.getTranslation());
            double length = direction.length();
            if (length < 1e-9) continue;
            double step = npc.getRole().getActiveMotionController().getMaximumSpeed() * steering.getSpeed() * dt;
            transform.getPosition().add(direction.mul(step / length));
        }
    }
}
