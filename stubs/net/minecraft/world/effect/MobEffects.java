// Stand-in for Minecraft's MobEffects: only what this mod calls.
package net.minecraft.world.effect;

public class MobEffects {
    /** MOVEMENT_SPEED */
    public static final MobEffect f_19596_ = new MobEffect("effect.minecraft.speed");
    /** NIGHT_VISION */
    public static final MobEffect f_19611_ = new MobEffect("effect.minecraft.night_vision");
}
