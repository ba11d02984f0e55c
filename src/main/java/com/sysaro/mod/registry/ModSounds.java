/*
 * Registers the mod's sound events. Each RegistryObject field calls the private register(String)
 * helper, which builds a jojo resource location from the name and queues a supplier that creates
 * the SoundEvent for it. register(IEventBus) then attaches the queue to the mod event bus, after
 * which the fields can be resolved.
 */
package com.sysaro.mod.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModSounds {
    /**
     * Must stay above the sound fields. Static fields initialize in source order, so if this came
     * after them, register(String) would find it null and the class would fail to load.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "jojo");

    public static final RegistryObject<SoundEvent> STONE_MASK_USE = register("stone_mask_use");
    public static final RegistryObject<SoundEvent> STAND_ARROW_USE = register("stand_arrow_use");

    // Tusk sounds
    public static final RegistryObject<SoundEvent> TUSK_BARRAGE = register("barrage");
    /**
     * The Tusk sounds above and below use short names with no tusk prefix, so TUSK_HERBAL_TEA
     * resolves to jojo:herbal_tea. Later ones, such as tusk_act1, do carry the prefix; the id
     * follows the string, not the field name.
     */
    public static final RegistryObject<SoundEvent> TUSK_HERBAL_TEA = register("herbal_tea");
    public static final RegistryObject<SoundEvent> TUSK_ORA = register("ora");
    public static final RegistryObject<SoundEvent> TUSK_GOLDEN_NAIL_SHOT = register("golden_nail_shot");
    public static final RegistryObject<SoundEvent> TUSK_NAIL_HIT = register("nail_hit");
    public static final RegistryObject<SoundEvent> TUSK_NAIL_SHOT = register("nail_shot");
    public static final RegistryObject<SoundEvent> TUSK_SUMMON = register("summon");
    public static final RegistryObject<SoundEvent> TUSK_ACT1 = register("tusk_act1");
    public static final RegistryObject<SoundEvent> TUSK_ACT2 = register("tusk_act2");
    public static final RegistryObject<SoundEvent> TUSK_ACT2_NAIL = register("tusk_act2_nail");
    public static final RegistryObject<SoundEvent> TUSK_ACT3 = register("tusk_act3");
    public static final RegistryObject<SoundEvent> TUSK_ACT4 = register("tusk_act4");
    public static final RegistryObject<SoundEvent> TUSK_ACT4_V_AIM = register("tusk_act4_v_aim");
    public static final RegistryObject<SoundEvent> TUSK_ACT4_V_HIT = register("tusk_act4_v_hit");
    public static final RegistryObject<SoundEvent> TUSK_ACT4_V_READY = register("tusk_act4_v_ready");
    public static final RegistryObject<SoundEvent> TUSK_ACT4_V_SHOOT = register("tusk_act4_v_shoot");
    public static final RegistryObject<SoundEvent> TUSK_WORMHOLE_OPEN = register("wormhole_open");

    // The World sounds
    public static final RegistryObject<SoundEvent> THE_WORLD_SUMMON = register("the_world_summon");
    /**
     * The five basic attacks are separate registrations, jojo:the_world_basic_attack_1 through _5,
     * each its own SoundEvent.
     */
    public static final RegistryObject<SoundEvent> THE_WORLD_BASIC_ATTACK_1 = register("the_world_basic_attack_1");
    public static final RegistryObject<SoundEvent> THE_WORLD_BASIC_ATTACK_2 = register("the_world_basic_attack_2");
    public static final RegistryObject<SoundEvent> THE_WORLD_BASIC_ATTACK_3 = register("the_world_basic_attack_3");
    public static final RegistryObject<SoundEvent> THE_WORLD_BASIC_ATTACK_4 = register("the_world_basic_attack_4");
    public static final RegistryObject<SoundEvent> THE_WORLD_BASIC_ATTACK_5 = register("the_world_basic_attack_5");
    
    public static final RegistryObject<SoundEvent> THE_WORLD_TELEPORT = register("the_world_teleport");
    public static final RegistryObject<SoundEvent> THE_WORLD_CHECKMATE_READY = register("the_world_checkmate_ready");
    public static final RegistryObject<SoundEvent> THE_WORLD_CHECKMATE_TIME_STOP = register("the_world_checkmate_time_stop");
    public static final RegistryObject<SoundEvent> THE_WORLD_CHECKMATE_KNIVES = register("the_world_checkmate_knives");
    
    public static final RegistryObject<SoundEvent> THE_WORLD_PUNCH_RUSH = register("the_world_punch_rush");
    public static final RegistryObject<SoundEvent> THE_WORLD_KICK_RUSH = register("the_world_kick_rush");
    
    public static final RegistryObject<SoundEvent> THE_WORLD_TIME_STOP_PRESS = register("the_world_time_stop_press");
    public static final RegistryObject<SoundEvent> THE_WORLD_TIME_STOP_HOLD = register("the_world_time_stop_hold");
    public static final RegistryObject<SoundEvent> THE_WORLD_TIME_STOP = register("the_world_time_stop");
    public static final RegistryObject<SoundEvent> THE_WORLD_TIME_STOP_CLOCK = register("the_world_time_stop_clock");
    public static final RegistryObject<SoundEvent> THE_WORLD_TIME_RESUME = register("the_world_time_resume");
    
    public static final RegistryObject<SoundEvent> THE_WORLD_STRONG_ATTACK = register("the_world_strong_attack");
    public static final RegistryObject<SoundEvent> THE_WORLD_TIME_STOP_KNIVES = register("the_world_time_stop_knives");
    public static final RegistryObject<SoundEvent> THE_WORLD_ROAD_ROLLER = register("the_world_road_roller");

    /**
     * The registry name and the sound id share one string, so stone_mask_use becomes
     * jojo:stone_mask_use in both. A name used twice is rejected by the deferred register. id is
     * captured by the lambda, so the SoundEvent is only created when registration runs.
     */
    private static RegistryObject<SoundEvent> register(String name) {
        ResourceLocation id = new ResourceLocation("jojo", name);
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(id));
    }

    /**
     * Overloads the helper by parameter type. This public version takes the mod event bus and must
     * run once during mod construction, before any sound field's get().
     */
    public static void register(IEventBus eventBus) {
        SOUND_EVENTS.register(eventBus);
    }
}
