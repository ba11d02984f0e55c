/*
 * Draws a thrown knife entity as its item stack, turned to point along its direction of travel.
 * The direction comes from current velocity or, for a still knife, from a stored embedded or
 * checkmate-release direction. If neither gives a usable vector, the entity's interpolated yaw and
 * pitch are used. The pose is pushed and popped around the item draw, and the base renderer then
 * runs with the untransformed pose.
 */
package com.sysaro.mod.client.renderer.stand;

import com.sysaro.mod.entity.projectile.ThrownKnifeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Renders a thrown knife as its item stack, without a GeckoLib model. */
public final class ThrownKnifeRenderer extends EntityRenderer<ThrownKnifeEntity> {

    /**
     * Compared with squared length, so the threshold is a speed of about 3.2e-4 blocks per tick.
     */
    private static final double MIN_VELOCITY_SQUARED = 1.0E-7D;
    private static final float MODEL_SCALE = 1.15F;

    private final ItemRenderer itemRenderer;

    public ThrownKnifeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
        /* Small shadow under the knife. */
        this.f_114477_ = 0.12F;
    }

    @Override
    public void m_7392_(
            ThrownKnifeEntity entity,
            float yaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        // Paired with the pop before super.m_7392_, so the rotations and scale affect only the
        // item draw.
        poseStack.m_85836_();

        Vec3 travelDirection = entity.m_20184_();
        // An embedded knife is checked first. A knife that is both embedded and held for checkmate
        // uses the embedded direction.
        if (travelDirection.m_82556_() <= MIN_VELOCITY_SQUARED && entity.isEmbedded()) {
            /* An embedded knife has no motion; keep its stored direction. */
            travelDirection = entity.getEmbeddedDirection();
        } else if (travelDirection.m_82556_() <= MIN_VELOCITY_SQUARED && entity.isHoldingForCheckmate()) {
            /* A knife held for checkmate has no motion; point it along its
               release direction. */
            travelDirection = entity.getCheckmateReleaseDirection();
        }

        /* Align the blade with its travel direction rather than its facing. */
        if (travelDirection.m_82556_() > MIN_VELOCITY_SQUARED) {
            travelDirection = travelDirection.m_82541_();
            double horizontal = Math.sqrt(travelDirection.f_82479_ * travelDirection.f_82479_
                    + travelDirection.f_82481_ * travelDirection.f_82481_);
            // Converts atan2 results from radians to degrees. For travel along +Z, yaw is 0 and
            // pitch is 0, giving an X rotation of -90.
            float velocityYaw = (float) (Mth.m_14136_(travelDirection.f_82479_,
                    travelDirection.f_82481_) * 57.2957763671875);
            float velocityPitch = (float) (Mth.m_14136_(travelDirection.f_82480_,
                    horizontal) * 57.2957763671875);

            /* Turn to the horizontal direction of travel, then tilt by the
               pitch of travel. */
            poseStack.m_252781_(Axis.f_252436_.m_252977_(velocityYaw));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F - velocityPitch));
        } else {
            // Used when the knife has no usable direction: the previous and current rotation are
            // interpolated by partial tick.
            float fallbackYaw = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
            float fallbackPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            poseStack.m_252781_(Axis.f_252436_.m_252977_(fallbackYaw));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F - fallbackPitch));
        }
        // A fixed quarter turn about Y is applied after the travel orientation, on every path.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-90.0F));

        poseStack.m_85841_(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);

        ItemStack stack = entity.m_7846_();
        // Draws with the FIXED display context and no damage overlay, passing the world and the
        // entity id to the item renderer.
        itemRenderer.m_269128_(stack, ItemDisplayContext.FIXED, packedLight,
                OverlayTexture.f_118083_, poseStack, bufferSource,
                entity.m_9236_(), entity.m_19879_());
        poseStack.m_85849_();
        // Runs after the pop, so anything the base renderer draws uses the entity's plain pose.
        super.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(ThrownKnifeEntity entity) {
        // Returns the block atlas location; the knife's visuals come from the item renderer.
        return InventoryMenu.f_39692_;
    }
}
