/*
 * Computes the scripted positions of a road roller and the player riding it as pure functions of
 * an animation age. Up to 16 the player stays at the start, rises toward the apex until 120, then
 * falls in three stages until 250. Before 250 the roller is placed beneath the player's feet
 * through RoadRollerRigTransform; from 250 the roller holds at the impact origin with compression
 * and slam windows, and the player is placed on it through the same rig. No state is kept between
 * calls.
 */
package com.sysaro.mod.stand.theworld;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class TheWorldRoadRollerMotion {
    private TheWorldRoadRollerMotion() {
    }

    public static Vec3 roadRollerPosition(MotionPlan plan, float age) {
        if (plan == null) return Vec3.f_82478_;
        Vec3 impactOrigin = initialImpactRoadRollerPosition(plan);
        // During flight the roller is derived from the player, the inverse of the later phases.
        if (age < 250.0f) {
            return roadRollerForPlayerFeet(plan, flightPlayerPosition(plan, age, impactOrigin), age);
        }
        if (age < 260.0f) return impactOrigin;
        if (age < 310.0f) {
            // Between 260 and 310 the impact origin's Y is offset by the compression pulses.
            return impactOrigin.m_82520_(0.0, -rushCompression(age), 0.0);
        }
        // From 310 to 350 the roller sits at contact height, with a slam window starting at 340.
        if (age < 350.0f) {
            double contactY = contactOriginY(plan);
            float slamStart = 340.0f;
            if (age < slamStart) return withY(impactOrigin, contactY - 0.0);
            float t = progress(age, slamStart, 350.0f);
            double y = lerp(contactY - 0.0, contactY - 0.0, easeOutCubic(t));
            return withY(impactOrigin, y);
        }
        return withY(impactOrigin, contactOriginY(plan) - 0.0);
    }

    public static Vec3 playerPosition(MotionPlan plan, float age) {
        if (plan == null) return Vec3.f_82478_;
        Vec3 impactOrigin = initialImpactRoadRollerPosition(plan);
        if (age < 250.0f) {
            return flightPlayerPosition(plan, age, impactOrigin);
        }
        // After flight the player follows the roller through the rig at the current age.
        return playerOnRoller(plan, roadRollerPosition(plan, age), age);
    }

    // Player rises to the apex above the impact point, then falls onto the roller in stages
    private static Vec3 flightPlayerPosition(MotionPlan plan, float age, Vec3 impactOrigin) {
        Vec3 start = plan.start();
        // The impact player position is the rig's rider spot at age 250; the apex shares its X/Z
        // at plan.apexY.
        Vec3 impactPlayer = playerOnRoller(plan, impactOrigin, 250.0f);
        Vec3 apexPlayer = new Vec3(impactPlayer.f_82479_, plan.apexY(), impactPlayer.f_82481_);
        if (age <= 16.0f) return start;
        if (age < 120.0f) {
            float t = progress(age, 16.0f, 120.0f);
            // The rise spans ages 16 to 120; age 68 gives t = 0.5.
            float launched = launchRise(t);
            return lerp(start, apexPlayer, launched);
        }
        if (age < 250.0f) {
            float fallProgress = stagedImpactFall(age);
            return lerp(apexPlayer, impactPlayer, fallProgress);
        }
        return impactPlayer;
    }

    private static Vec3 initialImpactRoadRollerPosition(MotionPlan plan) {
        // The rig's rider offset at age 250 is subtracted from start X/Z, so the rider lands back
        // over the start column when the roller reaches the impact origin.
        Vec3 impactPlayerOffset = RoadRollerRigTransform.playerToWorld(
                Vec3.f_82478_, plan.yaw(), 250.0f);
        return new Vec3(plan.start().f_82479_ - impactPlayerOffset.f_82479_,
                contactOriginY(plan) - 0.0,
                plan.start().f_82481_ - impactPlayerOffset.f_82481_);
    }

    private static double contactOriginY(MotionPlan plan) {
        // Contact Y lowers the offset target's height by the model's rendered minimum Y at 250, so
        // the model's bottom meets the target.
        Vec3 target = TheWorldRoadRollerTuning.offsetTarget(plan.target(), plan.yaw());
        return target.f_82480_ - TheWorldRoadRollerTuning.renderedModelMinimumY(250.0f);
    }

    private static Vec3 roadRollerForPlayerFeet(MotionPlan plan, Vec3 playerFeetPosition, float age) {
        return roadRollerForPlayerFeetAtYaw(
                plan, playerFeetPosition, age, plan.yaw());
    }

    /**
     * Subtracts the rig offset at the given yaw and age from the feet, letting a visual yaw differ
     * from the plan's yaw.
     */
    public static Vec3 roadRollerForPlayerFeetAtYaw(MotionPlan plan, Vec3 playerFeetPosition,
                                                     float age, float visualYaw) {
        Vec3 attachmentOffset = RoadRollerRigTransform.playerToWorld(Vec3.f_82478_, visualYaw, age);
        return playerFeetPosition.m_82546_(attachmentOffset);
    }

    public static Vec3 playerOnRoller(MotionPlan plan, Vec3 roadRollerPosition, float age) {
        return RoadRollerRigTransform.playerToWorld(roadRollerPosition, plan.yaw(), age);
    }

    public static float playerBodyYaw(MotionPlan plan) {
        if (plan == null) return 0f;
        return playerBodyYaw(plan.yaw());
    }

    public static float playerBodyYaw(float baseYaw) {
        // The body faces backward; base yaw 10 gives 190, wrapped to -170.
        return Mth.m_14177_(baseYaw + 180.0f);
    }

    public static Vec3 forwardFromYaw(float yawDegrees) {
        float radians = yawDegrees * ((float) Math.PI / 180.0f);
        return new Vec3(-Mth.m_14031_(radians), 0.0, Mth.m_14089_(radians));
    }

    private static double rushCompression(float age) {
        double depth = 0.0;
        depth += compressionPulse(age, 268.0f, 276.0f, 0.1);
        depth += compressionPulse(age, 280.0f, 288.0f, 0.1);
        depth += compressionPulse(age, 292.0f, 300.0f, 0.1);
        depth += compressionPulse(age, 302.0f, 310.0f, 0.1);
        return Math.min(0.0, depth);
    }

    /**
     * A pulse gives 0 before start, the full amount after end, eased between; age 272 in the
     * 268–276 pulse gives 0.1 × 0.875 = 0.0875.
     */
    private static double compressionPulse(float age, float start, float end, double amount) {
        if (age <= start) return 0.0;
        if (age >= end) return amount;
        return amount * easeOutCubic(progress(age, start, end));
    }

    private static float progress(float value, float start, float end) {
        // A degenerate range returns 1 rather than dividing by zero; otherwise the fraction is
        // clamped to 0..1.
        if (end <= start) return 1.0f;
        return Mth.m_14036_((value - start) / (end - start), 0.0f, 1.0f);
    }

    private static float launchRise(float t) {
        float clamped = Mth.m_14036_(t, 0.0f, 1.0f);
        float overshoot = 0.55f;
        // Computes 1.55t − 0.55t², rising fast then slowing: t = 0.5 gives 0.6375 and t = 1 gives
        // exactly 1.
        return Mth.m_14036_((1.0f + overshoot) * clamped - overshoot * clamped * clamped, 0.0f, 1.0f);
    }

    private static float stagedImpactFall(float age) {
        // Three stages: 120–180 reaches 0.78 linearly, 180–230 reaches 0.92, and 230–250 finishes
        // quadratically; age 240 gives 0.92 + 0.08 × 0.25 = 0.94.
        if (age <= 120.0f) return 0.0f;
        if (age < 180.0f) {
            float t = progress(age, 120.0f, 180.0f);
            return Mth.m_14179_(t, 0.0f, 0.78f);
        }
        if (age < 230.0f) {
            float t = progress(age, 180.0f, 230.0f);
            return Mth.m_14179_(t, 0.78f, 0.92f);
        }
        float t = progress(age, 230.0f, 250.0f);
        float accelerated = t * t;
        return Mth.m_14179_(accelerated, 0.92f, 1.0f);
    }

    private static float easeOutCubic(float t) {
        float clamped = Mth.m_14036_(t, 0.0f, 1.0f);
        float inverse = 1.0f - clamped;
        // t = 0.5 gives 1 − 0.125 = 0.875.
        return 1.0f - inverse * inverse * inverse;
    }

    private static Vec3 lerp(Vec3 start, Vec3 end, double t) {
        return new Vec3(lerp(start.f_82479_, end.f_82479_, t),
                lerp(start.f_82480_, end.f_82480_, t),
                lerp(start.f_82481_, end.f_82481_, t));
    }

    private static Vec3 withY(Vec3 value, double y) {
        return new Vec3(value.f_82479_, y, value.f_82481_);
    }

    private static double lerp(double start, double end, double t) {
        return start + (end - start) * t;
    }

    public record MotionPlan(Vec3 start, Vec3 target, double leapY, double apexY,
                             double revealRollerY, float yaw) {
        /**
         * Null start or target becomes the origin, so later arithmetic never sees null vectors;
         * yaw is in degrees.
         */
        public MotionPlan {
            start = start == null ? Vec3.f_82478_ : start;
            target = target == null ? Vec3.f_82478_ : target;
        }
    }
}
