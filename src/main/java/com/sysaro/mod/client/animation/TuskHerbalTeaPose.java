/*
 * Bends the arm part f_102811_ of a humanoid model so its hand reaches a mouth point on the head
 * while the herbal tea state is active. The pose blends in over the first six ticks and back out
 * over six ticks starting at tick 31. apply first saves the parts it will change, then finds the
 * mouth point from the head's current rotation and places the shoulder ARM_LENGTH away from it. It
 * solves Euler angles that aim the arm at the mouth with a fixed roll, and lerps position and
 * rotation from the model's existing pose by the blend weight. For player models the result is
 * copied onto f_103375_, and the returned Snapshot's restore puts back the saved values.
 */
package com.sysaro.mod.client.animation;

import com.sysaro.mod.client.effect.TuskHerbalTeaClientState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Poses the right arm of a {@link HumanoidModel} for Tusk's herbal tea.
 *
 * <p>The mouth is anchored in model-space. Shoulder position and roll are solved to place the
 * hand there.</p>
 */
public final class TuskHerbalTeaPose {
    /**
     * Also used as the length of the lower-out phase, so both the raise and lower blends take six
     * ticks.
     */
    private static final float RAISE_END_TICK = 6.0F;
    private static final float LOWER_START_TICK = 31.0F;
    private static final float ARM_LENGTH = 10.0F;
    /**
     * Float forms of the degree and radian factors used by lerpAngleRadians and the roll
     * conversion.
     */
    private static final float DEG_TO_RAD = 0.017453292F;
    private static final float RAD_TO_DEG = 57.29578F;

    /**
     * Model-space offset from the arm's base pivot that sets the direction in which the shoulder
     * is placed, {@link #ARM_LENGTH} away from the mouth anchor.
     */
    public static final float SHOULDER_GUIDE_OFFSET_X = -7.0F;
    public static final float SHOULDER_GUIDE_OFFSET_Y = -4.0F;
    public static final float SHOULDER_GUIDE_OFFSET_Z = 0.0F;

    /**
     * Roll of the arm around its own axis, in degrees; it does not move the solved mouth position.
     */
    public static final float HAND_INWARD_ROLL_DEGREES = 190.0F;

    /** Head-local mouth position. */
    private static final float MOUTH_LOCAL_X = -1.1F;
    private static final float MOUTH_LOCAL_Y = -2.15F;
    private static final float MOUTH_LOCAL_Z = -4.18F;

    /**
     * Amplitudes in model pixels of the small head-relative mouth sway, scaled by the secondary
     * weight.
     */
    private static final float SIP_VERTICAL_PIXELS = 0.055F;
    private static final float SIP_SIDE_PIXELS = 0.035F;
    private static final float ROLL_SHAKE_DEGREES = 1.25F;

    private TuskHerbalTeaPose() {
    }

    public static Snapshot apply(LivingEntity entity, EntityModel<?> model, float partialTick) {
        // Non-humanoid models and inactive entities are left untouched, and the EMPTY snapshot
        // makes restore a no-op.
        if (!(model instanceof HumanoidModel<?> humanoid) || !TuskHerbalTeaClientState.isActive(entity)) {
            return Snapshot.EMPTY;
        }

        float age = TuskHerbalTeaClientState.getAgeTicks(entity, partialTick);
        if (age < 0.0F) {
            return Snapshot.EMPTY;
        }

        List<PartSnapshot> parts = new ArrayList<>(4);
        // Capture happens before any write, so the snapshot holds the pose as the model left it.
        capture(parts, humanoid.f_102811_);
        if (model instanceof PlayerModel<?> player) {
            capture(parts, player.f_103375_);
        }

        // At age 3, the value passed to smoothStep is 0.5 and raise is 0.5; from age 6 raise is 1,
        // and at age 34 lower is 0.5, so influence is 0.5.
        float raise = smoothStep(Mth.m_14036_(age / RAISE_END_TICK, 0.0F, 1.0F));
        float lower = smoothStep(Mth.m_14036_((age - LOWER_START_TICK) / RAISE_END_TICK, 0.0F, 1.0F));
        float influence = raise * (1.0F - lower);
        // The sway and roll shake start only after the raise ends, reaching half strength at age
        // 7.5 and full strength at 9, and fade out with the lower.
        float secondary = smoothStep(Mth.m_14036_((age - RAISE_END_TICK) / 3.0F, 0.0F, 1.0F))
                * (1.0F - lower);

        // The current arm values are the lerp start, so at influence 0 the arm keeps its existing
        // pose exactly.
        float baseX = humanoid.f_102811_.f_104200_;
        float baseY = humanoid.f_102811_.f_104201_;
        float baseZ = humanoid.f_102811_.f_104202_;
        float baseXRot = humanoid.f_102811_.f_104203_;
        float baseYRot = humanoid.f_102811_.f_104204_;
        float baseZRot = humanoid.f_102811_.f_104205_;

        // Include procedural head sip/shake before calculating anatomical hand placement.
        float sideSip = Mth.m_14031_(age * 1.37F + 0.4F) * SIP_SIDE_PIXELS * secondary;
        float verticalSip = Mth.m_14031_(age * 1.78F) * SIP_VERTICAL_PIXELS * secondary;
        Vec3 mouthAnchor = transformHeadLocalPoint(humanoid.f_102808_,
                MOUTH_LOCAL_X + sideSip,
                MOUTH_LOCAL_Y + verticalSip,
                MOUTH_LOCAL_Z);

        Vec3 shoulderGuide = new Vec3(
                baseX + SHOULDER_GUIDE_OFFSET_X,
                baseY + SHOULDER_GUIDE_OFFSET_Y,
                baseZ + SHOULDER_GUIDE_OFFSET_Z);
        Vec3 shoulderGuideNormal = shoulderGuide.subtract(mouthAnchor);
        if (shoulderGuideNormal.lengthSquared() < 1.0e-6F) {
            // Fall back to a fixed direction when the guide and the mouth coincide.
            shoulderGuideNormal = new Vec3(-1.0F, 0.0F, 0.0F);
        }
        // The shoulder always sits exactly ARM_LENGTH from the mouth, along the guide direction.
        // With the mouth at the origin and the guide at (-3, -4, 0), the direction (-0.6, -0.8, 0)
        // scaled by 10 puts the shoulder at (-6, -8, 0).
        Vec3 shoulderPivot = mouthAnchor.add(shoulderGuideNormal.normalize().scale(ARM_LENGTH));
        // Points from the shoulder back to the mouth, and in the example above it is (0.6, 0.8,
        // 0).
        Vec3 xAxisDir = mouthAnchor.subtract(shoulderPivot).normalize();

        float handTilt = HAND_INWARD_ROLL_DEGREES
                + Mth.m_14031_(age * 2.45F + 0.75F) * ROLL_SHAKE_DEGREES * secondary;
        EulerAngles arm = solveArmRotation(xAxisDir, handTilt * DEG_TO_RAD);

        humanoid.f_102811_.f_104200_ = Mth.m_14179_(influence, baseX, shoulderPivot.x);
        humanoid.f_102811_.f_104201_ = Mth.m_14179_(influence, baseY, shoulderPivot.y);
        humanoid.f_102811_.f_104202_ = Mth.m_14179_(influence, baseZ, shoulderPivot.z);
        humanoid.f_102811_.f_104203_ = lerpAngleRadians(influence, baseXRot, arm.xRot);
        humanoid.f_102811_.f_104204_ = lerpAngleRadians(influence, baseYRot, arm.yRot);
        humanoid.f_102811_.f_104205_ = lerpAngleRadians(influence, baseZRot, arm.zRot);

        if (model instanceof PlayerModel<?> player) {
            // The second part mirrors the first exactly, including the blend, so both render in
            // the same place.
            copy(humanoid.f_102811_, player.f_103375_);
        }
        return new Snapshot(parts);
    }

    private static EulerAngles solveArmRotation(Vec3 dir, float handTiltRadians) {
        // The arm extends along its local Y axis.
        Vec3 yAxis = dir.normalize();
        // The z unit vector is the helper for the cross product unless the arm is nearly parallel
        // to it (|z| of 0.92 or more), where the cross product would be unreliable and x is used
        // instead.
        Vec3 reference = Math.abs(yAxis.z) < 0.92F ? new Vec3(0.0F, 0.0F, 1.0F) : new Vec3(1.0F, 0.0F, 0.0F);
        Vec3 xAxis = yAxis.cross(reference).normalize();
        Vec3 zAxis = xAxis.cross(yAxis).normalize();

        float cos = Mth.m_14089_(handTiltRadians);
        float sin = Mth.m_14031_(handTiltRadians);
        // Rotates the x and z basis vectors about the arm axis by the roll angle, which leaves the
        // arm direction and so the reached point unchanged.
        Vec3 rolledX = xAxis.scale(cos).add(zAxis.scale(sin));
        Vec3 rolledZ = zAxis.scale(cos).subtract(xAxis.scale(sin));

        float m00 = rolledX.x;
        float m10 = rolledX.y;
        float m20 = rolledX.z;
        float m11 = yAxis.y;
        float m12 = rolledZ.y;
        float m21 = yAxis.z;
        float m22 = rolledZ.z;

        float zRot;
        float yRot;
        float xRot;
        // Reads the angles back from the matrix whose columns are rolledX, yAxis and rolledZ, with
        // m20 fixing the y angle.
        yRot = (float) Math.asin(Mth.m_14036_(-m20, -1.0F, 1.0F));
        float cosY = Mth.m_14089_(yRot);
        // When the y angle is near ±90 degrees, x and z rotation cannot be told apart, so z is set
        // to 0 and x takes the whole remaining turn.
        if (Math.abs(cosY) > 1.0e-5F) {
            xRot = (float) Mth.m_14136_(m21, m22);
            zRot = (float) Mth.m_14136_(m10, m00);
        } else {
            xRot = (float) Mth.m_14136_(-m12, m11);
            zRot = 0.0F;
        }
        return new EulerAngles(xRot, yRot, zRot);
    }

    private static Vec3 transformHeadLocalPoint(ModelPart head, float x, float y, float z) {
        float cosX = Mth.m_14089_(head.f_104203_);
        float sinX = Mth.m_14031_(head.f_104203_);
        float x1 = x;
        // Rotates about X, then Y, then Z, and then adds the head pivot.
        float y1 = y * cosX - z * sinX;
        float z1 = y * sinX + z * cosX;

        float cosY = Mth.m_14089_(head.f_104204_);
        float sinY = Mth.m_14031_(head.f_104204_);
        float x2 = x1 * cosY + z1 * sinY;
        float y2 = y1;
        float z2 = -x1 * sinY + z1 * cosY;

        float cosZ = Mth.m_14089_(head.f_104205_);
        float sinZ = Mth.m_14031_(head.f_104205_);
        x1 = x2 * cosZ - y2 * sinZ;
        y1 = x2 * sinZ + y2 * cosZ;

        // The Z rotation changes only x and y, so z2 from the Y step is the final z.
        return new Vec3(head.f_104200_ + x1, head.f_104201_ + y1, head.f_104202_ + z2);
    }

    private static float lerpAngleRadians(float t, float start, float end) {
        // The difference goes through m_14177_ in degrees and is then turned back into radians
        // before the fraction t of it is added.
        float delta = Mth.m_14177_((end - start) * RAD_TO_DEG) * DEG_TO_RAD;
        return start + delta * t;
    }

    private static float smoothStep(float t) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends, so blends start and
        // stop without a jump in speed.
        return t * t * (3.0F - 2.0F * t);
    }

    private static void copy(ModelPart source, ModelPart target) {
        target.f_104200_ = source.f_104200_;
        target.f_104201_ = source.f_104201_;
        target.f_104202_ = source.f_104202_;
        target.f_104203_ = source.f_104203_;
        target.f_104204_ = source.f_104204_;
        target.f_104205_ = source.f_104205_;
    }

    private static void capture(List<PartSnapshot> snapshots, ModelPart part) {
        snapshots.add(new PartSnapshot(part));
    }

    private record EulerAngles(float xRot, float yRot, float zRot) {
    }

    /**
     * A float vector local to this class, separate from the Minecraft Vec3, used only for the pose
     * math.
     */
    private static final class Vec3 {
        private final float x;
        private final float y;
        private final float z;

        private Vec3(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        private Vec3 add(Vec3 other) {
            return new Vec3(x + other.x, y + other.y, z + other.z);
        }

        private Vec3 subtract(Vec3 other) {
            return new Vec3(x - other.x, y - other.y, z - other.z);
        }

        private Vec3 scale(float value) {
            return new Vec3(x * value, y * value, z * value);
        }

        private float lengthSquared() {
            return x * x + y * y + z * z;
        }

        private Vec3 normalize() {
            float length = Mth.m_14116_(lengthSquared());
            if (length < 1.0e-6F) {
                // A near-zero vector normalizes to straight up rather than to NaN.
                return new Vec3(0.0F, 1.0F, 0.0F);
            }
            return scale(1.0F / length);
        }

        private Vec3 cross(Vec3 other) {
            return new Vec3(
                    y * other.z - z * other.y,
                    z * other.x - x * other.z,
                    x * other.y - y * other.x);
        }
    }

    public static final class Snapshot {
        private static final Snapshot EMPTY = new Snapshot(List.of());

        private final List<PartSnapshot> parts;
        /**
         * Makes restore run at most once, so a second call cannot overwrite a pose set after the
         * first.
         */
        private boolean restored;

        private Snapshot(List<PartSnapshot> parts) {
            this.parts = parts;
        }

        public void restore() {
            if (restored) {
                return;
            }
            restored = true;
            // Restores in reverse capture order.
            for (int index = parts.size() - 1; index >= 0; index--) {
                parts.get(index).restore();
            }
        }
    }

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
