/*
 * Keeps one static snapshot of two world-space points on the player's right arm during the Stone
 * Mask sequence: a hand grip and a mask focus. updateFromRightArmModel fills the snapshot from the
 * live PlayerModel. It uses the feet position and yaw locked by StoneMaskUseSequence, not the
 * player's current pose, and clears the snapshot on any missing input or non-finite result. The
 * getFresh methods return the stored points only to the same player and only within two time units
 * of the update. The computeExpected methods derive the same points without a model, by sampling
 * the built-in arm keyframe tables. Every path shares one conversion from model space to world
 * space built from the locked yaw.
 */
package com.sysaro.mod.client.camera;

import com.sysaro.mod.client.sequence.StoneMaskUseSequence;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Tracks the right hand used during the Stone Mask sequence by applying the PlayerModel
 * right-arm part transform, and a mask focus point derived from the right-arm layer transform.
 * Results are only handed out for the tracked player and while they are fresh.
 */
public final class StoneMaskHandMaskAnchor {
    /**
     * 24 pixels equal 1.5 blocks at 16 pixels per block, so these two constants must stay in step:
     * the pixel path subtracts 24 and the block path subtracts from 1.5.
     */
    private static final double MODEL_HEIGHT_PIXELS = 24.0D;
    private static final double MODEL_HEIGHT_BLOCKS = 1.5D;

    /**
     * Base right-arm pivot in model pixels; keyframed position offsets are added to it, so at time
     * 0 the pivot becomes (-3, 3.5, -4).
     */
    private static final float VANILLA_RIGHT_ARM_X_PIXELS = -5.0F;
    private static final float VANILLA_RIGHT_ARM_Y_PIXELS = 2.0F;
    private static final float VANILLA_RIGHT_ARM_Z_PIXELS = 0.0F;

    /**
     * Right-arm model-local point used as the hand grip location.
     */
    private static final double RIGHT_HAND_GRIP_LOCAL_X_PIXELS = 0.0D;
    /**
     * Model Y runs down the arm, so 10.5 pixels puts the grip about 0.656 blocks from the pivot
     * toward the hand before rotation.
     */
    private static final double RIGHT_HAND_GRIP_LOCAL_Y_PIXELS = 10.5D;
    private static final double RIGHT_HAND_GRIP_LOCAL_Z_PIXELS = 0.0D;

    /**
     * Right-arm model-local point used as the expected mask focus.
     */
    private static final double TRACKED_MASK_FOCUS_LOCAL_X_PIXELS = -1.0D;
    /**
     * Read only by computeExpectedTrackedMaskFocus; the live focus comes from the layer transform
     * instead.
     */
    private static final double TRACKED_MASK_FOCUS_LOCAL_Y_PIXELS = 10.0D;
    private static final double TRACKED_MASK_FOCUS_LOCAL_Z_PIXELS = -2.0D;

    /**
     * Shared snapshot written only by updateFromRightArmModel and clear; it holds one player at a
     * time, so an update for another player replaces the earlier one.
     */
    private static Vec3 rightHandGrip = Vec3.f_82478_;
    private static Vec3 trackedMaskFocus = Vec3.f_82478_;
    private static UUID trackedPlayerId = null;
    /**
     * Long.MIN_VALUE marks no update; the getters test valid first, so this value never reaches
     * their subtraction, where it would overflow.
     */
    private static long lastGameTime = Long.MIN_VALUE;
    private static boolean valid = false;

    private StoneMaskHandMaskAnchor() {
    }

    /**
     * Recomputes both points on each call and stamps them with the player's id and the current
     * level time; any failed precondition clears the snapshot rather than leaving old points to be
     * served.
     */
    public static void updateFromRightArmModel(PlayerModel<AbstractClientPlayer> model, Player player) {
        if (model == null || player == null || !StoneMaskUseSequence.isActiveFor(player)) {
            clear();
            return;
        }

        ModelPart rightArm = model.f_102811_;
        if (rightArm == null) {
            clear();
            return;
        }

        // Both points are anchored to the locked feet and yaw, so they follow the pose the
        // sequence fixed rather than any live movement.
        Vec3 feet = StoneMaskUseSequence.getLockedFeetPosition();
        float yawDeg = StoneMaskUseSequence.getLockedYRot();

        // The right arm's six pose values go in as pivot and rotation; the grip is the local point
        // rotated about and offset from that pivot.
        Vec3 grip = computePointFromRightArmModelPart(
            feet,
            yawDeg,
            rightArm.f_104200_, rightArm.f_104201_, rightArm.f_104202_,
            rightArm.f_104203_, rightArm.f_104204_, rightArm.f_104205_,
            RIGHT_HAND_GRIP_LOCAL_X_PIXELS,
            RIGHT_HAND_GRIP_LOCAL_Y_PIXELS,
            RIGHT_HAND_GRIP_LOCAL_Z_PIXELS
        );

        Vec3 maskFocus = computeTrackedMaskFocusFromLayerTransform(model, feet, yawDeg);

        // A NaN or infinite coordinate in either point discards both, so the two points are always
        // stored and cleared together.
        if (!isFinite(grip) || !isFinite(maskFocus)) {
            clear();
            return;
        }

        rightHandGrip = grip;
        trackedMaskFocus = maskFocus;
        trackedPlayerId = player.m_20148_();
        lastGameTime = player.m_9236_().m_46467_();
        valid = true;
    }

    /**
     * Returns null unless the snapshot is valid, belongs to this player and is at most 2 time
     * units old; for example, a snapshot updated at 100 is returned at 102 and is null from 103
     * on.
     */
    public static Vec3 getFreshRightHandGrip(Player player) {
        if (!valid || player == null || trackedPlayerId == null) {
            return null;
        }

        if (!trackedPlayerId.equals(player.m_20148_())) {
            return null;
        }

        long currentGameTime = player.m_9236_().m_46467_();
        if (currentGameTime - lastGameTime > 2L) {
            return null;
        }

        return rightHandGrip;
    }

    /**
     * Applies the same three gates as the grip getter, then returns the mask focus.
     */
    public static Vec3 getFreshTrackedMaskFocus(Player player) {
        if (!valid || player == null || trackedPlayerId == null) {
            return null;
        }

        if (!trackedPlayerId.equals(player.m_20148_())) {
            return null;
        }

        long currentGameTime = player.m_9236_().m_46467_();
        if (currentGameTime - lastGameTime > 2L) {
            return null;
        }

        return trackedMaskFocus;
    }

    /**
     * Predicts the grip for a given animation time from the keyframe tables alone; it neither
     * reads nor writes the snapshot.
     */
    public static Vec3 computeExpectedRightHandGrip(Vec3 feet, float lockedYawDeg, float animationSeconds) {
        return computeExpectedRightArmPoint(
            feet,
            lockedYawDeg,
            animationSeconds,
            RIGHT_HAND_GRIP_LOCAL_X_PIXELS,
            RIGHT_HAND_GRIP_LOCAL_Y_PIXELS,
            RIGHT_HAND_GRIP_LOCAL_Z_PIXELS
        );
    }

    public static Vec3 computeExpectedTrackedMaskFocus(Vec3 feet, float lockedYawDeg, float animationSeconds) {
        return computeExpectedRightArmPoint(
            feet,
            lockedYawDeg,
            animationSeconds,
            TRACKED_MASK_FOCUS_LOCAL_X_PIXELS,
            TRACKED_MASK_FOCUS_LOCAL_Y_PIXELS,
            TRACKED_MASK_FOCUS_LOCAL_Z_PIXELS
        );
    }

    /**
     * Samples both tables at the same time, adds the position to the vanilla pivot and turns
     * rotation degrees into radians (0.017453292 is pi/180), then shares the pivot-to-world
     * conversion with the live path.
     */
    private static Vec3 computeExpectedRightArmPoint(Vec3 feet, float lockedYawDeg, float animationSeconds, double localX, double localY, double localZ) {
        // Keyframes end at 7.0, so any time between 7 and 11 holds the last row's values.
        float time = Mth.m_14036_(animationSeconds, 0.0F, 11.0F);

        float posX = interpolateVec3(time, RIGHT_ARM_POSITION_KEYS, 0);
        float posY = interpolateVec3(time, RIGHT_ARM_POSITION_KEYS, 1);
        float posZ = interpolateVec3(time, RIGHT_ARM_POSITION_KEYS, 2);

        float rotX = interpolateVec3(time, RIGHT_ARM_ROTATION_KEYS, 0);
        float rotY = interpolateVec3(time, RIGHT_ARM_ROTATION_KEYS, 1);
        float rotZ = interpolateVec3(time, RIGHT_ARM_ROTATION_KEYS, 2);

        return computePointFromRightArmModelPart(
            feet,
            lockedYawDeg,
            VANILLA_RIGHT_ARM_X_PIXELS + posX,
            VANILLA_RIGHT_ARM_Y_PIXELS + posY,
            VANILLA_RIGHT_ARM_Z_PIXELS + posZ,
            rotX * 0.017453292F,
            rotY * 0.017453292F,
            rotZ * 0.017453292F,
            localX,
            localY,
            localZ
        );
    }

    public static void clear() {
        rightHandGrip = Vec3.f_82478_;
        trackedMaskFocus = Vec3.f_82478_;
        trackedPlayerId = null;
        lastGameTime = Long.MIN_VALUE;
        valid = false;
    }

    /**
     * Starts from a fresh PoseStack and applies the model's right-arm transform, then two fixed
     * rotations and a translation of 0.0625, 0.125 and -0.625 blocks (1, 2 and -10 pixels). The
     * origin is then mapped through the final matrix.
     */
    private static Vec3 computeTrackedMaskFocusFromLayerTransform(PlayerModel<AbstractClientPlayer> model, Vec3 feet, float lockedYawDeg) {
        PoseStack poseStack = new PoseStack();
        model.m_6002_(HumanoidArm.RIGHT, poseStack);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        poseStack.m_85837_(0.0625D, 0.125D, -0.625D);

        // This result is already in model blocks, not pixels, so it goes through
        // modelBlocksToWorld rather than modelVectorToWorld.
        Vector3f modelPosition = poseStack.m_85850_().m_252922_().transformPosition(0.0F, 0.0F, 0.0F, new Vector3f());
        return modelBlocksToWorld(feet, lockedYawDeg, modelPosition.x(), modelPosition.y(), modelPosition.z());
    }

    /**
     * Lowers the pivot by the 24-pixel model height and maps it relative to the feet, then adds
     * the local point after rotating it by the arm angles. Example at the vanilla pivot (-5, 2,
     * 0): X gives -5/16 = -0.3125 along right and Y gives -(2 - 24)/16 = 1.375 blocks up from the
     * feet.
     */
    private static Vec3 computePointFromRightArmModelPart(
        Vec3 feet,
        float lockedYawDeg,
        float pivotX,
        float pivotY,
        float pivotZ,
        float xRot,
        float yRot,
        float zRot,
        double localX,
        double localY,
        double localZ
    ) {
        // Degrees to radians, as above.
        float yawRad = lockedYawDeg * 0.017453292F;

        // Forward and right lie in the horizontal plane and up is fixed, so only the locked yaw
        // turns the points; pitch has no effect.
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRad), 0.0D, Mth.m_14089_(yawRad)).m_82541_();
        Vec3 right = new Vec3(Mth.m_14089_(yawRad), 0.0D, Mth.m_14031_(yawRad)).m_82541_();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);

        Vec3 pivotWorld = modelVectorToWorld(
            feet,
            right,
            up,
            forward,
            pivotX,
            pivotY - MODEL_HEIGHT_PIXELS,
            pivotZ
        );

        Vec3 localGrip = rotateModelVector(localX, localY, localZ, xRot, yRot, zRot);
        return modelVectorToWorld(
            pivotWorld,
            right,
            up,
            forward,
            localGrip.f_82479_,
            localGrip.f_82480_,
            localGrip.f_82481_
        );
    }

    /**
     * Uses the same yaw basis for coordinates already in blocks: Y is flipped against the
     * 1.5-block height and Z is negated along forward. This matches modelVectorToWorld after its
     * division by 16.
     */
    private static Vec3 modelBlocksToWorld(Vec3 feet, float lockedYawDeg, double modelX, double modelY, double modelZ) {
        float yawRad = lockedYawDeg * 0.017453292F;

        Vec3 forward = new Vec3(-Mth.m_14031_(yawRad), 0.0D, Mth.m_14089_(yawRad)).m_82541_();
        Vec3 right = new Vec3(Mth.m_14089_(yawRad), 0.0D, Mth.m_14031_(yawRad)).m_82541_();

        return feet
            .m_82549_(right.m_82490_(modelX))
            .m_82520_(0.0D, MODEL_HEIGHT_BLOCKS - modelY, 0.0D)
            .m_82549_(forward.m_82490_(-modelZ));
    }

    /**
     * Model Y and Z point against world up and forward, so both are negated, and every axis is
     * divided by 16 pixels per block.
     */
    private static Vec3 modelVectorToWorld(Vec3 origin, Vec3 right, Vec3 up, Vec3 forward, double modelX, double modelY, double modelZ) {
        return origin
            .m_82549_(right.m_82490_(modelX / 16.0D))
            .m_82549_(up.m_82490_(-modelY / 16.0D))
            .m_82549_(forward.m_82490_(-modelZ / 16.0D));
    }

    /**
     * Rotates about X first, then Y, then Z, each acting on the previous result; reordering the
     * three steps moves the point whenever more than one angle is non-zero.
     */
    private static Vec3 rotateModelVector(double x, double y, double z, float xRot, float yRot, float zRot) {
        double cosX = Math.cos(xRot);
        double sinX = Math.sin(xRot);
        double cosY = Math.cos(yRot);
        double sinY = Math.sin(yRot);
        double cosZ = Math.cos(zRot);
        double sinZ = Math.sin(zRot);

        double x1 = x;
        double y1 = y * cosX - z * sinX;
        double z1 = y * sinX + z * cosX;

        double x2 = x1 * cosY + z1 * sinY;
        double y2 = y1;
        double z2 = -x1 * sinY + z1 * cosY;

        double x3 = x2 * cosZ - y2 * sinZ;
        double y3 = x2 * sinZ + y2 * cosZ;
        double z3 = z2;

        return new Vec3(x3, y3, z3);
    }

    /**
     * Each key row is a time followed by three values, and componentOffset 0, 1 or 2 picks the
     * column after the time. End values are held outside the key range, and the two neighbouring
     * rows are blended by p in between. Example: time 0.1 in the first segment gives p = 0.1 /
     * 0.2083 ≈ 0.48. Times must strictly increase, since equal neighbours would divide by zero.
     */
    private static float interpolateVec3(float time, float[][] keys, int componentOffset) {
        if (keys.length == 0) {
            return 0.0F;
        }

        if (time <= keys[0][0]) {
            return keys[0][componentOffset + 1];
        }

        for (int i = 1; i < keys.length; i++) {
            float t0 = keys[i - 1][0];
            float t1 = keys[i][0];

            if (time <= t1) {
                float p = (time - t0) / (t1 - t0);
                p = Mth.m_14036_(p, 0.0F, 1.0F);
                return Mth.m_14179_(p, keys[i - 1][componentOffset + 1], keys[i][componentOffset + 1]);
            }
        }

        return keys[keys.length - 1][componentOffset + 1];
    }

    /**
     * Null counts as not finite, so a missing point also clears the snapshot.
     */
    private static boolean isFinite(Vec3 value) {
        return value != null
            && Double.isFinite(value.f_82479_)
            && Double.isFinite(value.f_82480_)
            && Double.isFinite(value.f_82481_);
    }

    /**
     * One row per key: time in seconds, then X, Y and Z rotation in degrees. Keys at 0.5833 and
     * 6.0 have no matching row in the position table, because each table is sampled on its own.
     */
    private static final float[][] RIGHT_ARM_ROTATION_KEYS = {
        {0.0000F, -65.4116F, -18.8294F, -12.5472F},
        {0.2083F, -54.7264F, -32.3106F, -19.8679F},
        {0.5833F, -47.4225F, -46.2215F, -17.0289F},
        {0.7500F, -54.7264F, -32.3106F, -19.8679F},
        {1.0000F, -44.0581F, 58.3469F, 65.9458F},
        {2.2917F, -96.5581F, 58.3469F, 65.9458F},
        {2.5000F, -112.6403F, -53.7848F, 16.8656F},
        {3.8333F, -50.9382F, -62.7745F, -35.5933F},
        {5.0000F, -162.5000F, 0.0000F, 90.0000F},
        {6.0000F, -191.5753F, 4.7512F, 112.0180F},
        {6.8333F, -192.2128F, 2.6851F, 102.2126F},
        {7.0000F, -17.2128F, 2.6851F, 102.2126F}
    };

    /**
     * Pixel offsets added to the vanilla right-arm pivot, with the same row layout as the rotation
     * table.
     */
    private static final float[][] RIGHT_ARM_POSITION_KEYS = {
        {0.0000F, 2.00F, 1.50F, -4.00F},
        {0.2083F, 3.00F, 1.50F, -4.00F},
        {0.7500F, 3.00F, 1.50F, -4.00F},
        {1.0000F, -5.00F, 5.50F, -1.00F},
        {2.2917F, -2.00F, 11.50F, -1.00F},
        {2.5000F, -4.41F, 6.23F, -3.20F},
        {3.8333F, -5.41F, 6.23F, -4.20F},
        {5.0000F, 1.00F, 6.00F, -6.00F},
        {6.8333F, 1.00F, 6.00F, -6.00F},
        {7.0000F, -5.00F, 6.00F, 2.00F}
    };
}
