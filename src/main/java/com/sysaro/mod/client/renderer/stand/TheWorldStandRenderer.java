package com.sysaro.mod.client.renderer.stand;

import com.sysaro.mod.client.model.stand.TheWorldStandModel;
import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.entity.TheWorldStandEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Renders {@link TheWorldStandEntity} with its GeckoLib stand model. */
public final class TheWorldStandRenderer extends GeoEntityRenderer<TheWorldStandEntity> {

    public TheWorldStandRenderer(EntityRendererProvider.Context context) {
        super(context, new TheWorldStandModel());
        /* The stand casts no shadow. */
        this.f_114477_ = 0.0F;
        // The barrage arm layer and the kick rush leg layer are added in this order, so they draw
        // after the body model.
        this.addRenderLayer(new TheWorldBarrageArmLayer<>(this));
        this.addRenderLayer(new TheWorldKickRushLegLayer(this));
    }

    @Override
    public boolean m_5523_(TheWorldStandEntity standEntity, Frustum frustum, double camX,
                           double camY, double camZ) {
        if (standEntity.isVisuallyHidden()) return false;

        /* The stand is drawn relative to its owner. Test a generous bound around
         * the owner as well as the normal entity bound, so the stand stays
         * visible at screen edges. */
        Player owner = standEntity.getOwnerPlayer();
        // The generous bound is the owner's box grown by 4 blocks on each side.
        return super.m_5523_(standEntity, frustum, camX, camY, camZ)
                || (owner != null && frustum.m_113029_(owner.m_20191_().m_82400_(4.0D)));
    }

    @Override
    public void m_7392_(TheWorldStandEntity standEntity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        /* Skip the render pass entirely while the stand is visually hidden. */
        if (standEntity.isVisuallyHidden()) return;
        super.m_7392_(standEntity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public Vec3 m_7860_(TheWorldStandEntity standEntity, float partialTick) {
        /* Return the exact vector from the stand's currently interpolated render
         * position to the owner's render anchor, so the model is drawn at the
         * anchor. */
        Player owner = standEntity.getOwnerPlayer();
        if (owner == null) return super.m_7860_(standEntity, partialTick);
        // partialTick is clamped to [0, 1] so the interpolation cannot overshoot past either
        // tick's position.
        float a = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        Vec3 currentStandPosition = new Vec3(
                Mth.m_14139_(a, standEntity.f_19790_, standEntity.m_20185_()),
                Mth.m_14139_(a, standEntity.f_19791_, standEntity.m_20186_()),
                Mth.m_14139_(a, standEntity.f_19792_, standEntity.m_20189_()));
        // Interpolating the stand's position the same way the entity renderer does keeps this
        // offset exact, so the model lands on the anchor without lagging a frame.
        return standEntity.getRenderAnchor(owner, a).m_82546_(currentStandPosition);
    }

    @Override
    protected void applyRotations(TheWorldStandEntity standEntity, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick) {
        /* Facing uses the owner's frame-interpolated yaw plus the stand's
         * counter-rotation offset. */
        Player owner = standEntity.getOwnerPlayer();
        // The interpolation takes the shortest way round the angle, so yaw does not spin when it
        // wraps at ±180.
        float ownerYaw = owner == null ? rotationYaw : Mth.m_14189_(
                Mth.m_14036_(partialTick, 0.0F, 1.0F), owner.f_19859_, owner.m_146908_());
        float yaw = ownerYaw + standEntity.getCounterBodyYawOffset(partialTick);
        super.applyRotations(standEntity, poseStack, ageInTicks, yaw, partialTick);
    }

    /* Sample light at the owner's body instead of the stand's own position, so
       the stand is lit like its owner even when its pivot sits inside a wall. */
    @Override
    protected int m_114508_(TheWorldStandEntity standEntity, BlockPos ignoredPos) {
        Player owner = standEntity.getOwnerPlayer();
        // The light is sampled at 55% of the owner's height, around mid-body, and floored to a
        // block position.
        BlockPos lightPos = owner == null ? ignoredPos : BlockPos.m_274561_(
                owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.55D, owner.m_20189_());
        return super.m_114508_(standEntity, lightPos);
    }

    @Override
    protected int m_6086_(TheWorldStandEntity standEntity, BlockPos ignoredPos) {
        Player owner = standEntity.getOwnerPlayer();
        BlockPos lightPos = owner == null ? ignoredPos : BlockPos.m_274561_(
                owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.55D, owner.m_20189_());
        return super.m_6086_(standEntity, lightPos);
    }

    @Override
    public Color getRenderColor(TheWorldStandEntity animatable, float partialTick, int packedLight) {
        float alpha = animatable.getPresentationAlpha(partialTick);
        return Color.ofRGBA(1.0F, 1.0F, 1.0F, alpha);
    }

    @Override
    public RenderType getRenderType(TheWorldStandEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // A translucent render type lets the presentation alpha from getRenderColor fade the whole
        // stand.
        return RenderType.m_110473_(texture);
    }

    @Override
    public void preRender(
            PoseStack poseStack, TheWorldStandEntity animatable, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
            float partialTick, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha
    ) {
        /* Keep the model at its authored size. */
        poseStack.m_85841_(1.0F, 1.0F, 1.0F);

        // Leg visibility is set only on the main pass; re-renders from layers must keep the
        // visibility that the layer has set.
        if (!isReRender) {
            /* During KICK_RUSH the body model's own legs are hidden and drawn
               only by TheWorldKickRushLegLayer. Restore visibility in every
               other frame so the same model instance cannot leave the stand
               permanently legless. */
            boolean hideBodyLegs = animatable.getActionState() == StandActionState.KICK_RUSH;
            setBoneHidden(model, "right_leg", hideBodyLegs);
            setBoneHidden(model, "left_leg", hideBodyLegs);
        }
        super.preRender(
                poseStack, animatable, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    private static void setBoneHidden(BakedGeoModel model, String boneName, boolean hidden) {
        GeoBone bone = model.getBone(boneName).orElse(null);
        if (bone == null) return;
        bone.setHidden(hidden);
        bone.setChildrenHidden(hidden);
    }
}
