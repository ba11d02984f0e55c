/*
 * Changes how LivingEntityRenderer.render draws living entities, through two injections and three
 * redirects that share per-call instance fields. At HEAD it copies the pose-stack matrix and the
 * entity's interpolated position. The setupRotations redirect passes the root yaw through
 * mounted-rider, glide and wormhole resolvers and adds wormhole orientation and glide pitch, and
 * the getRenderType redirect swaps in a tint texture for frozen entities. The renderToBuffer
 * redirect applies model poses, captures palm and face anchors, wraps the vertex consumer for
 * wormhole clipping and draws with a frozen tint when needed. At RETURN it restores the snapshots
 * and clears every field.
 */
package com.sysaro.mod.mixin.client;

import com.sysaro.mod.client.animation.SpinMountedRiderModelPose;
import com.sysaro.mod.client.animation.TuskAct1AimingArmPose;
import com.sysaro.mod.client.animation.TuskAct1PalmAnchor;
import com.sysaro.mod.client.animation.TuskGlideClientState;
import com.sysaro.mod.client.animation.TuskHerbalTeaPose;
import com.sysaro.mod.client.animation.TuskWormholeClientState;
import com.sysaro.mod.client.camera.RoadRollerFaceAnchor;
import com.sysaro.mod.client.effect.SpinRightArmVfxRenderer;
import com.sysaro.mod.client.effect.VampireFrozenClientEffects;
import com.sysaro.mod.client.renderer.TuskWormholeClippingVertexConsumer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin<T extends LivingEntity, M extends EntityModel<T>> {

    @Shadow
    protected abstract RenderType m_7225_(T pEntity, boolean pBodyVisible, boolean pTranslucent, boolean pGlowing);

    @Shadow
    protected abstract void m_7523_(T pEntity, PoseStack pPoseStack, float pAgeInTicks, float pRotationYaw, float pPartialTick);

    @Unique
    private SpinMountedRiderModelPose.Snapshot jojo$mountedRiderPoseSnapshot;

    @Unique
    private TuskHerbalTeaPose.Snapshot jojo$herbalTeaPoseSnapshot;

    @Unique
    private Matrix4f jojo$entityWorldPose;

    @Unique
    private Vec3 jojo$renderedEntityWorldPosition;

    /**
     * Multipliers that replace the caller's color when the entity is frozen; red is lowest, so the
     * body leans toward blue, and alpha is forced to 1.
     */
    private static final float FREEZER_BODY_RED = 0.86f;
    private static final float FREEZER_BODY_GREEN = 0.98f;
    private static final float FREEZER_BODY_BLUE = 1.0f;

    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"))
    private void jojo$captureEntityWorldPose(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                                            net.minecraft.client.renderer.MultiBufferSource bufferSource,
                                            int packedLight, CallbackInfo callbackInfo) {
        // A fresh Matrix4f is needed because later translations and rotations in render change the
        // stack's own matrix in place.
        jojo$entityWorldPose = new Matrix4f(poseStack.m_85850_().m_252922_());
        jojo$renderedEntityWorldPosition = entity.m_20318_(partialTick);
    }

    @Redirect(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;setupRotations(Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;FFF)V"))
    private void jojo$useHorseLockedMountedRoot(LivingEntityRenderer<T, M> renderer, T entity, PoseStack poseStack,
                                               float ageInTicks, float vanillaRootYaw, float partialTicks) {
        // Each resolver receives the previous result: first the mounted-rider yaw derived from
        // vanilla's, then glide, then wormhole, so a later stage can override an earlier one.
        float rootYaw = SpinMountedRiderModelPose.resolveRenderedRootYaw(entity, partialTicks, vanillaRootYaw);
        rootYaw = TuskGlideClientState.resolveRenderedRootYaw(entity, rootYaw);
        rootYaw = TuskWormholeClientState.resolveRenderedRootYaw(entity, rootYaw);

        // Applied before the shadowed rotation call, so the wormhole orientation wraps the body
        // rotations; the glide pitch comes afterwards, inside the already-yawed frame.
        TuskWormholeClientState.applyRootOrientation(entity, poseStack);
        m_7523_(entity, poseStack, ageInTicks, rootYaw, partialTicks);
        TuskGlideClientState.applyRootPitch(entity, poseStack);
    }

    @Redirect(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getRenderType(Lnet/minecraft/world/entity/LivingEntity;ZZZ)Lnet/minecraft/client/renderer/RenderType;"))
    private RenderType jojo$useFrozenBodyTexture(LivingEntityRenderer<T, M> renderer, T entity, boolean bodyVisible,
                                                boolean translucent, boolean glowing) {
        // Signals VampireFrozenClientEffects that this mixin path is running; the renderToBuffer
        // redirect does the same.
        VampireFrozenClientEffects.markRendererMixinActive();
        if (VampireFrozenClientEffects.isFrozen(entity.m_19879_())) {
            // Frozen entities get a render type built from BODY_TINT_TEXTURE instead of their own;
            // other entities fall through to the shadowed method with the original arguments.
            return RenderType.m_110458_(VampireFrozenClientEffects.BODY_TINT_TEXTURE);
        }
        return m_7225_(entity, bodyVisible, translucent, glowing);
    }

    /**
     * Mixin passes the enclosing render call's arguments after the model call's own, which gives
     * this redirect the entity and partialTick.
     */
    @Redirect(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V"))
    private void jojo$renderFrozenBodyTint(EntityModel<T> model, PoseStack poseStack,
                                         com.mojang.blaze3d.vertex.VertexConsumer consumer, int packedLight,
                                         int packedOverlay, float red, float green, float blue, float alpha,
                                         T entity, float entityYaw, float partialTick,
                                         PoseStack renderPoseStack, net.minecraft.client.renderer.MultiBufferSource bufferSource,
                                         int originalPackedLight) {
        VampireFrozenClientEffects.markRendererMixinActive();
        // The null checks keep each pose applied once per render call even if renderToBuffer is
        // reached more than once; these poses stay on the model until the RETURN hook, so anything
        // drawn later in the same call sees them.
        if (jojo$mountedRiderPoseSnapshot == null) {
            jojo$mountedRiderPoseSnapshot = SpinMountedRiderModelPose.apply(entity, model, partialTick);
        }
        if (jojo$herbalTeaPoseSnapshot == null) {
            jojo$herbalTeaPoseSnapshot = TuskHerbalTeaPose.apply(entity, model, partialTick);
        }
        // Unlike the two snapshots, the aiming-arm pose is applied on every call and undone in the
        // finally block right after this one body draw.
        TuskAct1AimingArmPose.Snapshot aimingArmPose = TuskAct1AimingArmPose.apply(entity, model);

        // Anchors are captured after all poses are applied, so they reflect the posed model at the
        // current stack top together with the HEAD matrix and position.
        TuskAct1PalmAnchor.capture(entity, model, poseStack, partialTick, jojo$entityWorldPose,
                jojo$renderedEntityWorldPosition);
        RoadRollerFaceAnchor.capture(entity, model, poseStack, partialTick, jojo$entityWorldPose,
                jojo$renderedEntityWorldPosition);

        com.mojang.blaze3d.vertex.VertexConsumer bodyConsumer =
                jojo$entryClippingConsumer(entity, model, poseStack, consumer, partialTick);

        // The finally block restores the aiming-arm pose even if drawing throws, so the model is
        // not left posed for the next entity.
        try {
            if (VampireFrozenClientEffects.isFrozen(entity.m_19879_())) {
                // The caller's color and alpha are ignored; the fixed tint is drawn fully opaque
                // into the possibly clipping consumer.
                model.m_7695_(poseStack, bodyConsumer, packedLight, packedOverlay,
                        FREEZER_BODY_RED, FREEZER_BODY_GREEN, FREEZER_BODY_BLUE, 1.0f);
            } else {
                model.m_7695_(poseStack, bodyConsumer, packedLight, packedOverlay, red, green, blue, alpha);
            }
        } finally {
            aimingArmPose.restore();
        }
    }

    /**
     * Picks the consumer the body is drawn into. A player with a PlayerModel for whom
     * getAct3HandWormholeArm returns an arm is clipped at that arm's midpoint with radius 0.205.
     * Otherwise, or when no midpoint is found, a body clip plane is used if one exists and both
     * HEAD fields are set; if not, the original consumer is returned unchanged.
     */
    @Unique
    private com.mojang.blaze3d.vertex.VertexConsumer jojo$entryClippingConsumer(
            LivingEntity entity,
            EntityModel<?> model,
            PoseStack poseStack,
            com.mojang.blaze3d.vertex.VertexConsumer consumer,
            float partialTick) {
        if (entity instanceof AbstractClientPlayer player && model instanceof PlayerModel<?> playerModel) {
            HumanoidArm hand = TuskWormholeClientState.getAct3HandWormholeArm(player);
            if (hand != null) {
                SpinRightArmVfxRenderer.ArmMidpointAnchor midpoint =
                        SpinRightArmVfxRenderer.captureArmMidpoint(
                                poseStack, playerModel, player, hand,
                                "slim".equals(player.m_108564_()), partialTick);
                if (midpoint != null) {
                    return new TuskWormholeClippingVertexConsumer(
                            consumer, midpoint.renderPosition(), midpoint.renderNormal(),
                            0.205);
                }
            }
        }

        TuskWormholeClientState.BodyClipPlane clipPlane =
                TuskWormholeClientState.getBodyClipPlane(entity, partialTick);
        if (clipPlane == null || jojo$entityWorldPose == null || jojo$renderedEntityWorldPosition == null) {
            return consumer;
        }

        // Subtracting in double precision first keeps the offset small before the float cast: a
        // surface at x 1000.5 with the entity at x 1000.0 becomes 0.5, which the HEAD matrix then
        // maps into render space.
        Vec3 relativeSurfacePosition = clipPlane.surfacePosition().m_82546_(jojo$renderedEntityWorldPosition);
        Vector3f transformedSurfacePosition = new Vector3f(
                (float) relativeSurfacePosition.f_82479_,
                (float) relativeSurfacePosition.f_82480_,
                (float) relativeSurfacePosition.f_82481_);
        jojo$entityWorldPose.transformPosition(transformedSurfacePosition);

        Vector3f transformedSurfaceNormal = new Vector3f(
                (float) clipPlane.surfaceNormal().f_82479_,
                (float) clipPlane.surfaceNormal().f_82480_,
                (float) clipPlane.surfaceNormal().f_82481_);
        // Normals use the inverse transpose of the matrix's 3x3 part so they stay perpendicular to
        // the plane under scaling; normalizing then restores unit length.
        new Matrix3f(jojo$entityWorldPose).invert().transpose().transform(transformedSurfaceNormal);
        transformedSurfaceNormal.normalize();

        return new TuskWormholeClippingVertexConsumer(
                consumer,
                new Vec3(transformedSurfacePosition.x, transformedSurfacePosition.y, transformedSurfacePosition.z),
                new Vec3(transformedSurfaceNormal.x, transformedSurfaceNormal.y, transformedSurfaceNormal.z),
                clipPlane.clipRadius());
    }

    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"))
    private void jojo$restoreMountedRiderPose(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                                             net.minecraft.client.renderer.MultiBufferSource bufferSource,
                                             int packedLight, CallbackInfo callbackInfo) {
        // Herbal tea is restored before mounted rider, the reverse of the order they were applied,
        // so overlapping changes unwind to the original pose.
        if (jojo$herbalTeaPoseSnapshot != null) {
            jojo$herbalTeaPoseSnapshot.restore();
            jojo$herbalTeaPoseSnapshot = null;
        }
        if (jojo$mountedRiderPoseSnapshot != null) {
            jojo$mountedRiderPoseSnapshot.restore();
            jojo$mountedRiderPoseSnapshot = null;
        }
        // Cleared so the next render call starts with no stale matrix or position; HEAD sets both
        // again.
        jojo$entityWorldPose = null;
        jojo$renderedEntityWorldPosition = null;
    }

}
