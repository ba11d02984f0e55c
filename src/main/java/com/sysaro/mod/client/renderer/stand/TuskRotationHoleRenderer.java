/*
 * Draws a surface hole as layered geometry: a broken ring and spiralling strands coloured from the
 * material under the hole, a dark core disc, drifting fragments, and extra pieces for some hole
 * kinds. The main render method picks a placement (a live attachment to a target, a smoothed
 * position for some act-3 holes, or the entity's own position). It builds a right/forward/normal
 * basis from the surface normal and travel direction, picks per-kind sizes and counts, then draws
 * the layers in a fixed order. Materials come from a block face or from a mob's texture at the hit
 * point, and exact pixel colours come from image files read once into static caches. Mob material
 * and pixel scroll are remembered per entity in weak maps, so a collapsing hole keeps the look it
 * had while attached.
 */
package com.sysaro.mod.client.renderer.stand;

import com.sysaro.mod.client.animation.TuskAct1PalmAnchor;
import com.sysaro.mod.client.renderer.TuskWormholeClippingVertexConsumer;
import com.sysaro.mod.entity.TuskRotationHoleEntity;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Instances hold no drawing state of their own. Every cache below is static and shared by all
 * renderer instances, which is why the light cache also records which level it was filled for.
 */
public final class TuskRotationHoleRenderer extends EntityRenderer<TuskRotationHoleEntity> {
    /**
     * Only returned by the texture lookup at the end of the class; none of the drawing code binds
     * it.
     */
    private static final ResourceLocation EMPTY = ResourceLocation.fromNamespaceAndPath("jojo", "textures/entity/empty.png");
    /**
     * Render-type texture for the exact-pixel path. Each vertex on that path uses UV (0.5, 0.5),
     * so every vertex samples the same texel and its visible colour comes from the vertex colour
     * sampled out of the material image.
     */
    private static final ResourceLocation WHITE_PIXEL = ResourceLocation.fromNamespaceAndPath("jojo", "textures/effect/white_pixel.png");
    /**
     * Each disc is a fan of 40 wedges, each spanning 2π/40 radians, which is 9 degrees.
     */
    private static final int DISC_SEGMENTS = 40;
    /**
     * Ring segment count before gaps are cut. The ring skips 2 of every 9 indices, so with a phase
     * offset of 0 it skips 12 of the 52 segments and draws 40.
     */
    private static final int RING_SEGMENTS = 52;
    /**
     * Quads per vortex strand. The galaxy arms also use it to map their progress onto a vortex
     * segment index, so their pixel colours line up with the vortex strands.
     */
    private static final int VORTEX_SEGMENTS = 13;
    /**
     * Multiplies both base radii of act-3 travel holes. At full size the core becomes 0.145 * 4 =
     * 0.58 and the outer radius 0.385 * 4 = 1.54.
     */
    private static final float ACT3_X_HOLE_HORIZONTAL_SCALE = 4.0F;
    /**
     * The next three factors shrink the travel hole's vortex inside its widened outline. From an
     * outer radius of 1.54 the vortex radius is 1.54 * 0.75 * 0.65 ≈ 0.751, and the ring radius is
     * 0.751 * 0.88 ≈ 0.661.
     */
    private static final float ACT3_X_VORTEX_RADIUS_SCALE = 0.75F;
    private static final float ACT3_X_VORTEX_PLANAR_SCALE = 0.65F;
    private static final float ACT3_X_VORTEX_OUTLINE_SCALE = 0.88F;
    /**
     * Travel holes animate on effectAge = age * 2.35, which speeds up strand rotation and pixel
     * scrolling alike.
     */
    private static final float ACT3_X_VORTEX_SPEED_SCALE = 2.35F;
    /**
     * Galaxy inflow settings, used only by travel holes: 6 arms with one sub-arm each, 26 quads
     * per arm. The arms go from 1.02× the core radius down to a centre of 0.02× the core, with a
     * floor of 0.006. For a 0.58 core that centre is 0.0116.
     */
    private static final int ACT3_X_GALAXY_ARM_COUNT = 6;
    private static final int ACT3_X_GALAXY_SUB_ARM_COUNT = 1;
    private static final int ACT3_X_GALAXY_SEGMENTS = 26;
    private static final float ACT3_X_GALAXY_RADIUS_SCALE = 1.02F;
    private static final float ACT3_X_GALAXY_CENTER_RADIUS_SCALE = 0.02F;
    /**
     * Arms start just under the vortex lift (0.98×) and sink to 1.18× the lift below the surface.
     * They wind 1.9 turns plus up to 0.4 more per arm.
     */
    private static final float ACT3_X_GALAXY_SURFACE_HEIGHT_SCALE = 0.98F;
    private static final float ACT3_X_GALAXY_DEPTH_SCALE = 1.18F;
    private static final float ACT3_X_GALAXY_TURNS = 1.9F;
    /**
     * Phase spacing between sub-arms. With a single sub-arm the centred offset is (0 − 0) * 0.18 =
     * 0, so this has no effect at the current count.
     */
    private static final float ACT3_X_GALAXY_BRANCH_PHASE = 0.18F;
    /**
     * Keyed by texture location and filled through computeIfAbsent. A failed read stores its
     * fallback value (64×64 here, MISSING below), so a file that cannot be read is looked up once
     * rather than every frame.
     */
    private static final Map<ResourceLocation, TextureSize> TEXTURE_SIZE_CACHE = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, SpritePixelData> SPRITE_PIXEL_CACHE = new ConcurrentHashMap<>();
    /**
     * Distances in blocks, nearest first, stepped inward against the surface normal. The first
     * accepted block wins, so a thin surface is found by the shallow probes before deeper ones are
     * tried.
     */
    private static final double[] SUPPORT_BLOCK_PROBE_DEPTHS = {0.035D, 0.10D, 0.24D, 0.48D, 0.76D, 1.05D, 1.35D};
    /**
     * Lift along the head surface normal for head holes anchored to a player, so the hole sits
     * slightly above the anchor point.
     */
    private static final double ACT3_ATTACHED_SURFACE_OFFSET = 0.026D;
    /**
     * Weak keys let entries disappear once the hole entity is unreachable, and the synchronized
     * wrappers guard single map operations. The material map is written while a hole is attached
     * and read back once it collapses.
     */
    private static final Map<TuskRotationHoleEntity, MaterialTexture> LAST_MOB_MATERIAL = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<TuskRotationHoleEntity, Integer> LAST_MOB_PIXEL_SCROLL = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * One slot per light pair: 16 block levels times 16 sky levels gives 256. The cache is cleared
     * whenever the level or game time differs from the two fields below, so values are reused only
     * within one game tick of one level.
     */
    private static final float[] NEUTRAL_LIGHT_CACHE = new float[256];
    private static ClientLevel neutralLightCacheLevel = null;
    private static long neutralLightCacheTick = Long.MIN_VALUE;

    public TuskRotationHoleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    /**
     * Computes the timing factors first. It then draws the trail in the frame it was handed,
     * shifts the origin to the corrected hole position, and draws the layers in order: ring,
     * vortex, core, galaxy (travel only), fragments, then the emerging hand. Later layers sit
     * higher along the normal or later in the buffers, so reordering changes which layer covers
     * which.
     */
    @Override
    public void m_7392_(TuskRotationHoleEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        poseStack.m_85836_();
        // Resolved once up front because it supplies both the position correction and the surface
        // normal used below.
        AttachmentRenderState attachment = resolveAttachmentRenderState(entity, partialTick);
        boolean act3Travel = entity.isAct3TravelHole();
        boolean act3HandEntry = entity.isAct3HandEntryHole();
        boolean act3HandExit = entity.isAct3HandExitHole();
        // Travel and hand-exit holes share the slower smoothed fade-in. When they are not attached
        // to a target, they also share the smoothed position and normal.
        boolean smoothedSurfaceHole = act3Travel || act3HandExit;
        float age = (float) entity.f_19797_ + partialTick;
        // Ticks left before the visual lifetime ends. This goes negative once age passes it, which
        // the fade ratios below then bound at their lower limit.
        float remaining = (float) entity.getVisualLifetime() - age;
        // Smoothed holes grow over 5 ticks and the others over 3. Smoothed holes then pass through
        // p*p*(3 − 2p): at age 1.25 the ratio 0.25 becomes 0.156, and at age 2.5 it becomes 0.5. A
        // plain hole at age 1.5 simply uses 0.5.
        float appearProgress = Mth.m_14036_(age / (smoothedSurfaceHole ? 5.0F : 3.0F), 0.0F, 1.0F);
        float appear = smoothedSurfaceHole ? appearProgress * appearProgress * (3.0F - 2.0F * appearProgress) : appearProgress;
        boolean act4VCinematicHole = entity.isOriginVortex() && entity.isAct4VRushMarker();
        float shrink;
        if (act4VCinematicHole) {
            // Fixed at 20 ticks. The max keeps the divisor at least 1.
            float shrinkDuration = Math.max(1.0F, 20.0F);
            // The cinematic hole collapses from age 73 over 20 ticks with a smoothstep ease. At
            // age 83 the ratio is 0.5, the eased value is 0.5 and shrink is 0.5. By age 93 shrink
            // reaches 0.
            float collapse = Mth.m_14036_((age - 73.0F) / shrinkDuration, 0.0F, 1.0F);
            collapse = collapse * collapse * (3.0F - 2.0F * collapse);
            shrink = 1.0F - collapse;
        } else {
            // Act-3 holes keep full size until the end, while other holes shrink over their last
            // 12 ticks. With 6 ticks left, shrink is 0.5.
            shrink = entity.isAct3Hole() ? 1.0F : Mth.m_14036_(remaining / 12.0F, 0.0F, 1.0F);
        }
        float collapseScale = entity.getCollapseScale(partialTick);
        // Scales every radius, lift and strand width. For example, appear 1, shrink 0.5 and
        // collapse 0.8 give 0.4.
        float sizeScale = appear * shrink * collapseScale;
        // Fades in over 2 ticks and out over the last 5. With 2.5 ticks remaining and age well
        // past 2, alpha is 0.5.
        float alpha = Mth.m_14036_(age / 2.0F, 0.0F, 1.0F) * Mth.m_14036_(remaining / 5.0F, 0.0F, 1.0F);
        // Only plain holes leave a trail. It uses the matrices from before the origin shift, and
        // its points are made relative to the entity's interpolated position.
        if (!entity.isOriginVortex() && !entity.isAct3Hole()) {
            this.renderPersistentTrail(entity, partialTick, poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_(), buffers, packedLight, alpha);
        }

        // Both corrections are offsets from this interpolated position. Translating by the
        // difference moves the drawing origin from the entity to the chosen placement point.
        Vec3 renderedHolePosition = entity.m_20318_(partialTick);
        if (attachment != null) {
            Vec3 correction = attachment.position().m_82546_(renderedHolePosition);
            poseStack.m_85837_(correction.f_82479_, correction.f_82480_, correction.f_82481_);
        } else if (smoothedSurfaceHole) {
            Vec3 correction = entity.getSmoothedAct3RenderPosition(partialTick).m_82546_(renderedHolePosition);
            poseStack.m_85837_(correction.f_82479_, correction.f_82480_, correction.f_82481_);
        }

        // Read after the translation, so everything below is drawn around the corrected origin.
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
        // Below this size nothing is built, but the pose stack is still balanced after the block.
        if (sizeScale > 0.001F) {
            // An attachment's normal wins, then the smoothed normal for smoothed holes, then the
            // entity's stored normal. The up vector is the last resort for a missing or degenerate
            // value.
            Vec3 normal = safeDirection(attachment == null
                    ? (smoothedSurfaceHole ? entity.getSmoothedAct3SurfaceNormal(partialTick) : entity.getSurfaceNormal())
                    : attachment.normal(), new Vec3(0.0D, 1.0D, 0.0D));
            Vec3 travel = entity.getTravelDirection();
            // Keeps only the part of the travel direction that lies in the surface plane. With the
            // normal straight up and travel (1, 1, 0), forward becomes (1, 0, 0).
            Vec3 forward = travel.m_82546_(normal.m_82490_(travel.m_82526_(normal)));
            // A hole moving straight along the normal, or not moving at all, has no in-plane
            // direction, so it takes a tangent derived from the normal alone.
            boolean moving = forward.m_82556_() > 1.0E-8D;
            forward = moving ? forward.m_82541_() : fallbackTangent(normal);
            // Right and forward are rebuilt from each other so the three basis vectors stay
            // perpendicular. With normal (0, 1, 0) and forward (1, 0, 0), right comes out (0, 0,
            // 1) and forward is recomputed as (1, 0, 0).
            Vec3 right = safeDirection(forward.m_82537_(normal), fallbackTangent(normal));
            forward = safeDirection(normal.m_82537_(right), forward);
            SurfaceBasis basis = new SurfaceBasis(right, forward, normal);
            boolean act2Origin = entity.isOriginVortex();
            boolean act4VCinematic = act2Origin && entity.isAct4VRushMarker();
            boolean act3Head = entity.isAct3HeadHole();
            // A collapsing hole keeps the mob profile even after detaching, so its size does not
            // jump when collapse begins.
            boolean mobVortex = entity.isAttachedToTarget() || entity.isCollapsing();
            float baseCoreRadius;
            float baseOuterRadius;
            float baseLift;
            float baseRingThickness;
            float horizontalScale;
            float vortexRadiusScale;
            float vortexPlanarScale;
            float vortexOutlineScale;
            float effectAge;
            int strands;
            int fragmentCount;
            // Branches are tested in this order, so a hole flagged as more than one kind takes the
            // first matching profile. The cinematic check is first and the plain profile is the
            // fallback.
            if (act4VCinematic) {
                baseCoreRadius = 0.44F;
                baseOuterRadius = 1.18F;
                baseLift = 0.30F;
                baseRingThickness = 0.09F;
                horizontalScale = 1.0F;
                vortexRadiusScale = 1.0F;
                vortexPlanarScale = 1.0F;
                vortexOutlineScale = 1.0F;
                effectAge = age * 1.35F;
                strands = 20;
                fragmentCount = 42;
            } else if (act3HandExit) {
                baseCoreRadius = 0.14F;
                baseOuterRadius = 0.23F;
                baseLift = 0.115F;
                baseRingThickness = 0.028F;
                horizontalScale = 1.0F;
                vortexRadiusScale = 1.0F;
                vortexPlanarScale = 1.0F;
                vortexOutlineScale = 1.0F;
                effectAge = age * 1.55F;
                strands = 8;
                fragmentCount = 12;
            } else if (act3HandEntry) {
                baseCoreRadius = 0.135F;
                baseOuterRadius = 0.22F;
                baseLift = 0.09F;
                baseRingThickness = 0.024F;
                horizontalScale = 1.0F;
                vortexRadiusScale = 1.0F;
                vortexPlanarScale = 1.0F;
                vortexOutlineScale = 1.0F;
                effectAge = age * 1.55F;
                strands = 7;
                fragmentCount = 10;
            } else if (act3Travel) {
                baseCoreRadius = 0.145F;
                baseOuterRadius = 0.385F;
                baseLift = 0.175F;
                baseRingThickness = 0.04F;
                horizontalScale = ACT3_X_HOLE_HORIZONTAL_SCALE;
                vortexRadiusScale = ACT3_X_VORTEX_RADIUS_SCALE;
                vortexPlanarScale = ACT3_X_VORTEX_PLANAR_SCALE;
                vortexOutlineScale = ACT3_X_VORTEX_OUTLINE_SCALE;
                effectAge = age * ACT3_X_VORTEX_SPEED_SCALE;
                strands = 16;
                fragmentCount = 28;
            } else if (act3Head) {
                baseCoreRadius = 0.105F;
                baseOuterRadius = 0.255F;
                baseLift = 0.125F;
                baseRingThickness = 0.032F;
                horizontalScale = 1.0F;
                vortexRadiusScale = 1.0F;
                vortexPlanarScale = 1.0F;
                vortexOutlineScale = 1.0F;
                effectAge = age;
                strands = 9;
                fragmentCount = 14;
            } else if (act2Origin) {
                baseCoreRadius = 0.145F;
                baseOuterRadius = 0.385F;
                baseLift = 0.175F;
                baseRingThickness = 0.04F;
                horizontalScale = 1.0F;
                vortexRadiusScale = 1.0F;
                vortexPlanarScale = 1.0F;
                vortexOutlineScale = 1.0F;
                effectAge = age;
                strands = 8;
                fragmentCount = 17;
            } else if (mobVortex) {
                baseCoreRadius = 0.105F;
                baseOuterRadius = 0.255F;
                baseLift = 0.125F;
                baseRingThickness = 0.032F;
                horizontalScale = 1.0F;
                vortexRadiusScale = 1.0F;
                vortexPlanarScale = 1.0F;
                vortexOutlineScale = 1.0F;
                effectAge = age;
                strands = 9;
                fragmentCount = 14;
            } else {
                baseCoreRadius = 0.092F;
                baseOuterRadius = 0.225F;
                baseLift = 0.105F;
                baseRingThickness = 0.025F;
                horizontalScale = 1.0F;
                vortexRadiusScale = 1.0F;
                vortexPlanarScale = 1.0F;
                vortexOutlineScale = 1.0F;
                effectAge = age;
                strands = 5;
                fragmentCount = 8;
            }
            float coreRadius = baseCoreRadius * horizontalScale * sizeScale;
            // Stretches the forward axis by 16% for moving holes that are not origin, travel or
            // mob holes. A moving plain hole's core becomes 0.092 by 0.107 at full size.
            float lengthScale = (!act2Origin && !act3Travel && moving && !mobVortex) ? 1.16F : 1.0F;
            float outerRadius = baseOuterRadius * horizontalScale * sizeScale;
            // The radii are derived from the outer radius in a chain. For a full-size travel hole
            // the values are vortex outer ≈ 0.751, vortex core 0.58 * 0.65 = 0.377, ring ≈ 0.661
            // and ring thickness 0.04 * 0.65 * 0.88 ≈ 0.0229.
            float vortexOuterRadius = outerRadius * vortexRadiusScale * vortexPlanarScale;
            float vortexCoreRadius = coreRadius * vortexPlanarScale;
            float ringOuterRadius = vortexOuterRadius * vortexOutlineScale;
            float ringThickness = baseRingThickness * sizeScale * vortexPlanarScale * vortexOutlineScale;
            float lift = baseLift * sizeScale;
            // Depends only on the entity id, so the core outline and ring gaps differ between
            // holes but stay fixed over time.
            float fixedCorePhase = (float) entity.m_19879_() * 0.618034F;
            MaterialTexture material = resolveCurrentMaterial(entity);
            // The exact-pixel consumer starts as the same object. When pixels can be sampled, both
            // are the white-pixel consumer. When they cannot, the exact path returns false before
            // emitting anything, so only the textured fallback writes to it.
            VertexConsumer materialConsumer = selectMaterialConsumer(buffers, material);
            VertexConsumer exactMaterialPixelConsumer = materialConsumer;
            // Advances one texel every 2 units of effect age. A travel hole, at 2.35× speed, moves
            // one texel roughly every 0.85 ticks.
            int animatedPixelScroll = Mth.m_14143_(effectAge * 0.5F);
            int pixelScroll;
            // While attached, the current scroll is recorded each frame. Once collapsing, the last
            // recorded value is reused so the pattern freezes, and the live value is used only if
            // nothing was ever recorded.
            if (entity.isCollapsing()) {
                pixelScroll = LAST_MOB_PIXEL_SCROLL.getOrDefault(entity, animatedPixelScroll);
            } else {
                pixelScroll = animatedPixelScroll;
                if (entity.isAttachedToTarget()) {
                    LAST_MOB_PIXEL_SCROLL.put(entity, pixelScroll);
                }
            }
            // The ring sits 0.005 along the normal, below the core discs at 0.009 and 0.012. Mob
            // holes draw it at full fade alpha and the others at 90%.
            this.renderTexturedMaterialRing(pose, normalMatrix, materialConsumer, exactMaterialPixelConsumer, basis, ringOuterRadius, ringOuterRadius * lengthScale, ringThickness, fixedCorePhase, material, pixelScroll, packedLight, mobVortex ? alpha : 0.90F * alpha, 0.005F);
            // Mob, travel and hand holes get uniform strand alpha. Mob holes also ignore the age
            // fade and draw their strands at alpha 1.
            this.renderTexturedVortex(pose, normalMatrix, materialConsumer, exactMaterialPixelConsumer, basis, entity.m_19879_(), effectAge, vortexOuterRadius, vortexOuterRadius * lengthScale, vortexCoreRadius, lift, strands, sizeScale, mobVortex || act3Travel || act3HandExit || act3HandEntry, material, pixelScroll, packedLight, mobVortex ? 1.0F : alpha);
            // Drawn with a plain colour consumer, separate from the material ones.
            this.renderStableBlackCore(pose, buffers.m_6299_(RenderType.m_269166_()), basis, coreRadius, coreRadius * lengthScale, fixedCorePhase, alpha);
            // Fetched again after the core used a different consumer from the same buffer source,
            // rather than reusing the reference obtained before it.
            materialConsumer = selectMaterialConsumer(buffers, material);
            exactMaterialPixelConsumer = materialConsumer;
            // The inflow arms start at the core radius and sink below the surface, so they appear
            // inside the black core.
            if (act3Travel) {
                this.renderAct3GalaxyInflow(pose, normalMatrix, materialConsumer, exactMaterialPixelConsumer, basis, entity.m_19879_(), effectAge, coreRadius, coreRadius * lengthScale, lift, strands, material, pixelScroll, packedLight, alpha);
            }
            // The fragments reuse the consumer requested after the black core.
            this.renderTexturedFragments(pose, normalMatrix, materialConsumer, exactMaterialPixelConsumer, basis, entity.m_19879_(), effectAge, outerRadius, fragmentCount, mobVortex, material, pixelScroll, packedLight, sizeScale, alpha);
            // The hand appears only after release and disappears as soon as collapse starts.
            if (act3HandExit && entity.isAct3HandReleased() && !entity.isCollapsing()) {
                renderAct3EmergingHand(entity, partialTick, poseStack, buffers, packedLight, basis);
            }
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * Borrows the owner's player model and draws one arm and its sleeve rising out of the hole.
     * Vertices are clipped through a wrapping consumer set 0.205 along the normal from the hole
     * origin. The model parts are shared with normal player rendering, so their transforms are
     * captured first and restored in finally, even if drawing throws.
     */
    private static void renderAct3EmergingHand(TuskRotationHoleEntity hole, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight, SurfaceBasis basis) {
        LivingEntity owner = hole.getOwnerLivingEntity();
        if (!(owner instanceof AbstractClientPlayer player) || player.m_20145_()) {
            return;
        }
        EntityRenderer<? super AbstractClientPlayer> renderer = Minecraft.m_91087_().m_91290_().m_114382_(player);
        if (!(renderer instanceof PlayerRenderer playerRenderer)) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = playerRenderer.m_7200_();
        // The arm and sleeve are chosen by isFiringRight, so the hand matches the side that fired.
        ModelPart arm = hole.isFiringRight() ? model.f_102811_ : model.f_102812_;
        ModelPart sleeve = hole.isFiringRight() ? model.f_103375_ : model.f_103374_;
        ModelPartState armState = ModelPartState.capture(arm);
        ModelPartState sleeveState = ModelPartState.capture(sleeve);
        // Eased with smoothstep, then used to raise the arm from 0.72 to 0.25 below the surface
        // along the normal. At half progress it sits at −0.485.
        float progress = hole.getAct3HandReleaseProgress(partialTick);
        progress = progress * progress * (3.0F - 2.0F * progress);
        float buriedOffset = Mth.m_14179_(progress, -0.72F, -0.25F);
        // Slim arms are narrower, so the centring shift is half a model pixel instead of one.
        // Dividing by 16 converts model pixels to blocks, for example 1 / 16 = 0.0625.
        boolean slim = "slim".equals(player.m_108564_());
        float horizontalCenterPixels = hole.isFiringRight() ? (slim ? 0.5F : 1.0F) : (slim ? -0.5F : -1.0F);
        poseStack.m_85836_();
        poseStack.m_85837_(
                basis.normal().f_82479_ * buriedOffset,
                basis.normal().f_82480_ * buriedOffset,
                basis.normal().f_82481_ * buriedOffset
        );
        // Turns the model's up axis onto the surface normal so the arm points out of the hole.
        poseStack.m_252781_(surfaceArmOrientation(basis));
        poseStack.m_252880_(horizontalCenterPixels / 16.0F, 0.0F, 0.0F);
        try {
            // Clears any pose the player animation left on the parts so the arm is drawn straight
            // from this local origin, and forces it visible. The captured state puts these values
            // back afterwards.
            resetDetachedArmPart(arm);
            resetDetachedArmPart(sleeve);
            VertexConsumer skin = buffers.m_6299_(RenderType.m_110473_(player.m_108560_()));
            VertexConsumer clippedSkin = new TuskWormholeClippingVertexConsumer(skin, Vec3.f_82478_, basis.normal(), 0.205D);
            arm.m_104301_(poseStack, clippedSkin, packedLight, OverlayTexture.f_118083_);
            sleeve.m_104301_(poseStack, clippedSkin, packedLight, OverlayTexture.f_118083_);
        } finally {
            armState.restore(arm);
            sleeveState.restore(sleeve);
            poseStack.m_85849_();
        }
    }

    /**
     * Builds the shortest rotation from +Y to the normal. For a hole on a floor with normal (0, 1,
     * 0) this is the identity.
     */
    private static Quaternionf surfaceArmOrientation(SurfaceBasis basis) {
        Vec3 up = safeDirection(basis.normal(), new Vec3(0.0D, 1.0D, 0.0D));
        return new Quaternionf().rotationTo(0.0F, 1.0F, 0.0F, (float) up.f_82479_, (float) up.f_82480_, (float) up.f_82481_);
    }

    /**
     * Mutates a shared model part in place, so callers must capture its state first and restore it
     * afterwards, as the hand renderer does.
     */
    private static void resetDetachedArmPart(ModelPart part) {
        part.f_104200_ = 0.0F;
        part.f_104201_ = 0.0F;
        part.f_104202_ = 0.0F;
        part.f_104203_ = 0.0F;
        part.f_104204_ = 0.0F;
        part.f_104205_ = 0.0F;
        part.f_104207_ = true;
    }

    /**
     * Snapshot of the seven part fields that the reset overwrites.
     */
    private record ModelPartState(float x, float y, float z, float xRot, float yRot, float zRot, boolean visible) {
        private static ModelPartState capture(ModelPart part) {
            return new ModelPartState(part.f_104200_, part.f_104201_, part.f_104202_, part.f_104203_, part.f_104204_, part.f_104205_, part.f_104207_);
        }

        private void restore(ModelPart part) {
            part.f_104200_ = this.x;
            part.f_104201_ = this.y;
            part.f_104202_ = this.z;
            part.f_104203_ = this.xRot;
            part.f_104204_ = this.yRot;
            part.f_104205_ = this.zRot;
            part.f_104207_ = this.visible;
        }
    }

    /**
     * Draws a dark ribbon between consecutive trail samples, plus textured chips beside it. Points
     * are made relative to the hole's interpolated position, to match a frame that has not yet
     * been shifted. The sample list is copied first, so the loop works on a fixed snapshot.
     */
    private static void renderPersistentTrail(
            TuskRotationHoleEntity entity,
            float partialTick,
            Matrix4f pose,
            Matrix3f normalMatrix,
            MultiBufferSource buffers,
            int packedLight,
            float globalAlpha
    ) {
        List<TuskRotationHoleEntity.TrailSample> samples = new ArrayList<>(entity.getClientTrailSamples());
        if (samples.size() < 2) {
            return;
        }
        Vec3 renderOrigin = entity.m_20318_(partialTick);
        for (int i = 1; i < samples.size(); i++) {
            TuskRotationHoleEntity.TrailSample previous = samples.get(i - 1);
            TuskRotationHoleEntity.TrailSample current = samples.get(i);
            Vec3 segment = current.position().m_82546_(previous.position());
            double length = segment.m_82553_();
            // Skips near-duplicate samples and jumps longer than 1.5 blocks, so a teleport does
            // not draw a long streak across the world.
            if (length <= 0.005D || length > 1.5D) {
                continue;
            }
            float trailAge = entity.f_19797_ - current.tick() + partialTick;
            // Each segment fades over 126 ticks from its newer sample's tick. At 63 ticks old it
            // has half the hole's alpha.
            float trailAlpha = Mth.m_14036_(1.0F - trailAge / 126.0F, 0.0F, 1.0F) * globalAlpha;
            if (trailAlpha <= 0.001F) {
                continue;
            }
            Vec3 tangent = segment.m_82490_(1.0D / length);
            Vec3 normalA = safeDirection(previous.normal(), new Vec3(0.0D, 1.0D, 0.0D));
            Vec3 normalB = safeDirection(current.normal(), normalA);
            Vec3 sideA = safeDirection(tangent.m_82537_(normalA), fallbackTangent(normalA));
            Vec3 sideB = safeDirection(tangent.m_82537_(normalB), sideA);
            // A value between 0 and 1 that is stable per segment index and entity. It makes the
            // width at the older end range from 0.040 to 0.060 and at the newer end from 0.040 to
            // 0.063, which gives a ragged edge.
            float noise = 0.5F + 0.5F * Mth.m_14031_(i * 2.17F + (float) entity.m_19879_() * 0.31F);
            float widthA = 0.040F + noise * 0.020F;
            float widthB = 0.040F + (1.0F - noise) * 0.023F;
            // Lifts the ribbon 0.014 along each sample's own normal so it is not drawn exactly on
            // the surface it follows.
            Vec3 aCenter = previous.position().m_82549_(normalA.m_82490_(0.014D)).m_82546_(renderOrigin);
            Vec3 bCenter = current.position().m_82549_(normalB.m_82490_(0.014D)).m_82546_(renderOrigin);
            Vec3 a = aCenter.m_82549_(sideA.m_82490_(widthA));
            Vec3 b = bCenter.m_82549_(sideB.m_82490_(widthB));
            Vec3 c = bCenter.m_82546_(sideB.m_82490_(widthB));
            Vec3 d = aCenter.m_82546_(sideA.m_82490_(widthA));
            colorQuad(pose, buffers.m_6299_(RenderType.m_269166_()), a, b, c, d, 0.004F, 0.003F, 0.005F, 0.97F * trailAlpha);
            // Chips are added only on even segment indices and on the final segment. With 5
            // samples the segment indices run 1 to 4, so only 2 and 4 get chips.
            if ((i & 1) == 0 || i == samples.size() - 1) {
                MaterialTexture material = resolveTrailMaterial(entity, current);
                VertexConsumer materialConsumer = buffers.m_6299_(materialRenderType(material));
                // A white-pixel consumer is passed for the exact-colour path, and the material
                // consumer serves as the fallback.
                renderTexturedTrailFragments(pose, normalMatrix, materialConsumer, buffers.m_6299_(RenderType.m_110473_(WHITE_PIXEL)), renderOrigin, previous, current, tangent, sideB, normalB, i, entity.m_19879_(), material, packedLight, trailAlpha);
            }
        }
    }

    /**
     * Places two small chips per segment, one on each side of the ribbon. Each chip sits 18% to
     * 84% along the segment, 0.072 to 0.122 out sideways and 0.018 to 0.036 up the normal. The c
     * and d corners are pulled in by different amounts so the quads look broken rather than
     * square. All offsets come from hash01, so the chips stay put between frames.
     */
    private static void renderTexturedTrailFragments(
            Matrix4f pose,
            Matrix3f normalMatrix,
            VertexConsumer consumer,
            VertexConsumer exactMaterialPixelConsumer,
            Vec3 renderOrigin,
            TuskRotationHoleEntity.TrailSample previous,
            TuskRotationHoleEntity.TrailSample current,
            Vec3 tangent,
            Vec3 side,
            Vec3 normal,
            int segmentIndex,
            int entityId,
            MaterialTexture material,
            int packedLight,
            float alpha
    ) {
        for (int edge = -1; edge <= 1; edge += 2) {
            float hash = hash01(entityId, segmentIndex * 17 + edge * 5);
            float along = 0.18F + hash * 0.66F;
            Vec3 centerWorld = previous.position().m_165921_(current.position(), along);
            float outward = 0.072F + hash * 0.050F;
            centerWorld = centerWorld.m_82549_(side.m_82490_(edge * outward)).m_82549_(normal.m_82490_(0.018D + hash * 0.018D));
            float halfAlong = 0.015F + hash * 0.030F;
            float halfAcross = 0.011F + hash01(entityId + edge, segmentIndex * 31) * 0.025F;
            Vec3 center = centerWorld.m_82546_(renderOrigin);
            Vec3 a = center.m_82549_(tangent.m_82490_(halfAlong)).m_82549_(side.m_82490_(halfAcross));
            Vec3 b = center.m_82549_(tangent.m_82490_(halfAlong)).m_82546_(side.m_82490_(halfAcross));
            Vec3 c = center.m_82546_(tangent.m_82490_(halfAlong * 0.75F)).m_82546_(side.m_82490_(halfAcross * 0.45F));
            Vec3 d = center.m_82546_(tangent.m_82490_(halfAlong)).m_82549_(side.m_82490_(halfAcross * 0.60F));
            // The texel picked for a chip depends on the segment index, side and entity id, so
            // neighbouring chips show different colours from the same material.
            int pixelU = segmentIndex + edge * 3;
            int pixelV = entityId + segmentIndex * 2;
            float fragmentAlpha = (0.68F + hash * 0.28F) * alpha;
            if (!renderExactMaterialPixelQuad(pose, normalMatrix, exactMaterialPixelConsumer, a, b, c, d, material, pixelU, pixelV, pixelU + 1, pixelV + 1, normal, packedLight, fragmentAlpha)) {
                texturedQuad(pose, normalMatrix, consumer, a, b, c, d, material, pixelU, pixelV, pixelU + 1, pixelV + 1, normal, packedLight, fragmentAlpha);
            }
        }
    }

    /**
     * Two discs: a slightly lighter outer disc 1.22× wider at offset 0.009, then a near-black disc
     * at 0.012 on top. Together they give the core a soft dark edge.
     */
    private static void renderStableBlackCore(Matrix4f pose, VertexConsumer consumer, SurfaceBasis basis, float radiusX, float radiusY, float fixedPhase, float alpha) {
        renderBlackDisc(pose, consumer, basis, radiusX * 1.22F, radiusY * 1.22F, fixedPhase, 0.035F, 0.031F, 0.029F, 0.99F * alpha, 0.009F);
        renderBlackDisc(pose, consumer, basis, radiusX, radiusY, fixedPhase, 0.001F, 0.001F, 0.002F, alpha, 0.012F);
    }

    /**
     * Spins six arms from just outside the core inward, sinking below the surface. Each arm's
     * phase turns with age at 0.090 to 0.118 radians per unit of effect age, varying per arm.
     * Start width is 0.0045 to 0.0105, and the pixel scroll and material are shared with the
     * vortex.
     */
    private static void renderAct3GalaxyInflow(
            Matrix4f pose,
            Matrix3f normalMatrix,
            VertexConsumer consumer,
            VertexConsumer exactMaterialPixelConsumer,
            SurfaceBasis basis,
            int entityId,
            float age,
            float coreRadiusX,
            float coreRadiusY,
            float maxLift,
            int sourceStrandCount,
            MaterialTexture material,
            int pixelScroll,
            int packedLight,
            float alpha
    ) {
        float outerRadiusX = coreRadiusX * ACT3_X_GALAXY_RADIUS_SCALE;
        float outerRadiusY = coreRadiusY * ACT3_X_GALAXY_RADIUS_SCALE;
        float centerRadiusX = Math.max(coreRadiusX * ACT3_X_GALAXY_CENTER_RADIUS_SCALE, 0.006F);
        float centerRadiusY = Math.max(coreRadiusY * ACT3_X_GALAXY_CENTER_RADIUS_SCALE, 0.006F);
        float surfaceHeight = maxLift * ACT3_X_GALAXY_SURFACE_HEIGHT_SCALE;
        float sinkDepth = maxLift * ACT3_X_GALAXY_DEPTH_SCALE;
        for (int arm = 0; arm < ACT3_X_GALAXY_ARM_COUNT; arm++) {
            float armRandom = hash01(entityId + 23, arm * 53 + 11);
            float armBasePhase = 6.2831855F * (float) arm / (float) ACT3_X_GALAXY_ARM_COUNT
                    + armRandom * 0.42F
                    + age * (0.090F + armRandom * 0.028F);
            float armTurns = 6.2831855F * (ACT3_X_GALAXY_TURNS + armRandom * 0.4F);
            for (int subArm = 0; subArm < ACT3_X_GALAXY_SUB_ARM_COUNT; subArm++) {
                // Centres the sub-arms around the arm phase. A count of 3 would give offsets
                // −0.18, 0 and 0.18, while the current count of 1 gives 0.
                float branchOffset = ((float) subArm - ((float) ACT3_X_GALAXY_SUB_ARM_COUNT - 1.0F) * 0.5F) * ACT3_X_GALAXY_BRANCH_PHASE;
                float branchRandom = hash01(entityId + subArm * 17, arm * 71 + 29);
                float startWidth = 0.0045F + armRandom * 0.0040F + branchRandom * 0.0020F;
                renderAct3GalaxyArm(
                        pose,
                        normalMatrix,
                        consumer,
                        exactMaterialPixelConsumer,
                        basis,
                        entityId,
                        arm,
                        subArm,
                        armBasePhase + branchOffset,
                        armTurns,
                        outerRadiusX,
                        outerRadiusY,
                        centerRadiusX,
                        centerRadiusY,
                        surfaceHeight,
                        sinkDepth,
                        startWidth,
                        sourceStrandCount,
                        material,
                        pixelScroll,
                        packedLight,
                        alpha,
                        branchRandom
                );
            }
        }
    }

    /**
     * Emits 26 quads along one arm, each a ribbon whose width tapers from 1.14× to 0.36×
     * startWidth at the centre. Each quad takes its colour from a vortex strand and segment chosen
     * proportionally. With 16 source strands and 6 lines, arm 0 maps to strand floor(0.5 * 16 / 6)
     * = 1 and arm 5 to floor(5.5 * 16 / 6) = 14.
     */
    private static void renderAct3GalaxyArm(
            Matrix4f pose,
            Matrix3f normalMatrix,
            VertexConsumer consumer,
            VertexConsumer exactMaterialPixelConsumer,
            SurfaceBasis basis,
            int entityId,
            int armIndex,
            int subArmIndex,
            float basePhase,
            float turns,
            float outerRadiusX,
            float outerRadiusY,
            float centerRadiusX,
            float centerRadiusY,
            float surfaceHeight,
            float sinkDepth,
            float startWidth,
            int sourceStrandCount,
            MaterialTexture material,
            int pixelScroll,
            int packedLight,
            float alpha,
            float random
    ) {
        for (int segment = 0; segment < ACT3_X_GALAXY_SEGMENTS; segment++) {
            float t0 = (float) segment / (float) ACT3_X_GALAXY_SEGMENTS;
            float t1 = (float) (segment + 1) / (float) ACT3_X_GALAXY_SEGMENTS;
            GalaxyPoint startPoint = galaxyPoint(basis, basePhase, turns, t0, outerRadiusX, outerRadiusY, centerRadiusX, centerRadiusY, surfaceHeight, sinkDepth, random);
            GalaxyPoint endPoint = galaxyPoint(basis, basePhase, turns, t1, outerRadiusX, outerRadiusY, centerRadiusX, centerRadiusY, surfaceHeight, sinkDepth, random);
            float width0 = startWidth * (0.36F + (1.0F - t0) * 0.78F);
            float width1 = startWidth * (0.36F + (1.0F - t1) * 0.78F);
            Vec3 a = startPoint.center().m_82549_(startPoint.radial().m_82490_(width0));
            Vec3 b = endPoint.center().m_82549_(endPoint.radial().m_82490_(width1));
            Vec3 c = endPoint.center().m_82546_(endPoint.radial().m_82490_(width1));
            Vec3 d = startPoint.center().m_82546_(startPoint.radial().m_82490_(width0));
            int innerLineIndex = armIndex * ACT3_X_GALAXY_SUB_ARM_COUNT + subArmIndex;
            int innerLineCount = ACT3_X_GALAXY_ARM_COUNT * ACT3_X_GALAXY_SUB_ARM_COUNT;
            int sourceStrand = Mth.m_14045_(Mth.m_14143_((innerLineIndex + 0.5F) * (float) Math.max(1, sourceStrandCount) / (float) innerLineCount), 0, Math.max(0, sourceStrandCount - 1));
            // Maps arm progress onto the 13 vortex segments. Progress 0.5 picks segment floor(6.5)
            // = 6.
            int sourceSegment = Mth.m_14045_(Mth.m_14143_(t0 * (float) VORTEX_SEGMENTS), 0, VORTEX_SEGMENTS - 1);
            renderVortexMaterialSegment(pose, normalMatrix, consumer, exactMaterialPixelConsumer, a, b, c, d, basis.normal(), entityId, sourceStrand, sourceSegment, (float) sourceSegment / (float) VORTEX_SEGMENTS, true, material, pixelScroll, packedLight, alpha);
        }
    }

    /**
     * Places a point on an arm at progress 0 to 1. The radius shrinks with (1 − eased)^1.85 from
     * the outer radius to the centre radius, and height falls with eased^1.35 from about the
     * surface height to −sinkDepth. At progress 0.5 the eased value is 0.5, the contraction ≈
     * 0.277 and the sink ≈ 0.392. The arm therefore tightens faster than it sinks.
     */
    private static GalaxyPoint galaxyPoint(
            SurfaceBasis basis,
            float basePhase,
            float turns,
            float progress,
            float outerRadiusX,
            float outerRadiusY,
            float centerRadiusX,
            float centerRadiusY,
            float surfaceHeight,
            float sinkDepth,
            float random
    ) {
        float eased = progress * progress * (3.0F - 2.0F * progress);
        float contraction = (float) Math.pow(1.0F - eased, 1.85F);
        float angle = basePhase + turns * progress;
        float radiusX = centerRadiusX + (outerRadiusX - centerRadiusX) * contraction;
        float radiusY = centerRadiusY + (outerRadiusY - centerRadiusY) * contraction;
        float wobble = 1.0F + Mth.m_14031_(angle * 2.40F + random * 5.3F) * 0.035F;
        float x = Mth.m_14089_(angle) * radiusX * wobble;
        float y = Mth.m_14031_(angle) * radiusY * wobble;
        float startHeight = surfaceHeight * (0.90F + 0.10F * Mth.m_14031_(basePhase + progress * 1.8F));
        float sink = (float) Math.pow(eased, 1.35F);
        float z = Mth.m_14179_(sink, startHeight, -sinkDepth * (0.94F + random * 0.06F));
        Vec3 center = basis.point(x, y, z);
        // Unit direction in the surface plane pointing away from the centre at this angle, along
        // which the quad edges are offset.
        Vec3 radial = safeDirection(basis.right().m_82490_(Mth.m_14089_(angle)).m_82549_(basis.forward().m_82490_(Mth.m_14031_(angle))), basis.right());
        return new GalaxyPoint(center, radial);
    }

    /**
     * Each strand follows a spiral from the outer radius inward. Even strands spin one way and odd
     * strands the other, at 0.065 to 0.100 radians per unit of age. A strand covers only 70% to
     * 100% of the path, so not every strand reaches the core. Width also tapers along the strand,
     * from 1.25× startWidth to as little as 0.35×.
     */
    private static void renderTexturedVortex(
            Matrix4f pose,
            Matrix3f normalMatrix,
            VertexConsumer consumer,
            VertexConsumer exactMaterialPixelConsumer,
            SurfaceBasis basis,
            int entityId,
            float age,
            float outerRadiusX,
            float outerRadiusY,
            float coreRadius,
            float lift,
            int strandCount,
            float sizeScale,
            boolean fullyVisible,
            MaterialTexture material,
            int pixelScroll,
            int packedLight,
            float alpha
    ) {
        for (int strand = 0; strand < strandCount; strand++) {
            float random = hash01(entityId, strand * 43 + 7);
            float direction = (strand & 1) == 0 ? 1.0F : -1.0F;
            float basePhase = 6.2831855F * (float) strand / (float) strandCount + random * 0.72F + direction * age * (0.065F + random * 0.035F);
            float turns = 6.2831855F * (0.74F + random * 0.56F);
            float strandLength = 0.70F + random * 0.30F;
            float startWidth = (0.016F + random * 0.025F) * sizeScale;
            for (int segment = 0; segment < VORTEX_SEGMENTS; segment++) {
                float t0 = strandLength * (float) segment / (float) VORTEX_SEGMENTS;
                float t1 = strandLength * (float) (segment + 1) / (float) VORTEX_SEGMENTS;
                VortexPoint startPoint = vortexPoint(basis, basePhase, turns, direction, t0, outerRadiusX, outerRadiusY, coreRadius, lift, random);
                VortexPoint endPoint = vortexPoint(basis, basePhase, turns, direction, t1, outerRadiusX, outerRadiusY, coreRadius, lift, random);
                float width0 = startWidth * (0.35F + (1.0F - t0) * 0.90F);
                float width1 = startWidth * (0.35F + (1.0F - t1) * 0.90F);
                Vec3 a = startPoint.center().m_82549_(startPoint.radial().m_82490_(width0));
                Vec3 b = endPoint.center().m_82549_(endPoint.radial().m_82490_(width1));
                Vec3 c = endPoint.center().m_82546_(endPoint.radial().m_82490_(width1));
                Vec3 d = startPoint.center().m_82546_(startPoint.radial().m_82490_(width0));
                renderVortexMaterialSegment(pose, normalMatrix, consumer, exactMaterialPixelConsumer, a, b, c, d, basis.normal(), entityId, strand, segment, t0, fullyVisible, material, pixelScroll, packedLight, alpha);
            }
        }
    }

    /**
     * The radius moves from the outer radius toward 1.1× the core by progress times a factor of
     * 0.60 to 0.76. With factor 0.60 at the end of a full-length strand, the radius is outer + 0.6
     * * (1.1 core − outer). Height arches as sin(π·progress), peaking mid-strand and resting at
     * 0.010 at both ends.
     */
    private static VortexPoint vortexPoint(
            SurfaceBasis basis,
            float basePhase,
            float turns,
            float direction,
            float progress,
            float outerRadiusX,
            float outerRadiusY,
            float coreRadius,
            float lift,
            float random
    ) {
        float angle = basePhase + direction * turns * progress;
        float contraction = 1.0F - progress * (0.60F + random * 0.16F);
        float radiusX = Mth.m_14179_(1.0F - contraction, outerRadiusX, coreRadius * 1.10F);
        float radiusY = Mth.m_14179_(1.0F - contraction, outerRadiusY, coreRadius * 1.10F);
        float wobble = 1.0F + Mth.m_14031_(angle * 3.0F + random * 5.0F) * 0.055F;
        float x = Mth.m_14089_(angle) * radiusX * wobble;
        float y = Mth.m_14031_(angle) * radiusY * wobble;
        float z = Mth.m_14031_(3.1415927F * progress) * lift * (0.56F + random * 0.64F) + 0.010F;
        Vec3 center = basis.point(x, y, z);
        Vec3 radial = safeDirection(basis.right().m_82490_(Mth.m_14089_(angle)).m_82549_(basis.forward().m_82490_(Mth.m_14031_(angle))), basis.right());
        return new VortexPoint(center, radial);
    }

    /**
     * Chooses one texel per quad from scroll, strand and segment, so scrolling walks the colours
     * along the strands. Without fullyVisible, alpha dips to 56% at both ends and reaches full at
     * mid-strand. The exact-colour path is tried first, and the textured quad is drawn only when
     * that path declines.
     */
    private static void renderVortexMaterialSegment(
            Matrix4f pose,
            Matrix3f normalMatrix,
            VertexConsumer consumer,
            VertexConsumer exactMaterialPixelConsumer,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            Vec3 faceNormal,
            int entityId,
            int strandIndex,
            int segmentIndex,
            float progress,
            boolean fullyVisible,
            MaterialTexture material,
            int pixelScroll,
            int packedLight,
            float alpha
    ) {
        int pixelU = pixelScroll + strandIndex * 3 + segmentIndex;
        int pixelV = entityId + strandIndex * 5 + segmentIndex / 2;
        float segmentAlpha = fullyVisible ? alpha : alpha * (0.56F + 0.44F * Mth.m_14031_(3.1415927F * progress));
        if (renderExactMaterialPixelQuad(pose, normalMatrix, exactMaterialPixelConsumer, a, b, c, d, material, pixelU, pixelV, pixelU + 1, pixelV + 1, faceNormal, packedLight, segmentAlpha)) {
            return;
        }
        texturedQuad(pose, normalMatrix, consumer, a, b, c, d, material, pixelU, pixelV, pixelU + 1, pixelV + 1, faceNormal, packedLight, segmentAlpha);
    }

    /**
     * Each kept segment spans the radius ± thickness at two neighbouring angles, with a five-lobe
     * wobble of ±5.5%. Segments where (i + phaseOffset) mod 9 is below 2 are skipped, which cuts
     * regular gaps whose positions depend on the entity's fixed phase.
     */
    private static void renderTexturedMaterialRing(
            Matrix4f pose,
            Matrix3f normalMatrix,
            VertexConsumer consumer,
            VertexConsumer exactMaterialPixelConsumer,
            SurfaceBasis basis,
            float radiusX,
            float radiusY,
            float thickness,
            float phase,
            MaterialTexture material,
            int pixelScroll,
            int packedLight,
            float alpha,
            float normalOffset
    ) {
        int phaseOffset = Mth.m_14143_(phase * 3.0F);
        for (int i = 0; i < RING_SEGMENTS; i++) {
            if (Math.floorMod(i + phaseOffset, 9) < 2) {
                continue;
            }
            float angle0 = 6.2831855F * (float) i / (float) RING_SEGMENTS;
            float angle1 = 6.2831855F * (float) (i + 1) / (float) RING_SEGMENTS;
            float wobble0 = 1.0F + Mth.m_14031_(angle0 * 5.0F + phase) * 0.055F;
            float wobble1 = 1.0F + Mth.m_14031_(angle1 * 5.0F + phase) * 0.055F;
            Vec3 outer0 = basis.point(Mth.m_14089_(angle0) * (radiusX + thickness) * wobble0, Mth.m_14031_(angle0) * (radiusY + thickness) * wobble0, normalOffset);
            Vec3 outer1 = basis.point(Mth.m_14089_(angle1) * (radiusX + thickness) * wobble1, Mth.m_14031_(angle1) * (radiusY + thickness) * wobble1, normalOffset);
            Vec3 inner1 = basis.point(Mth.m_14089_(angle1) * (radiusX - thickness) * wobble1, Mth.m_14031_(angle1) * (radiusY - thickness) * wobble1, normalOffset);
            Vec3 inner0 = basis.point(Mth.m_14089_(angle0) * (radiusX - thickness) * wobble0, Mth.m_14031_(angle0) * (radiusY - thickness) * wobble0, normalOffset);
            // The ring takes a new texel per segment along U, and V steps once every three
            // segments, so colour bands run around the ring and move with the scroll.
            int pixelU = pixelScroll + i;
            int pixelV = phaseOffset + i / 3;
            if (!renderExactMaterialPixelQuad(pose, normalMatrix, exactMaterialPixelConsumer, outer0, outer1, inner1, inner0, material, pixelU, pixelV, pixelU + 1, pixelV + 1, basis.normal(), packedLight, alpha)) {
                texturedQuad(pose, normalMatrix, consumer, outer0, outer1, inner1, inner0, material, pixelU, pixelV, pixelU + 1, pixelV + 1, basis.normal(), packedLight, alpha);
            }
        }
    }

    /**
     * Each wedge is sent as a four-vertex quad whose first and last vertex are both the centre.
     * This lets a quad-based buffer draw a triangle fan of 40 wedges around an irregular edge.
     */
    private static void renderBlackDisc(
            Matrix4f pose,
            VertexConsumer consumer,
            SurfaceBasis basis,
            float radiusX,
            float radiusY,
            float phase,
            float red,
            float green,
            float blue,
            float alpha,
            float normalOffset
    ) {
        Vec3 center = basis.point(0.0F, 0.0F, normalOffset);
        for (int i = 0; i < DISC_SEGMENTS; i++) {
            float angle0 = 6.2831855F * (float) i / (float) DISC_SEGMENTS;
            float angle1 = 6.2831855F * (float) (i + 1) / (float) DISC_SEGMENTS;
            Vec3 edge0 = fixedIrregularPoint(basis, angle0, radiusX, radiusY, phase, normalOffset);
            Vec3 edge1 = fixedIrregularPoint(basis, angle1, radiusX, radiusY, phase, normalOffset);
            colorQuad(pose, consumer, center, edge0, edge1, center, red, green, blue, alpha);
        }
    }

    /**
     * The radius varies by at most 4.3% (2.8% plus 1.5%) through two sine terms. It depends only
     * on angle and phase, so the outline does not move over time.
     */
    private static Vec3 fixedIrregularPoint(SurfaceBasis basis, float angle, float radiusX, float radiusY, float phase, float normalOffset) {
        float irregularity = 1.0F + Mth.m_14031_(angle * 4.0F + phase) * 0.028F + Mth.m_14031_(angle * 9.0F - phase * 0.41F) * 0.015F;
        return basis.point(Mth.m_14089_(angle) * radiusX * irregularity, Mth.m_14031_(angle) * radiusY * irregularity, normalOffset);
    }

    /**
     * Spreads fragments by the angle step 2.3999631 radians (about 137.5°), so consecutive
     * fragments never line up. They drift slowly with age at a radius of 0.84 to 1.39 times
     * outerRadius. The same texel is passed for all four corners, so each fragment is one flat
     * colour.
     */
    private static void renderTexturedFragments(
            Matrix4f pose,
            Matrix3f normalMatrix,
            VertexConsumer consumer,
            VertexConsumer exactMaterialPixelConsumer,
            SurfaceBasis basis,
            int entityId,
            float age,
            float outerRadius,
            int count,
            boolean fullyVisible,
            MaterialTexture material,
            int pixelScroll,
            int packedLight,
            float sizeScale,
            float alpha
    ) {
        for (int i = 0; i < count; i++) {
            float random = hash01(entityId, i * 61 + 19);
            float angle = (float) i * 2.3999631F + age * (0.025F + random * 0.035F) + random;
            float radius = outerRadius * (0.84F + random * 0.55F);
            float centerX = Mth.m_14089_(angle) * radius;
            float centerY = Mth.m_14031_(angle) * radius;
            float height = (0.018F + Mth.m_14031_(age * 0.16F + (float) i) * 0.012F + random * 0.055F) * sizeScale;
            float halfX = (0.010F + random * 0.027F) * sizeScale;
            float halfY = (0.008F + hash01(entityId + 11, i * 37) * 0.022F) * sizeScale;
            Vec3 center = basis.point(centerX, centerY, height);
            Vec3 a = center.m_82549_(basis.right().m_82490_(halfX)).m_82549_(basis.forward().m_82490_(halfY));
            Vec3 b = center.m_82546_(basis.right().m_82490_(halfX)).m_82549_(basis.forward().m_82490_(halfY * 0.55F));
            Vec3 c = center.m_82546_(basis.right().m_82490_(halfX * 0.65F)).m_82546_(basis.forward().m_82490_(halfY));
            Vec3 d = center.m_82549_(basis.right().m_82490_(halfX * 0.50F)).m_82546_(basis.forward().m_82490_(halfY * 0.70F));
            int pixelU = pixelScroll + i * 2;
            int pixelV = entityId + i * 3;
            float fragmentAlpha = fullyVisible ? alpha : (0.58F + random * 0.38F) * alpha;
            if (!renderExactMaterialPixelQuad(pose, normalMatrix, exactMaterialPixelConsumer, a, b, c, d, material, pixelU, pixelV, pixelU, pixelV, basis.normal(), packedLight, fragmentAlpha)) {
                texturedQuad(pose, normalMatrix, consumer, a, b, c, d, material, pixelU, pixelV, pixelU, pixelV, basis.normal(), packedLight, fragmentAlpha);
            }
        }
    }

    /**
     * For a collapsing hole, a remembered material wins. If none is stored, one is computed from
     * the target once and stored. An attached hole recomputes and stores each frame. Anything
     * else, including a collapsing hole with neither a stored material nor a target, samples the
     * block behind its surface.
     */
    private static MaterialTexture resolveCurrentMaterial(TuskRotationHoleEntity hole) {
        LivingEntity target = hole.getTargetLivingEntity();
        if (hole.isCollapsing()) {
            MaterialTexture frozen = LAST_MOB_MATERIAL.get(hole);
            if (frozen != null) {
                return frozen;
            }
            if (target != null) {
                frozen = resolveMobMaterial(target, hole.getAttachmentLocalOffset());
                LAST_MOB_MATERIAL.put(hole, frozen);
                return frozen;
            }
        }
        if (hole.isAttachedToTarget() && target != null) {
            MaterialTexture material = resolveMobMaterial(target, hole.getAttachmentLocalOffset());
            LAST_MOB_MATERIAL.put(hole, material);
            return material;
        }
        Vec3 normal = safeDirection(hole.getSurfaceNormal(), new Vec3(0.0D, 1.0D, 0.0D));
        BlockPos support = resolveSupportBlock(hole.m_9236_(), hole.m_20182_(), normal);
        return resolveBlockMaterial(hole.m_9236_(), support, normal, hole.m_20182_());
    }

    /**
     * Returns null for detached, collapsing or targetless holes, which leaves placement to the
     * caller. For player targets, hand-entry and head holes use the palm-anchor points when
     * available and otherwise fall through. Everything else rotates the stored local offset and
     * normal by the target's interpolated body yaw, with partialTick bounded to 0 to 1 first.
     */
    private static AttachmentRenderState resolveAttachmentRenderState(TuskRotationHoleEntity hole, float partialTick) {
        if (!hole.isAttachedToTarget() || hole.isCollapsing()) {
            return null;
        }
        LivingEntity target = hole.getTargetLivingEntity();
        if (target == null) {
            return null;
        }
        if (target instanceof AbstractClientPlayer clientPlayer) {
            if (hole.isAct3HandEntryHole()) {
                TuskAct1PalmAnchor.ArmMidpoint midpoint = TuskAct1PalmAnchor.getFreshArmMidpoint(clientPlayer, hole.isFiringRight());
                if (midpoint != null) {
                    return new AttachmentRenderState(midpoint.position(), midpoint.normal());
                }
            }
            if (hole.isAct3HeadHole()) {
                TuskAct1PalmAnchor.Palms palms = TuskAct1PalmAnchor.getFresh(clientPlayer);
                if (palms != null) {
                    Vec3 surfacePosition = hole.isFiringRight() ? palms.rightHead() : palms.leftHead();
                    Vec3 surfaceNormal = safeDirection(hole.isFiringRight() ? palms.rightHeadNormal() : palms.leftHeadNormal(), hole.getSurfaceNormal());
                    return new AttachmentRenderState(surfacePosition.m_82549_(surfaceNormal.m_82490_(ACT3_ATTACHED_SURFACE_OFFSET)), surfaceNormal);
                }
            }
        }
        float bodyYaw = Mth.m_14189_(Mth.m_14036_(partialTick, 0.0F, 1.0F), target.f_20884_, target.f_20883_);
        Vec3 targetPosition = target.m_20318_(partialTick);
        Vec3 position = targetPosition.m_82549_(targetLocalToWorld(hole.getAttachmentLocalOffset(), bodyYaw));
        Vec3 normal = safeDirection(targetLocalToWorld(hole.getAttachmentLocalNormal(), bodyYaw), hole.getSurfaceNormal());
        return new AttachmentRenderState(position, normal);
    }

    /**
     * Rotates a local vector about the vertical axis. X follows (cos, 0, sin), Z follows (−sin, 0,
     * cos) and Y is unchanged. At 90° the local (1, 0, 0) becomes about (0, 0, 1) and (0, 0, 1)
     * becomes about (−1, 0, 0).
     */
    private static Vec3 targetLocalToWorld(Vec3 localVector, float bodyYawDegrees) {
        double yaw = Math.toRadians(bodyYawDegrees);
        double cosine = Math.cos(yaw);
        double sine = Math.sin(yaw);
        Vec3 right = new Vec3(cosine, 0.0D, sine);
        Vec3 forward = new Vec3(-sine, 0.0D, cosine);
        return right.m_82490_(localVector.f_82479_)
                .m_82520_(0.0D, localVector.f_82480_, 0.0D)
                .m_82549_(forward.m_82490_(localVector.f_82481_));
    }

    /**
     * A mob-surface sample looks its target up again by id. If that entity is gone or not living,
     * the sample's recorded support block and normal are used instead.
     */
    private static MaterialTexture resolveTrailMaterial(TuskRotationHoleEntity hole, TuskRotationHoleEntity.TrailSample sample) {
        if (sample.mobSurface()) {
            Entity entity = hole.m_9236_().m_6815_(sample.targetEntityId());
            if (entity instanceof LivingEntity target) {
                Vec3 localOffset = sample.position().m_82546_(target.m_20182_());
                return resolveMobMaterial(target, localOffset);
            }
        }
        return resolveBlockMaterial(hole.m_9236_(), sample.supportPos(), sample.normal(), sample.position());
    }

    /**
     * Returns the first probed position whose block state passes the check. If every probe fails,
     * it returns the 0.10-deep position, which is also the second probe.
     */
    private static BlockPos resolveSupportBlock(Level level, Vec3 surfacePosition, Vec3 surfaceNormal) {
        Vec3 normal = safeDirection(surfaceNormal, new Vec3(0.0D, 1.0D, 0.0D));
        BlockPos fallback = BlockPos.m_274446_(surfacePosition.m_82546_(normal.m_82490_(0.10D)));
        for (double depth : SUPPORT_BLOCK_PROBE_DEPTHS) {
            BlockPos candidate = BlockPos.m_274446_(surfacePosition.m_82546_(normal.m_82490_(depth)));
            BlockState state = level.m_8055_(candidate);
            if (!state.m_60795_()) {
                return candidate;
            }
        }
        return fallback;
    }

    /**
     * Reads the block model's quads for the face nearest the normal, falling back to the quads
     * with no face. It prefers the first quad whose flag also gates the tint lookup, else the
     * first quad, else the model's particle sprite. A tint of −1 leaves the material white, and
     * other values keep only their RGB bits.
     */
    private static MaterialTexture resolveBlockMaterial(Level level, BlockPos blockPos, Vec3 surfaceNormal, Vec3 surfacePosition) {
        Minecraft minecraft = Minecraft.m_91087_();
        BlockState state = level.m_8055_(blockPos);
        Direction face = Direction.m_122372_((float) surfaceNormal.f_82479_, (float) surfaceNormal.f_82480_, (float) surfaceNormal.f_82481_);
        BakedModel model = minecraft.m_91289_().m_110910_(state);
        ModelData modelData = model.getModelData(level, blockPos, state, ModelData.EMPTY);
        List<BakedQuad> quads = model.getQuads(state, face, RandomSource.m_216335_(state.m_60726_(blockPos)), modelData, null);
        if (quads.isEmpty()) {
            quads = model.getQuads(state, null, RandomSource.m_216335_(state.m_60726_(blockPos)), modelData, null);
        }
        BakedQuad selected = null;
        for (BakedQuad quad : quads) {
            if (selected == null) {
                selected = quad;
            }
            if (quad.m_111304_()) {
                selected = quad;
                break;
            }
        }
        TextureAtlasSprite sprite = selected == null ? model.getParticleIcon(modelData) : selected.m_173410_();
        int tint = 0xFFFFFF;
        if (selected != null && selected.m_111304_()) {
            int resolvedTint = minecraft.m_91298_().m_92577_(state, level, blockPos, selected.m_111305_());
            if (resolvedTint != -1) {
                tint = resolvedTint & 0xFFFFFF;
            }
        }
        int width = Math.max(1, sprite.m_245424_().m_246492_());
        int height = Math.max(1, sprite.m_245424_().m_245330_());
        PixelAnchor anchor = blockPixelAnchor(surfacePosition, face, width, height);
        return MaterialTexture.block(sprite, width, height, anchor.u(), anchor.v(), tint);
    }

    /**
     * Turns a world position into a texel on the face. Y faces map x and z, while X and Z faces
     * use their horizontal axis for U and 1 − y for V. For example, y = 64.25 on a Z face with
     * height 16 gives v = floor(0.75 * 16) = 12.
     */
    private static PixelAnchor blockPixelAnchor(Vec3 position, Direction face, int width, int height) {
        double localX = positiveFraction(position.f_82479_);
        double localY = positiveFraction(position.f_82480_);
        double localZ = positiveFraction(position.f_82481_);
        double u;
        double v;
        switch (face.m_122434_()) {
            case Y -> {
                u = localX;
                v = localZ;
            }
            case X -> {
                u = localZ;
                v = 1.0D - localY;
            }
            case Z -> {
                u = localX;
                v = 1.0D - localY;
            }
            default -> {
                u = localX;
                v = localZ;
            }
        }
        return new PixelAnchor(Mth.m_14107_(u * width), Mth.m_14107_(v * height));
    }

    /**
     * Wraps the target's texture around its body by angle. atan2(x, z) is mapped from [−π, π] to
     * [0, 1], and height is the hit offset's y divided by the entity height. An offset of (0, 0.9,
     * 1) on an entity 1.8 tall with a 64×64 texture gives texel (32, 32). A near-zero height uses
     * 0.5.
     */
    private static MaterialTexture resolveMobMaterial(LivingEntity target, Vec3 localHitOffset) {
        Minecraft minecraft = Minecraft.m_91087_();
        EntityRenderer<? super LivingEntity> renderer = minecraft.m_91290_().m_114382_(target);
        ResourceLocation texture = renderer.m_5478_(target);
        TextureSize size = TEXTURE_SIZE_CACHE.computeIfAbsent(texture, TuskRotationHoleRenderer::readTextureSize);
        double angle = Math.atan2(localHitOffset.f_82479_, localHitOffset.f_82481_);
        double normalizedAngle = angle / (Math.PI * 2.0D) + 0.5D;
        double normalizedHeight = target.m_20206_() <= 1.0E-6F ? 0.5D : Mth.m_14008_(localHitOffset.f_82480_ / target.m_20206_(), 0.0D, 1.0D);
        int baseU = Mth.m_14107_(normalizedAngle * size.width());
        int baseV = Mth.m_14107_(normalizedHeight * size.height());
        return MaterialTexture.entity(texture, size.width(), size.height(), baseU, baseV);
    }

    /**
     * Falls back to 64×64 when the resource is missing or cannot be decoded. Dimensions are kept
     * at least 1 so later division and wrapping are defined.
     */
    private static TextureSize readTextureSize(ResourceLocation texture) {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(texture);
        if (resource.isEmpty()) {
            return new TextureSize(64, 64);
        }
        try (InputStream stream = resource.get().m_215507_(); NativeImage image = NativeImage.m_85058_(stream)) {
            return new TextureSize(Math.max(1, image.m_84982_()), Math.max(1, image.m_85084_()));
        } catch (Exception ignored) {
            return new TextureSize(64, 64);
        }
    }

    /**
     * Fractional part that stays in [0, 1) for negatives too. 2.3 gives 0.3, and −0.25 gives 0.75.
     */
    private static double positiveFraction(double value) {
        return value - Math.floor(value);
    }

    /**
     * Block materials share one render type because their UVs come from the sprite. Entity
     * materials bind their own texture.
     */
    private static RenderType materialRenderType(MaterialTexture material) {
        return material.isBlockMaterial() ? RenderType.m_110466_() : RenderType.m_110473_(material.texture());
    }

    /**
     * Sampling succeeds or fails for a material as a whole, since coordinates are wrapped into
     * range. Probing texel (0, 0) therefore predicts every later sample, and the white-pixel type
     * is chosen for the whole hole when it succeeds.
     */
    private static VertexConsumer selectMaterialConsumer(MultiBufferSource buffers, MaterialTexture material) {
        return buffers.m_6299_(sampleMaterialPixel(material, 0, 0) != null ? RenderType.m_110473_(WHITE_PIXEL) : materialRenderType(material));
    }

    /**
     * Samples the four corner texels in a, b, c, d order: (u0,v0), (u1,v0), (u1,v1) and (u0,v1).
     * If any sample is missing it emits nothing and returns false, so a caller never gets a
     * half-written quad and can draw its textured fallback instead.
     */
    private static boolean renderExactMaterialPixelQuad(
            Matrix4f pose,
            Matrix3f normalMatrix,
            VertexConsumer consumer,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            MaterialTexture material,
            int pixelU0,
            int pixelV0,
            int pixelU1,
            int pixelV1,
            Vec3 faceNormal,
            int packedLight,
            float alpha
    ) {
        SampledColor c00 = sampleMaterialPixel(material, pixelU0, pixelV0);
        SampledColor c10 = sampleMaterialPixel(material, pixelU1, pixelV0);
        SampledColor c11 = sampleMaterialPixel(material, pixelU1, pixelV1);
        SampledColor c01 = sampleMaterialPixel(material, pixelU0, pixelV1);
        if (c00 == null || c10 == null || c11 == null || c01 == null) {
            return false;
        }
        exactMaterialPixelVertex(pose, normalMatrix, consumer, a, c00, material, faceNormal, packedLight, alpha);
        exactMaterialPixelVertex(pose, normalMatrix, consumer, b, c10, material, faceNormal, packedLight, alpha);
        exactMaterialPixelVertex(pose, normalMatrix, consumer, c, c11, material, faceNormal, packedLight, alpha);
        exactMaterialPixelVertex(pose, normalMatrix, consumer, d, c01, material, faceNormal, packedLight, alpha);
        return true;
    }

    /**
     * The sampled colour is scaled by brightness and alpha by the caller's alpha. Block materials
     * get face shade and world light. Entity materials get the maximum packed light plus a
     * brightness computed from the world light, so their darkness is carried in the vertex colour.
     */
    private static void exactMaterialPixelVertex(
            Matrix4f pose,
            Matrix3f normalMatrix,
            VertexConsumer consumer,
            Vec3 point,
            SampledColor sampled,
            MaterialTexture material,
            Vec3 faceNormal,
            int packedLight,
            float alpha
    ) {
        boolean blockMaterial = material.isBlockMaterial();
        float brightness = blockMaterial ? blockFaceShade(faceNormal) : neutralMaterialBrightness(packedLight);
        consumer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(
                        Mth.m_14036_(sampled.red() * brightness, 0.0F, 1.0F),
                        Mth.m_14036_(sampled.green() * brightness, 0.0F, 1.0F),
                        Mth.m_14036_(sampled.blue() * brightness, 0.0F, 1.0F),
                        Mth.m_14036_(sampled.alpha() * alpha, 0.0F, 1.0F)
                )
                .m_7421_(0.5F, 0.5F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(blockMaterial ? packedLight : 0x00F000F0)
                .m_252939_(normalMatrix, (float) faceNormal.f_82479_, (float) faceNormal.f_82480_, (float) faceNormal.f_82481_)
                .m_5752_();
    }

    /**
     * For blocks it reads the sprite's own image file under textures/, not the atlas. Texel
     * coordinates are wrapped in the material's logical size, then scaled to the file's size. A
     * logical width of 16 with a 32-wide file maps x = 3 to floor(3.5 * 32 / 16) = 7. Pixels are
     * stored with red in the low byte and alpha in the high byte.
     */
    private static SampledColor sampleMaterialPixel(MaterialTexture material, int pixelU, int pixelV) {
        ResourceLocation textureFile;
        if (material.isBlockMaterial()) {
            if (material.sprite() == null) {
                return null;
            }
            ResourceLocation spriteName = material.sprite().m_245424_().m_246162_();
            textureFile = ResourceLocation.fromNamespaceAndPath(spriteName.m_135827_(), "textures/" + spriteName.m_135815_() + ".png");
        } else {
            textureFile = material.texture();
        }
        SpritePixelData pixels = SPRITE_PIXEL_CACHE.computeIfAbsent(textureFile, TuskRotationHoleRenderer::readSpritePixels);
        if (!pixels.available()) {
            return null;
        }
        int logicalWidth = Math.max(1, material.width());
        int logicalHeight = Math.max(1, material.height());
        int x = Math.floorMod(material.baseU() + pixelU, logicalWidth);
        int y = Math.floorMod(material.baseV() + pixelV, logicalHeight);
        x = Mth.m_14045_(Mth.m_14143_((x + 0.5F) * pixels.width() / logicalWidth), 0, pixels.width() - 1);
        y = Mth.m_14045_(Mth.m_14143_((y + 0.5F) * pixels.height() / logicalHeight), 0, pixels.height() - 1);
        int abgr = pixels.abgr()[y * pixels.width() + x];
        float sourceAlpha = ((abgr >>> 24) & 255) / 255.0F;
        float sourceBlue = ((abgr >>> 16) & 255) / 255.0F;
        float sourceGreen = ((abgr >>> 8) & 255) / 255.0F;
        float sourceRed = (abgr & 255) / 255.0F;
        return new SampledColor(sourceRed * material.tintRed(), sourceGreen * material.tintGreen(), sourceBlue * material.tintBlue(), sourceAlpha);
    }

    /**
     * Copies the image row by row into an int array indexed y * width + x. MISSING is returned on
     * any failure, and its zero size fails the availability check.
     */
    private static SpritePixelData readSpritePixels(ResourceLocation textureFile) {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(textureFile);
        if (resource.isEmpty()) {
            return SpritePixelData.MISSING;
        }
        try (InputStream stream = resource.get().m_215507_(); NativeImage image = NativeImage.m_85058_(stream)) {
            int width = Math.max(1, image.m_84982_());
            int height = Math.max(1, image.m_85084_());
            int[] abgr = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    abgr[y * width + x] = image.m_84985_(x, y);
                }
            }
            return new SpritePixelData(width, height, abgr);
        } catch (Exception ignored) {
            return SpritePixelData.MISSING;
        }
    }

    /**
     * Gives all four corners the same UV, so the whole quad shows one texel's colour.
     */
    private static void texturedPixelQuad(Matrix4f pose, Matrix3f normalMatrix, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d, MaterialTexture material, int pixelU, int pixelV, Vec3 faceNormal, int packedLight, float alpha) {
        float u = material.u(pixelU);
        float v = material.v(pixelV);
        texturedVertex(pose, normalMatrix, consumer, a, u, v, material, faceNormal, packedLight, alpha);
        texturedVertex(pose, normalMatrix, consumer, b, u, v, material, faceNormal, packedLight, alpha);
        texturedVertex(pose, normalMatrix, consumer, c, u, v, material, faceNormal, packedLight, alpha);
        texturedVertex(pose, normalMatrix, consumer, d, u, v, material, faceNormal, packedLight, alpha);
    }

    /**
     * Corners get texel-centre UVs, with u0/v0 on a and u1/v1 on c. Since callers pass pixel pairs
     * one apart, each quad stretches a single texel step across its area.
     */
    private static void texturedQuad(Matrix4f pose, Matrix3f normalMatrix, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d, MaterialTexture material, int pixelU0, int pixelV0, int pixelU1, int pixelV1, Vec3 faceNormal, int packedLight, float alpha) {
        float u0 = material.u(pixelU0);
        float v0 = material.v(pixelV0);
        float u1 = material.u(pixelU1);
        float v1 = material.v(pixelV1);
        texturedVertex(pose, normalMatrix, consumer, a, u0, v0, material, faceNormal, packedLight, alpha);
        texturedVertex(pose, normalMatrix, consumer, b, u1, v0, material, faceNormal, packedLight, alpha);
        texturedVertex(pose, normalMatrix, consumer, c, u1, v1, material, faceNormal, packedLight, alpha);
        texturedVertex(pose, normalMatrix, consumer, d, u0, v1, material, faceNormal, packedLight, alpha);
    }

    /**
     * Colour is the material tint times brightness, and the texture supplies the detail. Lighting
     * follows the same block and entity split as the exact-pixel vertex.
     */
    private static void texturedVertex(Matrix4f pose, Matrix3f normalMatrix, VertexConsumer consumer, Vec3 point, float u, float v, MaterialTexture material, Vec3 faceNormal, int packedLight, float alpha) {
        boolean blockMaterial = material.isBlockMaterial();
        float brightness = blockMaterial ? blockFaceShade(faceNormal) : neutralMaterialBrightness(packedLight);
        consumer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(
                        material.tintRed() * brightness,
                        material.tintGreen() * brightness,
                        material.tintBlue() * brightness,
                        Mth.m_14036_(alpha, 0.0F, 1.0F)
                )
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(blockMaterial ? packedLight : 0x00F000F0)
                .m_252939_(normalMatrix, (float) faceNormal.f_82479_, (float) faceNormal.f_82480_, (float) faceNormal.f_82481_)
                .m_5752_();
    }

    /**
     * Uses the face direction closest to the normal. Without a loaded level it returns full
     * brightness.
     */
    private static float blockFaceShade(Vec3 faceNormal) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return 1.0F;
        }
        Direction direction = Direction.m_122372_((float) faceNormal.f_82479_, (float) faceNormal.f_82480_, (float) faceNormal.f_82481_);
        return level.m_7717_(direction, true);
    }

    /**
     * Brightness for entity materials, in the range 0.24 to 1, derived from the packed block and
     * sky light. The stronger of the two channels is eased toward 1 − (1 − b)^4 by the gamma
     * option, then mapped to 0.24 + 0.76 × brightness. With gamma 1 and brightness 0.5 the result
     * is 0.24 + 0.76 * 0.9375 ≈ 0.9525. Block light 3 and sky light 15 use index 3 | 240 = 243.
     */
    private static float neutralMaterialBrightness(int worldPackedLight) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return 1.0F;
        }
        long gameTime = level.m_46467_();
        if (level != neutralLightCacheLevel || gameTime != neutralLightCacheTick) {
            neutralLightCacheLevel = level;
            neutralLightCacheTick = gameTime;
            Arrays.fill(NEUTRAL_LIGHT_CACHE, 0.0F);
        }
        int blockLight = Mth.m_14045_(LightTexture.m_109883_(worldPackedLight), 0, 15);
        int skyLight = Mth.m_14045_(LightTexture.m_109894_(worldPackedLight), 0, 15);
        int cacheIndex = blockLight | (skyLight << 4);
        // Cached entries are stored offset by 1 so that 0 means "not computed yet".
        float cached = NEUTRAL_LIGHT_CACHE[cacheIndex];
        if (cached > 0.0F) {
            return cached - 1.0F;
        }

        float blockBrightness = LightTexture.m_234316_(level.m_6042_(), blockLight);
        float skyDarken = level.m_104819_() > 0 ? 1.0F : level.m_104805_(1.0F) * 0.95F + 0.05F;
        float skyBrightness = LightTexture.m_234316_(level.m_6042_(), skyLight) * skyDarken;
        float environmentBrightness = Math.max(blockBrightness, skyBrightness);
        float gamma = Mth.m_14036_(minecraft.f_91066_.m_231927_().m_231551_().floatValue(), 0.0F, 1.0F);
        float inverse = 1.0F - environmentBrightness;
        float gammaBrightness = 1.0F - inverse * inverse * inverse * inverse;
        environmentBrightness = Mth.m_14179_(gamma, environmentBrightness, gammaBrightness);

        float neutralBrightness = Mth.m_14179_(environmentBrightness, 0.24F, 1.0F);
        neutralBrightness = Mth.m_14036_(neutralBrightness, 0.24F, 1.0F);
        NEUTRAL_LIGHT_CACHE[cacheIndex] = neutralBrightness + 1.0F;
        return neutralBrightness;
    }

    /**
     * Rejects null, non-finite components and lengths of 1e-4 or less (squared length 1e-8).
     * Either way a unit vector is returned, so a fallback that is not unit length is normalised
     * too.
     */
    private static Vec3 safeDirection(Vec3 value, Vec3 fallback) {
        if (value == null || !Double.isFinite(value.f_82479_) || !Double.isFinite(value.f_82480_) || !Double.isFinite(value.f_82481_) || value.m_82556_() <= 1.0E-8D) {
            return fallback.m_82541_();
        }
        return value.m_82541_();
    }

    /**
     * Projects up onto the surface plane, or the X axis when the normal is nearly vertical (|y| ≥
     * 0.9). A floor normal (0, 1, 0) gives (1, 0, 0), and a wall normal (1, 0, 0) gives (0, 1, 0).
     */
    private static Vec3 fallbackTangent(Vec3 normal) {
        Vec3 reference = Math.abs(normal.f_82480_) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        return safeDirection(reference.m_82546_(normal.m_82490_(reference.m_82526_(normal))), new Vec3(1.0D, 0.0D, 0.0D));
    }

    /**
     * Deterministic integer mix of two ints into a float from 0 to 1. Equal inputs give equal
     * outputs every frame, which keeps strand phases, widths and chip positions stable.
     */
    private static float hash01(int first, int second) {
        int value = first * 73_244_475 + second * 668_265_261;
        value ^= value >>> 16;
        value *= 73_244_475;
        value ^= value >>> 16;
        return (value & Integer.MAX_VALUE) / 2.147483647E9F;
    }

    /**
     * Emits corners in the order given, with position and colour only, matching the plain colour
     * consumers its callers pass.
     */
    private static void colorQuad(Matrix4f pose, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float red, float green, float blue, float alpha) {
        colorVertex(pose, consumer, a, red, green, blue, alpha);
        colorVertex(pose, consumer, b, red, green, blue, alpha);
        colorVertex(pose, consumer, c, red, green, blue, alpha);
        colorVertex(pose, consumer, d, red, green, blue, alpha);
    }

    private static void colorVertex(Matrix4f pose, VertexConsumer consumer, Vec3 point, float red, float green, float blue, float alpha) {
        consumer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(
                        Mth.m_14036_(red, 0.0F, 1.0F),
                        Mth.m_14036_(green, 0.0F, 1.0F),
                        Mth.m_14036_(blue, 0.0F, 1.0F),
                        Mth.m_14036_(alpha, 0.0F, 1.0F)
                )
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(TuskRotationHoleEntity entity) {
        return EMPTY;
    }

    /**
     * Maps x along right, y along forward and z along the normal. The radiusX arguments therefore
     * span right, and the lengthScale stretch applies along forward.
     */
    private record SurfaceBasis(Vec3 right, Vec3 forward, Vec3 normal) {
        private Vec3 point(float x, float y, float z) {
            return this.right.m_82490_(x).m_82549_(this.forward.m_82490_(y)).m_82549_(this.normal.m_82490_(z));
        }
    }

    /**
     * Centre of a spiral point, plus the unit in-plane radial used to offset the strand's two
     * edges.
     */
    private record GalaxyPoint(Vec3 center, Vec3 radial) {
    }

    private record VortexPoint(Vec3 center, Vec3 radial) {
    }

    private record TextureSize(int width, int height) {
    }

    private record AttachmentRenderState(Vec3 position, Vec3 normal) {
    }

    /**
     * Texel where sampling starts on the material before per-quad offsets are added.
     */
    private record PixelAnchor(int u, int v) {
    }

    /**
     * An image as width, height and row-major ABGR pixels. Only data with positive size and enough
     * pixels counts as available.
     */
    private record SpritePixelData(int width, int height, int[] abgr) {
        private static final SpritePixelData MISSING = new SpritePixelData(0, 0, new int[0]);

        private boolean available() {
            return this.width > 0 && this.height > 0 && this.abgr.length >= this.width * this.height;
        }
    }

    /**
     * Tinted RGB in 0 to 1, with the source alpha left untinted.
     */
    private record SampledColor(float red, float green, float blue, float alpha) {
    }

    /**
     * A non-null sprite marks a block material, while entity materials carry only a texture. width
     * and height form the logical texel grid in which baseU and baseV are wrapped, and the tints
     * multiply every colour drawn from it.
     */
    private record MaterialTexture(ResourceLocation texture, TextureAtlasSprite sprite, int width, int height, int baseU, int baseV, float tintRed, float tintGreen, float tintBlue) {
        private static MaterialTexture block(TextureAtlasSprite sprite, int width, int height, int baseU, int baseV, int tint) {
            // Unpacks an RGB int into 0 to 1 channels. For example, 0x80C040 gives about 0.502,
            // 0.753 and 0.251.
            return new MaterialTexture(sprite.m_247685_(), sprite, width, height, baseU, baseV, ((tint >> 16) & 255) / 255.0F, ((tint >> 8) & 255) / 255.0F, (tint & 255) / 255.0F);
        }

        private static MaterialTexture entity(ResourceLocation texture, int width, int height, int baseU, int baseV) {
            // White tint and a null sprite, so the material is treated as an entity texture
            // everywhere.
            return new MaterialTexture(texture, null, width, height, baseU, baseV, 1.0F, 1.0F, 1.0F);
        }

        private boolean isBlockMaterial() {
            return this.sprite != null;
        }

        /**
         * Wraps the offset into the logical width, then takes the texel centre. For sprites it is
         * rescaled to the 0 to 16 range the sprite lookup takes: width 16, base 15 and offset 3
         * give texel 2 and a logical coordinate of 2.5. Entity textures return (2 + 0.5) / width
         * directly.
         */
        private float u(int pixelOffset) {
            int pixel = Math.floorMod(this.baseU + pixelOffset, this.width);
            if (this.sprite != null) {
                double logicalPixel = (pixel + 0.5D) * 16.0D / (double) this.width;
                return this.sprite.m_118367_(logicalPixel);
            }
            return (pixel + 0.5F) / this.width;
        }

        /**
         * Same wrapping and centre sampling as the U version, using height and baseV.
         */
        private float v(int pixelOffset) {
            int pixel = Math.floorMod(this.baseV + pixelOffset, this.height);
            if (this.sprite != null) {
                double logicalPixel = (pixel + 0.5D) * 16.0D / (double) this.height;
                return this.sprite.m_118393_(logicalPixel);
            }
            return (pixel + 0.5F) / this.height;
        }
    }
}
