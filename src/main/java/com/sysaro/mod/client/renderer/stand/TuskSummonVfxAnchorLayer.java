/*
 * Draws nothing itself: during the Act 4 summon presentation it reads four bone world positions
 * from the rendered stand model, combines them into a body-center point and passes that point with
 * the partial tick to TuskAct1SummonVfx. The point is the torso position plus a weighted sum of
 * the other three bones' offsets from the torso. Outside that presentation, or when any of the
 * four bones is missing from the model, nothing is captured for that frame.
 */
package com.sysaro.mod.client.renderer.stand;

import com.sysaro.mod.client.effect.TuskAct1SummonVfx;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class TuskSummonVfxAnchorLayer extends GeoRenderLayer<TuskStandEntity> {
    private static final String TORSO_BONE = "torso";
    private static final String UPPER_REFERENCE_BONE = "bone21";
    private static final String LOWER_RIGHT_REFERENCE_BONE = "that";
    private static final String LOWER_LEFT_REFERENCE_BONE = "bone11";

    // Weights applied to the reference bone offsets from the torso bone to locate the body center.
    private static final double UPPER_WEIGHT = 0.733276392760D;
    /**
     * Because each offset is measured from the torso, the weights, which sum to about 0.747, need
     * not add to 1; the negative weight pulls the center away from the "that" bone.
     */
    private static final double LOWER_RIGHT_WEIGHT = -0.208241520798D;
    private static final double LOWER_LEFT_WEIGHT = 0.222326577458D;

    public TuskSummonVfxAnchorLayer(GeoRenderer<TuskStandEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, TuskStandEntity stand, BakedGeoModel bakedModel,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
            float partialTick, int packedLight, int packedOverlay) {
        // The same three-part condition the stand renderer uses to force the stand visible, so a
        // center is captured only on frames where the model is being shown for the presentation.
        if (stand.getAct() != 4
            || !stand.usesAct4VSummonPresentationAnchor()
            || !TuskAct1SummonVfx.isPresentationActive(stand)) {
            return;
        }

        GeoBone torso = bakedModel.getBone(TORSO_BONE).orElse(null);
        GeoBone upper = bakedModel.getBone(UPPER_REFERENCE_BONE).orElse(null);
        GeoBone lowerRight = bakedModel.getBone(LOWER_RIGHT_REFERENCE_BONE).orElse(null);
        GeoBone lowerLeft = bakedModel.getBone(LOWER_LEFT_REFERENCE_BONE).orElse(null);

        // A renamed or removed bone skips the capture quietly rather than throwing.
        if (torso == null || upper == null || lowerRight == null || lowerLeft == null) {
            return;
        }

        // Offsets are taken relative to the torso so the weights act on directions within the
        // body, independent of where the model sits in the world.
        Vec3 origin = worldPosition(torso);
        Vec3 upperBasis = worldPosition(upper).m_82546_(origin);
        Vec3 lowerRightBasis = worldPosition(lowerRight).m_82546_(origin);
        Vec3 lowerLeftBasis = worldPosition(lowerLeft).m_82546_(origin);
        Vec3 torsoCenter = origin
            .m_82549_(upperBasis.m_82490_(UPPER_WEIGHT))
            .m_82549_(lowerRightBasis.m_82490_(LOWER_RIGHT_WEIGHT))
            .m_82549_(lowerLeftBasis.m_82490_(LOWER_LEFT_WEIGHT));

        TuskAct1SummonVfx.captureModelBodyCenter(stand, torsoCenter, partialTick);
    }

    private static Vec3 worldPosition(GeoBone bone) {
        // Copies GeckoLib's double-precision vector into a Minecraft Vec3 for the arithmetic
        // above.
        Vector3d vector = bone.getWorldPosition();
        return new Vec3(vector.x, vector.y, vector.z);
    }
}
