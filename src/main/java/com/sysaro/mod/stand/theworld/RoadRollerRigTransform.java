/*
 * Maps points of the Road Roller rig from rig-local coordinates to world coordinates. Each point
 * is taken relative to the rig pivot and tilted about X by the age-driven root pitch. It is then
 * turned about Z by the root roll, which is always zero, and placed back at the pivot. The result
 * is turned about Y by the render yaw and moved by the rig origin. Model points and the rider
 * point are first shifted into one shared frame. The min/max Y helpers send eight box corners
 * through the same local step.
 */
package com.sysaro.mod.stand.theworld;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Transforms points of the Road Roller rig (the model and the player attached to it) from rig-local
 * space into world space, applying the root pitch and roll around the rig pivot and then the render yaw.
 */
public final class RoadRollerRigTransform {
    private RoadRollerRigTransform() {
    }

    public static Vec3 rigPivotLocal() {
        // The pivot is the old pivot (0, 1.875, 0) moved by the same (0, 1.6, 0.6) offset that
        // roadRollerChildPoint adds to model points. This keeps model geometry at the same place
        // relative to the pivot.
        return new Vec3(0.0, 1.875 + 1.6, 0.0 + 0.6);
    }

    public static Vec3 roadRollerChildPoint(Vec3 rawModelPoint) {
        // This offset must stay equal to the one inside rigPivotLocal, or model points drift away
        // from the pivot they are tilted around.
        return rawModelPoint.m_82520_(0.0, 1.6, 0.6);
    }

    /** Re-expresses the legacy player position, tilted around the legacy pivot, relative to the current rig pivot. */
    public static Vec3 playerChildPoint() {
        Vec3 legacyPlayer = new Vec3(0.0, 3.375, -0.375);
        Vec3 legacyPivot = new Vec3(0.0, 1.875, 0.0);
        Vec3 relative = legacyPlayer.m_82546_(legacyPivot);
        // This tilts the rider's offset by -34 degrees about X around the old pivot; the
        // zero-degree Z turn leaves it as it is.
        relative = rotateX(relative, -34.0F);
        relative = rotateZ(relative, 0.0F);
        Vec3 legacyReferencePosition = legacyPivot.m_82549_(relative);
        Vec3 rigPivot = rigPivotLocal();
        // The tilted spot is measured from the new pivot, and the tilt is undone with +34 degrees
        // about X. The Z and X turns run in reverse order to invert them, so transformChildLocal
        // can apply the live pitch in their place.
        Vec3 rigRelative = legacyReferencePosition.m_82546_(rigPivot);
        rigRelative = rotateZ(rigRelative, -0.0F);
        rigRelative = rotateX(rigRelative, 34.0F);
        return rigPivot.m_82549_(rigRelative);
    }

    public static Vec3 transformChildLocal(Vec3 childPoint, float age) {
        final Vec3 pivot = rigPivotLocal();
        Vec3 local = childPoint.m_82546_(pivot);
        // Pitch about X comes before roll about Z; swapping the two would change results once roll
        // is not zero.
        local = rotateX(local, rootPitchDegrees(age));
        local = rotateZ(local, rootRollDegrees(age));
        return pivot.m_82549_(local);
    }

    public static Vec3 childToWorld(Vec3 rigOrigin, float authoredYaw, Vec3 childPoint, float age) {
        // Yaw is applied around the local origin, not the pivot, and only after pitch and roll;
        // the rig origin is added last.
        return rigOrigin.m_82549_(rotateY(transformChildLocal(childPoint, age), rootRenderYawDegrees(authoredYaw)));
    }

    public static Vec3 playerToWorld(Vec3 rigOrigin, float authoredYaw, float age) {
        return childToWorld(rigOrigin, authoredYaw, playerChildPoint(), age);
    }

    public static Vec3 roadRollerModelPointToWorld(Vec3 rigOrigin, float authoredYaw, Vec3 rawModelPoint, float age) {
        return childToWorld(rigOrigin, authoredYaw, roadRollerChildPoint(rawModelPoint), age);
    }

    public static Vec3 transformedRoadRollerModelPointLocal(Vec3 rawModelPoint, float age) {
        return transformChildLocal(roadRollerChildPoint(rawModelPoint), age);
    }

    public static double renderedModelMinimumY(float age) {
        double min = Double.POSITIVE_INFINITY;
        // These are the eight corners of a fixed model-space box. The transform is only rotation
        // plus offset, so the box's extreme Y lies at a corner, and leaving out the yaw does not
        // change Y.
        for (double x : new double[]{-27D / 16D, 27D / 16D}) {
            for (double y : new double[]{0.25D, 3.78125D}) {
                for (double z : new double[]{-2.625D, 3.1875D}) {
                    min = Math.min(min, transformedRoadRollerModelPointLocal(new Vec3(x, y, z), age).f_82480_);
                }
            }
        }
        return min;
    }

    public static double renderedModelMaximumY(float age) {
        double max = Double.NEGATIVE_INFINITY;
        for (double x : new double[]{-27D / 16D, 27D / 16D}) {
            for (double y : new double[]{0.25D, 3.78125D}) {
                for (double z : new double[]{-2.625D, 3.1875D}) {
                    max = Math.max(max, transformedRoadRollerModelPointLocal(new Vec3(x, y, z), age).f_82480_);
                }
            }
        }
        return max;
    }

    public static float rootPitchDegrees(float age) {
        return TheWorldRoadRollerTuning.modelPitchDegrees(age);
    }

    public static float rootRollDegrees(float age) {
        // Roll is zero, so the rotateZ step in transformChildLocal leaves vectors unchanged.
        return 0.0f;
    }

    public static float rootRenderYawDegrees(float authoredYaw) {
        return TheWorldRoadRollerTuning.modelRenderYawDegrees(authoredYaw);
    }

    public static float playerOuterPitchDegrees(float age) {
        // This is the negated root pitch, the angle that cancels the rig's tilt.
        return -rootPitchDegrees(age);
    }

    private static Vec3 rotateX(Vec3 value, float degrees) {
        // This is a right-handed turn in the Y-Z plane: at 90 degrees, (x, 0, 1) becomes (x, -1,
        // 0).
        float radians = degrees * ((float) Math.PI / 180.0F);
        double cosine = Mth.m_14089_(radians);
        double sine = Mth.m_14031_(radians);
        return new Vec3(value.f_82479_, value.f_82480_ * cosine - value.f_82481_ * sine,
                value.f_82480_ * sine + value.f_82481_ * cosine);
    }

    private static Vec3 rotateZ(Vec3 value, float degrees) {
        // This turns in the X-Y plane: at 90 degrees, (1, 0, z) becomes (0, 1, z).
        float radians = degrees * ((float) Math.PI / 180.0F);
        double cosine = Mth.m_14089_(radians);
        double sine = Mth.m_14031_(radians);
        return new Vec3(value.f_82479_ * cosine - value.f_82480_ * sine,
                value.f_82479_ * sine + value.f_82480_ * cosine, value.f_82481_);
    }

    private static Vec3 rotateY(Vec3 value, float degrees) {
        // This turns in the X-Z plane: at 90 degrees, (1, y, 0) becomes (0, y, -1).
        float radians = degrees * ((float) Math.PI / 180.0F);
        double cosine = Mth.m_14089_(radians);
        double sine = Mth.m_14031_(radians);
        return new Vec3(value.f_82479_ * cosine + value.f_82481_ * sine, value.f_82480_,
                -value.f_82479_ * sine + value.f_82481_ * cosine);
    }
}
