/*
 * Declares the mod's ten client key mappings in one shared controls category and registers all ten
 * on the mod event bus. Each mapping has a translation key and a default keysym code. The five
 * deprecated VAMPIRE_SKILL aliases are the same objects as the POWER_SKILL fields, so they add no
 * further bindings.
 */
package com.sysaro.mod.client.key;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ModKeyMappings {
    /**
     * Translation key of the controls category every mapping below is filed under.
     */
    public static final String CATEGORY = "key.categories.jojo";

    /**
     * The first argument is the mapping's translation key, and the integer is its default key code
     * of the KEYSYM type.
     */
    public static final KeyMapping STAND_TOGGLE = new KeyMapping(
            "key.jojo.stand_toggle",
            InputConstants.Type.KEYSYM,
            78,
            CATEGORY
    );
    public static final KeyMapping STAND_GUARD = new KeyMapping(
            "key.jojo.stand_guard",
            InputConstants.Type.KEYSYM,
            70,
            CATEGORY
    );
    public static final KeyMapping VAMPIRE_COMBAT_TOGGLE = new KeyMapping(
            "key.jojo.vampire_combat_toggle",
            InputConstants.Type.KEYSYM,
            82,
            CATEGORY
    );
    public static final KeyMapping COMBAT_CAMERA_SIDE_TOGGLE = new KeyMapping(
            "key.jojo.vampire_camera_side_toggle",
            InputConstants.Type.KEYSYM,
            89,
            CATEGORY
    );
    /**
     * VampireHudSlot reads POWER_SKILL_1 through POWER_SKILL_5 to show key labels and pressed
     * state for its five slots.
     */
    public static final KeyMapping POWER_SKILL_1 = new KeyMapping(
            "key.jojo.vampire_skill_1",
            InputConstants.Type.KEYSYM,
            90,
            CATEGORY
    );
    public static final KeyMapping POWER_SKILL_2 = new KeyMapping(
            "key.jojo.vampire_skill_2",
            InputConstants.Type.KEYSYM,
            88,
            CATEGORY
    );
    public static final KeyMapping POWER_SKILL_3 = new KeyMapping(
            "key.jojo.vampire_skill_3",
            InputConstants.Type.KEYSYM,
            67,
            CATEGORY
    );
    public static final KeyMapping POWER_SKILL_4 = new KeyMapping(
            "key.jojo.vampire_skill_4",
            InputConstants.Type.KEYSYM,
            86,
            CATEGORY
    );
    public static final KeyMapping POWER_SKILL_5 = new KeyMapping(
            "key.jojo.vampire_skill_5",
            InputConstants.Type.KEYSYM,
            71,
            CATEGORY
    );
    public static final KeyMapping POWER_SPECIAL = new KeyMapping(
            "key.jojo.power_special",
            InputConstants.Type.KEYSYM,
            77,
            CATEGORY
    );

    /**
     * The aliases point to the same KeyMapping instances, so old callers see the same binding and
     * press state, and only the POWER_ names need registering.
     */
    @Deprecated
    public static final KeyMapping VAMPIRE_SKILL_1 = POWER_SKILL_1;
    @Deprecated
    public static final KeyMapping VAMPIRE_SKILL_2 = POWER_SKILL_2;
    @Deprecated
    public static final KeyMapping VAMPIRE_SKILL_3 = POWER_SKILL_3;
    @Deprecated
    public static final KeyMapping VAMPIRE_SKILL_4 = POWER_SKILL_4;
    @Deprecated
    public static final KeyMapping VAMPIRE_SKILL_5 = POWER_SKILL_5;

    /**
     * Only static fields and the handler are used, so the class is never instantiated.
     */
    private ModKeyMappings() {
    }

    /**
     * A mapping that is created here but not registered in this handler is not added to the game's
     * key mappings, so any new field needs its own register call.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(STAND_TOGGLE);
        event.register(STAND_GUARD);
        event.register(VAMPIRE_COMBAT_TOGGLE);
        event.register(COMBAT_CAMERA_SIDE_TOGGLE);
        event.register(POWER_SKILL_1);
        event.register(POWER_SKILL_2);
        event.register(POWER_SKILL_3);
        event.register(POWER_SKILL_4);
        event.register(POWER_SKILL_5);
        event.register(POWER_SPECIAL);
    }
}
