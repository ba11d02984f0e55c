/*
 * Draws wireframe outlines of the rush hitboxes of nearby The World stands and act 4 Tusk stands
 * while they are in a punch or kick rush. It runs once per frame at the after-entities render
 * stage and only when the entity render dispatcher's hitbox display flag is on. For each matching
 * stand with an owner player, TheWorldRushGeometry builds an interpolated frame and the boxes for
 * that frame. The boxes are then outlined in world space after translating by the camera position.
 * Tusk, kick-rush and punch-rush boxes each get their own colour.
 */
package com.sysaro.mod.client.debug;

import com.sysaro.mod.stand.StandActionState;
import com.sysaro.mod.stand.entity.AbstractStandEntity;
import com.sysaro.mod.stand.entity.TheWorldStandEntity;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.sysaro.mod.stand.theworld.TheWorldRushGeometry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TheWorldRushHitboxDebugRenderer {
    /**
     * Amount, in blocks, by which the local player's bounding box is grown on every side to find
     * stands, so rushes farther away than this are not outlined.
     */
    private static final double SEARCH_RADIUS = 160.0;

    private TheWorldRushHitboxDebugRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires for several render stages per frame, so without this check the boxes
        // would be drawn more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !minecraft.m_91290_().m_114377_()) {
            return;
        }

        // Only The World and Tusk Act 4 stands that are currently rushing
        List<AbstractStandEntity> rushingStands = minecraft.f_91073_.m_6443_(
                AbstractStandEntity.class,
                minecraft.f_91074_.m_20191_().m_82400_(SEARCH_RADIUS),
                stand -> (stand instanceof TheWorldStandEntity
                        || (stand instanceof TuskStandEntity tusk && tusk.getAct() == 4))
                        && stand.m_6084_()
                        && !stand.m_213877_()
                        && (stand.getActionState() == StandActionState.PUNCH_RUSH
                        || stand.getActionState() == StandActionState.KICK_RUSH)
        );
        // Returns before touching the pose stack or buffers when there is nothing to draw.
        if (rushingStands.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPos = minecraft.f_91063_.m_109153_().m_90583_();
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        // Lines go into the line render type's buffer, and that same render type is flushed at the
        // end of the method.
        VertexConsumer lineConsumer = bufferSource.m_6299_(RenderType.m_110504_());

        // The boxes are in world coordinates, so the pose is pushed and shifted by minus the
        // camera position; the matching pop comes after the loop.
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

        for (AbstractStandEntity stand : rushingStands) {
            Player owner = stand.getOwnerPlayer();
            // The geometry is computed from the owner as well as the stand, so stands without an
            // owner player are skipped.
            if (owner == null) {
                continue;
            }

            boolean kickRush = stand.getActionState() == StandActionState.KICK_RUSH;
            // Passing the partial tick makes the boxes follow the stand's interpolated position
            // between ticks rather than jumping once per tick.
            TheWorldRushGeometry.RushFrame frame = TheWorldRushGeometry.renderFrame(owner, stand, event.getPartialTick(), kickRush);
            for (AABB hitbox : TheWorldRushGeometry.rushHitboxes(frame, kickRush)) {
                // Tusk is checked before kickRush, so Tusk boxes keep one colour for both punch
                // and kick rushes.
                if (stand instanceof TuskStandEntity) {
                    LevelRenderer.m_109646_(poseStack, lineConsumer, hitbox, 1.0F, 0.18F, 0.6F, 1.0F);
                } else if (kickRush) {
                    LevelRenderer.m_109646_(poseStack, lineConsumer, hitbox, 1.0F, 0.22F, 0.06F, 1.0F);
                } else {
                    LevelRenderer.m_109646_(poseStack, lineConsumer, hitbox, 1.0F, 0.84F, 0.12F, 1.0F);
                }
            }
        }

        poseStack.m_85849_();
        // Ends the batch for the line render type here, so the lines drawn above are submitted
        // before the event returns.
        bufferSource.m_109912_(RenderType.m_110504_());
    }
}
