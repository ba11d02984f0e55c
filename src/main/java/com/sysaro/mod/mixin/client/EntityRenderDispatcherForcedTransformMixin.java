/*
 * Replaces the renderer call inside the entity render dispatcher so a living entity can be drawn
 * with a forced transform. For each entity it marks the mixin as active, asks
 * UniversalLivingEntityRenderOverride for a transform, and either renders as usual, skips
 * rendering, or moves and rotates the pose stack first. Before that render the entity's rotation
 * fields are overwritten with the forced angles, and a snapshot puts them back afterwards. The
 * pose stack work sits in a try block whose finally restores both.
 */
package com.sysaro.mod.mixin.client;

import com.sysaro.mod.client.render.UniversalLivingEntityRenderOverride;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherForcedTransformMixin {
    @Redirect(
            method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"
            ),
            require = 1
    )
    private void jojo$renderWithForcedTransform(EntityRenderer<? super Entity> renderer, Entity entity,
                                                float dispatcherYaw, float partialTick, PoseStack poseStack,
                                                MultiBufferSource bufferSource, int packedLight) {
        // Called for every entity, including non-living and hidden ones, so the override class can
        // see that this redirect is in place.
        UniversalLivingEntityRenderOverride.markDispatcherMixinActive();
        if (!(entity instanceof LivingEntity living)) {
            renderer.m_7392_(entity, dispatcherYaw, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        // A null transform means no override, and the call goes through exactly as the dispatcher
        // made it, with the dispatcher's yaw.
        UniversalLivingEntityRenderOverride.Transform transform =
                UniversalLivingEntityRenderOverride.resolve(living, partialTick);
        if (transform == null) {
            renderer.m_7392_(entity, dispatcherYaw, partialTick, poseStack, bufferSource, packedLight);
            return;
        }
        // A hidden entity is not drawn at all; returning here also means nothing was pushed or
        // changed that would need undoing.
        if (transform.hidden()) {
            return;
        }

        // Captured before any change, so the finally block can put the entity back exactly as it
        // was even if the render throws.
        RotationSnapshot saved = RotationSnapshot.capture(living);
        poseStack.m_85836_();
        try {
            // Move the render from the interpolated position to the forced feet position.
            Vec3 desiredFeet = transform.worldFeet();
            if (desiredFeet != null) {
                // Offsetting by the gap between the desired and the rendered feet keeps whatever
                // offset the dispatcher already applied, and only shifts the model by the
                // difference.
                Vec3 renderedFeet = interpolatedPosition(living, partialTick);
                Vec3 delta = desiredFeet.m_82546_(renderedFeet);
                poseStack.m_85837_(delta.f_82479_, delta.f_82480_, delta.f_82481_);
            }

            // Rotate around the pivot offset.
            Vec3 pivot = transform.pivotOffset();
            Quaternionf rotation = transform.rotation();
            // A near-identity rotation is skipped so the pivot offsets are not applied for
            // nothing.
            if (rotation != null && !isIdentity(rotation)) {
                // Offsetting by the pivot, rotating, then offsetting by the negated pivot makes
                // the turn happen around the pivot point instead of the pose origin.
                poseStack.m_85837_(pivot.f_82479_, pivot.f_82480_, pivot.f_82481_);
                // Passes a copy, so the transform's own quaternion is not the object handed to the
                // pose stack.
                poseStack.m_252781_(new Quaternionf(rotation));
                poseStack.m_85837_(-pivot.f_82479_, -pivot.f_82480_, -pivot.f_82481_);
            }

            // Set on the entity just before rendering, because the renderer reads these fields;
            // the forced yaw is also passed in place of the dispatcher's yaw.
            applyRotation(living, transform);
            renderer.m_7392_(entity, transform.yRot(), partialTick, poseStack, bufferSource, packedLight);
        } finally {
            // Restored before the pose stack is unwound, in finally, so an exception in the
            // renderer cannot leave the entity with forced angles.
            saved.restore(living);
            poseStack.m_85849_();
        }
    }

    /**
     * The partial tick is clamped to 0 to 1 first, so a value outside that range cannot push the
     * blend past the two stored positions.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        float clamped = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        return new Vec3(
                Mth.m_14139_(clamped, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(clamped, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(clamped, entity.f_19856_, entity.m_20189_())
        );
    }

    /**
     * Uses a tolerance of 1e-6 on each part. For example (0, 0, 0, 0.9999995) counts as identity
     * because w is only 5e-7 from 1, while (0, 0, 0, -1) does not, even though it gives the same
     * rotation, so it goes through the pivot path.
     */
    private static boolean isIdentity(Quaternionf rotation) {
        return Math.abs(rotation.x) < 1.0e-6F
                && Math.abs(rotation.y) < 1.0e-6F
                && Math.abs(rotation.z) < 1.0e-6F
                && Math.abs(rotation.w - 1.0F) < 1.0e-6F;
    }

    /**
     * Each current value and its paired previous value are set to the same angle, so any blend
     * between them gives the forced angle whatever the partial tick is.
     */
    private static void applyRotation(LivingEntity entity, UniversalLivingEntityRenderOverride.Transform transform) {
        entity.m_146922_(transform.yRot());
        entity.f_19859_ = transform.yRot();
        entity.m_146926_(transform.xRot());
        entity.f_19860_ = transform.xRot();
        entity.m_5618_(transform.bodyRot());
        entity.f_20884_ = transform.bodyRot();
        entity.m_5616_(transform.headRot());
        entity.f_20886_ = transform.headRot();
    }

    /**
     * Holds the same eight values that applyRotation overwrites, each current angle with its
     * previous one, so restore undoes exactly those writes.
     */
    private record RotationSnapshot(float yRot, float yRotO, float xRot, float xRotO,
                                    float bodyRot, float bodyRotO, float headRot, float headRotO) {
        private static RotationSnapshot capture(LivingEntity entity) {
            return new RotationSnapshot(
                    entity.m_146908_(), entity.f_19859_,
                    entity.m_146909_(), entity.f_19860_,
                    entity.f_20883_, entity.f_20884_,
                    entity.m_6080_(), entity.f_20886_
            );
        }

        private void restore(LivingEntity entity) {
            entity.m_146922_(yRot);
            entity.f_19859_ = yRotO;
            entity.m_146926_(xRot);
            entity.f_19860_ = xRotO;
            entity.m_5618_(bodyRot);
            entity.f_20884_ = bodyRotO;
            entity.m_5616_(headRot);
            entity.f_20886_ = headRotO;
        }
    }
}
