// Stand-in for Minecraft's DamageSources: only what this mod calls. Makes the common damage sources.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Each call here builds a new DamageSource, while Minecraft returns one shared instance for the
 * sources without entities, such as generic and magic.
 */
public class DamageSources {
    /**
     * These types are fixed records here rather than entries of the game's damage type registry.
     */
    private static final DamageType PLAYER_ATTACK = new DamageType("player", 0.1F);
    private static final DamageType MOB_ATTACK = new DamageType("mob", 0.1F);
    private static final DamageType THROWN = new DamageType("thrown", 0.1F);
    private static final DamageType INDIRECT_MAGIC = new DamageType("indirectMagic", 0.0F);
    private static final DamageType GENERIC = new DamageType("generic", 0.0F);
    private static final DamageType MAGIC = new DamageType("magic", 0.0F);
    private static final DamageType GENERIC_KILL = new DamageType("genericKill", 0.0F);
    private static final DamageType ON_FIRE = new DamageType("onFire", 0.0F);
    private static final DamageType FALL = new DamageType("fall", 0.0F);

    /** playerAttack */
    public DamageSource m_269075_(Player player) { return new DamageSource(PLAYER_ATTACK, player, player); }

    /** mobAttack */
    public DamageSource m_269333_(LivingEntity mob) { return new DamageSource(MOB_ATTACK, mob, mob); }

    /** thrown (projectile, owner) */
    public DamageSource m_269390_(Entity projectile, @Nullable Entity owner) { return new DamageSource(THROWN, projectile, owner); }

    /** indirectMagic (direct, owner) */
    public DamageSource m_269104_(Entity direct, @Nullable Entity owner) { return new DamageSource(INDIRECT_MAGIC, direct, owner); }

    /** generic */
    public DamageSource m_269264_() { return new DamageSource(GENERIC, null, null); }

    /** magic */
    public DamageSource m_269425_() { return new DamageSource(MAGIC, null, null); }

    /** genericKill */
    public DamageSource m_287172_() { return new DamageSource(GENERIC_KILL, null, null); }

    /** onFire (burning entities take it every second) */
    public DamageSource onFire() { return new DamageSource(ON_FIRE, null, null); }

    /** fall (a landing hurts with it) */
    public DamageSource fall() { return new DamageSource(FALL, null, null); }
}
