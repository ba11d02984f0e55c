/*
 * Each method starts from the difference between the view yaw and the horse yaw and passes it
 * through Mth.m_14177_. The view is then bounded to ±179 degrees and the torso to ±(179 × 0.45 +
 * 20) = ±100.55. The same relative yaw decides how far the body leans and whether the left hand
 * keeps its grip.
 */
package com.sysaro.mod.spin;

import net.minecraft.util.Mth;

/**
 * Pure math for the first-person mounted Spin pose.
 *
 * The horse keeps its normal Minecraft rotation. The rider's view yaw is
 * clamped relative to the horse's facing so it never reaches straight behind.
 */
public final class SpinMountedRiderPoseMath {
    public static final float MAX_VIEW_YAW_FROM_HORSE = 179.0F;
    public static final float LEFT_HAND_GRIP_RELEASE_RATIO = 0.45F;
    /**
     * 179 × 0.45 = 80.55 degrees, the relative yaw at which the left hand lets go.
     */
    public static final float LEFT_HAND_GRIP_RELEASE_YAW = MAX_VIEW_YAW_FROM_HORSE * LEFT_HAND_GRIP_RELEASE_RATIO;
    public static final float TORSO_STOP_AFTER_GRIP_DEGREES = 20.0F;
    public static final float MAX_TORSO_YAW_FROM_HORSE =
            LEFT_HAND_GRIP_RELEASE_YAW + TORSO_STOP_AFTER_GRIP_DEGREES;
    public static final float MAX_BODY_LEAN_RADIANS = 0.87266463F;
    public static final float MIN_BODY_LEAN_RADIANS = 0.0F;

    private SpinMountedRiderPoseMath() {
    }

    public static float clampRelativeViewYaw(float relativeYaw) {
        return Mth.m_14036_(relativeYaw, -MAX_VIEW_YAW_FROM_HORSE, MAX_VIEW_YAW_FROM_HORSE);
    }

    public static float clampTorsoRelativeYaw(float relativeYaw) {
        return Mth.m_14036_(relativeYaw, -MAX_TORSO_YAW_FROM_HORSE, MAX_TORSO_YAW_FROM_HORSE);
    }

    /**
     * Returns a world yaw: the horse yaw plus the bounded relative offset. For example, horse 0
     * with a relative offset of 185 becomes 179.
     */
    public static float clampViewYaw(float horseYaw, float requestedViewYaw) {
        float relative = Mth.m_14177_(requestedViewYaw - horseYaw);
        return horseYaw + clampRelativeViewYaw(relative);
    }

    public static float relativeViewYaw(float horseYaw, float viewYaw) {
        return clampRelativeViewYaw(Mth.m_14177_(viewYaw - horseYaw));
    }

    /**
     * Multiplies the degree difference by 0.017453292, which is π/180, to give radians.
     */
    public static float screenOnlyBodyYawRadians(float renderedBodyYaw, float viewYaw) {
        return Mth.m_14177_(viewYaw - renderedBodyYaw) * 0.017453292F;
    }

    /**
     * First-person mounted Spin uses the camera yaw as the visible upper-body
     * world yaw.
     */
    public static float upperBodyWorldYaw(float horseYaw, float viewYaw) {
        return viewYaw;
    }

    public static float wholeBodyYaw(float horseYaw, float viewYaw) {
        return upperBodyWorldYaw(horseYaw, viewYaw);
    }

    public static float bodyLeanRadians(float horseYaw, float viewYaw) {
        float relative = relativeViewYaw(horseYaw, viewYaw);
        return bodyLeanRadiansFromRelativeYaw(relative);
    }

    /**
     * The ratio is the absolute relative yaw divided by 179, kept within 0..1, then eased as 3r² −
     * 2r³. For example, 0.5 stays 0.5, and 0 straight ahead rises to 1 at 179 degrees. The eased
     * value is passed with the maximum lean first and the minimum lean second to Mth.m_14179_.
     */
    public static float bodyLeanRadiansFromRelativeYaw(float relativeYaw) {
        float ratio = Mth.m_14036_(Math.abs(relativeYaw) / MAX_VIEW_YAW_FROM_HORSE, 0.0F, 1.0F);
        float eased = ratio * ratio * (3.0F - 2.0F * ratio);
        return Mth.m_14179_(eased, MAX_BODY_LEAN_RADIANS, MIN_BODY_LEAN_RADIANS);
    }

    /**
     * The grip holds while the absolute relative yaw is below 80.55 degrees.
     */
    public static boolean shouldUseLeftHandNeckGrip(float relativeYaw) {
        return Math.abs(relativeYaw) < LEFT_HAND_GRIP_RELEASE_YAW;
    }
}
