// Stand-in for Minecraft's SoundEvents: the fields this mod calls, under their vanilla ids, and the hurt sounds that
// living entities play. Two ids that the mod's call sites do not tell stay named after their fields.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    /**
     * In this stub the path is the field name, not Minecraft's id, so a lookup by the real id
     * finds nothing.
     */
    public static final SoundEvent f_11668_ = register("f_11668_");
    public static final SoundEvent f_11913_ = register("entity.generic.explode");
    public static final SoundEvent f_11983_ = register("block.glass.break");
    public static final SoundEvent f_12316_ = register("entity.player.attack.strong");
    public static final SoundEvent f_12318_ = register("entity.player.attack.weak");
    public static final SoundEvent f_12514_ = register("item.trident.hit");
    public static final SoundEvent f_12515_ = register("item.trident.hit_ground");
    public static final SoundEvent f_12516_ = register("item.trident.return");
    public static final SoundEvent f_12520_ = register("item.trident.throw");
    public static final SoundEvent f_144203_ = register("f_144203_");
    public static final SoundEvent GENERIC_HURT = register("entity.generic.hurt");
    public static final SoundEvent PLAYER_HURT = register("entity.player.hurt");

    private static SoundEvent register(String path) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", path));
    }
}
