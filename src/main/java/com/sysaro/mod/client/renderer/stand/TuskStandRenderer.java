/*
 * GeckoLib renderer for the Tusk stand. It draws the model at a point tied to the owner rather
 * than at the entity's own position, through the render offset, yaw and light sampling. It hides
 * the model in several owner-driven states and fades it with an alpha made from the entity and the
 * summon effect. It scales the model per act. Below full alpha, it swaps in cached translucent
 * render types that write either color and depth or color alone. Two layers attach on
 * construction: one measures the body center for the summon effect and one draws barrage arms.
 */
package com.sysaro.mod.client.renderer.stand;

import com.sysaro.mod.client.animation.TuskWormholeClientState;
import com.sysaro.mod.client.effect.TuskAct1SummonVfx;
import com.sysaro.mod.client.model.stand.TuskStandModel;
import com.sysaro.mod.client.stand.TuskAct4VTimeStopClientData;
import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class TuskStandRenderer extends GeoEntityRenderer<TuskStandEntity> {
    /**
     * Cached per texture and per depth mode, so a fade creates each render type once instead of
     * every frame.
     */
    private static final Map<ResourceLocation, RenderType> FADE_COLOR_TYPES = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> FADE_DEPTH_TYPES = new HashMap<>();

    public TuskStandRenderer(EntityRendererProvider.Context context) {
        super(context, new TuskStandModel());
        this.f_114477_ = 0.0F;
        addRenderLayer(new TuskSummonVfxAnchorLayer(this));
        addRenderLayer(new TheWorldBarrageArmLayer<>(this));
    }

    @Override
    public boolean m_5523_(TuskStandEntity stand, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // Frustum checks pass 1.0 as the partial tick, so hiding here uses the end-of-tick
        // wormhole state.
        if (isVisuallyHidden(stand, 1.0F)) {
            return false;
        }

        Player owner = stand.getOwnerPlayer();
        // The model is drawn at an owner-relative anchor (see m_7860_), so the entity's own box
        // may be off screen while the drawn model is not; the owner's box grown by 4 blocks covers
        // that case.
        return super.m_5523_(stand, frustum, cameraX, cameraY, cameraZ)
            || (owner != null && frustum.m_113029_(owner.m_20191_().m_82400_(4.0D)));
    }

    @Override
    public void m_7392_(TuskStandEntity stand, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (isVisuallyHidden(stand, partialTick)) {
            return;
        }
        super.m_7392_(stand, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    private static boolean isVisuallyHidden(TuskStandEntity stand, float partialTick) {
        // An active Act 4 summon presentation forces the stand visible and overrides every later
        // check, including the wormhole and time-stop rules.
        if (stand.getAct() == 4
                && stand.usesAct4VSummonPresentationAnchor()
                && TuskAct1SummonVfx.isPresentationActive(stand)) {
            return false;
        }

        Player owner = stand.getOwnerPlayer();

        if (owner != null && TuskWormholeClientState.shouldHideStand(owner, partialTick)) {
            return true;
        }

        // While the owner holds the client's time stop, the stand stays hidden until it reports
        // its ready position, so it never shows in transit.
        if (owner != null && TuskAct4VTimeStopClientData.isOwner(owner.m_20148_())) {
            return !stand.isAct4VReadyPositioned();
        }

        return stand.isVisuallyHidden();
    }

    private static boolean usesAct4VRenderTransform(TuskStandEntity stand) {
        return stand.getAct() == 4
            && (stand.isAct4VReadyPositioned()
            || (stand.usesAct4VSummonPresentationAnchor()
            && TuskAct1SummonVfx.isPresentationActive(stand)));
    }

    /**
     * The renderer translates to the stand's interpolated position and then by this offset, so
     * returning anchor + lift - position puts the model at the anchor. With an anchor at (10, 65,
     * 3), the stand at (9, 64, 3) and act 1, the offset is (1, 1.72, 0). Without an owner, the
     * base offset applies.
     */
    @Override
    public Vec3 m_7860_(TuskStandEntity stand, float partialTick) {
        Player owner = stand.getOwnerPlayer();

        if (owner == null) {
            return super.m_7860_(stand, partialTick);
        }

        // The partial tick is clamped so the interpolation never overshoots past the current
        // position.
        float clampedPartialTick = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        Vec3 interpolatedStandPosition = new Vec3(
            Mth.m_14139_(clampedPartialTick, stand.f_19790_, stand.m_20185_()),
            Mth.m_14139_(clampedPartialTick, stand.f_19791_, stand.m_20186_()),
            Mth.m_14139_(clampedPartialTick, stand.f_19792_, stand.m_20189_()));
        double verticalOffset = switch (stand.getAct()) {
            case 1 -> 0.72D;
            case 2 -> 0.48D;
            case 3 -> 0.10D;
            default -> 0.0D;
        };
        // The Act 4 ready anchor replaces the stand's own anchor whenever the Act 4 transform
        // applies (see usesAct4VRenderTransform), keeping position and rotation on the same rule.
        Vec3 renderAnchor = usesAct4VRenderTransform(stand)
            ? TuskStandEntity.getAct4VReadyAnchor(owner, clampedPartialTick)
            : stand.getRenderAnchor(owner, clampedPartialTick);
        return renderAnchor.m_82520_(0.0D, verticalOffset, 0.0D)
            .m_82546_(interpolatedStandPosition);
    }

    @Override
    protected void applyRotations(TuskStandEntity stand, PoseStack poseStack,
            float ageInTicks, float rotationYaw, float partialTick) {
        Player owner = stand.getOwnerPlayer();
        // Yaw priority: the Act 4 ready yaw, then the owner's yaw interpolated by angle when the
        // stand is not placed by an action, then the entity's own yaw. The counter body offset is
        // added on top in every case.
        float ownerYaw = owner != null && usesAct4VRenderTransform(stand)
            ? TuskStandEntity.getAct4VReadyYaw(owner, partialTick)
            : owner != null && !stand.usesActionOwnedPosition()
            ? Mth.m_14189_(Mth.m_14036_(partialTick, 0.0F, 1.0F), owner.f_19859_, owner.m_146908_())
            : rotationYaw;
        float standYaw = ownerYaw + stand.getCounterBodyYawOffset(partialTick);
        super.applyRotations(stand, poseStack, ageInTicks, standYaw, partialTick);
        // Pitch and roll come after the base rotations, so they tilt the model about its already
        // yawed axes.
        if (usesAct4VRenderTransform(stand)) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(TuskStandEntity.ACT4_V_STAND_PITCH_DEGREES));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(TuskStandEntity.ACT4_V_STAND_ROLL_DEGREES));
        }
    }

    @Override
    protected int m_114508_(TuskStandEntity stand, BlockPos standPosition) {
        Player owner = stand.getOwnerPlayer();
        // When the stand follows its owner, sky light is sampled at the owner's block at 55
        // percent of their height, matching where the model is drawn; an owner at y 64 with height
        // 1.8 samples block y 64.
        BlockPos samplePosition = owner != null && !stand.usesActionOwnedPosition()
            ? BlockPos.m_274561_(owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.55D, owner.m_20189_())
            : standPosition;
        return super.m_114508_(stand, samplePosition);
    }

    @Override
    protected int m_6086_(TuskStandEntity stand, BlockPos standPosition) {
        Player owner = stand.getOwnerPlayer();
        // Same sample point as the sky light above, so block and sky light come from one place.
        BlockPos samplePosition = owner != null && !stand.usesActionOwnedPosition()
            ? BlockPos.m_274561_(owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.55D, owner.m_20189_())
            : standPosition;
        return super.m_6086_(stand, samplePosition);
    }

    @Override
    public Color getRenderColor(TuskStandEntity animatable, float partialTick, int packedLight) {
        float alpha = getModelAlpha(animatable, partialTick);
        return Color.ofRGBA(1.0F, 1.0F, 1.0F, alpha);
    }

    /**
     * The entity's presentation alpha is multiplied by the summon reveal alpha and clamped to
     * 0..1, so either one reaching zero hides the model.
     */
    private static float getModelAlpha(TuskStandEntity animatable, float partialTick) {
        float alpha = animatable.getPresentationAlpha(partialTick)
            * TuskAct1SummonVfx.getStandRevealAlpha(animatable, partialTick);
        return Mth.m_14036_(alpha, 0.0F, 1.0F);
    }

    @Override
    public RenderType getRenderType(TuskStandEntity animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        float alpha = getModelAlpha(animatable, partialTick);
        // At full alpha the stock render type is used and the caches are skipped.
        if (alpha >= 0.999F) {
            return RenderType.m_110458_(texture);
        }

        // Above 0.010 alpha the fade still writes depth; at 0.010 or below it writes only color,
        // so an almost invisible model does not hide what lies behind it.
        boolean writeDepth = alpha > 0.010F;
        Map<ResourceLocation, RenderType> cache = writeDepth ? FADE_DEPTH_TYPES : FADE_COLOR_TYPES;
        return cache.computeIfAbsent(texture, key -> SummonStandRenderType.create(key, writeDepth));
    }

    @Override
    public void preRender(PoseStack poseStack, TuskStandEntity animatable, BakedGeoModel model,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Act scales are 0.78, 0.84 and 0.93 for acts 1 to 3, and 1.0 for any other act; they are
        // applied before the parent pre-render, so the whole model and its layers shrink.
        float scale = switch (animatable.getAct()) {
            case 1 -> 0.78F;
            case 2 -> 0.84F;
            case 3 -> 0.93F;
            default -> 1.0F;
        };
        poseStack.m_85841_(scale, scale, scale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick,
            packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Subclassing RenderType gives create access to its protected state shards; the constructor
     * throws if anything instantiates it.
     */
    private static final class SummonStandRenderType extends RenderType {
        private SummonStandRenderType(String name, VertexFormat format, VertexFormat.Mode mode,
                int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState,
                Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
            throw new IllegalStateException("SummonStandRenderType is a static RenderType factory");
        }

        private static RenderType create(ResourceLocation texture, boolean writeDepth) {
            // The depth write mask is the only part of the state that changes with writeDepth,
            // matching the two cache maps.
            RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                .m_173292_(f_173066_)
                .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                .m_110685_(f_110139_)
                .m_110661_(f_110110_)
                .m_110671_(f_110152_)
                .m_110677_(f_110154_)
                .m_110663_(f_110113_)
                .m_110687_(writeDepth ? f_110114_ : f_110115_)
                .m_110691_(false);
            // The name encodes the mode and the texture path with slashes replaced, so
            // "textures/x/y.png" in depth mode becomes "jojo_tusk_fade_depth_textures_x_y.png";
            // quads, 256-byte buffer, sorted on upload.
            return RenderType.m_173215_(
                (writeDepth ? "jojo_tusk_fade_depth_" : "jojo_tusk_fade_color_")
                    + texture.m_135815_().replace('/', '_'),
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true, state);
        }
    }
}
