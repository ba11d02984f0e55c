package com.sysaro.mod.client.renderer.layer;

import com.sysaro.mod.client.animation.TuskAct1PalmAnchor;
import com.sysaro.mod.client.effect.VampireFrozenClientEffects;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws nothing; fallback capture of the Tusk palm, arm and head anchors, used only while the
 * living entity renderer mixin has not reported itself. The mixin captures with the aiming arm
 * pose applied, which is already restored when layers run, so a second capture here would
 * overwrite the aimed palms with unaimed ones.
 */
public final class TuskAct1PalmCaptureLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public TuskAct1PalmCaptureLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack,
                        MultiBufferSource bufferSource,
                        int packedLight,
                        AbstractClientPlayer player,
                        float limbSwing,
                        float limbSwingAmount,
                        float partialTick,
                        float ageInTicks,
                        float netHeadYaw,
                        float headPitch) {
        // The renderer mixin sets this flag in the same render call, before the layers run.
        if (!VampireFrozenClientEffects.shouldRenderLayerFallback()) {
            // Returning early keeps the mixin's aimed capture for this frame in place.
            return;
        }

        // Rebuilds the pose the mixin takes at render HEAD: its origin is the rendered feet (model
        // point 0, 24, 0 pixels) and its rotation undoes the camera rotation, as in
        // SpinPlayerVfxAnchor, so the anchor maps render space back to world space.
        Vector3f feetRender = poseStack.m_85850_().m_252922_().transformPosition(0.0F, 1.5F, 0.0F, new Vector3f());
        // Copied before conjugate, because conjugate changes the quaternion in place and would
        // otherwise alter the camera's own rotation.
        Quaternionf renderRotation = new Quaternionf(Minecraft.m_91087_().f_91063_.m_109153_().m_253121_()).conjugate();
        // Translation, then rotation: points are rotated about the feet point and then moved
        // there, not rotated about the render origin.
        Matrix4f entityPose = new Matrix4f().translation(feetRender).rotate(renderRotation);

        // A null world position makes the anchor lerp the player's position, where the renderer
        // draws it.
        TuskAct1PalmAnchor.capture(player, this.m_117386_(), poseStack, partialTick, entityPose, null);
    }
}
