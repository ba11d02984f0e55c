/*
 * Overrides the humanoid model pose, during rendering, of a player who controls a horse and counts
 * as a Spin user. apply first captures the pivot and rotation of each part it will touch into a
 * Snapshot. It then lowers the upper body and turns head, arms and body about a waist point by the
 * view yaw and lean. It aims the left arm at a neck segment, sets a fixed leg pose and copies the
 * results onto the PlayerModel layer parts. The caller restores the Snapshot afterwards.
 * resolveRenderedRootYaw supplies the horse's interpolated body yaw as the root yaw under matching
 * conditions.
 */
package com.sysaro.mod.client.animation;

import com.sysaro.mod.client.spin.SpinHorseClientController;
import com.sysaro.mod.client.spin.SpinPlayerPresentationData;
import com.sysaro.mod.spin.SpinMountedRiderPoseMath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;

/**
 * Poses the humanoid model of a Spin user riding a horse: the upper body follows
 * the rendered horse body yaw, the legs sit fixed in the saddle and the left hand
 * grips the horse's neck. The returned snapshot restores the original pose.
 */
public final class SpinMountedRiderModelPose {
    /**
     * Saddle leg rotations in radians, mirrored in sign between the two legs: yaw ±0.38 and roll
     * ±0.3, with one pitch shared by both.
     */
    private static final float RIGHT_LEG_YAW = 0.38F;
    private static final float LEFT_LEG_YAW = -0.38F;
    private static final float RIGHT_LEG_ROLL = 0.3F;
    private static final float LEFT_LEG_ROLL = -0.3F;
    private static final float LEG_PITCH = 0.4107963F;

    /**
     * Leg pivots in model pixels, ±4.2 from the centre. They replace whatever pivots the model
     * already had.
     */
    private static final float RIGHT_LEG_X = -4.2F;
    private static final float LEFT_LEG_X = 4.2F;
    private static final float LEG_Y = 12.0F;
    private static final float LEG_Z = 0.0F;
    /**
     * UPPER_BODY_DROP_PIXELS is added to the Y pivot of body, head, hat and both arms.
     * BODY_TO_WAIST_PIXELS is the +Y offset from the body pivot to the point used as the rotation
     * centre.
     */
    private static final float UPPER_BODY_DROP_PIXELS = 1.0F;
    private static final float BODY_TO_WAIST_PIXELS = 12.0F;

    private SpinMountedRiderModelPose() {
    }

    /**
     * Returns Snapshot.EMPTY and changes nothing unless all of these hold: the entity is a player,
     * it is the controlling passenger of a Horse, the model is a HumanoidModel and the player is a
     * Spin user. Capture runs before any change, so restore puts back the values the model had on
     * entry.
     */
    public static Snapshot apply(LivingEntity entity, EntityModel<?> model, float partialTick) {
        if (!(entity instanceof Player player)
                || !(player.m_20202_() instanceof Horse horse)
                || horse.m_6688_() != player
                || !(model instanceof HumanoidModel<?>)) {
            return Snapshot.EMPTY;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        HumanoidModel<?> human = (HumanoidModel<?>)model;
        if (!SpinPlayerPresentationData.isSpinUser(player)) {
            return Snapshot.EMPTY;
        }
        // When the mounted throw is active, three things change: joints are re-anchored to the
        // body, the pivots swing with the body's full rotation, and the arm grip is still allowed
        // despite the running animation.
        boolean mountedThrow = ClientPlayerAnimationHandler.isAnimationActive(player,
                "spin_steel_ball_throw_right_mounted");

        // Twelve is the capacity for seven humanoid parts plus five player layer parts. capture
        // skips null parts.
        List<PartSnapshot> parts = new ArrayList<>(12);
        capture(parts, human.f_102808_);
        capture(parts, human.f_102809_);
        capture(parts, human.f_102810_);
        capture(parts, human.f_102811_);
        capture(parts, human.f_102812_);
        capture(parts, human.f_102813_);
        capture(parts, human.f_102814_);
        if (human instanceof PlayerModel<?> playerModel) {
            capture(parts, playerModel.f_103378_);
            capture(parts, playerModel.f_103375_);
            capture(parts, playerModel.f_103374_);
            capture(parts, playerModel.f_103377_);
            capture(parts, playerModel.f_103376_);
        }

        if (mountedThrow) {
            // During the mounted throw the arms and head are re-anchored
            // relative to the animated body position.
            reattachMountedThrowJoints(human);
        }

        // A mounted rider's body yaw follows the horse's rendered body yaw;
        // pitch stays player-controlled.
        float bodyYaw = renderedHorseBodyYaw(horse, partialTick);
        float absoluteHeadYaw;
        float headPitch;
        // For the local player, the relative yaw comes from the horse controller. For other
        // players, it is derived from the interpolated view yaw relative to the horse body yaw.
        // Both are in degrees, and 0.017453292 (π/180) converts degrees to radians.
        if (player instanceof LocalPlayer local && player == minecraft.f_91074_) {
            float headRelativeYaw = SpinHorseClientController.mountedRelativeViewYaw(horse, local);
            absoluteHeadYaw = headRelativeYaw;
            // The local pitch is read without partial-tick interpolation, unlike the other-player
            // branch.
            headPitch = local.m_146909_() * 0.017453292F;
        } else {
            // Other players interpolate their view rotation from the entity.
            float entityViewYaw = Mth.m_14189_(partialTick, player.f_19859_, player.m_146908_());
            absoluteHeadYaw = SpinMountedRiderPoseMath.relativeViewYaw(bodyYaw, entityViewYaw);
            headPitch = Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_()) * 0.017453292F;
        }
        float headYaw = absoluteHeadYaw * 0.017453292F;
        // Torso yaw uses the clamped relative yaw while the head keeps the unclamped value, so the
        // head can turn beyond the torso limit. The lean is derived from the same clamped value.
        float torsoYaw = SpinMountedRiderPoseMath.clampTorsoRelativeYaw(absoluteHeadYaw) * 0.017453292F;
        float bodyLean = SpinMountedRiderPoseMath.bodyLeanRadiansFromRelativeYaw(
                SpinMountedRiderPoseMath.clampTorsoRelativeYaw(absoluteHeadYaw));

        // Order matters. The drop must precede the waist calculation, the grip reads the arm pivot
        // after the upper body has turned, and the outer layers are copied last so they match the
        // final values.
        lowerUpperBody(human);
        applyUpperBodyPose(human, torsoYaw, headYaw, bodyLean, headPitch, mountedThrow);
        applyDefaultLeftArmGrip(player, horse, human, partialTick, absoluteHeadYaw);
        applyFixedSaddleLegs(human);
        syncPlayerOuterLayers(human);
        // The snapshot holds the pre-pose values of every captured part, for the caller to restore
        // after rendering.
        return new Snapshot(parts);
    }

    /**
     * Uses the same player, horse and Spin-user checks as apply, but not the model type check.
     * When they fail, the vanilla yaw passes through unchanged.
     */
    public static float resolveRenderedRootYaw(LivingEntity entity, float partialTick,
            float vanillaLivingEntityYaw) {
        if (!(entity instanceof Player player)
                || !(player.m_20202_() instanceof Horse horse)
                || horse.m_6688_() != player) {
            return vanillaLivingEntityYaw;
        }
        if (!SpinPlayerPresentationData.isSpinUser(player)) {
            return vanillaLivingEntityYaw;
        }
        return renderedHorseBodyYaw(horse, partialTick);
    }

    /**
     * partialTick is clamped to [0, 1] before interpolating between the horse's previous and
     * current body yaw.
     */
    private static float renderedHorseBodyYaw(Horse horse, float partialTick) {
        // The interpolated body yaw of the horse, not its view yaw.
        return Mth.m_14189_(Mth.m_14036_(partialTick, 0.0F, 1.0F),
                horse.f_20884_, horse.f_20883_);
    }

    /**
     * Each arm's offset from its rest pivot, and the head's whole pivot, are kept and re-added on
     * top of the body pivot, so they follow body movement from the animation. Example: a body
     * pivot at (0,3,0) and an arm pivot at (-5,4,0) give an offset of (0,2,0) and a new pivot of
     * (-5,7,0). The hat then copies the head.
     */
    private static void reattachMountedThrowJoints(HumanoidModel<?> model) {
        float rightX = model.f_102811_.f_104200_ - RIGHT_ARM_X;
        float rightY = model.f_102811_.f_104201_ - ARM_Y;
        float rightZ = model.f_102811_.f_104202_ - ARM_Z;
        float leftX = model.f_102812_.f_104200_ - LEFT_ARM_X;
        float leftY = model.f_102812_.f_104201_ - ARM_Y;
        float leftZ = model.f_102812_.f_104202_ - ARM_Z;
        float headX = model.f_102808_.f_104200_;
        float headY = model.f_102808_.f_104201_;
        float headZ = model.f_102808_.f_104202_;

        model.f_102811_.f_104200_ = model.f_102810_.f_104200_ + RIGHT_ARM_X + rightX;
        model.f_102811_.f_104201_ = model.f_102810_.f_104201_ + ARM_Y + rightY;
        model.f_102811_.f_104202_ = model.f_102810_.f_104202_ + ARM_Z + rightZ;
        model.f_102812_.f_104200_ = model.f_102810_.f_104200_ + LEFT_ARM_X + leftX;
        model.f_102812_.f_104201_ = model.f_102810_.f_104201_ + ARM_Y + leftY;
        model.f_102812_.f_104202_ = model.f_102810_.f_104202_ + ARM_Z + leftZ;
        model.f_102808_.f_104200_ = model.f_102810_.f_104200_ + headX;
        model.f_102808_.f_104201_ = model.f_102810_.f_104201_ + headY;
        model.f_102808_.f_104202_ = model.f_102810_.f_104202_ + headZ;
        copyRotationAndPosition(model.f_102808_, model.f_102809_);
    }

    /**
     * Only the Y pivot moves, by one pixel. The legs are left alone because applyFixedSaddleLegs
     * later sets them absolutely.
     */
    private static void lowerUpperBody(HumanoidModel<?> model) {
        model.f_102810_.f_104201_ += UPPER_BODY_DROP_PIXELS;
        model.f_102808_.f_104201_ += UPPER_BODY_DROP_PIXELS;
        model.f_102809_.f_104201_ += UPPER_BODY_DROP_PIXELS;
        model.f_102811_.f_104201_ += UPPER_BODY_DROP_PIXELS;
        model.f_102812_.f_104201_ += UPPER_BODY_DROP_PIXELS;
    }

    private static void applyUpperBodyPose(HumanoidModel<?> model, float horizontalYaw,
            float headYaw, float bodyLean, float headPitch, boolean mountedThrow) {
        // The waist is taken from the body pivot after the drop. It is fixed before the body
        // itself moves, and every pivot rotation below turns about it.
        float waistX = model.f_102810_.f_104200_;
        float waistY = model.f_102810_.f_104201_ + BODY_TO_WAIST_PIXELS;
        float waistZ = model.f_102810_.f_104202_;

        // In the throw branch, head and arm pivots swing by the body's total rotation, meaning its
        // animated rotation plus lean and yaw, including roll. Otherwise they swing only by the
        // added lean and yaw.
        if (mountedThrow) {
            float animatedBodyPitch = model.f_102810_.f_104203_ + bodyLean;
            float animatedBodyYaw = model.f_102810_.f_104204_ + horizontalYaw;
            float animatedBodyRoll = model.f_102810_.f_104205_;
            rotatePivotAroundWaistFull(model.f_102808_, waistX, waistY, waistZ,
                    animatedBodyPitch, animatedBodyYaw, animatedBodyRoll);
            rotatePivotAroundWaistFull(model.f_102811_, waistX, waistY, waistZ,
                    animatedBodyPitch, animatedBodyYaw, animatedBodyRoll);
            rotatePivotAroundWaistFull(model.f_102812_, waistX, waistY, waistZ,
                    animatedBodyPitch, animatedBodyYaw, animatedBodyRoll);
        } else {
            rotatePivotAroundWaist(model.f_102808_, waistX, waistY, waistZ,
                    horizontalYaw, bodyLean);
            rotatePivotAroundWaist(model.f_102811_, waistX, waistY, waistZ,
                    horizontalYaw, bodyLean);
            rotatePivotAroundWaist(model.f_102812_, waistX, waistY, waistZ,
                    horizontalYaw, bodyLean);
        }
        // The body is rotated after the other pivots, because the throw branch reads its rotation
        // before lean and yaw are added. Reversing the order would count them twice.
        rotateBodyAroundWaist(model.f_102810_, waistX, waistY, waistZ,
                horizontalYaw, bodyLean);

        // The arms add the same lean and yaw to their own rotation, so they keep their pose
        // relative to the torso.
        inheritStableUpperBodyRotation(model.f_102811_, horizontalYaw, bodyLean);
        inheritStableUpperBodyRotation(model.f_102812_, horizontalYaw, bodyLean);
        // The head takes the view pitch and relative view yaw directly.
        model.f_102808_.f_104203_ = headPitch;
        model.f_102808_.f_104204_ = headYaw;
        model.f_102808_.f_104205_ = 0.0F;
        copyRotationAndPosition(model.f_102808_, model.f_102809_);
    }

    /**
     * Sets the body rotation to its current rotation plus lean and yaw. It then places the pivot
     * so that the point 12 pixels along the rotated +Y axis lands on the waist. With zero total
     * rotation, the pivot comes out at waist minus (0,12,0).
     */
    private static void rotateBodyAroundWaist(ModelPart body, float waistX, float waistY,
            float waistZ, float horizontalYaw, float bodyLean) {
        float targetXRot = body.f_104203_ + bodyLean;
        float targetYRot = body.f_104204_ + horizontalYaw;
        float targetZRot = body.f_104205_;

        float[] waistDelta = rotateModelVector(0.0F, BODY_TO_WAIST_PIXELS, 0.0F,
                targetXRot, targetYRot, targetZRot);
        body.f_104200_ = waistX - waistDelta[0];
        body.f_104201_ = waistY - waistDelta[1];
        body.f_104202_ = waistZ - waistDelta[2];
        body.f_104203_ = targetXRot;
        body.f_104204_ = targetYRot;
        body.f_104205_ = targetZRot;
    }

    /**
     * Rotates the offset from the waist by bodyLean about X first, then by horizontalYaw about Y,
     * so Y changes only with the pitch. Example: offset (0,-12,0) with lean 0.1 gives Y ≈ -11.94
     * and Z ≈ -1.20, which stay as the new offset when the yaw is zero.
     */
    private static void rotatePivotAroundWaist(ModelPart part, float waistX, float waistY,
            float waistZ, float horizontalYaw, float bodyLean) {
        float relativeX = part.f_104200_ - waistX;
        float relativeY = part.f_104201_ - waistY;
        float relativeZ = part.f_104202_ - waistZ;

        float pitchCos = Mth.m_14089_(bodyLean);
        float pitchSin = Mth.m_14031_(bodyLean);
        float pitchedX = relativeX;
        float pitchedY = relativeY * pitchCos - relativeZ * pitchSin;
        float pitchedZ = relativeY * pitchSin + relativeZ * pitchCos;

        float yawCos = Mth.m_14089_(horizontalYaw);
        float yawSin = Mth.m_14031_(horizontalYaw);
        float yawedX = pitchedX * yawCos + pitchedZ * yawSin;
        float yawedZ = -pitchedX * yawSin + pitchedZ * yawCos;

        part.f_104200_ = waistX + yawedX;
        part.f_104201_ = waistY + pitchedY;
        part.f_104202_ = waistZ + yawedZ;
    }

    /**
     * Rotates the pivot's offset from the waist with rotateModelVector, so roll moves the pivot
     * too.
     */
    private static void rotatePivotAroundWaistFull(ModelPart part, float waistX, float waistY,
            float waistZ, float xRot, float yRot, float zRot) {
        float[] delta = rotateModelVector(part.f_104200_ - waistX,
                part.f_104201_ - waistY, part.f_104202_ - waistZ, xRot, yRot, zRot);
        part.f_104200_ = waistX + delta[0];
        part.f_104201_ = waistY + delta[1];
        part.f_104202_ = waistZ + delta[2];
    }

    private static void inheritStableUpperBodyRotation(ModelPart part, float horizontalYaw,
            float bodyLean) {
        // Add the torso pitch and yaw to the part's own rotation; roll is left
        // unchanged.
        part.f_104203_ += bodyLean;
        part.f_104204_ += horizontalYaw;
    }

    // Shoulder pivots of the humanoid model and the arm length, in model pixels.
    private static final float RIGHT_ARM_X = -5.0F;
    private static final float LEFT_ARM_X = 5.0F;
    private static final float ARM_Y = 2.0F;
    private static final float ARM_Z = 0.0F;
    private static final float ARM_LENGTH_PIXELS = 12.0F;

    /**
     * Leaves the arm as posed in any of these cases: a Tusk act-3 hand wormhole is active, the
     * helper rejects the relative yaw for a neck grip, an animation other than the mounted throw
     * is running, a Tusk arm animation is running, m_6117_() is true, m_21324_ exceeds 0.001, or
     * the model's f_102815_ is not EMPTY.
     */
    private static void applyDefaultLeftArmGrip(Player player, Horse horse, HumanoidModel<?> model, float partialTick, float relativeViewYaw) {
        if (TuskWormholeClientState.isAct3HandWormholeActive(player)) {
            return;
        }
        boolean mountedThrow = ClientPlayerAnimationHandler.isAnimationActive(player,
                "spin_steel_ball_throw_right_mounted");
        if (!SpinMountedRiderPoseMath.shouldUseLeftHandNeckGrip(relativeViewYaw)
                || (ClientPlayerAnimationHandler.hasActiveAnimation(player) && !mountedThrow)
                || ClientPlayerAnimationHandler.hasActiveTuskArmAnimation(player)
                || player.m_6117_()
                || player.m_21324_(partialTick) > 0.001F
                || model.f_102815_ != HumanoidModel.ArmPose.EMPTY) {
            return;
        }

        ModelPart arm = model.f_102812_;
        // Aim the left arm at a point on the horse's neck.
        float[] gripTarget = exactHorseNeckGripTarget(arm, horse);
        float deltaX = gripTarget[0] - arm.f_104200_;
        float deltaY = gripTarget[1] - arm.f_104201_;
        float deltaZ = gripTarget[2] - arm.f_104202_;
        float length = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
        // A target at the pivot itself gives no direction, so the arm is left unchanged.
        if (length < 0.0001F) {
            return;
        }

        // Move the shoulder so the target lies exactly one arm length away.
        float lengthCorrection = length - ARM_LENGTH_PIXELS;
        // Moving the pivot along the direction by (length - 12) makes the new distance exactly 12.
        // At distance 15 the pivot moves 3 pixels toward the target; at 10 it moves 2 pixels away.
        if (Math.abs(lengthCorrection) > 0.001F) {
            float scale = 1.0F / length;
            arm.f_104200_ += deltaX * scale * lengthCorrection;
            arm.f_104201_ += deltaY * scale * lengthCorrection;
            arm.f_104202_ += deltaZ * scale * lengthCorrection;
            deltaX = gripTarget[0] - arm.f_104200_;
            deltaY = gripTarget[1] - arm.f_104201_;
            deltaZ = gripTarget[2] - arm.f_104202_;
            length = ARM_LENGTH_PIXELS;
        }

        // Point the arm from the shoulder towards the target.
        arm.f_104203_ = (float)Math.asin(Mth.m_14036_(deltaZ / length, -1.0F, 1.0F));
        arm.f_104204_ = 0.0F;
        arm.f_104205_ = (float)Math.atan2(-deltaX, deltaY);
    }

    /**
     * Returns the point on a segment along the horse's neck that lies one arm
     * length from the arm pivot, preferring the farther one, or the point of the
     * segment closest to the pivot when no such point exists.
     */
    private static float[] exactHorseNeckGripTarget(ModelPart arm, Horse horse) {
        // m_20205_ is scaled at 16 pixels per unit. m_20206_ relative to 1.6 shifts both ends by
        // at most ±1 pixel: 1.8 gives +0.4, and 2.1 gives +1.
        float widthPixels = horse.m_20205_() * 16.0F;
        float heightAdjustment = Mth.m_14036_((horse.m_20206_() - 1.6F) * 2.0F,
                -1.0F, 1.0F);
        // Both segment ends share X = 0.85, so axisX is always 0 and the segment lies in a plane
        // of constant X.
        float horizontalFlair = 0.85F;
        // Example: a width of 22.4 pixels with no height adjustment puts the start at (0.85, 9.5,
        // -9.74) and the end at (0.85, 17.0, -17.98).
        float cy0 = 9.5F + heightAdjustment;
        float z0 = -(7.5F + widthPixels * 0.1F);
        float cy1 = 17.0F + heightAdjustment;
        float z1 = -(13.5F + widthPixels * 0.2F);

        float axisX = horizontalFlair - horizontalFlair;
        float axisY = cy1 - cy0;
        float axisZ = z1 - z0;
        float originX = horizontalFlair - arm.f_104200_;
        float originY = cy0 - arm.f_104201_;
        float originZ = z0 - arm.f_104202_;

        // Solves |origin + t·axis|² = 12² for t, written as a·t² + b·t + c = 0, where origin is
        // the segment start relative to the arm pivot.
        float a = axisX * axisX + axisY * axisY + axisZ * axisZ;
        float b = 2.0F * (originX * axisX + originY * axisY + originZ * axisZ);
        float c = originX * originX + originY * originY + originZ * originZ
                - ARM_LENGTH_PIXELS * ARM_LENGTH_PIXELS;
        float discriminant = b * b - 4.0F * a * c;
        float axialT;
        // A tiny a means the segment has no length. A negative discriminant means the 12-pixel
        // sphere around the pivot misses the line. Both cases fall back to the closest point.
        if (a > 1.0e-5F && discriminant >= 0.0F) {
            float root = (float)Math.sqrt(discriminant);
            float denominator = 0.5F / a;
            float near = (-b - root) * denominator;
            float far = (-b + root) * denominator;
            boolean nearValid = near >= 0.0F && near <= 1.0F;
            boolean farValid = far >= 0.0F && far <= 1.0F;
            // When both roots lie on the segment, the larger t is chosen, which is the point
            // nearer the (cy1, z1) end.
            if (nearValid && farValid) {
                axialT = Math.max(near, far);
            } else if (nearValid) {
                axialT = near;
            } else if (farValid) {
                axialT = far;
            } else {
                // Neither root lies within [0, 1], so the closest point of the segment is used
                // instead.
                axialT = closestPointParameter(arm.f_104200_, arm.f_104201_,
                        arm.f_104202_, horizontalFlair, cy0, z0,
                        axisX, axisY, axisZ, a);
            }
        } else {
            axialT = closestPointParameter(arm.f_104200_, arm.f_104201_,
                    arm.f_104202_, horizontalFlair, cy0, z0,
                    axisX, axisY, axisZ, a);
        }
        // The returned point is start + axis·t, in the same model-pixel space as the arm pivot.
        return new float[] {
                horizontalFlair + axisX * axialT,
                cy0 + axisY * axialT,
                z0 + axisZ * axialT
        };
    }

    /**
     * Projects the point onto the segment and clamps t to [0, 1]. A segment of near-zero length
     * returns t = 0, the start.
     */
    private static float closestPointParameter(float px, float py, float pz, float ax,
            float ay, float az, float abx, float aby, float abz, float lengthSquared) {
        if (lengthSquared < 1.0e-5F) {
            return 0.0F;
        }
        return Mth.m_14036_(((px - ax) * abx + (py - ay) * aby + (pz - az) * abz)
                / lengthSquared, 0.0F, 1.0F);
    }

    /**
     * Rotates about X, then Y, then Z, with the same sign conventions as rotatePivotAroundWaist.
     * With zRot = 0, it gives the same result as that method for the same angles.
     */
    private static float[] rotateModelVector(float x, float y, float z,
            float xRot, float yRot, float zRot) {
        float cosX = Mth.m_14089_(xRot);
        float sinX = Mth.m_14031_(xRot);
        float y1 = y * cosX - z * sinX;
        float z1 = y * sinX + z * cosX;
        float cosY = Mth.m_14089_(yRot);
        float sinY = Mth.m_14031_(yRot);
        float x2 = x * cosY + z1 * sinY;
        float z2 = -x * sinY + z1 * cosY;
        float cosZ = Mth.m_14089_(zRot);
        float sinZ = Mth.m_14031_(zRot);
        return new float[] {
                x2 * cosZ - y1 * sinZ,
                x2 * sinZ + y1 * cosZ,
                z2
        };
    }

    /**
     * Pivot and rotation are set absolutely, discarding whatever leg pose the model already had.
     */
    private static void applyFixedSaddleLegs(HumanoidModel<?> model) {
        model.f_102813_.f_104200_ = RIGHT_LEG_X;
        model.f_102813_.f_104201_ = LEG_Y;
        model.f_102813_.f_104202_ = LEG_Z;
        model.f_102814_.f_104200_ = LEFT_LEG_X;
        model.f_102814_.f_104201_ = LEG_Y;
        model.f_102814_.f_104202_ = LEG_Z;

        model.f_102813_.f_104203_ = LEG_PITCH;
        model.f_102813_.f_104204_ = RIGHT_LEG_YAW;
        model.f_102813_.f_104205_ = RIGHT_LEG_ROLL;

        model.f_102814_.f_104203_ = LEG_PITCH;
        model.f_102814_.f_104204_ = LEFT_LEG_YAW;
        model.f_102814_.f_104205_ = LEFT_LEG_ROLL;
    }

    /**
     * The layer parts take the final base-part values. Models that are not a PlayerModel have no
     * such parts, so the method returns.
     */
    private static void syncPlayerOuterLayers(HumanoidModel<?> model) {
        if (!(model instanceof PlayerModel<?> player)) {
            return;
        }
        copyRotationAndPosition(model.f_102810_, player.f_103378_);
        copyRotationAndPosition(model.f_102811_, player.f_103375_);
        copyRotationAndPosition(model.f_102812_, player.f_103374_);
        copyRotationAndPosition(model.f_102813_, player.f_103377_);
        copyRotationAndPosition(model.f_102814_, player.f_103376_);
    }

    /**
     * Copies pivot and rotation only, not any other part state.
     */
    private static void copyRotationAndPosition(ModelPart source, ModelPart target) {
        target.f_104200_ = source.f_104200_;
        target.f_104201_ = source.f_104201_;
        target.f_104202_ = source.f_104202_;
        target.f_104203_ = source.f_104203_;
        target.f_104204_ = source.f_104204_;
        target.f_104205_ = source.f_104205_;
    }

    /**
     * Null parts are skipped, so the snapshot holds only the parts that exist on this model.
     */
    private static void capture(List<PartSnapshot> parts, ModelPart part) {
        if (part != null) {
            parts.add(new PartSnapshot(part));
        }
    }

    /**
     * Holds the values captured before posing. restore runs once, further calls do nothing, and it
     * walks the parts in reverse capture order.
     */
    public static final class Snapshot {
        /**
         * EMPTY has no parts, so restoring it changes nothing, and isEmpty tells callers that no
         * pose was applied.
         */
        private static final Snapshot EMPTY = new Snapshot(List.of());
        private final List<PartSnapshot> parts;
        private boolean restored;

        private Snapshot(List<PartSnapshot> parts) {
            this.parts = parts;
        }

        public boolean isEmpty() {
            return parts.isEmpty();
        }

        public void restore() {
            if (restored) {
                return;
            }
            restored = true;
            for (int i = parts.size() - 1; i >= 0; i--) {
                parts.get(i).restore();
            }
        }
    }

    /**
     * Copies a part's pivot and rotation when constructed, and writes those same six values back
     * on restore.
     */
    private static final class PartSnapshot {
        private final ModelPart part;
        private final float x;
        private final float y;
        private final float z;
        private final float xRot;
        private final float yRot;
        private final float zRot;

        private PartSnapshot(ModelPart part) {
            this.part = part;
            this.x = part.f_104200_;
            this.y = part.f_104201_;
            this.z = part.f_104202_;
            this.xRot = part.f_104203_;
            this.yRot = part.f_104204_;
            this.zRot = part.f_104205_;
        }

        private void restore() {
            part.f_104200_ = x;
            part.f_104201_ = y;
            part.f_104202_ = z;
            part.f_104203_ = xRot;
            part.f_104204_ = yRot;
            part.f_104205_ = zRot;
        }
    }
}
