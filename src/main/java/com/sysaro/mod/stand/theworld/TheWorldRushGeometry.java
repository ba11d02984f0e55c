/*
 * Computes where a rush attack sits in the world and which area it covers. serverFrame and
 * renderFrame each reduce the owner, or the linked stand if there is one, to a feet position, body
 * yaw and height. frame turns those into a RushFrame: an origin at chest height plus a unit
 * direction. rushHitboxes spreads boxes along a line in that direction, and rushHitbox merges them
 * into one bounding box. With finisher set, the direction tilts downward and the line is split
 * into eight boxes.
 */
package com.sysaro.mod.stand.theworld;

import com.sysaro.mod.stand.entity.AbstractStandEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TheWorldRushGeometry {
    private TheWorldRushGeometry() {
    }

    public static RushFrame serverFrame(Player owner, AbstractStandEntity linkedStand) {
        return serverFrame(owner, linkedStand, false);
    }

    /**
     * Takes the current position, body yaw and height of the stand, or of the owner when the stand
     * is null, with no blending between ticks.
     */
    public static RushFrame serverFrame(Player owner, AbstractStandEntity linkedStand, boolean finisher) {
        Vec3 feet = linkedStand == null ? owner.m_20182_() : linkedStand.m_20182_();
        float bodyYaw = linkedStand == null ? owner.f_20883_ : linkedStand.f_20883_;
        float standHeight = linkedStand == null ? owner.m_20206_() : linkedStand.m_20206_();
        return frame(feet, standHeight, bodyYaw, finisher);
    }

    public static RushFrame renderFrame(Player owner, AbstractStandEntity linkedStand, float partialTick) {
        return renderFrame(owner, linkedStand, partialTick, false);
    }

    /**
     * partialTick is clamped to 0..1 and blends the previous and current positions and body yaw,
     * so the frame moves smoothly between ticks. Yaw uses the rotation blend, which does not swing
     * the long way across the ±180 seam. With a stand, its render anchor gives the position
     * instead.
     */
    public static RushFrame renderFrame(Player owner, AbstractStandEntity linkedStand, float partialTick, boolean finisher) {
        float alpha = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        Vec3 feet;
        float bodyYaw;
        float standHeight;
        if (linkedStand == null) {
            feet = new Vec3(
                Mth.m_14139_(alpha, owner.f_19790_, owner.m_20185_()),
                Mth.m_14139_(alpha, owner.f_19791_, owner.m_20186_()),
                Mth.m_14139_(alpha, owner.f_19792_, owner.m_20189_())
            );
            bodyYaw = Mth.m_14189_(alpha, owner.f_20884_, owner.f_20883_);
            standHeight = owner.m_20206_();
        } else {
            feet = linkedStand.getRenderAnchor(owner, alpha);
            bodyYaw = Mth.m_14189_(alpha, linkedStand.f_20884_, linkedStand.f_20883_);
            standHeight = linkedStand.m_20206_();
        }
        return frame(feet, standHeight, bodyYaw, finisher);
    }

    public static AABB rushHitbox(RushFrame frame) {
        return rushHitbox(frame, false);
    }

    /**
     * The list always holds at least one box, so the union can start from get(0).
     */
    public static AABB rushHitbox(RushFrame frame, boolean finisher) {
        List<AABB> segments = rushHitboxes(frame, finisher);
        AABB bounds = segments.get(0);
        for (int i = 1; i < segments.size(); i++) {
            bounds = bounds.m_82367_(segments.get(i));
        }
        return bounds;
    }

    /**
     * The line runs from 0.2 to 4.0 blocks ahead of origin. For a finisher it is cut into eight
     * equal slices of 0.475 blocks each, so a sloped kick is covered by a staircase of small boxes
     * rather than one box spanning the whole slope.
     */
    public static List<AABB> rushHitboxes(RushFrame frame, boolean finisher) {
        Vec3 start = frame.origin().m_82549_(frame.forward().m_82490_(0.2D));
        Vec3 end = frame.origin().m_82549_(frame.forward().m_82490_(4.0D));
        if (!finisher) {
            return List.of(inflatedSegment(start, end));
        }

        int segmentCount = Math.max(1, 8);
        List<AABB> segments = new ArrayList<>(segmentCount);
        for (int i = 0; i < segmentCount; i++) {
            double t0 = i / (double) segmentCount;
            double t1 = (i + 1) / (double) segmentCount;
            segments.add(inflatedSegment(start.m_165921_(end, t0), start.m_165921_(end, t1)));
        }
        return segments;
    }

    /**
     * Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0). A vector of near-zero length falls back
     * to +Z.
     */
    public static Vec3 horizontalForward(float bodyYaw) {
        float yawRad = bodyYaw * ((float) Math.PI / 180.0F);
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRad), 0.0D, Mth.m_14089_(yawRad));
        if (forward.m_82556_() < 1.0E-8D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return forward.m_82541_();
    }

    private static RushFrame frame(Vec3 feet, float standHeight, float bodyYaw, boolean finisher) {
        // The origin sits at 52% of the height above the feet; a height of 1.8 puts it 0.936 up.
        Vec3 origin = feet.m_82520_(0.0D, standHeight * 0.52D, 0.0D);
        Vec3 horizontalForward = horizontalForward(bodyYaw);
        if (!finisher) {
            return new RushFrame(origin, horizontalForward);
        }

        // The descent is fixed at 40 degrees. The unit horizontal forward is scaled by cos 40
        // (about 0.766), and -sin 40 (about 0.643) is added on Y, so yaw 0 yields about (0,
        // -0.643, 0.766).
        float descentDegrees = Mth.m_14036_(40.0F, 0.0F, 80.0F);
        float descentRad = descentDegrees * ((float) Math.PI / 180.0F);
        Vec3 kickDirection = horizontalForward
            .m_82490_(Mth.m_14089_(descentRad))
            .m_82520_(0.0D, -Mth.m_14031_(descentRad), 0.0D)
            .m_82541_();
        return new RushFrame(origin, kickDirection);
    }

    private static AABB inflatedSegment(Vec3 start, Vec3 end) {
        // Grows each slice by 1 block on X and Z and by 0.95 on Y, on every side of the line.
        return new AABB(start, end).m_82377_(1.0D, 0.95D, 1.0D);
    }

    public record RushFrame(Vec3 origin, Vec3 forward) {
    }
}
