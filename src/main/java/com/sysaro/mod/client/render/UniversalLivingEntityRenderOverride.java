/*
 * Chooses an optional replacement pose for drawing a living entity on the client, and holds a
 * one-way flag that markDispatcherMixinActive sets. resolve asks the bloodsucking effect state
 * first and the tusk hit state second, and returns the first non-null transform.
 */
package com.sysaro.mod.client.render;

import com.sysaro.mod.client.effect.TuskAct4VHitClientState;
import com.sysaro.mod.client.effect.VampireBloodsuckingClientEffects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class UniversalLivingEntityRenderOverride {
    /**
     * Volatile, so a write on one thread is seen by readers on another; nothing here resets it to
     * false.
     */
    private static volatile boolean dispatcherMixinActive = false;

    private UniversalLivingEntityRenderOverride() {
    }

    public static void markDispatcherMixinActive() {
        dispatcherMixinActive = true;
    }

    public static boolean isDispatcherMixinActive() {
        return dispatcherMixinActive;
    }

    /**
     * Returns null for a null entity, or when neither source supplies a transform.
     */
    public static Transform resolve(LivingEntity entity, float partialTick) {
        if (entity == null) return null;
        Transform bloodsucking = VampireBloodsuckingClientEffects.getUniversalRenderTransform(entity, partialTick);
        if (bloodsucking != null) return bloodsucking;
        return TuskAct4VHitClientState.getUniversalRenderTransform(entity, partialTick);
    }

    public record Transform(
            Vec3 worldFeet,
            Vec3 pivotOffset,
            Quaternionf rotation,
            float yRot,
            float xRot,
            float bodyRot,
            float headRot,
            boolean hidden
    ) {
        /**
         * A null pivot becomes the zero vector, and the rotation is copied into a fresh quaternion
         * so later edits to the caller's quaternion do not reach the record; worldFeet may stay
         * null.
         */
        public Transform {
            pivotOffset = pivotOffset == null ? Vec3.f_82478_ : pivotOffset;
            rotation = rotation == null ? new Quaternionf() : new Quaternionf(rotation);
        }

        public static Transform hidden(float yRot, float xRot, float bodyRot, float headRot) {
            return new Transform(null, Vec3.f_82478_, new Quaternionf(), yRot, xRot, bodyRot, headRot, true);
        }
    }
}
