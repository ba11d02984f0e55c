/*
 * Records, while a player is being rendered, world-space anchor points on a client player's model:
 * two palm points, two arm midpoints with normals, and two head-side points with normals. capture
 * reads the live PoseStack and entity pose, maps each model part's matrix back to world
 * coordinates through RenderFrame and PartTransform, and stores the result per player UUID with
 * the tick it was taken. getFresh, getFreshArmMidpoint and getFreshRelease hand out only entries
 * that are recent and still near the player, and drop expired ones as they read them.
 * freezeForRelease copies the current fresh palms into a separate map that outlives the normal
 * capture window, while pruneStale and clear keep all three static maps bounded.
 */
package com.sysaro.mod.client.animation;

import com.sysaro.mod.client.effect.SpinRightArmVfxRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class TuskAct1PalmAnchor {
    /**
     * Offsets in model pixels, divided by 16 in PartTransform.point, from the arm part's origin to
     * the sphere centre; 7.55 pixels becomes 0.471875 units.
     */
    private static final double SPHERE_CENTER_Y_PIXELS = 7.55D;
    private static final double SPHERE_CENTER_Z_PIXELS = 0.25D;
    /**
     * Head-side offsets in pixels; X is negated for the right side, so the two head points sit
     * 4.05 pixels either side of the head part's origin, 4 pixels along negative Y.
     */
    private static final double HEAD_SIDE_X_PIXELS = 4.05D;
    private static final double HEAD_SIDE_Y_PIXELS = -4.0D;
    /**
     * All three maps are static, unsynchronised and keyed by player UUID; an entry lives until a
     * reader finds it stale, pruneStale drops it after 20 ticks, or clear wipes it.
     */
    private static final Map<UUID, Capture> CAPTURES = new HashMap<>();
    private static final Map<UUID, ArmMidpointCapture> ARM_MIDPOINT_CAPTURES = new HashMap<>();
    private static final Map<UUID, Release> RELEASES = new HashMap<>();

    private TuskAct1PalmAnchor() {
    }

    /**
     * Needs the PoseStack in the state the player model's parts are drawn from, and entityPose as
     * the matrix of the entity's origin in that same render space; it returns silently for
     * non-player entities, non-PlayerModel models, a null stack, or a null or singular pose.
     */
    public static void capture(LivingEntity entity, EntityModel<?> model, PoseStack poseStack, float partialTick,
                               Matrix4f entityPose, Vec3 entityWorld) {
        if (!(entity instanceof AbstractClientPlayer player) || !(model instanceof PlayerModel<?> playerModel) || poseStack == null) {
            return;
        }
        // A caller-supplied world position wins; otherwise the position is interpolated by
        // partialTick so it matches the frame being drawn.
        Vec3 entityPosition = entityWorld != null ? entityWorld : interpolatedPlayerPosition(player, partialTick);
        RenderFrame renderFrame = RenderFrame.create(entityPose, entityPosition);
        if (renderFrame == null) {
            return;
        }
        // Slim models shift the palm sphere half as far sideways: -0.5 instead of -1.0 pixels for
        // the right arm, mirrored for the left.
        boolean slim = "slim".equals(player.m_108564_());
        double rightSphereX = slim ? -0.5D : -1.0D;
        double leftSphereX = slim ? 0.5D : 1.0D;
        // Each part is transformed on a pushed stack entry that is popped again, so the caller's
        // stack is left as it was after these three calls.
        PartTransform right = capturePartTransform(poseStack, playerModel.f_102811_, renderFrame);
        PartTransform left = capturePartTransform(poseStack, playerModel.f_102812_, renderFrame);
        PartTransform head = capturePartTransform(poseStack, playerModel.f_102808_, renderFrame);
        Vec3 rightPalm = right.point(rightSphereX, SPHERE_CENTER_Y_PIXELS, SPHERE_CENTER_Z_PIXELS);
        Vec3 leftPalm = left.point(leftSphereX, SPHERE_CENTER_Y_PIXELS, SPHERE_CENTER_Z_PIXELS);
        SpinRightArmVfxRenderer.ArmMidpointAnchor rightArmMidpoint =
                SpinRightArmVfxRenderer.captureArmMidpoint(poseStack, playerModel, player, HumanoidArm.RIGHT, slim, partialTick);
        SpinRightArmVfxRenderer.ArmMidpointAnchor leftArmMidpoint =
                SpinRightArmVfxRenderer.captureArmMidpoint(poseStack, playerModel, player, HumanoidArm.LEFT, slim, partialTick);
        // A missing arm midpoint becomes Vec3.f_82478_, which the validity checks below then judge
        // like any other point.
        Vec3 rightArmMidpointPoint = rightArmMidpoint == null
                ? Vec3.f_82478_
                : renderFrame.toWorldPoint(rightArmMidpoint.renderPosition());
        Vec3 rightArmMidpointNormal = rightArmMidpoint == null
                ? Vec3.f_82478_
                : renderFrame.toWorldDirection(rightArmMidpoint.renderNormal());
        Vec3 leftArmMidpointPoint = leftArmMidpoint == null
                ? Vec3.f_82478_
                : renderFrame.toWorldPoint(leftArmMidpoint.renderPosition());
        Vec3 leftArmMidpointNormal = leftArmMidpoint == null
                ? Vec3.f_82478_
                : renderFrame.toWorldDirection(leftArmMidpoint.renderNormal());
        Vec3 rightHead = head.point(-HEAD_SIDE_X_PIXELS, HEAD_SIDE_Y_PIXELS, 0.0D);
        Vec3 leftHead = head.point(HEAD_SIDE_X_PIXELS, HEAD_SIDE_Y_PIXELS, 0.0D);
        Vec3 rightHeadNormal = head.direction(-1.0D, 0.0D, 0.0D);
        Vec3 leftHeadNormal = head.direction(1.0D, 0.0D, 0.0D);
        // The tick read here stamps every entry written by this call and drives the expiry windows
        // in the readers.
        long now = player.m_9236_().m_46467_();
        // Arm midpoints are stored on their own when both sides are valid, so getFreshArmMidpoint
        // can still answer on frames where the palms or head points fail.
        if (validPalm(rightArmMidpointPoint, entityPosition) && validDirection(rightArmMidpointNormal)
                && validPalm(leftArmMidpointPoint, entityPosition) && validDirection(leftArmMidpointNormal)) {
            ARM_MIDPOINT_CAPTURES.put(player.m_20148_(), new ArmMidpointCapture(
                    new ArmMidpoint(rightArmMidpointPoint, rightArmMidpointNormal),
                    new ArmMidpoint(leftArmMidpointPoint, leftArmMidpointNormal),
                    entityPosition,
                    now
            ));
        }
        Capture previous = CAPTURES.get(player.m_20148_());
        // Fall back to the previous palms for a few ticks when this frame's capture is invalid
        Palms fresh = validPalm(rightPalm, entityPosition)
                && validPalm(leftPalm, entityPosition)
                && validPalm(rightArmMidpointPoint, entityPosition)
                && validPalm(leftArmMidpointPoint, entityPosition)
                && validDirection(rightArmMidpointNormal)
                && validDirection(leftArmMidpointNormal)
                && validPalm(rightHead, entityPosition)
                && validPalm(leftHead, entityPosition)
                && validDirection(rightHeadNormal)
                && validDirection(leftHeadNormal)
                ? new Palms(
                        rightPalm,
                        leftPalm,
                        rightArmMidpointPoint,
                        rightArmMidpointNormal,
                        leftArmMidpointPoint,
                        leftArmMidpointNormal,
                        rightHead,
                        rightHeadNormal,
                        leftHead,
                        leftHeadNormal
                )
                : previous == null || now - previous.gameTime > 3L ? null : previous.palms;
        // A reused Palms keeps the tick of the frame that really produced it (the identity check
        // only matches the fallback branch), so the fallback cannot extend itself: palms captured
        // at tick 100 are reused through tick 103, and at tick 104 the gap of 4 exceeds 3 and null
        // is stored. Stored null palms get the current tick.
        CAPTURES.put(player.m_20148_(), new Capture(fresh, entityPosition,
                fresh != null && previous != null && fresh == previous.palms ? previous.gameTime : now));
        // Pruning runs only here, so old entries are swept from the maps only while some player is
        // still being captured.
        pruneStale(now);
    }

    /**
     * Takes only a capture that getFreshCapture accepts, then re-checks every point against the
     * player's current position, because the player may have moved since the capturing frame; any
     * single failure gives null for the whole set.
     */
    public static Palms getFresh(AbstractClientPlayer player) {
        Capture capture = getFreshCapture(player);
        if (capture == null || capture.palms == null
                || !validPalm(capture.palms.right, player.m_20182_())
                || !validPalm(capture.palms.left, player.m_20182_())
                || !validPalm(capture.palms.rightArmMidpoint, player.m_20182_())
                || !validDirection(capture.palms.rightArmMidpointNormal)
                || !validPalm(capture.palms.leftArmMidpoint, player.m_20182_())
                || !validDirection(capture.palms.leftArmMidpointNormal)
                || !validPalm(capture.palms.rightHead, player.m_20182_())
                || !validPalm(capture.palms.leftHead, player.m_20182_())
                || !validDirection(capture.palms.rightHeadNormal)
                || !validDirection(capture.palms.leftHeadNormal)) {
            return null;
        }
        return capture.palms;
    }

    /**
     * Uses a tighter window than the palms: the entry is dropped once it is more than 2 ticks old
     * or once the player's m_82557_ value from the captured position exceeds 4.0.
     */
    public static ArmMidpoint getFreshArmMidpoint(AbstractClientPlayer player, boolean rightArm) {
        if (player == null) {
            return null;
        }
        ArmMidpointCapture capture = ARM_MIDPOINT_CAPTURES.get(player.m_20148_());
        if (capture == null
                || player.m_9236_().m_46467_() - capture.gameTime > 2L
                || player.m_20182_().m_82557_(capture.playerPosition) > 4.0D) {
            ARM_MIDPOINT_CAPTURES.remove(player.m_20148_());
            return null;
        }
        // Only the requested side is re-validated here, so one side can be returned even if the
        // other no longer passes.
        ArmMidpoint midpoint = rightArm ? capture.right : capture.left;
        return midpoint == null || !validPalm(midpoint.position, player.m_20182_()) || !validDirection(midpoint.normal)
                ? null
                : midpoint;
    }

    /**
     * Snapshots whatever getFresh returns into RELEASES with the current tick; a null player or no
     * fresh palms stores nothing and returns null, leaving any earlier release in place.
     */
    public static Palms freezeForRelease(AbstractClientPlayer player) {
        Palms palms = getFresh(player);
        if (player == null || palms == null) {
            return null;
        }
        RELEASES.put(player.m_20148_(), new Release(palms, player.m_9236_().m_46467_()));
        return palms;
    }

    /**
     * A frozen release stays usable for up to 6 ticks, twice the capture window, and has no
     * movement check beyond each point's 9.0 limit against the current position; an expired or
     * invalid entry is removed on read.
     */
    public static Palms getFreshRelease(AbstractClientPlayer player) {
        if (player == null) {
            return null;
        }
        Release release = RELEASES.get(player.m_20148_());
        if (release == null
                || player.m_9236_().m_46467_() - release.gameTime > 6L
                || !validPalm(release.palms.right, player.m_20182_())
                || !validPalm(release.palms.left, player.m_20182_())
                || !validPalm(release.palms.rightArmMidpoint, player.m_20182_())
                || !validDirection(release.palms.rightArmMidpointNormal)
                || !validPalm(release.palms.leftArmMidpoint, player.m_20182_())
                || !validDirection(release.palms.leftArmMidpointNormal)
                || !validPalm(release.palms.rightHead, player.m_20182_())
                || !validPalm(release.palms.leftHead, player.m_20182_())
                || !validDirection(release.palms.rightHeadNormal)
                || !validDirection(release.palms.leftHeadNormal)) {
            RELEASES.remove(player.m_20148_());
            return null;
        }
        return release.palms;
    }

    /**
     * Shared gate for getFresh: an entry more than 3 ticks old, or with an m_82557_ value above
     * 4.0 from the captured player position, is removed and null is returned.
     */
    private static Capture getFreshCapture(AbstractClientPlayer player) {
        if (player == null) {
            return null;
        }
        Capture capture = CAPTURES.get(player.m_20148_());
        if (capture == null
                || player.m_9236_().m_46467_() - capture.gameTime > 3L
                || player.m_20182_().m_82557_(capture.playerPosition) > 4.0D) {
            CAPTURES.remove(player.m_20148_());
            return null;
        }
        return capture;
    }

    /**
     * Empties all three maps at once; unlike pruneStale it ignores the age of the entries.
     */
    public static void clear() {
        CAPTURES.clear();
        ARM_MIDPOINT_CAPTURES.clear();
        RELEASES.clear();
    }

    /**
     * Drops any player's entries more than 20 ticks older than now, so the maps stay bounded once
     * players stop being rendered; this window is longer than every read window, so readers
     * already reject such entries.
     */
    private static void pruneStale(long now) {
        Iterator<Map.Entry<UUID, Capture>> iterator = CAPTURES.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue().gameTime > 20L) {
                iterator.remove();
            }
        }
        Iterator<Map.Entry<UUID, ArmMidpointCapture>> midpointIterator = ARM_MIDPOINT_CAPTURES.entrySet().iterator();
        while (midpointIterator.hasNext()) {
            if (now - midpointIterator.next().getValue().gameTime > 20L) {
                midpointIterator.remove();
            }
        }
        Iterator<Map.Entry<UUID, Release>> releaseIterator = RELEASES.entrySet().iterator();
        while (releaseIterator.hasNext()) {
            if (now - releaseIterator.next().getValue().gameTime > 20L) {
                releaseIterator.remove();
            }
        }
    }

    /**
     * Applies the part's own transform on a pushed stack entry and copies the resulting pose
     * matrix before the pop in finally; the finally keeps the stack balanced even if the part
     * transform throws, and the copy keeps the returned matrix apart from the entry that the pop
     * discards.
     */
    private static PartTransform capturePartTransform(PoseStack poseStack, ModelPart part, RenderFrame renderFrame) {
        poseStack.m_85836_();
        try {
            part.m_104299_(poseStack);
            return new PartTransform(new Matrix4f(poseStack.m_85850_().m_252922_()), renderFrame);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Clamps partialTick to 0..1 and blends each axis from the f_19854_, f_19855_ and f_19856_
     * fields toward the current coordinate; at 0.5, a stored 10 and a current 11 on one axis give
     * 10.5.
     */
    private static Vec3 interpolatedPlayerPosition(AbstractClientPlayer player, float partialTick) {
        float alpha = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        return new Vec3(
                Mth.m_14139_(alpha, player.f_19854_, player.m_20185_()),
                Mth.m_14139_(alpha, player.f_19855_, player.m_20186_()),
                Mth.m_14139_(alpha, player.f_19856_, player.m_20189_())
        );
    }

    private static boolean finite(Vector3f vector) {
        return vector != null && Float.isFinite(vector.x) && Float.isFinite(vector.y) && Float.isFinite(vector.z);
    }

    /**
     * A point is valid when all components are finite and its m_82557_ value from the player
     * position is at most 9.0; points that land far from the player are rejected.
     */
    private static boolean validPalm(Vec3 palm, Vec3 playerPosition) {
        return palm != null
                && Double.isFinite(palm.f_82479_)
                && Double.isFinite(palm.f_82480_)
                && Double.isFinite(palm.f_82481_)
                && palm.m_82557_(playerPosition) <= 9.0D;
    }

    /**
     * Directions need finite components and an m_82556_ value above 1.0E-6, so a near-zero vector
     * is rejected.
     */
    private static boolean validDirection(Vec3 direction) {
        return direction != null
                && Double.isFinite(direction.f_82479_)
                && Double.isFinite(direction.f_82480_)
                && Double.isFinite(direction.f_82481_)
                && direction.m_82556_() > 1.0E-6D;
    }

    public record ArmMidpoint(Vec3 position, Vec3 normal) {
    }

    /**
     * Ten values read as one set: both palm points, each arm midpoint with its normal, and each
     * head-side point with its normal; the readers accept the set only when every member passes.
     */
    public record Palms(Vec3 right, Vec3 left,
                        Vec3 rightArmMidpoint, Vec3 rightArmMidpointNormal,
                        Vec3 leftArmMidpoint, Vec3 leftArmMidpointNormal,
                        Vec3 rightHead, Vec3 rightHeadNormal,
                        Vec3 leftHead, Vec3 leftHeadNormal) {
    }

    /**
     * gameTime is the tick of the last real capture when the palms were reused, not the tick of
     * this write.
     */
    private record Capture(Palms palms, Vec3 playerPosition, long gameTime) {
    }

    private record ArmMidpointCapture(ArmMidpoint right, ArmMidpoint left, Vec3 playerPosition, long gameTime) {
    }

    private record Release(Palms palms, long gameTime) {
    }

    // Maps render-space points and directions back into world space relative to the entity's position
    private record RenderFrame(Vector3f entityRenderOrigin, Matrix3f renderToWorldDirection, Vec3 entityWorldPosition) {
        /**
         * Applies entityPose to the origin to get the entity's render-space position, and inverts
         * the pose's 3x3 part to turn render-space offsets back into world axes; a null argument,
         * or a determinant that is non-finite or within 1.0E-8 of zero, yields null, and capture
         * then skips the frame.
         */
        private static RenderFrame create(Matrix4f entityPose, Vec3 entityWorldPosition) {
            if (entityPose == null || entityWorldPosition == null) {
                return null;
            }
            Vector3f origin = new Vector3f(0.0F, 0.0F, 0.0F);
            entityPose.transformPosition(origin);
            Matrix3f directionTransform = new Matrix3f(entityPose);
            float determinant = directionTransform.determinant();
            if (!Float.isFinite(determinant) || Math.abs(determinant) <= 1.0E-8F) {
                return null;
            }
            directionTransform.invert();
            return new RenderFrame(origin, directionTransform, entityWorldPosition);
        }

        /**
         * Undoes the pose: subtract the render-space origin, apply the inverted 3x3, then add the
         * entity's world position; a null input or a non-finite result gives Vec3.f_82478_.
         */
        private Vec3 toWorldPoint(Vec3 renderPoint) {
            if (renderPoint == null) {
                return Vec3.f_82478_;
            }
            Vector3f local = new Vector3f(
                    (float) renderPoint.f_82479_ - entityRenderOrigin.x,
                    (float) renderPoint.f_82480_ - entityRenderOrigin.y,
                    (float) renderPoint.f_82481_ - entityRenderOrigin.z
            );
            renderToWorldDirection.transform(local);
            if (!finite(local)) {
                return Vec3.f_82478_;
            }
            return entityWorldPosition.m_82520_(local.x, local.y, local.z);
        }

        /**
         * Directions skip the origin subtraction because translation does not affect them; the
         * result is normalised to unit length so scale in the pose does not change it, and a
         * squared length at or below 1.0E-8 gives Vec3.f_82478_.
         */
        private Vec3 toWorldDirection(Vec3 renderDirection) {
            if (renderDirection == null) {
                return Vec3.f_82478_;
            }
            Vector3f local = new Vector3f((float) renderDirection.f_82479_, (float) renderDirection.f_82480_, (float) renderDirection.f_82481_);
            renderToWorldDirection.transform(local);
            if (!finite(local) || local.lengthSquared() <= 1.0E-8F) {
                return Vec3.f_82478_;
            }
            local.normalize();
            return new Vec3(local.x, local.y, local.z);
        }
    }

    private record PartTransform(Matrix4f pose, RenderFrame renderFrame) {
        /**
         * Pixel offsets are divided by 16 before the part pose is applied, so (-1, 7.55, 0.25)
         * becomes (-0.0625, 0.471875, 0.015625) in the part's space.
         */
        private Vec3 point(double pixelX, double pixelY, double pixelZ) {
            Vector3f local = new Vector3f((float) (pixelX / 16.0D), (float) (pixelY / 16.0D), (float) (pixelZ / 16.0D));
            pose.transformPosition(local);
            return renderFrame.toWorldPoint(new Vec3(local.x, local.y, local.z));
        }

        /**
         * Takes unit axes in the part's space, not pixels; transformDirection ignores the part's
         * translation before RenderFrame maps the result into world space.
         */
        private Vec3 direction(double localX, double localY, double localZ) {
            Vector3f local = new Vector3f((float) localX, (float) localY, (float) localZ);
            pose.transformDirection(local);
            return renderFrame.toWorldDirection(new Vec3(local.x, local.y, local.z));
        }
    }
}
