package com.sysaro.mod.stand.theworld;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Authoring constants and model-space helpers for the road roller sequence.
 *
 * The model pivot is used as the rotation center when transforming geometry points.
 */
public final class TheWorldRoadRollerTuning {
    /**
     * Seconds map to ticks at 20 per second. For example, 9 s is tick 180 of the 460-tick
     * sequence.
     */
    public static final float ASCENT_LAUNCH_PUNCH = 0.55F;
    /**
     * Descent progress reached at the 9 second mark.
     */
    public static final float DESCENT_PROGRESS_AT_9_SECONDS = 0.78F;
    /**
     * Descent progress reached at the 11.5 second mark.
     */
    public static final float DESCENT_PROGRESS_AT_11_5_SECONDS = 0.92F;

    /**
     * Horizontal offset along the road-roller's right vector. Positive values move it right; negative values move it left.
     */
    public static final double TARGET_SIDE_OFFSET = 0.0;
    /**
     * Horizontal offset along the road-roller's front vector. Positive values move it forward; negative values move it back.
     */
    public static final double TARGET_FORWARD_OFFSET = 0.0;
    /**
     * Vertical offset added to the target.
     */
    public static final double TARGET_UP_OFFSET = 0.0;

    /**
     * Yaw offset applied when computing the model's render yaw.
     */
    public static final float MODEL_YAW_OFFSET_DEGREES = 180.0F;
    /**
     * Model pitch while airborne, before it levels out.
     */
    public static final float AIR_MODEL_PITCH_DEGREES = -70.0F;
    /**
     * The player attachment's reference pitch and roll in degrees.
     */
    public static final float PLAYER_ATTACHMENT_REFERENCE_PITCH_DEGREES = -34.0F;
    public static final float PLAYER_ATTACHMENT_REFERENCE_ROLL_DEGREES = 0.0F;
    /**
     * Landed model pose. Default zero keeps the roller flat after descent.
     */
    public static final float GROUND_MODEL_PITCH_DEGREES = 0.0F;
    /**
     * Ticks between which the model pitch blends linearly from the air pose to the ground pose.
     */
    public static final float LEVEL_START_TICK = 240.0F;
    /**
     * The pitch blend covers ticks 240 to 250. At age 245, t = 0.5 and pitch = -35 degrees.
     */
    public static final float LEVEL_END_TICK = 250.0F;
    public static final float MODEL_ROLL_DEGREES = 0.0F;

    public static final double MODEL_OFFSET_X = 0.0;
    /**
     * Model offset from the entity origin, in blocks.
     */
    public static final double MODEL_OFFSET_Y = 1.6;
    public static final double MODEL_OFFSET_Z = 0.6;

    /**
     * Pivot the model geometry rotates around.
     */
    public static final double MODEL_PIVOT_X = 0.0;
    /**
     * 1.875 is 30/16 blocks, which matches a 16-units-per-block model grid.
     */
    public static final double MODEL_PIVOT_Y = 1.875;
    public static final double MODEL_PIVOT_Z = 0.0;

    // Model-space bounding box of the road-roller geometry.
    public static final double MODEL_MIN_X = -1.6875;
    /**
     * Eight corners of this box are rotated to find the posed vertical extent.
     */
    public static final double MODEL_MAX_X = 1.6875;
    public static final double MODEL_MIN_Y = 0.25;
    public static final double MODEL_MAX_Y = 3.78125;
    public static final double MODEL_MIN_Z = -2.625;
    public static final double MODEL_MAX_Z = 3.1875;

    /**
     * Player attachment point in model space.
     */
    public static final double PLAYER_LOCAL_X = 0.0;
    /**
     * 3.375 is 54/16 blocks, near the top of the model box (max Y 3.78125).
     */
    public static final double PLAYER_LOCAL_Y = 3.375;
    public static final double PLAYER_LOCAL_Z = -0.375;

    /**
     * Attachment gap below the player's feet.
     */
    public static final double PLAYER_GROUND_CLEARANCE = 0.0;

    /**
     * Body-facing correction in degrees.
     */
    public static final float PLAYER_BODY_YAW_OFFSET_DEGREES = 180.0F;

    /**
     * Bury depths sink the roller into the ground at each phase. At 0.0, no burying is applied.
     */
    public static final double INITIAL_BURY_DEPTH = 0.0;
    public static final double RUSH_BURY_DEPTH = 0.0;
    public static final double FINAL_BURY_DEPTH = 0.0;

    private TheWorldRoadRollerTuning() {
    }

    /**
     * At or before LEVEL_START_TICK the air pitch is returned, and at or after LEVEL_END_TICK the
     * ground pitch. The clamp guards only the open interval between them.
     */
    public static float modelPitchDegrees(float age) {
        if (age <= LEVEL_START_TICK) {
            return AIR_MODEL_PITCH_DEGREES;
        }
        if (age >= LEVEL_END_TICK) {
            return GROUND_MODEL_PITCH_DEGREES;
        }
        float t = Mth.m_14036_(
                (age - LEVEL_START_TICK) / (LEVEL_END_TICK - LEVEL_START_TICK),
                0.0F,
                1.0F
        );
        return Mth.m_14179_(t, AIR_MODEL_PITCH_DEGREES, GROUND_MODEL_PITCH_DEGREES);
    }

    /**
     * The age is ignored; the point comes from the rig transform alone.
     */
    public static Vec3 playerLocalPoint(float age) {
        return RoadRollerRigTransform.playerChildPoint();
    }

    /**
     * This uses only the pitch and roll about the pivot, not yaw or offsets. The result is a
     * model-space height.
     */
    public static double modelMinimumY(float age) {
        double minimum = Double.POSITIVE_INFINITY;
        for (double x : new double[]{MODEL_MIN_X, MODEL_MAX_X}) {
            for (double y : new double[]{MODEL_MIN_Y, MODEL_MAX_Y}) {
                for (double z : new double[]{MODEL_MIN_Z, MODEL_MAX_Z}) {
                    minimum = Math.min(minimum, transformGeometryPoint(new Vec3(x, y, z), age).f_82480_);
                }
            }
        }
        return minimum;
    }

    public static double modelMaximumY(float age) {
        double maximum = Double.NEGATIVE_INFINITY;
        for (double x : new double[]{MODEL_MIN_X, MODEL_MAX_X}) {
            for (double y : new double[]{MODEL_MIN_Y, MODEL_MAX_Y}) {
                for (double z : new double[]{MODEL_MIN_Z, MODEL_MAX_Z}) {
                    maximum = Math.max(maximum, transformGeometryPoint(new Vec3(x, y, z), age).f_82480_);
                }
            }
        }
        return maximum;
    }

    public static double renderedModelMinimumY(float age) {
        return RoadRollerRigTransform.renderedModelMinimumY(age);
    }

    public static double renderedModelMaximumY(float age) {
        return RoadRollerRigTransform.renderedModelMaximumY(age);
    }

    /**
     * The point is shifted to the pivot, pitched about X, rolled about Z, then shifted back.
     * Changing the order changes the result once the roll is nonzero.
     */
    public static Vec3 transformGeometryPoint(Vec3 point, float age) {
        Vec3 relative = point.m_82492_(MODEL_PIVOT_X, MODEL_PIVOT_Y, MODEL_PIVOT_Z);
        relative = rotateX(relative, modelPitchDegrees(age));
        relative = rotateZ(relative, MODEL_ROLL_DEGREES);
        return relative.m_82520_(MODEL_PIVOT_X, MODEL_PIVOT_Y, MODEL_PIVOT_Z);
    }

    public static Vec3 transformModelPoint(Vec3 point, float age) {
        return RoadRollerRigTransform.transformedRoadRollerModelPointLocal(point, age);
    }

    /**
     * With a 180 offset this reduces to -authoredYaw, wrapped to [-180, 180). For example, a yaw
     * of 30 gives -30.
     */
    public static float modelRenderYawDegrees(float authoredYaw) {
        return Mth.m_14177_(MODEL_YAW_OFFSET_DEGREES - (authoredYaw + 180.0F));
    }

    public static Vec3 modelPointToWorld(Vec3 entityPosition, float authoredYaw, Vec3 localPoint, float age) {
        return RoadRollerRigTransform.childToWorld(entityPosition, authoredYaw, localPoint, age);
    }

    public static Vec3 renderedModelPointToWorld(Vec3 entityPosition, float authoredYaw, Vec3 localPoint, float age) {
        return RoadRollerRigTransform.roadRollerModelPointToWorld(entityPosition, authoredYaw, localPoint, age);
    }

    public static Vec3 offsetTarget(Vec3 target, float authoredYaw) {
        Vec3 forward = TheWorldRoadRollerMotion.forwardFromYaw(authoredYaw);
        // Right is forward rotated -90 degrees about Y. For example, forward (0,0,1) gives right
        // (1,0,0).
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        return target.m_82549_(right.m_82490_(TARGET_SIDE_OFFSET))
                .m_82549_(forward.m_82490_(TARGET_FORWARD_OFFSET))
                .m_82520_(0.0, TARGET_UP_OFFSET, 0.0);
    }

    private static Vec3 rotateX(Vec3 value, float degrees) {
        // 0.017453292 is pi/180, which converts degrees to radians.
        float radians = degrees * 0.017453292F;
        double cos = Mth.m_14089_(radians);
        double sin = Mth.m_14031_(radians);
        return new Vec3(
                value.f_82479_,
                value.f_82480_ * cos - value.f_82481_ * sin,
                value.f_82480_ * sin + value.f_82481_ * cos
        );
    }

    private static Vec3 rotateZ(Vec3 value, float degrees) {
        float radians = degrees * 0.017453292F;
        double cos = Mth.m_14089_(radians);
        double sin = Mth.m_14031_(radians);
        return new Vec3(
                value.f_82479_ * cos - value.f_82480_ * sin,
                value.f_82479_ * sin + value.f_82480_ * cos,
                value.f_82481_
        );
    }

    /**
     * A rotation about Y with the same sign convention as rotateX and rotateZ.
     */
    private static Vec3 rotateY(Vec3 value, float degrees) {
        float radians = degrees * 0.017453292F;
        double cos = Mth.m_14089_(radians);
        double sin = Mth.m_14031_(radians);
        return new Vec3(
                value.f_82479_ * cos + value.f_82481_ * sin,
                value.f_82480_,
                -value.f_82479_ * sin + value.f_82481_ * cos
        );
    }
}
