/*
 * Builds damage sources for two custom damage types in the jojo namespace, golden_rectangle and
 * complete_golden_rotation. Each public factory resolves its key through the given level's
 * registries and names the owner entity as the source.
 */
package com.sysaro.mod.spin;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class SpinDamageSources {
	/**
	 * These keys only name the types; ownerDirect resolves them against a live level on every
	 * call.
	 */
	public static final ResourceKey<DamageType> GOLDEN_RECTANGLE = ResourceKey.m_135785_(
			Registries.f_268580_, new ResourceLocation("jojo", "golden_rectangle"));
	public static final ResourceKey<DamageType> COMPLETE_GOLDEN_ROTATION = ResourceKey.m_135785_(
			Registries.f_268580_, new ResourceLocation("jojo", "complete_golden_rotation"));

	private SpinDamageSources() {
	}

	public static DamageSource goldenRectangle(Level level, Entity owner) {
		return ownerDirect(level, GOLDEN_RECTANGLE, owner);
	}

	public static DamageSource completeGoldenRotation(Level level, Entity owner) {
		return ownerDirect(level, COMPLETE_GOLDEN_ROTATION, owner);
	}

	/**
	 * The owner is passed as both the direct and the causing entity, so the damage is attributed
	 * to the owner and not to any projectile. The lookup runs on each call against the level
	 * passed in.
	 */
	private static DamageSource ownerDirect(Level level, ResourceKey<DamageType> damageType, Entity owner) {
		Holder<DamageType> type = level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(damageType);
		return new DamageSource(type, owner, owner);
	}
}
