/*
 * Verifies what mod startup put in place: registered items, entity types, the count of the mod's
 * sounds, the creative tab's contents and order, stand attributes, the network channel, damage
 * types, key bindings, entity renderers, render layers and player animation layers. Each test
 * first calls JojoTestHost.game() so the host has started before any registry is read. Private
 * fields of the tab, channel and renderers are read through the field helper, so renaming those
 * fields breaks these tests.
 */
package com.sysaro.mod.registry;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.sysaro.mod.JojoTestHost;
import com.sysaro.mod.client.key.ModKeyMappings;
import com.sysaro.mod.client.renderer.layer.SpinHorseGoldenRotationLayer;
import com.sysaro.mod.client.renderer.layer.VampireFrozenBodyTintLayer;
import com.sysaro.mod.client.renderer.stand.RoadRollerRenderer;
import com.sysaro.mod.client.renderer.stand.SteelBallProjectileRenderer;
import com.sysaro.mod.client.renderer.stand.TheWorldStandRenderer;
import com.sysaro.mod.client.renderer.stand.ThrownKnifeRenderer;
import com.sysaro.mod.client.renderer.stand.TuskNailProjectileRenderer;
import com.sysaro.mod.client.renderer.stand.TuskRotationHoleRenderer;
import com.sysaro.mod.client.renderer.stand.TuskStandRenderer;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.spin.SpinDamageSources;
import com.sysaro.mod.stand.tusk.TuskDamageSources;

import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RegistryStartTest {
    @AfterEach
    void leave() {
        JojoTestHost.leaveAll();
    }

    /**
     * getDeclaredField only sees fields declared on owner itself, not inherited ones, so callers
     * pass the declaring class, such as LivingEntityRenderer for layers; target is null for a
     * static field.
     */
    private static Object field(Class<?> owner, Object target, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    void startRegistersItemsEntitiesSoundsAndTab() throws Exception {
        // Called for its side effect of starting the host before the registries are queried.
        JojoTestHost.game();
        for (String id : List.of("stone_mask", "stand_arrow", "throwing_knife", "spin_lesson_note", "steel_ball",
                "herbal_tea", "tusk_nail")) {
            assertNotNull(ForgeRegistries.ITEMS.getValue(new ResourceLocation("jojo", id)), id);
        }
        for (String id : List.of("the_world_stand", "tusk_stand", "thrown_knife", "steel_ball_projectile",
                "tusk_nail_projectile", "tusk_rotation_hole", "road_roller")) {
            assertNotNull(ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jojo", id)), id);
        }
        // Exactly 39 sounds must be in the jojo namespace, so adding or removing a sound means
        // updating this count.
        assertEquals(39, ForgeRegistries.SOUND_EVENTS.getValues().stream()
                .filter(sound -> "jojo".equals(ForgeRegistries.SOUND_EVENTS.getKey(sound).m_135827_())).count());

        // The tab's generator is invoked directly and each item is recorded in order; tusk_nail is
        // registered above but is not among the six items the tab shows.
        List<Item> shown = new ArrayList<>();
        ((CreativeModeTab.DisplayItemsGenerator) field(CreativeModeTab.class, ModCreativeTabs.JOJO_TAB.get(),
                "displayItemsGenerator")).m_257865_(new CreativeModeTab.ItemDisplayParameters(),
                item -> shown.add(item.m_5456_()));
        assertEquals(List.of(ModItems.STONE_MASK.get(), ModItems.STAND_ARROW.get(), ModItems.THROWING_KNIFE.get(),
                ModItems.SPIN_LESSON_NOTE.get(), ModItems.STEEL_BALL.get(), ModItems.HERBAL_TEA.get()), shown);

        ServerLevel level = JojoTestHost.game().level;
        // Both stand types are created in the test level and must report 1.0 and 64.0 for the two
        // attributes checked.
        for (LivingEntity stand : List.<LivingEntity>of(ModEntities.THE_WORLD_STAND.get().m_20615_(level),
                ModEntities.TUSK_STAND.get().m_20615_(level))) {
            assertEquals(1.0D, stand.m_21133_(Attributes.f_22276_));
            assertEquals(64.0D, stand.m_21133_(Attributes.f_22277_));
        }
    }

    @Test
    void channelRegistersEveryPacketOfTheNetworkPackage() throws Exception {
        JojoTestHost.game();
        // Locates the network package directory from ModNetwork's class file, which requires the
        // classes to be on the file system rather than packed in a jar.
        File dir = new File(ModNetwork.class.getResource("ModNetwork.class").toURI()).getParentFile();
        Set<Class<?>> packets = new java.util.HashSet<>();
        for (String name : dir.list()) {
            // \w does not match $, so nested or anonymous classes never count as packets; only
            // top-level C2S or S2C ...Packet classes are collected.
            if (name.matches("(C2S|S2C)\\w+Packet\\.class")) {
                packets.add(Class.forName("com.sysaro.mod.network." + name.replace(".class", "")));
            }
        }
        assertEquals(45, packets.size());
        Object channel = ModNetwork.CHANNEL;
        // The channel's registered types must equal the found set exactly, so a packet class left
        // unregistered, or one registered from outside the package, fails the test.
        assertEquals(packets, ((Map<?, ?>) field(channel.getClass(), channel, "byType")).keySet());
        assertEquals(new ResourceLocation("jojo", "main"), field(channel.getClass(), channel, "name"));
        // The target is null because PROTOCOL_VERSION is read as a static field of ModNetwork.
        assertEquals("35", field(ModNetwork.class, null, "PROTOCOL_VERSION"));
    }

    @Test
    void damageTypesResolveThroughTheLevelRegistry() {
        ServerLevel level = JojoTestHost.game().level;
        ServerPlayer owner = JojoTestHost.join("RegDamageOwner");
        // Each source must report the owner from both m_7639_ and m_7640_.
        for (DamageSource source : List.of(SpinDamageSources.goldenRectangle(level, owner),
                SpinDamageSources.completeGoldenRotation(level, owner), TuskDamageSources.act2PlusNail(level, owner))) {
            assertSame(owner, source.m_7639_());
            assertSame(owner, source.m_7640_());
        }
        // The ACT2_PLUS_NAIL key must resolve through the level's registry access, not only exist
        // as a key.
        assertDoesNotThrow(() -> level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(TuskDamageSources.ACT2_PLUS_NAIL));
    }

    @Test
    void clientSetupBindsKeysRenderersLayersAndAnimationLayers() throws Exception {
        JojoTestHost.game();
        Minecraft minecraft = Minecraft.m_91087_();
        KeyMapping[] keys = {ModKeyMappings.STAND_TOGGLE, ModKeyMappings.STAND_GUARD, ModKeyMappings.VAMPIRE_COMBAT_TOGGLE,
                ModKeyMappings.COMBAT_CAMERA_SIDE_TOGGLE, ModKeyMappings.POWER_SKILL_1, ModKeyMappings.POWER_SKILL_2,
                ModKeyMappings.POWER_SKILL_3, ModKeyMappings.POWER_SKILL_4, ModKeyMappings.POWER_SKILL_5,
                ModKeyMappings.POWER_SPECIAL};
        // Each code is paired by index with the key at the same position in keys, so the two
        // arrays must stay in the same order.
        int[] codes = {78, 70, 82, 89, 90, 88, 67, 86, 71, 77};
        assertTrue(Arrays.asList(minecraft.f_91066_.f_92059_).containsAll(Arrays.asList(keys)));
        for (int i = 0; i < keys.length; i++) {
            KeyMapping.press(InputConstants.Type.KEYSYM, codes[i]);
            assertTrue(keys[i].m_90857_(), "key " + codes[i]);
            KeyMapping.release(InputConstants.Type.KEYSYM, codes[i]);
        }
        // Every mapping is drained, not only the mod's, so clicks queued by these presses do not
        // reach later tests on the shared client.
        for (KeyMapping key : minecraft.f_91066_.f_92059_) {
            while (key.m_90859_()) {
                // drop the clicks the presses queued
            }
        }

        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        assertInstanceOf(TheWorldStandRenderer.class, dispatcher.renderers.get(ModEntities.THE_WORLD_STAND.get()));
        assertInstanceOf(TuskStandRenderer.class, dispatcher.renderers.get(ModEntities.TUSK_STAND.get()));
        assertInstanceOf(ThrownKnifeRenderer.class, dispatcher.renderers.get(ModEntities.THROWN_KNIFE.get()));
        assertInstanceOf(SteelBallProjectileRenderer.class, dispatcher.renderers.get(ModEntities.STEEL_BALL_PROJECTILE.get()));
        assertInstanceOf(TuskNailProjectileRenderer.class, dispatcher.renderers.get(ModEntities.TUSK_NAIL_PROJECTILE.get()));
        assertInstanceOf(TuskRotationHoleRenderer.class, dispatcher.renderers.get(ModEntities.TUSK_ROTATION_HOLE.get()));
        assertInstanceOf(RoadRollerRenderer.class, dispatcher.renderers.get(ModEntities.ROAD_ROLLER.get()));
        // List equality over classes means the renderer holds exactly these two layers, so any
        // added layer or a change of order fails.
        List<?> horseLayers = (List<?>) field(LivingEntityRenderer.class, dispatcher.renderers.get(EntityType.f_20457_), "layers");
        assertEquals(List.of(VampireFrozenBodyTintLayer.class, SpinHorseGoldenRotationLayer.class),
                horseLayers.stream().map(Object::getClass).toList(), "the frozen tint, then the spin layer");
        for (String skin : List.of("default", "slim")) {
            List<?> layers = (List<?>) field(LivingEntityRenderer.class, dispatcher.playerRenderers.get(skin), "layers");
            // Only distinct mod layer classes are counted, for both skins, so vanilla layers and
            // repeated instances of one class do not affect the total of 13.
            assertEquals(13, layers.stream().filter(layer -> layer.getClass().getName().startsWith("com.sysaro.mod"))
                    .map(Object::getClass).collect(Collectors.toSet()).size(), skin);
        }

        // The client player's animation data must hold a ModifierLayer under each of the two ids.
        var data = PlayerAnimationAccess.getPlayerAssociatedData(JojoTestHost.game().clientPlayer);
        assertInstanceOf(ModifierLayer.class, data.get(new ResourceLocation("jojo", "jojo_player_layer")));
        assertInstanceOf(ModifierLayer.class, data.get(new ResourceLocation("jojo", "tusk_arm_layer")));
    }
}
