/*
 * Captures world-space positions and directions of the chest, shoulder, elbow and palm from the
 * player model as it is being rendered, so effects can be drawn on the posed arm. updateFromModel
 * passes points given in model pixels through the live PoseStack and takes each one relative to a
 * root point 24 pixels down. It rotates the result by a copy of the camera quaternion and adds the
 * interpolated player position. The result is kept in static fields, for one player at a time,
 * only if it is finite and lies near the player. getFresh hands it out while it is at most one
 * game tick old and the player has stayed within 1.5 blocks of where it was taken.
 */
package com.sysaro.mod.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SpinPlayerVfxAnchor {
    /**
     * Hand depth in blocks, four pixels of sixteen, used for both slim and wide arms.
     */
    private static final double ARM_DEPTH_BLOCKS = 0.25D;

    /**
     * State of the single held capture. The score starts at positive infinity and the game time at
     * Long.MIN_VALUE, so after a clear no new capture can count as belonging to the same tick.
     */
    private static UUID capturedPlayer;
    private static Anchor capturedAnchor;
    private static Vec3 capturedPlayerPosition;
    private static double capturedAnchorScore = Double.POSITIVE_INFINITY;
    private static long capturedGameTime = Long.MIN_VALUE;

    private SpinPlayerVfxAnchor() {
    }

    public static void updateFromModel(PoseStack poseStack,
                                       PlayerModel<AbstractClientPlayer> model,
                                       AbstractClientPlayer player,
                                       float partialTick,
                                       boolean slim) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns without touching the held capture when an argument is null or the player is not
        // the one held in the client's f_91074_ field.
        if (poseStack == null || model == null || player == null || minecraft.f_91074_ != player) {
            return;
        }

        ModelPart body = model.f_102810_;
        // Picks f_102811_ when m_5737_ is RIGHT and f_102812_ otherwise; armCenterX below follows
        // the same choice.
        ModelPart arm = player.m_5737_() == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        if (body == null || arm == null) {
            // A missing part drops any capture held for this player rather than leaving a stale
            // one.
            clear(player);
            return;
        }

        Vec3 playerPosition = interpolatedPlayerPosition(player, partialTick);
        // Copy of the camera rotation, applied in partPointWorld to turn render-space offsets into
        // world-oriented ones.
        Quaternionf inverseCamera = new Quaternionf(minecraft.f_91063_.m_109153_().m_253121_());
        // Render-space position of the model root, 24 pixels down on the top-down y axis; every
        // sampled point is measured from here, so the offset of the whole model in the pose stack
        // cancels out.
        Vector3f rootRender = rootPointRender(poseStack, 0.0D, 24.0D, 0.0D);

        Vec3 chest = partPointWorld(poseStack, body, 0.0D, 4.55D, 0.0D, rootRender, playerPosition, inverseCamera);
        // Each direction is the normalized difference of two points one pixel apart, so it carries
        // the part's rotation; up uses dy = -1 because model y grows downward.
        Vec3 bodyRightDir = partDirection(poseStack, body, 0.0D, 4.55D, 0.0D, -1.0D, 0.0D, 0.0D, rootRender, playerPosition, inverseCamera);
        Vec3 bodyForwardDir = partDirection(poseStack, body, 0.0D, 4.55D, 0.0D, 0.0D, 0.0D, -1.0D, rootRender, playerPosition, inverseCamera);
        Vec3 bodyUpDir = partDirection(poseStack, body, 0.0D, 4.55D, 0.0D, 0.0D, -1.0D, 0.0D, rootRender, playerPosition, inverseCamera);

        // Offset of the arm centre from the arm pivot in pixels: 1 for wide arms and 0.5 for slim
        // ones, negative on the right arm.
        double armCenterX = player.m_5737_() == HumanoidArm.RIGHT
                ? (slim ? -0.5D : -1.0D)
                : (slim ? 0.5D : 1.0D);

        // Shoulder, elbow and palm sample the arm 0.55, 4.25 and 9.65 pixels below its pivot.
        Vec3 shoulder = partPointWorld(poseStack, arm, armCenterX, 0.55D, 0.0D, rootRender, playerPosition, inverseCamera);
        Vec3 elbow = partPointWorld(poseStack, arm, armCenterX, 4.25D, 0.0D, rootRender, playerPosition, inverseCamera);
        Vec3 palm = partPointWorld(poseStack, arm, armCenterX, 9.65D, 0.0D, rootRender, playerPosition, inverseCamera);

        // Out runs down the arm (+y in the model), across along -x and depth along -z; after
        // posing they need not be exactly orthogonal, hence orthonormalizePalm.
        Vec3 palmOut = partDirection(poseStack, arm, armCenterX, 9.65D, 0.0D, 0.0D, 1.0D, 0.0D, rootRender, playerPosition, inverseCamera);
        Vec3 palmAcross = partDirection(poseStack, arm, armCenterX, 9.65D, 0.0D, -1.0D, 0.0D, 0.0D, rootRender, playerPosition, inverseCamera);
        Vec3 palmDepth = partDirection(poseStack, arm, armCenterX, 9.65D, 0.0D, 0.0D, 0.0D, -1.0D, rootRender, playerPosition, inverseCamera);

        HandBasis basis = orthonormalizePalm(palmOut, palmAcross, palmDepth);

        // Example: a slim arm is 3/16 = 0.1875 wide, so handScale = sqrt(0.1875 * 0.25) ≈ 0.2165;
        // a wide arm gives sqrt(0.25 * 0.25) = 0.25.
        double handWidth = (slim ? 3.0D : 4.0D) / 16.0D;
        double handDepth = ARM_DEPTH_BLOCKS;
        double handScale = Math.sqrt(handWidth * handDepth);

        Anchor anchor = new Anchor(
                chest,
                shoulder,
                elbow,
                palm,
                safeNormalize(bodyForwardDir, basis.depth),
                safeNormalize(bodyRightDir, basis.across),
                safeNormalize(bodyUpDir, new Vec3(0.0D, 1.0D, 0.0D)),
                basis.out,
                basis.across,
                basis.depth,
                handWidth,
                handDepth,
                handScale
        );

        // A capture that is not finite, or that has a sampled point outside the envelope around
        // the player, leaves the previous capture unchanged.
        if (!anchor.isFinite() || !anchorMatchesPlayer(anchor, playerPosition, player)) {
            return;
        }

        // The game time of the player's level marks which tick a capture belongs to.
        long gameTime = player.m_9236_().m_46467_();
        double score = anchorScore(anchor, playerPosition, player);
        // Within one tick, keep the earlier capture unless the new one scores clearly better.
        if (capturedPlayer != null
                && capturedPlayer.equals(player.m_20148_())
                && capturedGameTime == gameTime
                && score > capturedAnchorScore + 0.015D) {
            return;
        }

        // Otherwise the new capture replaces the old one: another player, a new tick, or a score
        // at most 0.015 above the held one. Example: with 0.010 held, a new 0.020 replaces it
        // (0.020 ≤ 0.025), while a new 0.030 is dropped.
        capturedPlayer = player.m_20148_();
        capturedAnchor = anchor;
        capturedPlayerPosition = playerPosition;
        capturedAnchorScore = score;
        capturedGameTime = gameTime;
    }

    public static Anchor getFresh(AbstractClientPlayer player) {
        // Returns null when nothing is held or the capture belongs to another player, and that
        // case leaves the capture in place.
        if (player == null || capturedAnchor == null || capturedPlayer == null || !capturedPlayer.equals(player.m_20148_())) {
            return null;
        }

        // A capture is stale if more than one game tick has passed, if the player has moved more
        // than 1.5 blocks (squared distance 2.25), or if the anchor no longer fits the envelope
        // around the current position. A stale capture is cleared, so later calls return null at
        // once.
        if (player.m_9236_().m_46467_() - capturedGameTime > 1L
                || capturedPlayerPosition == null
                || player.m_20182_().m_82557_(capturedPlayerPosition) > 2.25D
                || !anchorMatchesPlayer(capturedAnchor, player.m_20182_(), player)) {
            clear(player);
            return null;
        }
        return capturedAnchor;
    }

    /**
     * Resets every field to its initial value, including the score and game-time sentinels.
     */
    public static void clear() {
        capturedPlayer = null;
        capturedAnchor = null;
        capturedPlayerPosition = null;
        capturedAnchorScore = Double.POSITIVE_INFINITY;
        capturedGameTime = Long.MIN_VALUE;
    }

    private static void clear(AbstractClientPlayer player) {
        // Clears only when this player owns the held capture, so one player's failed update cannot
        // erase another player's capture.
        if (player != null && player.m_20148_().equals(capturedPlayer)) {
            clear();
        }
    }

    /**
     * Transforms a pixel point by the current top pose with no part transform, giving the model
     * root in render space.
     */
    private static Vector3f rootPointRender(PoseStack poseStack,
                                            double x,
                                            double yTopDown,
                                            double z) {
        return poseStack.m_85850_().m_252922_().transformPosition(
                (float) (x / 16.0D),
                (float) (yTopDown / 16.0D),
                (float) (z / 16.0D),
                new Vector3f()
        );
    }

    // Maps a model-space point (in pixels) of the part into world space, relative to the rendered feet.
    private static Vec3 partPointWorld(PoseStack poseStack,
                                       ModelPart part,
                                       double x,
                                       double yTopDown,
                                       double z,
                                       Vector3f rootRender,
                                       Vec3 playerPosition,
                                       Quaternionf inverseCamera) {
        // The part transform goes on a pushed pose that is popped in finally, so the caller's
        // stack is left as it was, even on an exception, and every sample starts from the same
        // pose.
        poseStack.m_85836_();
        try {
            part.m_104299_(poseStack);
            Vector3f rendered = poseStack.m_85850_().m_252922_().transformPosition(
                    (float) (x / 16.0D),
                    (float) (yTopDown / 16.0D),
                    (float) (z / 16.0D),
                    new Vector3f()
            );
            // Subtracting the root and rotating by the camera copy gives a world-oriented offset,
            // which is then added to the interpolated position.
            rendered.sub(rootRender);
            inverseCamera.transform(rendered);

            return playerPosition.m_82520_(rendered.x(), rendered.y(), rendered.z());
        } finally {
            poseStack.m_85849_();
        }
    }

    private static Vec3 partDirection(PoseStack poseStack,
                                      ModelPart part,
                                      double x,
                                      double yTopDown,
                                      double z,
                                      double dx,
                                      double dy,
                                      double dz,
                                      Vector3f rootRender,
                                      Vec3 playerPosition,
                                      Quaternionf inverseCamera) {
        // Both ends go through partPointWorld, so each direction applies the part transform twice.
        // A zero or non-finite difference becomes (0, 1, 0), because the ZERO fallback also fails
        // in safeNormalize.
        Vec3 origin = partPointWorld(poseStack, part, x, yTopDown, z, rootRender, playerPosition, inverseCamera);
        Vec3 tip = partPointWorld(poseStack, part, x + dx, yTopDown + dy, z + dz, rootRender, playerPosition, inverseCamera);
        return safeNormalize(tip.m_82546_(origin), Vec3.f_82478_);
    }

    private static Vec3 interpolatedPlayerPosition(AbstractClientPlayer player, float partialTick) {
        // partialTick is clamped to [0, 1], so each coordinate stays between its previous-tick
        // value and its current one.
        float delta = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        return new Vec3(
                Mth.m_14139_(delta, player.f_19854_, player.m_20185_()),
                Mth.m_14139_(delta, player.f_19855_, player.m_20186_()),
                Mth.m_14139_(delta, player.f_19856_, player.m_20189_())
        );
    }

    private static boolean anchorMatchesPlayer(Anchor anchor,
                                               Vec3 playerPosition,
                                               AbstractClientPlayer player) {
        if (anchor == null || playerPosition == null || player == null) {
            return false;
        }

        // The size is floored at 0.6 wide and 1.8 tall. Example: at width 0.6 the radius is
        // max(1.65, 1.53) = 1.65 blocks, and at height 1.8 the upward margin is max(2.35, 2.43) =
        // 2.43 blocks, with 0.8 allowed below.
        double width = Math.max(0.6D, player.m_20205_());
        double height = Math.max(1.8D, player.m_20206_());
        double horizontalRadius = Math.max(1.65D, width * 2.55D);
        double downMargin = 0.8D;
        double upMargin = Math.max(2.35D, height * 1.35D);

        return pointInsidePlayerEnvelope(anchor.chest, playerPosition, horizontalRadius, downMargin, upMargin)
                && pointInsidePlayerEnvelope(anchor.shoulder, playerPosition, horizontalRadius, downMargin, upMargin)
                && pointInsidePlayerEnvelope(anchor.elbow, playerPosition, horizontalRadius, downMargin, upMargin)
                && pointInsidePlayerEnvelope(anchor.palm, playerPosition, horizontalRadius, downMargin, upMargin);
    }

    // Lower is better; uses squared distances.
    private static double anchorScore(Anchor anchor,
                                      Vec3 playerPosition,
                                      AbstractClientPlayer player) {
        // The expected chest height is 0.62 of the player's height (floored at 1) above the
        // position; height 1.8 gives 1.116 blocks. The shoulder-to-chest and elbow-to-palm spreads
        // add small weighted penalties.
        double expectedChestHeight = playerPosition.f_82480_ + Math.max(1.0D, player.m_20206_()) * 0.62D;
        Vec3 expectedChest = new Vec3(playerPosition.f_82479_, expectedChestHeight, playerPosition.f_82481_);
        return anchor.chest.m_82557_(expectedChest)
                + anchor.shoulder.m_82557_(anchor.chest) * 0.025D
                + anchor.palm.m_82557_(anchor.elbow) * 0.01D;
    }

    private static boolean pointInsidePlayerEnvelope(Vec3 point,
                                                     Vec3 playerPosition,
                                                     double horizontalRadius,
                                                     double downMargin,
                                                     double upMargin) {
        // A non-finite point fails. The rest is a vertical cylinder test: squared horizontal
        // distance against the squared radius, and a vertical band from -downMargin to +upMargin.
        if (!isFinite(point)) {
            return false;
        }
        double dx = point.f_82479_ - playerPosition.f_82479_;
        double dz = point.f_82481_ - playerPosition.f_82481_;
        double dy = point.f_82480_ - playerPosition.f_82480_;
        return dx * dx + dz * dz <= horizontalRadius * horizontalRadius
                && dy >= -downMargin
                && dy <= upMargin;
    }

    // Gram-Schmidt over the palm hints, with cross-product fallbacks for degenerate input.
    private static HandBasis orthonormalizePalm(Vec3 palmOut,
                                                Vec3 palmAcross,
                                                Vec3 palmDepth) {
        // Out falls back to (0, -1, 0). Across loses its component along out and falls back to out
        // × depth hint.
        Vec3 out = safeNormalize(palmOut, new Vec3(0.0D, -1.0D, 0.0D));
        Vec3 across = palmAcross.m_82546_(out.m_82490_(palmAcross.m_82526_(out)));
        across = safeNormalize(across, out.m_82537_(palmDepth));
        // Depth loses its components along out and across and falls back to across × out. Across
        // is then rebuilt as out × depth, so it ends at right angles to both even when earlier
        // steps used fallbacks.
        Vec3 depth = palmDepth.m_82546_(out.m_82490_(palmDepth.m_82526_(out)))
                .m_82546_(across.m_82490_(palmDepth.m_82526_(across)));
        depth = safeNormalize(depth, across.m_82537_(out));
        across = safeNormalize(out.m_82537_(depth), across);
        return new HandBasis(out, across, depth);
    }

    private static Vec3 safeNormalize(Vec3 value, Vec3 fallback) {
        // Vectors with squared length at or below 1e-8 (length 1e-4) count as degenerate. If the
        // fallback is degenerate too, the result is (0, 1, 0), so the result is never zero or NaN.
        if (isFinite(value) && value.m_82556_() > 1.0E-8D) {
            return value.m_82541_();
        }
        if (isFinite(fallback) && fallback.m_82556_() > 1.0E-8D) {
            return fallback.m_82541_();
        }
        return new Vec3(0.0D, 1.0D, 0.0D);
    }

    private static boolean isFinite(Vec3 value) {
        // A null vector counts as not finite.
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * A captured pose: four world-space points, body and palm direction vectors, and hand size in
     * blocks.
     */
    public record Anchor(
            Vec3 chest,
            Vec3 shoulder,
            Vec3 elbow,
            Vec3 palm,
            Vec3 bodyForward,
            Vec3 bodyRight,
            Vec3 bodyUp,
            Vec3 palmOut,
            Vec3 palmAcross,
            Vec3 palmDepth,
            double handWidth,
            double handDepth,
            double handScale
    ) {
        /**
         * Checked before a capture is stored, and it also requires a positive handScale.
         */
        private boolean isFinite() {
            return SpinPlayerVfxAnchor.isFinite(chest)
                    && SpinPlayerVfxAnchor.isFinite(shoulder)
                    && SpinPlayerVfxAnchor.isFinite(elbow)
                    && SpinPlayerVfxAnchor.isFinite(palm)
                    && SpinPlayerVfxAnchor.isFinite(bodyForward)
                    && SpinPlayerVfxAnchor.isFinite(bodyRight)
                    && SpinPlayerVfxAnchor.isFinite(bodyUp)
                    && SpinPlayerVfxAnchor.isFinite(palmOut)
                    && SpinPlayerVfxAnchor.isFinite(palmAcross)
                    && SpinPlayerVfxAnchor.isFinite(palmDepth)
                    && Double.isFinite(handWidth)
                    && Double.isFinite(handDepth)
                    && Double.isFinite(handScale)
                    && handScale > 0.0D;
        }
    }

    /**
     * Palm axes as returned by orthonormalizePalm.
     */
    private record HandBasis(Vec3 out, Vec3 across, Vec3 depth) {
    }
}
