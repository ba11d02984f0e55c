/*
 * Draws the road-roller GeckoLib model at a client-side visual position and pose that can differ
 * from the entity's own. When RoadRollerClientMovement supplies a visual frame, the render offset,
 * yaw and animation age all come from it. Otherwise the entity's yaw and getVisualSequenceAge are
 * used. A roll and pitch from RoadRollerRigTransform are applied about a rig pivot. When
 * isModelVisible is false, culling and drawing both skip it.
 */
package com.sysaro.mod.client.renderer.stand;

import com.sysaro.mod.client.event.RoadRollerClientMovement;
import com.sysaro.mod.client.model.RoadRollerModel;
import com.sysaro.mod.entity.RoadRollerEntity;
import com.sysaro.mod.stand.theworld.RoadRollerRigTransform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class RoadRollerRenderer extends GeoEntityRenderer<RoadRollerEntity> {
    public RoadRollerRenderer(EntityRendererProvider.Context context) {
        super(context, new RoadRollerModel());
        // Sets the inherited f_114477_ to zero for this renderer.
        this.f_114477_ = 0.0F;
    }

    @Override
    public boolean m_5523_(
            RoadRollerEntity entity,
            Frustum frustum,
            double cameraX,
            double cameraY,
            double cameraZ) {
        // A hidden model is never counted as in view; otherwise the parent's frustum test decides.
        return entity.isModelVisible()
                && super.m_5523_(entity, frustum, cameraX, cameraY, cameraZ);
    }

    @Override
    public Vec3 m_7860_(RoadRollerEntity entity, float partialTick) {
        // With a visual frame, the offset returned is the frame position minus the entity's
        // interpolated position, so the model appears at the frame position while the entity
        // itself stays where it is.
        RoadRollerClientMovement.VisualFrame frame =
                RoadRollerClientMovement.getVisualFrame(entity, partialTick);
        if (frame == null) {
            return super.m_7860_(entity, partialTick);
        }

        // Partial tick is clamped to [0, 1] before each axis blends the f_19854_/f_19855_/f_19856_
        // field with the current coordinate through m_14139_.
        float p = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        Vec3 interpolatedEntityPosition = new Vec3(
                Mth.m_14139_(p, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(p, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(p, entity.f_19856_, entity.m_20189_()));
        // Example: frame at (10, 64, 5) and interpolated entity at (9, 64, 5) give an offset of
        // (1, 0, 0).
        return frame.roadRollerPosition().m_82546_(interpolatedEntityPosition);
    }

    @Override
    protected void applyRotations(
            RoadRollerEntity entity,
            PoseStack poseStack,
            float ageInTicks,
            float rotationYaw,
            float partialTick) {
        RoadRollerClientMovement.VisualFrame frame =
                RoadRollerClientMovement.getVisualFrame(entity, partialTick);
        // The 180° added below is applied in both cases, whether the yaw comes from the frame or
        // from rotationYaw.
        float visualYaw = frame == null
                ? rotationYaw
                : frame.visualYaw();
        super.applyRotations(
                entity,
                poseStack,
                ageInTicks,
                visualYaw + 180.0F,
                partialTick);
        // Animation age comes from the same source as the yaw, so the pose and rotation stay in
        // step.
        float visualAge = frame == null
                ? entity.getVisualSequenceAge(partialTick)
                : frame.age();
        // Translating to the pivot, rotating roll then pitch, and translating back makes the rig
        // rotate about the pivot rather than the model origin; swapping roll and pitch would
        // change the result.
        Vec3 rigPivot = RoadRollerRigTransform.rigPivotLocal();
        poseStack.m_85837_(rigPivot.f_82479_, rigPivot.f_82480_, rigPivot.f_82481_);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(
                RoadRollerRigTransform.rootRollDegrees(visualAge)));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(
                RoadRollerRigTransform.rootPitchDegrees(visualAge)));
        poseStack.m_85837_(-rigPivot.f_82479_, -rigPivot.f_82480_, -rigPivot.f_82481_);

        // Offset the drawn model relative to the entity origin without changing
        // entity collision/rendering bounds.
        poseStack.m_85837_(0.0D, 1.6D, 0.6D);
    }

    @Override
    public void m_7392_(
            RoadRollerEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight) {
        // Skips drawing, and so the parent's render pass, while the model is hidden.
        if (!entity.isModelVisible()) {
            return;
        }
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
