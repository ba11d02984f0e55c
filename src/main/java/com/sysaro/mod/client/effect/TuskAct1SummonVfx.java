/*
 * Renders the client-side summon effect of Tusk stands in acts 1 to 4 as a timed sequence of
 * camera-facing textured quads, each layer driven by the stand's summon presentation age in ticks.
 * Three world render stages split the work: after the sky it gathers the owners whose Act 4 V
 * effect is clipped and clears the stencil, after entities it draws the Act 3 and 4 fragments and
 * final flipbook into the world with depth testing, and after particles it pushes every other
 * layer through ScreenCaptureConsumer, which turns them into GUI-space quads. Those quads wait in
 * a static list until RenderGuiEvent.Pre draws and clears them, skipping pixels inside the
 * stenciled owner silhouette where a quad asks for it. Two public hooks, writeAct4VPlayerStencil
 * and captureModelBodyCenter, feed that stencil and a short-lived cache of rendered Act 4 V body
 * centers that the layers anchor to.
 */
package com.sysaro.mod.client.effect;

import com.sysaro.mod.stand.entity.TuskStandEntity;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "jojo", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TuskAct1SummonVfx {
    /**
     * Frames are laid out row by row in a 4 by 4 sheet; frameUv uses this same grid for the main,
     * secondary, fragment and final sheets.
     */
    private static final int FLIPBOOK_COLUMNS = 4;
    private static final int FLIPBOOK_ROWS = 4;
    private static final int FLIPBOOK_FRAME_COUNT = FLIPBOOK_COLUMNS * FLIPBOOK_ROWS;
    /**
     * The secondary sheet uses only the first 10 cells of the 4 by 4 grid, so cells 10 to 15 are
     * never sampled.
     */
    private static final int SECONDARY_FLIPBOOK_FRAME_COUNT = 10;
    /**
     * At one tick per frame the main flipbook plays its 16 frames in 16 ticks of summon age, and
     * that length also sets when the burst begins.
     */
    private static final float FLIPBOOK_FRAME_TICKS = 1.0F;
    private static final float FLIPBOOK_DURATION_TICKS = FLIPBOOK_FRAME_COUNT * FLIPBOOK_FRAME_TICKS;
    /**
     * The burst starts exactly as the main flipbook ends, at age 16, and with its 7-tick duration
     * runs until age 23.
     */
    private static final float BURST_START_TICKS = FLIPBOOK_DURATION_TICKS;
    private static final float BURST_DURATION_TICKS = 7.0F;
    /**
     * The stand fades in from age 18.25 to 22.25, so it appears while the burst is still
     * expanding.
     */
    private static final float STAND_REVEAL_START_TICKS = BURST_START_TICKS + 2.25F;
    private static final float STAND_REVEAL_DURATION_TICKS = 4.0F;
    /**
     * Half sizes are in world units (blocks), measured from the quad center to an edge, so 0.92
     * gives a quad 1.84 blocks wide.
     */
    private static final float FLIPBOOK_HALF_SIZE = 0.9200F;
    // The secondary layer spins one clockwise turn while shrinking toward the center.
    private static final float SECONDARY_START_HALF_SIZE = 1.92F;
    /**
     * The end size is just above the 0.001 cutoff in texturedQuad, so the shrinking quad is not
     * dropped for its size before its own fade reaches zero.
     */
    private static final float SECONDARY_END_HALF_SIZE = 0.002F;
    private static final float SECONDARY_CLOCKWISE_ROTATIONS = 1.0F;
    private static final float BURST_START_HALF_SIZE = 0.0180F;
    private static final float BURST_END_HALF_SIZE = 1.5200F;
    /**
     * A fraction of a full turn: 0.14 turns is about 50.4 degrees, shared by the Act 2 burst
     * accent and the Act 3 accent.
     */
    private static final float ACT2_ACCENT_COUNTER_ROTATIONS = 0.1400F;
    /**
     * The Act 3 accent grows from age 16 to 21 and shrinks from 21 to 28; 28 minus 16 gives the
     * 12-tick span its rotation is spread over.
     */
    private static final float ACT3_ACCENT_GROW_START_TICKS = 16.0F;
    private static final float ACT3_ACCENT_GROW_DURATION_TICKS = 5.0F;
    private static final float ACT3_ACCENT_SHRINK_START_TICKS = 21.0F;
    private static final float ACT3_ACCENT_SHRINK_DURATION_TICKS = 7.0F;
    private static final float ACT3_ACCENT_END_TICKS = 28.0F;
    private static final float ACT3_FRAGMENT_START_TICKS = 21.0F;
    private static final float ACT3_FRAGMENT_EMISSION_TICKS = 4.0F;
    private static final float ACT3_FRAGMENT_LIFETIME_TICKS = 7.0F;
    /**
     * Each fragment starts up to 4 ticks after age 21 and lives 7 ticks, so the last one is gone
     * by age 32 (21 + 4 + 7).
     */
    private static final float ACT3_FRAGMENT_END_TICKS = ACT3_FRAGMENT_START_TICKS + ACT3_FRAGMENT_EMISSION_TICKS
            + ACT3_FRAGMENT_LIFETIME_TICKS;
    /**
     * The expanding Act 3 quad runs from age 32 to 38, starting as the last fragment can end.
     */
    private static final float ACT3_EXPAND_START_TICKS = 32.0F;
    private static final float ACT3_EXPAND_DURATION_TICKS = 6.0F;
    private static final float ACT3_FINAL_EARLY_OVERLAP_TICKS = 2.0F;
    /**
     * The final flipbook starts at age 36, two ticks before the expand layer finishes at 38, so
     * the two overlap instead of leaving a gap.
     */
    private static final float ACT3_FINAL_FLIPBOOK_START_TICKS = ACT3_EXPAND_START_TICKS
            + ACT3_EXPAND_DURATION_TICKS - ACT3_FINAL_EARLY_OVERLAP_TICKS;
    private static final float ACT3_FINAL_FRAME_TICKS = 1.0F;
    private static final float ACT3_FINAL_PLAYBACK_TICKS = FLIPBOOK_FRAME_COUNT * ACT3_FINAL_FRAME_TICKS;
    private static final float ACT3_FINAL_FADE_TICKS = 4.0F;
    private static final float ACT3_FINAL_RESIDUAL_TICKS = 40.0F;
    /**
     * Playback lasts 16 ticks (16 frames at one tick each) and the tail fade 4 more, 20 ticks in
     * all; adding the 40-tick residual phase makes the final layer visible for 60 ticks, from age
     * 36 to 96.
     */
    private static final float ACT3_FINAL_DURATION_TICKS = ACT3_FINAL_PLAYBACK_TICKS + ACT3_FINAL_FADE_TICKS;
    private static final float ACT3_FINAL_VISIBLE_DURATION_TICKS =
            ACT3_FINAL_DURATION_TICKS + ACT3_FINAL_RESIDUAL_TICKS;
    private static final float ACT3_FRAGMENT_START_HALF_SIZE = 0.0140F;
    private static final float ACT3_FRAGMENT_END_HALF_SIZE = 0.0820F;
    private static final float ACT3_FRAGMENT_MIN_DISTANCE = 0.0200F;
    private static final float ACT3_FRAGMENT_MAX_DISTANCE = 1.0200F;
    private static final float ACT3_EXPAND_START_HALF_SIZE = 0.0250F;
    private static final float ACT3_EXPAND_END_HALF_SIZE = 1.7200F;
    /**
     * Width-to-height ratio of the expand quad; its half height is the half width divided by this,
     * so at full size 1.72 / 1.0690789 gives about 1.609.
     */
    private static final float ACT3_EXPAND_ASPECT = 1.0690789F;
    private static final float ACT3_FINAL_START_HALF_SIZE = 0.3600F;
    private static final float ACT3_FINAL_END_HALF_SIZE = 1.09F;
    /**
     * Tail and residual sizes are fractions of the 1.09 end size: the tail shrinks it to 1.0028
     * and the residual phase to 0.1744. Rotation counts are in full turns.
     */
    private static final float ACT3_FINAL_TAIL_END_SCALE = 0.9200F;
    private static final float ACT3_FINAL_TAIL_REMAINING_ALPHA = 0.4200F;
    private static final float ACT3_FINAL_TAIL_ROTATIONS = -0.7200F;
    private static final float ACT3_FINAL_RESIDUAL_END_SCALE = 0.1600F;
    private static final float ACT3_FINAL_RESIDUAL_ROTATIONS = -0.9500F;
    /**
     * The Act 4 sparkle runs from age 21 to 32, overlapping the fragments.
     */
    private static final float ACT4_SPARKLE_START_TICKS = 21.0F;
    private static final float ACT4_SPARKLE_DURATION_TICKS = 11.0F;
    private static final float ACT4_SPARKLE_START_HALF_SIZE = 0.8800F;
    private static final float ACT4_SPARKLE_END_HALF_SIZE = 1.1600F;
    private static final float ACT4_SPARKLE_FLASH_CYCLES = 3.0F;

    // Player-local anchor offsets: right/forward move relative to the player's
    // yaw, up is world-up.
    public static double ACT1_VFX_CENTER_RIGHT = 0.0;
    public static double ACT1_VFX_CENTER_UP = 1.3600;
    public static double ACT1_VFX_CENTER_FORWARD = 0.0;

    /**
     * Act 2 uses a small right and forward shift where Acts 1 and 3 stay centered;
     * getFallbackBodyCenter picks one of these sets by act, and because the fields are public and
     * non-final a new value is read on the next frame.
     */
    public static double ACT2_VFX_CENTER_RIGHT = 0.03439946055;
    public static double ACT2_VFX_CENTER_UP = 1.10157534023;
    public static double ACT2_VFX_CENTER_FORWARD = 0.1146954543;

    public static double ACT3_VFX_CENTER_RIGHT = 0.0;
    public static double ACT3_VFX_CENTER_UP = 1.45;
    public static double ACT3_VFX_CENTER_FORWARD = 0.0;

    /**
     * Stands are searched in the local player's bounding box grown by 192 blocks on every side, so
     * presentations farther than that from the viewer draw nothing.
     */
    private static final double SEARCH_RADIUS = 192.0D;

    /**
     * Act 4 offsets apply to the V anchor fallback and, through getFallbackBodyCenter, to Act 4
     * stands that do not use the V anchor.
     */
    public static double ACT4_VFX_CENTER_RIGHT = -0.32;
    public static double ACT4_VFX_CENTER_UP = 1.65;
    public static double ACT4_VFX_CENTER_FORWARD = 0.0;

    /**
     * Body centers captured from the Act 4 V model render, keyed by entity id; an entry is removed
     * when a lookup finds it stale, or pruned by age once more than 64 are held.
     */
    private static final Map<Integer, CapturedModelCenter> ACT4_V_MODEL_CENTERS =
            new HashMap<>();
    /**
     * A capture older than 2 game ticks, or more than 1.75 blocks from the computed fallback
     * center, is not used.
     */
    private static final long ACT4_V_CAPTURE_MAX_AGE_TICKS = 2L;
    private static final double ACT4_V_CAPTURE_MAX_DEVIATION = 1.75D;
    /**
     * Screen quads captured in the AFTER_PARTICLES stage and drawn, then cleared, in the next
     * RenderGuiEvent.Pre; this list is the only handoff between the two events.
     */
    private static final List<ScreenQuad> SCREEN_OVERLAY_QUADS = new ArrayList<>();
    /**
     * Running counter shared by every capture consumer of a frame; it is reset at each capture and
     * gives each quad its order within a layer.
     */
    private static int screenOverlaySequence;

    private static final ResourceLocation FLIPBOOK_TEXTURE =
            new ResourceLocation("jojo",
                    "textures/effect/tusk/tusk1.png");
    private static final ResourceLocation SECONDARY_FLIPBOOK_TEXTURE =
            new ResourceLocation("jojo",
                    "textures/effect/tusk/tusk1-2.png");
    private static final ResourceLocation BURST_TEXTURE =
            new ResourceLocation("jojo",
                    "textures/effect/tusk/tusk1-1.png");
    private static final ResourceLocation ACT2_ACCENT_TEXTURE =
            new ResourceLocation("jojo",
                    "textures/effect/tusk/tusk2.png");
    private static final ResourceLocation ACT3_FRAGMENT_TEXTURE =
            new ResourceLocation("jojo",
                    "textures/effect/tusk/tusk3.png");
    private static final ResourceLocation ACT3_EXPAND_TEXTURE =
            new ResourceLocation("jojo",
                    "textures/effect/tusk/tusk3-1.png");
    private static final ResourceLocation ACT3_FINAL_TEXTURE =
            new ResourceLocation("jojo",
                    "textures/effect/tusk/tusk3-2.png");
    private static final ResourceLocation ACT4_SPARKLE_TEXTURE =
            new ResourceLocation("jojo",
                    "textures/effect/tusk/tusk4.png");

    /**
     * Each depth-tested layer gets its own immediate buffer source with its own builder, so both
     * vertex consumers can stay open while stands are filled interleaved; asking one immediate
     * source for a second render type would end the first batch early.
     */
    private static final MultiBufferSource.BufferSource UNDER_FRAGMENT_BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(4096));
    private static final MultiBufferSource.BufferSource UNDER_FINAL_BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(4096));
    // Depth-tested world layers for the Act 3 fragments and final flipbook.
    private static final RenderType UNDER_FRAGMENT_TYPE =
            WorldDepthVfxRenderType.create(
                    "jojo_tusk_summon_fragments_under", ACT3_FRAGMENT_TEXTURE);
    private static final RenderType UNDER_FINAL_TYPE =
            WorldDepthVfxRenderType.create(
                    "jojo_tusk_summon_final_under", ACT3_FINAL_TEXTURE);
    /**
     * UUIDs of owners whose silhouette masks the Act 4 V overlay this frame; rebuilt in every
     * AFTER_SKY stage and emptied when no level or local player is loaded.
     */
    private static final Set<UUID> ACT4_V_STENCIL_OWNERS = new HashSet<>();
    /**
     * Dedicated 262144-byte builder used only for the stencil silhouette pass.
     */
    private static final BufferBuilder ACT4_V_STENCIL_BUILDER =
            new BufferBuilder(262144);

    /**
     * Neutral white tint and full alpha multipliers passed to every layer, so each texture shows
     * its own colours scaled only by the computed fades.
     */
    private static final float ORIGINAL_R = 1.0F;
    private static final float ORIGINAL_G = 1.0F;
    private static final float ORIGINAL_B = 1.0F;
    private static final float MAIN_FLIPBOOK_ALPHA = 1.0F;
    private static final float SECONDARY_FLIPBOOK_ALPHA = 1.0F;

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private TuskAct1SummonVfx() {
    }

    /**
     * Gates on the plain presentation duration; unlike isVisualPresentationActive it does not add
     * the 40-tick residual, so getStandRevealAlpha returns 1 once that window ends even while Act
     * 3 and 4 layers may still be drawing.
     */
    public static boolean isPresentationActive(TuskStandEntity stand) {
        return stand != null
                && stand.getAct() >= 1
                && stand.getAct() <= 4
                && stand.isSummonPresentationActive();
    }

    /**
     * Extends the window by the 40-tick residual phase for acts 3 and 4, so the final flipbook's
     * residual phase, which runs past its playback and fade, can still render; null stands and
     * acts outside 1 to 4 never qualify.
     */
    private static boolean isVisualPresentationActive(TuskStandEntity stand) {
        if (stand == null || stand.getAct() < 1 || stand.getAct() > 4) {
            return false;
        }
        float visualDuration = stand.getSummonPresentationDurationTicks();
        if (stand.getAct() >= 3) {
            visualDuration += ACT3_FINAL_RESIDUAL_TICKS;
        }
        return stand.isSummonPresentationActive(visualDuration);
    }

    /**
     * Returns full opacity outside a presentation. Inside it, alpha eases from 0 at age 18.25 to 1
     * at 22.25; for example, age 20.25 gives reveal 0.5, which smootherStep maps to 0.5.
     */
    public static float getStandRevealAlpha(TuskStandEntity stand, float partialTick) {
        if (!isPresentationActive(stand)) {
            return 1.0F;
        }
        float age = summonAge(stand, partialTick);
        float reveal = Mth.m_14036_(
                (age - STAND_REVEAL_START_TICKS) / STAND_REVEAL_DURATION_TICKS, 0.0F, 1.0F);
        return smootherStep(reveal);
    }

    /**
     * Runs at LOWEST priority, after other listeners of the same stage. The three stages handled
     * form one frame's pipeline: AFTER_SKY prepares the stencil, AFTER_ENTITIES draws depth-tested
     * layers and AFTER_PARTICLES captures the screen overlay; every other stage returns at once.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (stage != RenderLevelStageEvent.Stage.AFTER_SKY
                && stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                && stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level or local player, stale stencil owners and overlay quads are dropped so
        // nothing from a previous world is drawn.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            ACT4_V_STENCIL_OWNERS.clear();
            if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                SCREEN_OVERLAY_QUADS.clear();
            }
            return;
        }
        // The stencil is cleared here, at the earliest handled stage, so silhouettes written
        // afterwards start from a zeroed buffer.
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            prepareAct4VPlayerStencil(minecraft);
            return;
        }
        // Visually hidden stands still qualify when they anchor the Act 4 V
        // summon presentation.
        List<TuskStandEntity> stands = minecraft.f_91073_.m_6443_(TuskStandEntity.class,
                minecraft.f_91074_.m_20191_().m_82400_(SEARCH_RADIUS),
                stand -> stand.m_6084_()
                        && !stand.m_213877_()
                        && (!stand.isVisuallyHidden()
                                || stand.usesAct4VSummonPresentationAnchor())
                        && isVisualPresentationActive(stand));
        // With no active stands, AFTER_PARTICLES still clears the overlay list so quads from an
        // earlier frame are not drawn again.
        if (stands.isEmpty()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                SCREEN_OVERLAY_QUADS.clear();
            }
            return;
        }
        // The same filtered list feeds both passes: AFTER_ENTITIES handles only the Act 3 and 4
        // world layers, and AFTER_PARTICLES captures every other layer for the GUI pass.
        if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            // Act 3/4 layers that world geometry may occlude.
            renderDepthOccludedUnderLayers(event, stands);
        } else {
            captureScreenOverlay(event, minecraft, stands);
        }
    }

    /**
     * Collects the owners whose Act 4 V summon is clipped by the player stencil
     * and clears the main target's stencil buffer for this frame.
     */
    private static void prepareAct4VPlayerStencil(Minecraft minecraft) {
        // Starts from an empty owner set each frame, so an owner drops out as soon as their stand
        // leaves the Act 4 V presentation. Only stands passing usesAct4VForegroundPass contribute,
        // and null or removed owners are skipped.
        ACT4_V_STENCIL_OWNERS.clear();
        List<TuskStandEntity> stands = minecraft.f_91073_.m_6443_(TuskStandEntity.class,
                minecraft.f_91074_.m_20191_().m_82400_(SEARCH_RADIUS),
                stand -> stand.m_6084_()
                        && !stand.m_213877_()
                        && isVisualPresentationActive(stand)
                        && usesAct4VForegroundPass(stand));
        for (TuskStandEntity stand : stands) {
            Player owner = stand.getOwnerPlayer();
            if (owner != null && !owner.m_213877_()) {
                ACT4_V_STENCIL_OWNERS.add(owner.m_20148_());
            }
        }
        // When no owner needs clipping the stencil buffer is left untouched, and the GUI pass then
        // treats the stencil as unavailable.
        if (ACT4_V_STENCIL_OWNERS.isEmpty()) {
            return;
        }

        RenderTarget mainTarget = minecraft.m_91385_();
        // Make sure the main target has a stencil attachment.
        mainTarget.enableStencil();
        // The current draw and read framebuffer bindings are saved so the caller's binding is
        // restored in the finally block even if a GL call throws.
        int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        // Binds the main target so the stencil clear hits its attachment and not whatever
        // framebuffer was bound before.
        mainTarget.m_83947_(false);
        try {
            GL11.glEnable(GL11.GL_STENCIL_TEST);
            // The write mask must be opened before glClear because the clear obeys it; it is
            // closed again right after so later drawing leaves the stencil at 0 until the
            // silhouette pass opens it.
            GL11.glStencilMask(0xFF);
            GL11.glClearStencil(0);
            GL11.glClear(GL11.GL_STENCIL_BUFFER_BIT);
            GL11.glStencilMask(0);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
        } finally {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
        }
    }

    /**
     * True only for a non-removed player whose UUID was collected in the latest AFTER_SKY stage.
     */
    public static boolean shouldWriteAct4VPlayerStencil(AbstractClientPlayer player) {
        return player != null
                && !player.m_213877_()
                && ACT4_V_STENCIL_OWNERS.contains(player.m_20148_());
    }

    /**
     * Writes the player model's silhouette into the stencil buffer without
     * touching colour or depth.
     */
    public static void writeAct4VPlayerStencil(PlayerModel<AbstractClientPlayer> model,
                                               PoseStack poseStack,
                                               AbstractClientPlayer player,
                                               int packedLight) {
        // Does nothing for players outside the owner set or when the main target has no stencil
        // attachment, in which case the overlay later draws unclipped.
        if (!shouldWriteAct4VPlayerStencil(player)) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        RenderTarget mainTarget = minecraft.m_91385_();
        if (!mainTarget.isStencilEnabled()) {
            return;
        }

        int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        mainTarget.m_83947_(false);
        GL11.glEnable(GL11.GL_STENCIL_TEST);
        GL11.glStencilMask(0xFF);
        // Every covered pixel writes reference 1: the stencil func always passes and REPLACE
        // applies on depth pass, and with depth testing off every fragment passes, including ones
        // behind terrain.
        GL11.glStencilFunc(GL11.GL_ALWAYS, 1, 0xFF);
        GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // Colour and depth writes are masked off so the player is only traced into the stencil,
        // not drawn a second time.
        RenderSystem.colorMask(false, false, false, false);
        // Culling is disabled so back faces also write the silhouette.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172667_);
        RenderSystem.setShaderTexture(0, player.m_108560_());
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        try {
            // The model renders into the private builder, and the finished buffer is uploaded and
            // drawn immediately with the state set above.
            ACT4_V_STENCIL_BUILDER.m_166779_(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
            model.m_7695_(poseStack, ACT4_V_STENCIL_BUILDER, packedLight,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            BufferUploader.m_231202_(ACT4_V_STENCIL_BUILDER.m_231175_());
        } finally {
            // Every changed state is reset in finally: colour, depth and culling back on, stencil
            // writes closed with an ALWAYS/KEEP setup and the test off, and the saved framebuffers
            // rebound.
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            GL11.glStencilMask(0);
            GL11.glStencilFunc(GL11.GL_ALWAYS, 0, 0xFF);
            GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
        }
    }

    /**
     * Act 4 stands on the V anchor are the only ones whose overlay quads are stencil-clipped and
     * whose owners go into the stencil set.
     */
    private static boolean usesAct4VForegroundPass(TuskStandEntity stand) {
        return stand != null
                && stand.getAct() == 4
                && stand.usesAct4VSummonPresentationAnchor();
    }

    /**
     * Draws the depth-tested layers in the world: per stand, fragments then final flipbook into
     * two separate batches, both billboarded with the current camera axes. Acts other than 3 and 4
     * and stands without an owner are skipped.
     */
    private static void renderDepthOccludedUnderLayers(RenderLevelStageEvent event,
                                                       List<TuskStandEntity> stands) {
        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        Vec3 cameraRight = rotatedCameraAxis(camera, 1.0F, 0.0F, 0.0F);
        Vec3 cameraUp = rotatedCameraAxis(camera, 0.0F, 1.0F, 0.0F);
        float partialTick = event.getPartialTick();
        PoseStack stack = event.getPoseStack();
        // The pose is pushed so the camera translation below is undone by the pop in finally.
        stack.m_85836_();
        // Shift world positions into camera-relative coordinates.
        stack.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_,
                -cameraPosition.f_82481_);
        try {
            // The pose matrix is read once, after the translation, and reused for every vertex of
            // this pass.
            Matrix4f pose = stack.m_85850_().m_252922_();
            VertexConsumer fragmentConsumer =
                    UNDER_FRAGMENT_BUFFERS.m_6299_(UNDER_FRAGMENT_TYPE);
            VertexConsumer finalConsumer = UNDER_FINAL_BUFFERS.m_6299_(UNDER_FINAL_TYPE);

            for (TuskStandEntity stand : stands) {
                // The list can include act 1 and 2 stands, which have no depth-tested layers.
                if (stand.getAct() < 3 || stand.getAct() > 4) {
                    continue;
                }
                Player owner = stand.getOwnerPlayer();
                if (owner == null) {
                    continue;
                }
                // Age and center are computed once per stand so both layers use the same anchor
                // this frame.
                float age = summonAge(stand, partialTick);
                Vec3 center = getCurrentFrameBodyCenter(stand, owner, partialTick);
                renderAct3Fragments(pose, fragmentConsumer, stand, owner, center,
                        cameraRight, cameraUp, age, partialTick);
                renderAct3FinalFlipbook(pose, finalConsumer, center, cameraRight,
                        cameraUp, age);
            }
        } finally {
            // Ending each batch draws its quads; doing it in finally also means the pose push is
            // always matched by the pop below.
            UNDER_FRAGMENT_BUFFERS.m_109912_(UNDER_FRAGMENT_TYPE);
            UNDER_FINAL_BUFFERS.m_109912_(UNDER_FINAL_TYPE);
            stack.m_85849_();
        }
    }

    /**
     * Captures the overlay layers for every active stand. Six consumers per stand share the
     * captured list and tag quads with layers 0 to 5: secondary, main flipbook, burst, accent,
     * expand, sparkle; the later sort draws lower layers first across all stands.
     */
    private static void captureScreenOverlay(RenderLevelStageEvent event, Minecraft minecraft,
                                             List<TuskStandEntity> stands) {
        List<ScreenQuad> captured = new ArrayList<>();
        // Resets the shared counter so sequence numbers restart for this frame's capture.
        screenOverlaySequence = 0;
        // Copy the projection so later changes to the event's matrix do not
        // affect the captured quads.
        Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
        // GUI-scaled size, since quads are emitted in GUI pixel coordinates. With a 480 by 270 GUI
        // the aspect is about 1.778, so a vertical scale of 1.428 (base FOV 70) gives a horizontal
        // scale of about 0.803; both divisions are guarded against zero.
        int guiWidth = minecraft.m_91268_().m_85445_();
        int guiHeight = minecraft.m_91268_().m_85446_();
        // Scale from the base FOV option rather than the current projection.
        float stableVerticalScale = stableVerticalProjectionScale(minecraft);
        // Horizontal scale follows the GUI aspect ratio.
        float stableHorizontalScale = stableVerticalScale
                / Math.max(0.001F, (float) guiWidth / Math.max(1, guiHeight));
        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        Vec3 cameraRight = rotatedCameraAxis(camera, 1.0F, 0.0F, 0.0F);
        Vec3 cameraUp = rotatedCameraAxis(camera, 0.0F, 1.0F, 0.0F);
        float partialTick = event.getPartialTick();
        PoseStack stack = event.getPoseStack();
        stack.m_85836_();
        try {
            stack.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_,
                    -cameraPosition.f_82481_);
            Matrix4f pose = stack.m_85850_().m_252922_();
            for (TuskStandEntity stand : stands) {
                Player owner = stand.getOwnerPlayer();
                if (owner == null) {
                    continue;
                }
                // Act 4 V quads are later clipped against the player stencil.
                boolean usePlayerStencil = usesAct4VForegroundPass(stand);
                // All six consumers of one stand share the stencil flag, so either all of that
                // stand's quads are clipped or none are.
                ScreenCaptureConsumer secondaryConsumer = new ScreenCaptureConsumer(captured,
                        SECONDARY_FLIPBOOK_TEXTURE, 0, projection, stableHorizontalScale,
                        stableVerticalScale, guiWidth, guiHeight, usePlayerStencil);
                ScreenCaptureConsumer flipbookConsumer = new ScreenCaptureConsumer(captured,
                        FLIPBOOK_TEXTURE, 1, projection, stableHorizontalScale,
                        stableVerticalScale, guiWidth, guiHeight, usePlayerStencil);
                ScreenCaptureConsumer burstConsumer = new ScreenCaptureConsumer(captured,
                        BURST_TEXTURE, 2, projection, stableHorizontalScale,
                        stableVerticalScale, guiWidth, guiHeight, usePlayerStencil);
                ScreenCaptureConsumer act2AccentConsumer = new ScreenCaptureConsumer(captured,
                        ACT2_ACCENT_TEXTURE, 3, projection, stableHorizontalScale,
                        stableVerticalScale, guiWidth, guiHeight, usePlayerStencil);
                ScreenCaptureConsumer expandConsumer = new ScreenCaptureConsumer(captured,
                        ACT3_EXPAND_TEXTURE, 4, projection, stableHorizontalScale,
                        stableVerticalScale, guiWidth, guiHeight, usePlayerStencil);
                ScreenCaptureConsumer act4SparkleConsumer = new ScreenCaptureConsumer(captured,
                        ACT4_SPARKLE_TEXTURE, 5, projection, stableHorizontalScale,
                        stableVerticalScale, guiWidth, guiHeight, usePlayerStencil);
                // renderSummon picks which consumers receive quads from age and act; a consumer
                // that receives nothing adds nothing to the list.
                renderSummon(pose, flipbookConsumer, secondaryConsumer, act2AccentConsumer,
                        burstConsumer, expandConsumer, act4SparkleConsumer, stand, cameraRight,
                        cameraUp, partialTick);
            }
        } finally {
            // Popped in finally so an exception while capturing leaves the event's pose stack
            // balanced.
            stack.m_85849_();
        }
        // Draw order: by layer, then by capture order.
        captured.sort(Comparator.comparingInt(ScreenQuad::layer)
                .thenComparingInt(ScreenQuad::sequence));
        // The shared list is replaced only after capture finishes, so the GUI pass never sees a
        // partly filled frame.
        SCREEN_OVERLAY_QUADS.clear();
        SCREEN_OVERLAY_QUADS.addAll(captured);
    }

    /**
     * Runs first among RenderGuiEvent.Pre listeners, before the GUI itself draws, so HUD elements
     * paint over the summon overlay.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        if (SCREEN_OVERLAY_QUADS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Quads left from a world that has since unloaded are discarded without drawing.
        if (minecraft.f_91073_ == null) {
            SCREEN_OVERLAY_QUADS.clear();
            return;
        }

        // The overlay is drawn into the main target, where the stencil silhouette lives; the
        // previous bindings are restored in finally.
        int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        minecraft.m_91385_().m_83947_(false);
        // Without a stencil buffer every quad still draws, just unclipped.
        boolean stencilAvailable = minecraft.m_91385_().isStencilEnabled()
                && !ACT4_V_STENCIL_OWNERS.isEmpty();
        // Tracks the current GL stencil state so it is switched only when consecutive quads differ
        // in needing clipping.
        boolean stencilTestEnabled = false;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth testing and writes are off: overlay quads draw over everything already in the
        // frame and leave the depth buffer as it is.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // The same shader as the depth-tested world render type, matching the vertex layout that
        // drawScreenQuad builds.
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        try {
            GuiGraphics graphics = event.getGuiGraphics();
            Matrix4f guiPose = graphics.m_280168_().m_85850_().m_252922_();
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            // Quads arrive sorted by layer then sequence, so clipped and unclipped quads can
            // alternate; the stencil test is toggled only on a change.
            for (ScreenQuad quad : SCREEN_OVERLAY_QUADS) {
                boolean needsStencil = stencilAvailable && quad.usePlayerStencil();
                if (needsStencil != stencilTestEnabled) {
                    if (needsStencil) {
                        GL11.glEnable(GL11.GL_STENCIL_TEST);
                        GL11.glStencilMask(0);
                        // NOTEQUAL 1 with a zero write mask keeps quads off pixels covered by an
                        // owner's silhouette, so the player body stays in front of the effect,
                        // without altering the stencil.
                        GL11.glStencilFunc(GL11.GL_NOTEQUAL, 1, 0xFF);
                        GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
                    } else {
                        // Switching off restores a write mask of 0xFF, an ALWAYS func and KEEP ops
                        // before disabling the test.
                        GL11.glStencilMask(0xFF);
                        GL11.glStencilFunc(GL11.GL_ALWAYS, 0, 0xFF);
                        GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
                        GL11.glDisable(GL11.GL_STENCIL_TEST);
                    }
                    stencilTestEnabled = needsStencil;
                }
                drawScreenQuad(builder, guiPose, quad);
            }
        } finally {
            // Reset only if the loop left the test on; the list is cleared here whatever happens,
            // so each captured frame is drawn at most once.
            if (stencilTestEnabled) {
                GL11.glStencilMask(0xFF);
                GL11.glStencilFunc(GL11.GL_ALWAYS, 0, 0xFF);
                GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
                GL11.glDisable(GL11.GL_STENCIL_TEST);
            }
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
            SCREEN_OVERLAY_QUADS.clear();
        }
    }

    /**
     * Draws one quad immediately with its own texture bind and upload; vertices are in GUI pixels,
     * transformed by the GUI pose, at z 0.
     */
    private static void drawScreenQuad(BufferBuilder builder, Matrix4f guiPose, ScreenQuad quad) {
        RenderSystem.setShaderTexture(0, quad.texture());
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        for (ScreenVertex vertex : quad.vertices()) {
            builder.m_252986_(guiPose, vertex.x(), vertex.y(), 0.0F).m_7421_(vertex.u(),
                            vertex.v())
                    .m_6122_(vertex.red(), vertex.green(), vertex.blue(), vertex.alpha())
                    .m_5752_();
        }
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * Emits the screen-overlay layers of one stand for the current summon age. Ages below 16 draw
     * the main and secondary flipbooks, 16 to 23 the burst (plus the accent for act 2), acts 3 and
     * 4 add the accent and expand layers, and only act 4 gets the sparkle. The depth-tested
     * fragments and final flipbook are not drawn here.
     */
    private static void renderSummon(Matrix4f pose, VertexConsumer flipbookConsumer,
                                     VertexConsumer secondaryConsumer,
                                     VertexConsumer act2AccentConsumer,
                                     VertexConsumer burstConsumer,
                                     VertexConsumer act3ExpandConsumer,
                                     VertexConsumer act4SparkleConsumer, TuskStandEntity stand,
                                     Vec3 cameraRight, Vec3 cameraUp, float partialTick) {
        Player owner = stand.getOwnerPlayer();
        if (owner == null) {
            return;
        }
        // summonAge clamps negative ages to 0, so an early partial tick shows the first frame.
        float age = summonAge(stand, partialTick);
        // All layers share one body center for the current frame.
        Vec3 center = getCurrentFrameBodyCenter(stand, owner, partialTick);

        if (age < FLIPBOOK_DURATION_TICKS) {
            // One frame per tick: age 5.7 floors to frame 5, and the result is clamped to 0..15 so
            // no index falls outside the sheet.
            int frame = Math.min(FLIPBOOK_FRAME_COUNT - 1,
                    Math.max(0, Mth.m_14143_(age / FLIPBOOK_FRAME_TICKS)));
            FrameUv mainUv = frameUv(frame, FLIPBOOK_COLUMNS, FLIPBOOK_ROWS);
            // Fades both flipbooks in over the first 1.15 ticks of age.
            float intro = smootherStep(Mth.m_14036_(age / 1.15F, 0.0F, 1.0F));
            texturedQuad(pose, flipbookConsumer, center, cameraRight, cameraUp,
                    FLIPBOOK_HALF_SIZE, FLIPBOOK_HALF_SIZE, 0.0F, mainUv, ORIGINAL_R, ORIGINAL_G,
                    ORIGINAL_B, intro * MAIN_FLIPBOOK_ALPHA);

            // The secondary layer maps ages 0 to 16 onto progress 0 to 1; at age 8 progress is
            // 0.5, smootherStep keeps it 0.5, so the half size is about 0.961, halfway between
            // 1.92 and 0.002, and it has turned half a turn.
            float secondaryProgress = Mth.m_14036_(age / FLIPBOOK_DURATION_TICKS, 0.0F, 1.0F);
            float shrinkProgress = smootherStep(secondaryProgress);
            float secondaryHalfSize = Mth.m_14179_(shrinkProgress, SECONDARY_START_HALF_SIZE,
                    SECONDARY_END_HALF_SIZE);
            // In texturedQuad positive angles turn counterclockwise on screen, so this negative
            // full turn runs clockwise over the whole 16 ticks.
            float secondaryRotation = -6.2831855F * secondaryProgress;
            // Fade the secondary layer out over the last 12% of its run.
            float secondaryDisappear = 1.0F - smootherStep(Mth.m_14036_(
                    (secondaryProgress - 0.88F) / 0.12F, 0.0F, 1.0F));
            // Ten frames spread over 16 ticks: progress 0.5 gives frame 5, which frameUv places at
            // column 1, row 1 of the 4 by 4 grid, with u and v from 0.25 to 0.5.
            int secondaryFrame = Math.min(SECONDARY_FLIPBOOK_FRAME_COUNT - 1,
                    Math.max(0, Mth.m_14143_(secondaryProgress * SECONDARY_FLIPBOOK_FRAME_COUNT)));
            FrameUv secondaryUv = frameUv(secondaryFrame, FLIPBOOK_COLUMNS, FLIPBOOK_ROWS);
            texturedQuad(pose, secondaryConsumer, center, cameraRight, cameraUp,
                    secondaryHalfSize, secondaryHalfSize, secondaryRotation, secondaryUv, ORIGINAL_R,
                    ORIGINAL_G, ORIGINAL_B, intro * secondaryDisappear * SECONDARY_FLIPBOOK_ALPHA);
        }

        // The burst is timed from age 16 and drawn only for its 7 ticks.
        float burstAge = age - BURST_START_TICKS;
        if (burstAge >= 0.0F && burstAge < BURST_DURATION_TICKS) {
            float progress = Mth.m_14036_(burstAge / BURST_DURATION_TICKS, 0.0F, 1.0F);
            float halfSize = Mth.m_14179_(easeOutCubic(progress), BURST_START_HALF_SIZE,
                    BURST_END_HALF_SIZE);
            // Fades in over the first 8% of the burst (0.56 ticks) and out from 18% to the end. At
            // progress 0.5 the half size is 0.018 + 0.875 * 1.502, about 1.332, and the fade-out
            // factor is about 0.70.
            float appear = smootherStep(Mth.m_14036_(progress / 0.08F, 0.0F, 1.0F));
            float disappear = 1.0F - smootherStep(
                    Mth.m_14036_((progress - 0.18F) / 0.82F, 0.0F, 1.0F));

            // Act 2 adds a turning accent ring alongside the burst.
            if (stand.getAct() == 2) {
                // The Act 2 accent shares the burst's size and alpha but turns up to 0.14 turns;
                // it goes to the accent consumer, whose layer 3 draws above the burst's layer 2
                // after sorting even though it is emitted first.
                float accentRotation = 6.2831855F
                        * ACT2_ACCENT_COUNTER_ROTATIONS
                        * smootherStep(progress);
                texturedQuad(pose, act2AccentConsumer, center, cameraRight, cameraUp,
                        halfSize, halfSize, accentRotation, FrameUv.FULL,
                        ORIGINAL_R, ORIGINAL_G, ORIGINAL_B,
                        appear * disappear);
            }

            texturedQuad(pose, burstConsumer, center, cameraRight, cameraUp, halfSize,
                    halfSize, 0.0F, FrameUv.FULL, ORIGINAL_R, ORIGINAL_G, ORIGINAL_B,
                    appear * disappear);
        }

        // Act 3 and act 4 stands both get the accent and expand layers; the accent reuses the Act
        // 2 accent consumer and texture.
        if (stand.getAct() >= 3 && stand.getAct() <= 4) {
            renderAct3Accent(pose, act2AccentConsumer, center, cameraRight, cameraUp, age);
            renderAct3Expand(pose, act3ExpandConsumer, center, cameraRight, cameraUp, age);
        }
        if (stand.getAct() == 4) {
            renderAct4Sparkle(pose, act4SparkleConsumer, center, cameraRight, cameraUp, age);
        }
    }

    /**
     * During growth the accent's half size eases out from 0.018 to 1.52 over ages 16 to 21, then
     * shrinks with smootherStep to 0.002 by age 28; rotation eases across the whole 12 ticks.
     */
    private static void renderAct3Accent(Matrix4f pose, VertexConsumer consumer, Vec3 center,
                                         Vec3 cameraRight, Vec3 cameraUp, float age) {
        if (age < ACT3_ACCENT_GROW_START_TICKS || age >= ACT3_ACCENT_END_TICKS) {
            return;
        }
        // totalProgress spans ages 16 to 28 so the rotation stays continuous across the grow and
        // shrink branches.
        float totalProgress = Mth.m_14036_(
                (age - ACT3_ACCENT_GROW_START_TICKS) / 12.0F, 0.0F, 1.0F);
        float halfSize;
        float alpha;
        if (age < ACT3_ACCENT_SHRINK_START_TICKS) {
            float grow = Mth.m_14036_(
                    (age - ACT3_ACCENT_GROW_START_TICKS) / ACT3_ACCENT_GROW_DURATION_TICKS, 0.0F,
                    1.0F);
            halfSize = Mth.m_14179_(easeOutCubic(grow), BURST_START_HALF_SIZE,
                    BURST_END_HALF_SIZE);
            // Alpha fades in over the first 10% of growth, half a tick.
            alpha = smootherStep(Mth.m_14036_(grow / 0.10F, 0.0F, 1.0F));
        } else {
            float shrink = Mth.m_14036_(
                    (age - ACT3_ACCENT_SHRINK_START_TICKS) / ACT3_ACCENT_SHRINK_DURATION_TICKS,
                    0.0F, 1.0F);
            halfSize = Mth.m_14179_(smootherStep(shrink), BURST_END_HALF_SIZE,
                    SECONDARY_END_HALF_SIZE);
            // Alpha stays full until 68% of the shrink, about age 25.76, then fades to 0 by age
            // 28.
            alpha = 1.0F - smootherStep(Mth.m_14036_((shrink - 0.68F) / 0.32F, 0.0F, 1.0F));
        }
        float rotation = 6.2831855F * ACT2_ACCENT_COUNTER_ROTATIONS * smootherStep(totalProgress);
        texturedQuad(pose, consumer, center, cameraRight, cameraUp, halfSize, halfSize,
                rotation, FrameUv.FULL, ORIGINAL_R, ORIGINAL_G, ORIGINAL_B, alpha);
    }

    /**
     * Spawns a ring of fragments around the center. Each fragment's delay, angle jitter, vertical
     * tilt, reach, size and spin come from hash01 of one seed salted with a different constant per
     * property, so the pattern is fixed for a given stand and summon sequence and differs between
     * them.
     */
    private static void renderAct3Fragments(Matrix4f pose, VertexConsumer consumer,
                                            TuskStandEntity stand, Player owner, Vec3 center,
                                            Vec3 cameraRight, Vec3 cameraUp, float age,
                                            float partialTick) {
        if (age < ACT3_FRAGMENT_START_TICKS || age >= ACT3_FRAGMENT_END_TICKS) {
            return;
        }
        // Act 4 uses 12 fragments and act 3 uses 8; this method is only reached for those two
        // acts.
        int count = stand.getAct() == 4 ? 12 : 8;
        int sequence = stand.getSummonPresentationSequence();
        float p = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        // The ring is laid out in the owner's horizontal frame, using yaw interpolated between the
        // previous and current tick.
        float ownerYaw = Mth.m_14189_(p, owner.f_19859_, owner.m_146908_());
        float yawRadians = ownerYaw * 0.017453292F;
        Vec3 ownerForward = new Vec3(-Mth.m_14031_(yawRadians), 0.0D,
                Mth.m_14089_(yawRadians));
        // For yaw 0, forward is +Z and this right vector is -X; neither has a vertical part.
        Vec3 ownerRight = new Vec3(-ownerForward.f_82481_, 0.0D, ownerForward.f_82479_);
        for (int index = 0; index < count; index++) {
            // Seeded by entity, summon sequence and index so each summon has a
            // stable fragment pattern.
            int seed = mixSeed(stand.m_19879_(), sequence, index);
            // A delay of 0 to 4 ticks staggers the emission; a fragment is skipped before it
            // starts and after its 7-tick life.
            float delay = hash01(seed ^ 0x28A4C5D3) * ACT3_FRAGMENT_EMISSION_TICKS;
            float localAge = age - ACT3_FRAGMENT_START_TICKS - delay;
            if (localAge < 0.0F || localAge >= ACT3_FRAGMENT_LIFETIME_TICKS) {
                continue;
            }
            float life = Mth.m_14036_(localAge / ACT3_FRAGMENT_LIFETIME_TICKS, 0.0F, 1.0F);
            float lifeEase = smootherStep(life);
            // Fragments are spaced evenly around the ring with up to 0.24 turns of extra jitter.
            // With 8 fragments and no jitter, index 2 sits at a quarter turn, which points along
            // the owner's forward.
            float ringAngle = 6.2831855F * ((float) index / count
                    + hash01(seed ^ 0x6C8E9CF5) * 0.24F);
            // The vertical offset is added before normalizing, so it tilts the direction: 0.72 on
            // a unit horizontal gives an upward component of about 0.58, while -0.42 tilts it
            // downward.
            float vertical = Mth.m_14179_(hash01(seed ^ 0x13579BDF), -0.42F, 0.72F);
            Vec3 direction = safeDirection(
                    ownerRight.m_82490_(Mth.m_14089_(ringAngle))
                            .m_82549_(ownerForward.m_82490_(Mth.m_14031_(ringAngle)))
                            .m_82520_(0.0D, vertical, 0.0D));
            // Each fragment flies out to between 0.7344 and 1.02 blocks, moving from 0.02 with an
            // ease-out so it starts fast and settles.
            float maximumDistance = Mth.m_14179_(hash01(seed ^ 0x51ED270B),
                    0.73440003F, ACT3_FRAGMENT_MAX_DISTANCE);
            float distance = Mth.m_14179_(easeOutCubic(life), ACT3_FRAGMENT_MIN_DISTANCE,
                    maximumDistance);
            Vec3 fragmentCenter = center.m_82549_(direction.m_82490_(distance));
            // Later fragments are drawn smaller.
            float orderScale = Mth.m_14179_((float) index / Math.max(1, count - 1), 1.0F, 0.72F);
            float randomScale = Mth.m_14179_(hash01(seed ^ 0x7F4A7C15), 0.82F, 1.10F);
            // Size grows from 0.014 to 0.082 over life, scaled by order and a random factor; with
            // 8 fragments, index 3 has order scale 1 - 0.28 * 3/7, about 0.88, and index 7 the
            // minimum 0.72. The max(1, count - 1) guard avoids dividing by zero for a single
            // fragment.
            float halfSize = Mth.m_14179_(lifeEase, ACT3_FRAGMENT_START_HALF_SIZE,
                    ACT3_FRAGMENT_END_HALF_SIZE) * orderScale * randomScale;
            // Each fragment plays the 16-frame sheet once over its 7-tick life.
            int frame = Math.min(FLIPBOOK_FRAME_COUNT - 1,
                    Math.max(0, Mth.m_14143_(life * FLIPBOOK_FRAME_COUNT)));
            FrameUv uv = frameUv(frame, FLIPBOOK_COLUMNS, FLIPBOOK_ROWS);
            float appear = smootherStep(Mth.m_14036_(life / 0.10F, 0.0F, 1.0F));
            // Appears over the first 10% of life and fades out over the last 36%.
            float disappear = 1.0F - smootherStep(Mth.m_14036_((life - 0.64F) / 0.36F, 0.0F, 1.0F));
            // A random starting angle plus a slow drift of up to 0.12 turns either way over the
            // fragment's life.
            float rotation = 6.2831855F
                    * (hash01(seed ^ 0x42F0E1EB) + life * Mth.m_14179_(
                    hash01(seed ^ 0x1B873593), -0.12F, 0.12F));
            texturedQuad(pose, consumer, fragmentCenter, cameraRight, cameraUp, halfSize,
                    halfSize, rotation, uv, ORIGINAL_R, ORIGINAL_G, ORIGINAL_B,
                    appear * disappear);
        }
    }

    /**
     * The expand quad grows from 0.025 to 1.72 half width between ages 32 and 38. It starts fully
     * opaque and fades from 16% of its run, about one tick in.
     */
    private static void renderAct3Expand(Matrix4f pose, VertexConsumer consumer, Vec3 center,
                                         Vec3 cameraRight, Vec3 cameraUp, float age) {
        float localAge = age - ACT3_EXPAND_START_TICKS;
        if (localAge < 0.0F || localAge >= ACT3_EXPAND_DURATION_TICKS) {
            return;
        }
        float progress = Mth.m_14036_(localAge / ACT3_EXPAND_DURATION_TICKS, 0.0F, 1.0F);
        float halfSize = Mth.m_14179_(easeOutCubic(progress), ACT3_EXPAND_START_HALF_SIZE,
                ACT3_EXPAND_END_HALF_SIZE);
        float disappear = 1.0F - smootherStep(Mth.m_14036_((progress - 0.16F) / 0.84F, 0.0F, 1.0F));
        texturedQuad(pose, consumer, center, cameraRight, cameraUp, halfSize,
                halfSize / ACT3_EXPAND_ASPECT, 0.0F, FrameUv.FULL, ORIGINAL_R, ORIGINAL_G,
                ORIGINAL_B, disappear);
    }

    /**
     * Starting at age 36, the final flipbook goes through three phases of local age: 0 to 16 plays
     * the 16 frames while growing from 0.36 to 1.09; 16 to 20 shrinks to 1.0028, fades to 0.42
     * alpha and turns -0.72 turns; 20 to 60 shrinks to 0.1744, fades to 0 and turns another -0.95
     * turns on the last frame.
     */
    private static void renderAct3FinalFlipbook(Matrix4f pose, VertexConsumer consumer,
                                                Vec3 center, Vec3 cameraRight,
                                                Vec3 cameraUp, float age) {
        float localAge = age - ACT3_FINAL_FLIPBOOK_START_TICKS;
        if (localAge < 0.0F || localAge >= ACT3_FINAL_VISIBLE_DURATION_TICKS) {
            return;
        }
        // Playback grows the quad, the tail shrinks and fades it partly, and the
        // residual phase spins it down to nothing.
        float playbackAge = Math.min(localAge, ACT3_FINAL_PLAYBACK_TICKS - 0.0001F);
        // playbackAge stops just under 16 so the floor is at most 15, and the last frame stays on
        // screen through the tail and residual phases.
        int frame = Math.min(FLIPBOOK_FRAME_COUNT - 1,
                Math.max(0, Mth.m_14143_(playbackAge / ACT3_FINAL_FRAME_TICKS)));
        float playbackProgress = Mth.m_14036_(
                Math.min(localAge, ACT3_FINAL_PLAYBACK_TICKS) / ACT3_FINAL_PLAYBACK_TICKS,
                0.0F, 1.0F);
        float tailProgress = Mth.m_14036_(
                (localAge - ACT3_FINAL_PLAYBACK_TICKS) / ACT3_FINAL_FADE_TICKS, 0.0F, 1.0F);
        float residualProgress = Mth.m_14036_(
                (localAge - ACT3_FINAL_DURATION_TICKS) / ACT3_FINAL_RESIDUAL_TICKS,
                0.0F, 1.0F);
        float halfSize = Mth.m_14179_(easeOutCubic(playbackProgress),
                ACT3_FINAL_START_HALF_SIZE, ACT3_FINAL_END_HALF_SIZE);
        // Each later phase's progress stays 0 until that phase starts, so these overrides take
        // over only then, each starting from the size the previous phase ended at.
        if (tailProgress > 0.0F) {
            halfSize = Mth.m_14179_(smootherStep(tailProgress), ACT3_FINAL_END_HALF_SIZE,
                    ACT3_FINAL_END_HALF_SIZE * ACT3_FINAL_TAIL_END_SCALE);
        }
        if (residualProgress > 0.0F) {
            halfSize = Mth.m_14179_(smootherStep(residualProgress),
                    ACT3_FINAL_END_HALF_SIZE * ACT3_FINAL_TAIL_END_SCALE,
                    ACT3_FINAL_END_HALF_SIZE * ACT3_FINAL_RESIDUAL_END_SCALE);
        }
        // Fades in over the first 0.65 ticks of local age.
        float appear = smootherStep(Mth.m_14036_(localAge / 0.65F, 0.0F, 1.0F));
        // tailAlpha holds at 0.42 after the tail and residualAlpha takes it to 0; at local age 40
        // the residual is halfway, smootherStep gives 0.5, so alpha is 0.42 * 0.5 = 0.21.
        float tailAlpha = Mth.m_14179_(smootherStep(tailProgress), 1.0F,
                ACT3_FINAL_TAIL_REMAINING_ALPHA);
        float residualAlpha = 1.0F - smootherStep(residualProgress);
        // Rotation is the sum of both phase spins, totalling -1.67 turns at the end.
        float rotation = 6.2831855F * (ACT3_FINAL_TAIL_ROTATIONS
                * smootherStep(tailProgress)
                + ACT3_FINAL_RESIDUAL_ROTATIONS * smootherStep(residualProgress));
        texturedQuad(pose, consumer, center, cameraRight, cameraUp, halfSize,
                halfSize, rotation, frameUv(frame, FLIPBOOK_COLUMNS,
                        FLIPBOOK_ROWS), ORIGINAL_R, ORIGINAL_G, ORIGINAL_B,
                appear * tailAlpha * residualAlpha);
    }

    /**
     * The sparkle grows from 0.88 to 1.16 half size over ages 21 to 32, fading in over the first
     * 12% and out from 62%.
     */
    private static void renderAct4Sparkle(Matrix4f pose, VertexConsumer consumer, Vec3 center,
                                          Vec3 cameraRight, Vec3 cameraUp, float age) {
        float localAge = age - ACT4_SPARKLE_START_TICKS;
        if (localAge < 0.0F || localAge >= ACT4_SPARKLE_DURATION_TICKS) {
            return;
        }
        float progress = Mth.m_14036_(localAge / ACT4_SPARKLE_DURATION_TICKS, 0.0F, 1.0F);
        float halfSize = Mth.m_14179_(smootherStep(progress), ACT4_SPARKLE_START_HALF_SIZE,
                ACT4_SPARKLE_END_HALF_SIZE);
        float appear = smootherStep(Mth.m_14036_(progress / 0.12F, 0.0F, 1.0F));
        float disappear = 1.0F - smootherStep(
                Mth.m_14036_((progress - 0.62F) / 0.38F, 0.0F, 1.0F));
        // The flash factor swings between 0.52 and 1.0; the absolute sine of progress times 3π
        // gives three bright peaks across the 11 ticks, at progress 1/6, 1/2 and 5/6.
        float flash = 0.52F + 0.48F * Math.abs(Mth.m_14031_(progress * 3.1415927F * ACT4_SPARKLE_FLASH_CYCLES));
        texturedQuad(pose, consumer, center, cameraRight, cameraUp, halfSize, halfSize, 0.0F,
                FrameUv.FULL, ORIGINAL_R, ORIGINAL_G, ORIGINAL_B,
                appear * disappear * flash);
    }

    /**
     * Combines the three inputs by multiplying each by its own odd constant and XOR-ing the
     * products, then applies xor-shift and multiply rounds so neighbouring ids or indices give
     * unrelated bits. Java int multiplication wraps on overflow, so any input is accepted.
     */
    private static int mixSeed(int entityId, int sequence, int index) {
        int value = entityId * 0x1F123BB5;
        value ^= sequence * 0x5F356495;
        value ^= index * 0x632BE59B;
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        value ^= value >>> 16;
        return value;
    }

    /**
     * Mixes the value with the same rounds, keeps the low 24 bits and divides by 2^24 - 1, giving
     * a value from 0 to 1 inclusive.
     */
    private static float hash01(int value) {
        int mixed = value;
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        mixed ^= mixed >>> 16;
        return (mixed & 0x00FFFFFF) / 16_777_215.0F;
    }

    /**
     * Records the rendered Act 4 V body center so the summon effect can anchor
     * to it while the capture is recent.
     */
    public static void captureModelBodyCenter(TuskStandEntity stand, Vec3 modelBodyCenter,
                                              float partialTick) {
        // Ignores null input, stands that are not act 4 on the V anchor, presentations that are
        // over and centers with NaN or infinite parts, so only usable positions reach the cache.
        if (stand == null || modelBodyCenter == null || stand.getAct() != 4
                || !stand.usesAct4VSummonPresentationAnchor()
                || !isVisualPresentationActive(stand) || !isFinite(modelBodyCenter)) {
            return;
        }
        // A new capture for the same entity id replaces the previous one. UUID, summon sequence
        // and game time are stored so lookups can reject an entry from another entity reusing the
        // id, from an earlier summon, or older than 2 ticks.
        ACT4_V_MODEL_CENTERS.put(stand.m_19879_(), new CapturedModelCenter(
                stand.m_20148_(), stand.getSummonPresentationSequence(),
                stand.m_9236_().m_46467_(), Mth.m_14036_(partialTick, 0.0F, 1.0F),
                modelBodyCenter));
        // Pruning runs only once more than 64 entries exist and removes only entries over 2 ticks
        // old by this level's game time, so the map can stay above 64 while all entries are fresh.
        if (ACT4_V_MODEL_CENTERS.size() > 64) {
            long now = stand.m_9236_().m_46467_();
            ACT4_V_MODEL_CENTERS.entrySet().removeIf(entry ->
                    now - entry.getValue().gameTime() > ACT4_V_CAPTURE_MAX_AGE_TICKS);
        }
    }

    /**
     * Chooses the anchor every layer shares. For act 4 stands on the V anchor, a valid capture is
     * used only if it lies within 1.75 blocks of the computed fallback (squared distance at most
     * 3.0625); otherwise, and for every other stand, the offset-based fallback is used.
     */
    private static Vec3 getCurrentFrameBodyCenter(TuskStandEntity stand, Player owner,
                                                  float partialTick) {
        if (stand.getAct() == 4 && stand.usesAct4VSummonPresentationAnchor()) {
            Vec3 fallback = getAct4VFallbackBodyCenter(owner, partialTick);
            Vec3 captured = getCapturedAct4VBodyCenter(stand);
            return captured != null
                    && captured.m_82557_(fallback) <= ACT4_V_CAPTURE_MAX_DEVIATION
                            * ACT4_V_CAPTURE_MAX_DEVIATION
                    ? captured : fallback;
        }
        return getFallbackBodyCenter(stand, owner, partialTick);
    }

    /**
     * Starts from the stand's V ready anchor for the owner and adds the Act 4 offsets along the
     * owner's yaw frame, plus world up.
     */
    private static Vec3 getAct4VFallbackBodyCenter(Player owner, float partialTick) {
        float p = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        float yaw = Mth.m_14189_(p, owner.f_19859_, owner.m_146908_());
        float yawRadians = yaw * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRadians), 0.0D, Mth.m_14089_(yawRadians));
        // For yaw 0, forward is +Z and this right vector is +X.
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        return TuskStandEntity.getAct4VReadyAnchor(owner, p)
                .m_82549_(right.m_82490_(ACT4_VFX_CENTER_RIGHT))
                .m_82549_(forward.m_82490_(ACT4_VFX_CENTER_FORWARD))
                .m_82520_(0.0D, ACT4_VFX_CENTER_UP, 0.0D);
    }

    /**
     * Returns the cached center only for the same UUID and summon sequence and an age of 0 to 2
     * game ticks; any mismatch removes the entry, so a stale capture is dropped on its first
     * lookup.
     */
    private static Vec3 getCapturedAct4VBodyCenter(TuskStandEntity stand) {
        CapturedModelCenter captured = ACT4_V_MODEL_CENTERS.get(stand.m_19879_());
        if (captured == null) {
            return null;
        }
        long age = stand.m_9236_().m_46467_() - captured.gameTime();
        boolean matches = captured.entityUuid().equals(stand.m_20148_())
                && captured.sequence() == stand.getSummonPresentationSequence()
                && age >= 0L && age <= ACT4_V_CAPTURE_MAX_AGE_TICKS;
        if (!matches) {
            ACT4_V_MODEL_CENTERS.remove(stand.m_19879_());
            return null;
        }
        return captured.center();
    }

    /**
     * Keeps NaN or infinite centers out of the cache.
     */
    private static boolean isFinite(Vec3 value) {
        return Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    /**
     * Adds the per-act offsets to the stand's render anchor. The act is clamped to 1..4, so
     * out-of-range values use the Act 1 or Act 4 offsets; with act 2 and yaw 0 the result is the
     * anchor moved about 0.034 along -X, 1.102 up and 0.115 along +Z.
     */
    private static Vec3 getFallbackBodyCenter(TuskStandEntity stand, Player owner,
                                              float partialTick) {
        float p = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        int act = Mth.m_14045_(stand.getAct(), 1, 4);
        double localRight = act == 2
                ? ACT2_VFX_CENTER_RIGHT : (act == 3 ? ACT3_VFX_CENTER_RIGHT
                : (act == 4 ? ACT4_VFX_CENTER_RIGHT : ACT1_VFX_CENTER_RIGHT));
        double localUp = act == 2
                ? ACT2_VFX_CENTER_UP : (act == 3 ? ACT3_VFX_CENTER_UP
                : (act == 4 ? ACT4_VFX_CENTER_UP : ACT1_VFX_CENTER_UP));
        double localForward = act == 2 ? ACT2_VFX_CENTER_FORWARD : (act == 3
                ? ACT3_VFX_CENTER_FORWARD : (act == 4 ? ACT4_VFX_CENTER_FORWARD : ACT1_VFX_CENTER_FORWARD));
        float yaw = Mth.m_14189_(p, owner.f_19859_, owner.m_146908_());
        float yawRadians = yaw * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRadians), 0.0D, Mth.m_14089_(yawRadians));
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        return stand.getRenderAnchor(owner, p).m_82549_(right.m_82490_(localRight))
                .m_82549_(forward.m_82490_(localForward)).m_82520_(0.0D, localUp, 0.0D);
    }

    /**
     * Returns 1 / tan(fov / 2) with the FOV option clamped to 1..179 degrees; a 70-degree option
     * gives 1 / tan(35°), about 1.428, and the 0.0001 floor prevents division by zero.
     */
    private static float stableVerticalProjectionScale(Minecraft minecraft) {
        double baseFovDegrees = Mth.m_14045_(minecraft.f_91066_.m_231837_().m_231551_(), 1, 179);
        double tangent = Math.tan(Math.toRadians(baseFovDegrees) * 0.5D);
        return (float) (1.0D / Math.max(0.0001D, tangent));
    }

    /**
     * Negative presentation ages are treated as 0, so every layer sees an age of at least 0.
     */
    private static float summonAge(TuskStandEntity stand, float partialTick) {
        return Math.max(0.0F, stand.getSummonPresentationAge(partialTick));
    }

    /**
     * Cells are read row by row with v growing downward. Frame 6 in a 4 by 4 grid is column 2, row
     * 1, giving u 0.5 to 0.75 and v 0.25 to 0.5; out-of-range frames are clamped to the first or
     * last cell.
     */
    private static FrameUv frameUv(int frame, int columns, int rows) {
        int safeFrame = Math.max(0, Math.min(columns * rows - 1, frame));
        int column = safeFrame % columns;
        int row = safeFrame / columns;
        return new FrameUv((float) column / columns, (float) row / rows,
                (float) (column + 1) / columns, (float) (row + 1) / rows);
    }

    /**
     * Rotates a unit axis by the camera's rotation quaternion to get the camera's right or up
     * direction in world space, which keeps every quad facing the camera.
     */
    private static Vec3 rotatedCameraAxis(Camera camera, float x, float y, float z) {
        Vector3f vector = new Vector3f(x, y, z);
        vector.rotate(camera.m_253121_());
        return safeDirection(new Vec3(vector.x(), vector.y(), vector.z()));
    }

    /**
     * Builds one billboard from two camera axes. Positive rotation turns the right axis toward up,
     * counterclockwise on screen; at a quarter turn, right becomes camera up and up becomes camera
     * left. Corners are emitted top-left, top-right, bottom-right, bottom-left with the frame's
     * UVs.
     */
    private static void texturedQuad(Matrix4f pose, VertexConsumer consumer, Vec3 center,
                                     Vec3 axisA, Vec3 axisB, float halfWidth, float halfHeight,
                                     float rotation, FrameUv uv, float red, float green, float blue,
                                     float alpha) {
        // Quads too small or too faint to see are skipped entirely, so the capture consumer never
        // receives a partial quad from them.
        if (halfWidth <= 0.001F || halfHeight <= 0.001F || alpha <= 0.001F) {
            return;
        }
        // The capture consumer receives the intended half size and angle before the four vertices,
        // because its stencil path rebuilds the quad on screen from these values.
        if (consumer instanceof ScreenCaptureConsumer screenCaptureConsumer) {
            screenCaptureConsumer.setNextAuthoredGeometry(halfWidth, halfHeight, rotation);
        }
        // Rotate the two camera-facing axes in their own plane by the given angle.
        Vec3 baseA = safeDirection(axisA);
        Vec3 baseB = safeDirection(axisB);
        Vec3 right = safeDirection(baseA.m_82490_(Mth.m_14089_(rotation))
                .m_82549_(baseB.m_82490_(Mth.m_14031_(rotation))));
        Vec3 up = safeDirection(baseB.m_82490_(Mth.m_14089_(rotation))
                .m_82546_(baseA.m_82490_(Mth.m_14031_(rotation))));
        Vec3 rightSize = right.m_82490_(halfWidth);
        Vec3 upSize = up.m_82490_(halfHeight);
        // This corner order must stay in step with ScreenCaptureConsumer.emitStableQuad, whose
        // rebuilt corners assume it.
        texturedVertex(pose, consumer, center.m_82546_(rightSize).m_82549_(upSize), uv.u0(),
                uv.v0(), red, green, blue, alpha);
        texturedVertex(pose, consumer, center.m_82549_(rightSize).m_82549_(upSize), uv.u1(),
                uv.v0(), red, green, blue, alpha);
        texturedVertex(pose, consumer, center.m_82549_(rightSize).m_82546_(upSize), uv.u1(),
                uv.v1(), red, green, blue, alpha);
        texturedVertex(pose, consumer, center.m_82546_(rightSize).m_82546_(upSize), uv.u0(),
                uv.v1(), red, green, blue, alpha);
    }

    private static void texturedVertex(Matrix4f pose, VertexConsumer consumer, Vec3 point,
                                      float u, float v, float red, float green, float blue,
                                      float alpha) {
        // The default position method transforms the point by the pose matrix before the plain
        // vertex call, so the capture consumer records transformed coordinates. Colours are
        // clamped to 0..1 here; the default float colour method converts them to the int overload,
        // which the capture consumer clamps again to 0..255.
        consumer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_,
                        (float) point.f_82481_)
                .m_7421_(u, v)
                .m_85950_(Mth.m_14036_(red, 0.0F, 1.0F), Mth.m_14036_(green, 0.0F, 1.0F),
                        Mth.m_14036_(blue, 0.0F, 1.0F), Mth.m_14036_(alpha, 0.0F, 1.0F))
                .m_5752_();
    }

    /**
     * Normalizes, but returns +X for vectors with squared length below 1e-8, so later scaling
     * never produces NaN.
     */
    private static Vec3 safeDirection(Vec3 vector) {
        return vector.m_82556_() < 1.0E-8D ? new Vec3(1.0D, 0.0D, 0.0D) : vector.m_82541_();
    }

    /**
     * Quintic 6t^5 - 15t^4 + 10t^3 on input clamped to 0..1; its slope is zero at both ends, and
     * 0.5 maps to 0.5.
     */
    private static float smootherStep(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * clamped * (clamped * (clamped * 6.0F - 15.0F) + 10.0F);
    }

    /**
     * 1 - (1 - t)^3 on clamped input: fast start, slow end, with 0.5 giving 0.875.
     */
    private static float easeOutCubic(float value) {
        float inverse = 1.0F - Mth.m_14036_(value, 0.0F, 1.0F);
        return 1.0F - inverse * inverse * inverse;
    }

    /**
     * Texture coordinates of one cell; FULL covers the whole texture for single-image layers.
     */
    private record FrameUv(float u0, float v0, float u1, float v1) {
        private static final FrameUv FULL = new FrameUv(0.0F, 0.0F, 1.0F, 1.0F);
    }

    /**
     * One cached Act 4 V body center with the data used to decide whether it is still valid.
     */
    private record CapturedModelCenter(UUID entityUuid, int sequence, long gameTime,
            float partialTick, Vec3 center) {
    }

    /**
     * A finished overlay vertex in GUI pixels with colour channels in 0..255.
     */
    private record ScreenVertex(float x, float y, float u, float v, int red, int green, int blue,
                                int alpha) {
    }

    /**
     * Sorted by layer then sequence before drawing; usePlayerStencil decides whether the GUI pass
     * clips it against the owner silhouette.
     */
    private record ScreenQuad(ResourceLocation texture, int layer, int sequence,
                              ScreenVertex[] vertices, boolean usePlayerStencil) {
    }

    /**
     * Raw camera-space quad vertex. The screen position is computed once all
     * four vertices of a quad are available.
     */
    private record CapturedScreenVertex(float x, float y, float z, float u, float v, int red,
                                        int green, int blue, int alpha) {
    }

    /**
     * Factory for the depth-tested world render types used by the Act 3 layers.
     */
    private static final class WorldDepthVfxRenderType extends RenderType {
        /**
         * Subclassing RenderType gives create access to the protected shard constants and factory;
         * the constructor always throws, so no instance can exist.
         */
        private WorldDepthVfxRenderType(String name, VertexFormat format,
                                        VertexFormat.Mode mode, int bufferSize,
                                        boolean affectsCrumbling, boolean sortOnUpload,
                                        Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState,
                    clearState);
            throw new IllegalStateException(
                    "WorldDepthVfxRenderType is a static RenderType factory");
        }

        /**
         * Builds a textured, depth-tested render type with the same shader as the GUI overlay
         * pass; the texture shard uses no blur and no mipmaps, and quads are sorted on upload so
         * translucent quads blend in back-to-front order.
         */
        private static RenderType create(String name, ResourceLocation texture) {
            RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(
                            GameRenderer::m_172820_))
                    .m_173290_(new RenderStateShard.TextureStateShard(
                            texture, false, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false);
            return RenderType.m_173215_(name, DefaultVertexFormat.f_85819_,
                    VertexFormat.Mode.QUADS, 256, false, true, state);
        }
    }

    /**
     * Collects submitted quads and projects them into GUI-space quads for the
     * screen overlay pass.
     */
    private static final class ScreenCaptureConsumer implements VertexConsumer {
        /**
         * Settings fixed per layer and per stand: destination list, texture, layer index, the
         * copied projection, the stable scales and the GUI size.
         */
        private final List<ScreenQuad> output;
        private final ResourceLocation texture;
        private final int layer;
        private final Matrix4f liveProjection;
        private final float stableHorizontalScale;
        private final float stableVerticalScale;
        private final int guiWidth;
        private final int guiHeight;
        private final boolean usePlayerStencil;
        /**
         * The quad being assembled: four slots filled as vertices end, with vertexIndex counting
         * them and invalidQuad marking a non-finite position.
         */
        private final CapturedScreenVertex[] vertices = new CapturedScreenVertex[4];
        /**
         * Attributes of the vertex in progress, overwritten by each builder call; colour starts
         * white.
         */
        private float x;
        private float y;
        private float z;
        private float u;
        private float v;
        private int red = 255;
        private int green = 255;
        private int blue = 255;
        private int alpha = 255;
        private int vertexIndex;
        private boolean invalidQuad;
        /**
         * Set by texturedQuad before each quad and cleared after the quad is emitted.
         */
        private boolean hasAuthoredGeometry;
        private float authoredHalfWidth;
        private float authoredHalfHeight;
        private float authoredRotation;
        /**
         * Fixed colour from the VertexConsumer default-colour calls; while set it overrides the
         * colour at each new position.
         */
        private boolean defaultColor;
        private int defaultRed = 255;
        private int defaultGreen = 255;
        private int defaultBlue = 255;
        private int defaultAlpha = 255;

        private ScreenCaptureConsumer(List<ScreenQuad> output, ResourceLocation texture, int layer,
                                      Matrix4f liveProjection, float stableHorizontalScale,
                                      float stableVerticalScale, int guiWidth, int guiHeight,
                                      boolean usePlayerStencil) {
            this.output = output;
            this.texture = texture;
            this.layer = layer;
            this.liveProjection = liveProjection;
            this.stableHorizontalScale = stableHorizontalScale;
            this.stableVerticalScale = stableVerticalScale;
            // GUI sizes are floored at 1 so screen positions stay finite.
            this.guiWidth = Math.max(1, guiWidth);
            this.guiHeight = Math.max(1, guiHeight);
            this.usePlayerStencil = usePlayerStencil;
        }

        /**
         * Negative sizes are stored as 0.
         */
        private void setNextAuthoredGeometry(float halfWidth, float halfHeight, float rotation) {
            authoredHalfWidth = Math.max(0.0F, halfWidth);
            authoredHalfHeight = Math.max(0.0F, halfHeight);
            authoredRotation = rotation;
            hasAuthoredGeometry = true;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            // With a default colour active, the colour is reset on every position call, so a later
            // colour call for the same vertex still wins.
            if (defaultColor) {
                red = defaultRed;
                green = defaultGreen;
                blue = defaultBlue;
                alpha = defaultAlpha;
            }
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            // Channels are clamped to 0..255 as ints.
            this.red = Mth.m_14045_(red, 0, 255);
            this.green = Mth.m_14045_(green, 0, 255);
            this.blue = Mth.m_14045_(blue, 0, 255);
            this.alpha = Mth.m_14045_(alpha, 0, 255);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        /**
         * Overlay, light and normal data have no use in the screen overlay and are dropped.
         */
        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        /**
         * Ends a vertex: keeps it if its position is finite, and after every fourth vertex emits
         * the quad and resets per-quad state. The counter advances even for a rejected vertex, so
         * quad boundaries stay aligned and that whole quad is dropped.
         */
        @Override
        public void m_5752_() {
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                invalidQuad = true;
            } else {
                vertices[vertexIndex] = new CapturedScreenVertex(x, y, z, u, v, red, green, blue,
                        alpha);
            }
            vertexIndex++;
            if (vertexIndex < 4) {
                return;
            }
            emitStableQuad();
            vertexIndex = 0;
            invalidQuad = false;
            hasAuthoredGeometry = false;
            authoredHalfWidth = 0.0F;
            authoredHalfHeight = 0.0F;
            authoredRotation = 0.0F;
            for (int index = 0; index < vertices.length; index++) {
                vertices[index] = null;
            }
        }

        /**
         * Projects the quad into GUI space. Only the quad's center goes through the live
         * projection; the size comes from the stable scales divided by the center's distance, so
         * all four corners share one scale.
         */
        private void emitStableQuad() {
            if (invalidQuad || vertices[0] == null || vertices[1] == null || vertices[2] == null
                    || vertices[3] == null) {
                return;
            }
            // Average of the four corners in the coordinates the pose produced.
            float centerX = 0.0F;
            float centerY = 0.0F;
            float centerZ = 0.0F;
            for (CapturedScreenVertex vertex : vertices) {
                centerX += vertex.x();
                centerY += vertex.y();
                centerZ += vertex.z();
            }
            centerX *= 0.25F;
            centerY *= 0.25F;
            centerZ *= 0.25F;

            // Skip quads whose center is not in front of the camera.
            Vector4f centerClip = new Vector4f(centerX, centerY, centerZ, 1.0F);
            // A w at or below 0.0001 means the center is at or behind the camera plane; the whole
            // quad is dropped instead of projecting with a flipped or infinite divide.
            liveProjection.transform(centerClip);
            if (!Float.isFinite(centerClip.x) || !Float.isFinite(centerClip.y)
                    || !Float.isFinite(centerClip.w) || centerClip.w <= 0.0001F) {
                return;
            }
            float inverseW = 1.0F / centerClip.w;
            float centerNdcX = centerClip.x * inverseW;
            float centerNdcY = centerClip.y * inverseW;
            // NDC -1..1 maps to 0..width, and y is flipped because GUI y grows downward: NDC (0,
            // 0) lands at the screen center and NDC y 1 at GUI y 0.
            float centerScreenX = (centerNdcX * 0.5F + 0.5F) * guiWidth;
            float centerScreenY = (0.5F - centerNdcY * 0.5F) * guiHeight;
            // Distance in front of the camera is taken as negative z, the convention in which the
            // view looks down -Z.
            float depth = -centerZ;
            if (!Float.isFinite(centerScreenX) || !Float.isFinite(centerScreenY)
                    || !Float.isFinite(depth) || depth <= 0.0001F) {
                return;
            }

            ScreenVertex[] projected = new ScreenVertex[4];
            // For stencil-clipped quads the corners are rebuilt from the authored half sizes and
            // angle, so the quad stays a screen-aligned rectangle around the projected center.
            // Example: vertical scale 1.428, depth 2 and GUI height 270 give about 96.4 pixels per
            // block, so a 0.92 half size reaches about 88.7 pixels above and below.
            if (usePlayerStencil && hasAuthoredGeometry) {
                float pixelScaleX = stableHorizontalScale / depth * guiWidth * 0.5F;
                float pixelScaleY = stableVerticalScale / depth * guiHeight * 0.5F;
                float cosine = Mth.m_14089_(authoredRotation);
                float sine = Mth.m_14031_(authoredRotation);
                // Local corners in the same top-left, top-right, bottom-right, bottom-left order
                // as texturedQuad, turned by the standard 2D rotation; screen y is subtracted
                // because GUI y points down.
                float[] localX = {-authoredHalfWidth, authoredHalfWidth, authoredHalfWidth,
                        -authoredHalfWidth};
                float[] localY = {authoredHalfHeight, authoredHalfHeight, -authoredHalfHeight,
                        -authoredHalfHeight};
                for (int index = 0; index < vertices.length; index++) {
                    CapturedScreenVertex vertex = vertices[index];
                    float alignedX = localX[index] * cosine - localY[index] * sine;
                    float alignedY = localX[index] * sine + localY[index] * cosine;
                    float screenX = centerScreenX + alignedX * pixelScaleX;
                    float screenY = centerScreenY - alignedY * pixelScaleY;
                    // One non-finite corner drops the whole quad.
                    if (!Float.isFinite(screenX) || !Float.isFinite(screenY)) {
                        return;
                    }
                    projected[index] = new ScreenVertex(screenX, screenY, vertex.u(), vertex.v(),
                            vertex.red(), vertex.green(), vertex.blue(), vertex.alpha());
                }
            } else {
                // Otherwise each corner keeps its x and y offset from the center, scaled by the
                // same per-depth factor; depth differences between corners are ignored, so the
                // quad keeps the shape it has at the center's depth.
                for (int index = 0; index < vertices.length; index++) {
                    CapturedScreenVertex vertex = vertices[index];
                    float relativeX = vertex.x() - centerX;
                    float relativeY = vertex.y() - centerY;
                    float screenX = centerScreenX + relativeX * stableHorizontalScale / depth
                            * guiWidth * 0.5F;
                    float screenY = centerScreenY - relativeY * stableVerticalScale / depth
                            * guiHeight * 0.5F;
                    if (!Float.isFinite(screenX) || !Float.isFinite(screenY)) {
                        return;
                    }
                    projected[index] = new ScreenVertex(screenX, screenY, vertex.u(), vertex.v(),
                            vertex.red(), vertex.green(), vertex.blue(), vertex.alpha());
                }
            }
            // The shared sequence counter advances across all consumers of the frame, ordering
            // quads within a layer by emission.
            output.add(new ScreenQuad(texture, layer, screenOverlaySequence++, projected,
                    usePlayerStencil));
        }

        /**
         * Turns on a fixed colour that the next position calls apply; channels are clamped to
         * 0..255.
         */
        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            defaultColor = true;
            defaultRed = Mth.m_14045_(red, 0, 255);
            defaultGreen = Mth.m_14045_(green, 0, 255);
            defaultBlue = Mth.m_14045_(blue, 0, 255);
            defaultAlpha = Mth.m_14045_(alpha, 0, 255);
        }

        /**
         * Turns the fixed colour off; the last applied colour stays in the vertex fields until
         * changed.
         */
        @Override
        public void m_141991_() {
            defaultColor = false;
        }
    }
}
