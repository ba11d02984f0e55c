package com.sysaro.mod.stand.tusk;

import com.sysaro.mod.network.ModNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TuskCombatHandler {

    private record Act3HeadAttachment(Vec3 position, Vec3 normal) {}

    private static void endAct1Glide(
            ServerPlayer player,
            TuskRuntime.State runtime,
            boolean applyCooldown) {
        // Calling this when no glide is active does nothing, so callers may call it more than once
        // without sending packets twice.
        if (!runtime.act1GlideActive) {
            return;
        }
        // A cooldown is charged only if the glide ran at least one tick; a glide that ends on the
        // tick it started costs nothing.
        boolean used = runtime.act1GlideTicks > 0;

        runtime.act1GlideActive = false;
        runtime.act1GlideTicks = 0;
        runtime.act1GlideClimbingWall = false;
        runtime.act1GlideUnsupportedTicks = 0;
        runtime.act1GlideWallExitCarryTicks = 0;
        runtime.act1GlideStepUpTicks = 0;
        runtime.act1GlideWallDirection = Vec3.f_82478_;
        runtime.act1GlideStepDirection = Vec3.f_82478_;
        player.m_20242_(false);
        // Fall distance is reset so that ending a glide in mid-air does not add fall damage built
        // up before or during the glide.
        player.f_19789_ = 0.0F;
        Vec3 movement = player.m_20184_();
        // Horizontal speed is cut to a quarter and any upward speed is dropped, so leaving the
        // glide never throws the player forward or up.
        player.m_20334_(movement.f_82479_ * 0.25, Math.min(0.0, movement.f_82480_), movement.f_82481_ * 0.25);
        // Marks the velocity change so it is sent to the client; without it the client keeps the
        // old gliding motion.
        player.f_19864_ = true;

        ModNetwork.sendTuskGlideStateToTracking(player, false, Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_);
        ModNetwork.sendPlayerAnimationToTracking(player, "tusk_act1_glide_stop");
        if (applyCooldown && used) {
            // Both the absolute end tick and a countdown of the same 100 ticks are stored; they
            // must be kept in step if the length changes.
            runtime.act1GlideCooldownEndTick = player.m_284548_().m_46467_() + 100L;
            runtime.act1GlideCooldownTicks = 100;
        }
        // Sent last so the client sees the cleared glide fields and the new cooldown in one sync.
        TuskManager.sendSync(player);
    }

    /**
     * Counts the player as supported when on the ground or when any collision lies in a thin layer
     * from 0.20 below to 0.04 above the feet.
     */
    private static boolean hasAct1GroundSupport(ServerPlayer player) {
        if (player.m_20096_()) {
            return true;
        }
        AABB playerBox = player.m_20191_();
        double inset = 0.05;
        // Thin box just under the feet to detect ground the player is hovering over
        AABB groundProbe = new AABB(
                playerBox.f_82288_ + inset,
                playerBox.f_82289_ - 0.20,
                playerBox.f_82290_ + inset,
                playerBox.f_82291_ - inset,
                playerBox.f_82289_ + 0.04,
                playerBox.f_82293_ - inset);
        return player.m_9236_().m_186434_(player, groundProbe).iterator().hasNext();
    }

    private static Act1ObstacleContact findAct1ForwardObstacle(ServerPlayer player, Vec3 direction) {
        Vec3 horizontal = horizontalUnit(direction);
        // A straight up or down direction has no horizontal part, so no obstacle is reported.
        if (horizontal.m_82556_() < 1.0E-6) {
            return Act1ObstacleContact.NONE;
        }

        AABB playerBox = player.m_20191_();
        double horizontalInset = 0.05;
        double verticalInset = 0.02;
        // Inset on every side so that blocks merely touching the player's box are not reported as
        // obstacles.
        AABB bodyHitbox = new AABB(
                playerBox.f_82288_ + horizontalInset,
                playerBox.f_82289_ + verticalInset,
                playerBox.f_82290_ + horizontalInset,
                playerBox.f_82291_ - horizontalInset,
                playerBox.f_82292_ - verticalInset,
                playerBox.f_82293_ - horizontalInset);
        // The body box is pushed 0.54 blocks along the horizontal direction, so only obstacles
        // within about half a block ahead are found.
        AABB forwardHitbox = bodyHitbox.m_82369_(horizontal.m_82490_(0.54));

        boolean blocked = false;
        double highestObstacle = Double.NEGATIVE_INFINITY;
        for (VoxelShape shape : player.m_9236_().m_186434_(player, forwardHitbox)) {
            for (AABB solid : shape.m_83299_()) {
                // Boxes whose top is no more than 0.04 above the feet count as floor, not as a
                // wall, so walking over slabs or uneven ground does not block the glide.
                if (solid.m_82381_(forwardHitbox) && !(solid.f_82292_ <= playerBox.f_82289_ + 0.04)) {
                    blocked = true;
                    // Height is measured from the feet, e.g. a full block standing on the floor
                    // gives 1.0; the tallest overlapping box wins.
                    highestObstacle = Math.max(highestObstacle, solid.f_82292_ - playerBox.f_82289_);
                }
            }
        }
        return blocked ? new Act1ObstacleContact(true, highestObstacle) : Act1ObstacleContact.NONE;
    }

    private static Vec3 act1RushCameraDirection(ServerPlayer player, TuskRuntime.State runtime) {
        Vec3 direction = horizontalUnit(player.m_20252_(1.0F));
        if (direction.m_82556_() < 1.0E-6) {
            direction = horizontalUnit(runtime.aimDirection);
        }
        return direction.m_82556_() < 1.0E-6 ? horizontalLook(player) : direction;
    }

    private static Vec3 horizontalUnit(Vec3 vector) {
        if (vector == null || !isFinite(vector)) {
            return Vec3.f_82478_;
        }
        Vec3 horizontal = new Vec3(vector.f_82479_, 0.0, vector.f_82481_);
        return horizontal.m_82556_() < 1.0E-6 ? Vec3.f_82478_ : horizontal.m_82541_();
    }

    private static Vec3 act1PalmPosition(ServerPlayer player, TuskRuntime.State runtime, boolean rightArm) {
        Vec3 capturedPalm = rightArm ? runtime.act1RightPalm : runtime.act1LeftPalm;
        long anchorAge = player.m_284548_().m_46467_() - runtime.act1PalmAnchorTick;
        // A client-sent palm is used only if it was received within the last 4 ticks and still
        // passes the range checks; a negative age, such as an anchor tick from the future, is
        // rejected.
        if (anchorAge >= 0L && anchorAge <= 4L && isValidAct1Palm(player, capturedPalm)) {
            return capturedPalm;
        }

        // No fresh client anchor: estimate the palm from the body rotation
        float bodyYaw = player.f_20883_ * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.m_14031_(bodyYaw), 0.0, Mth.m_14089_(bodyYaw));
        Vec3 right = forward.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // Fallback estimate: 1.18 above the feet, 0.56 forward, 0.34 to the chosen side, with the
        // left palm 0.02 higher.
        return player.m_20182_()
                .m_82520_(0.0, 1.18, 0.0)
                .m_82549_(forward.m_82490_(0.56))
                .m_82549_(right.m_82490_(rightArm ? 0.34 : -0.34))
                .m_82520_(0.0, rightArm ? 0.0 : 0.02, 0.0);
    }

    private static void updateAct1PalmAnchors(
            ServerPlayer player,
            TuskRuntime.State runtime,
            Vec3 requestedRightPalm,
            Vec3 requestedLeftPalm) {
        // Both palms are replaced together or not at all, so a single bad value never leaves one
        // fresh palm paired with a stale one.
        if (!isValidAct1Palm(player, requestedRightPalm) || !isValidAct1Palm(player, requestedLeftPalm)) {
            return;
        }
        runtime.act1RightPalm = requestedRightPalm;
        runtime.act1LeftPalm = requestedLeftPalm;
        runtime.act1PalmAnchorTick = player.m_284548_().m_46467_();
    }

    /**
     * A palm must be finite, within 3 blocks of the player's position (squared distance 9) and
     * between 1 below and 3 above the feet.
     */
    private static boolean isValidAct1Palm(ServerPlayer player, Vec3 palm) {
        return isFinite(palm)
                && palm.m_82557_(player.m_20182_()) <= 9.0
                && palm.f_82480_ >= player.m_20186_() - 1.0
                && palm.f_82480_ <= player.m_20186_() + 3.0;
    }

    private static void updateAct3ArmMidpointAnchors(
            ServerPlayer player,
            TuskRuntime.State runtime,
            Vec3 requestedRightArmMidpoint,
            Vec3 requestedRightArmMidpointNormal,
            Vec3 requestedLeftArmMidpoint,
            Vec3 requestedLeftArmMidpointNormal) {
        // All four values must pass before any are stored; normals are stored normalized so later
        // code can use them as unit vectors.
        if (!isValidAct3ArmMidpoint(player, requestedRightArmMidpoint)
                || !isValidAct3ArmMidpointNormal(requestedRightArmMidpointNormal)
                || !isValidAct3ArmMidpoint(player, requestedLeftArmMidpoint)
                || !isValidAct3ArmMidpointNormal(requestedLeftArmMidpointNormal)) {
            return;
        }
        runtime.act3RightArmMidpoint = requestedRightArmMidpoint;
        runtime.act3RightArmMidpointNormal = requestedRightArmMidpointNormal.m_82541_();
        runtime.act3LeftArmMidpoint = requestedLeftArmMidpoint;
        runtime.act3LeftArmMidpointNormal = requestedLeftArmMidpointNormal.m_82541_();
        runtime.act3ArmMidpointAnchorTick = player.m_284548_().m_46467_();
    }

    private static boolean isValidAct3ArmMidpoint(ServerPlayer player, Vec3 midpoint) {
        return isFinite(midpoint)
                && midpoint.m_82557_(player.m_20182_()) <= 9.0
                && midpoint.f_82480_ >= player.m_20186_() - 1.0
                && midpoint.f_82480_ <= player.m_20186_() + 3.0;
    }

    /**
     * Only a near-zero length is rejected, since any nonzero normal can be normalized.
     */
    private static boolean isValidAct3ArmMidpointNormal(Vec3 normal) {
        return isFinite(normal) && normal.m_82556_() > 1.0E-6;
    }

    private static boolean hasFreshAct3ArmMidpointAnchors(ServerPlayer player, TuskRuntime.State runtime) {
        long age = player.m_284548_().m_46467_() - runtime.act3ArmMidpointAnchorTick;
        return age >= 0L
                && age <= 4L
                && isValidAct3ArmMidpoint(player, runtime.act3RightArmMidpoint)
                && isValidAct3ArmMidpointNormal(runtime.act3RightArmMidpointNormal)
                && isValidAct3ArmMidpoint(player, runtime.act3LeftArmMidpoint)
                && isValidAct3ArmMidpointNormal(runtime.act3LeftArmMidpointNormal);
    }

    private static boolean hasFreshAct1PalmAnchors(ServerPlayer player, TuskRuntime.State runtime) {
        long age = player.m_284548_().m_46467_() - runtime.act1PalmAnchorTick;
        return age >= 0L
                && age <= 4L
                && isValidAct1Palm(player, runtime.act1RightPalm)
                && isValidAct1Palm(player, runtime.act1LeftPalm);
    }

    private static boolean hasFreshAct1PalmAnchor(ServerPlayer player, TuskRuntime.State runtime, boolean rightArm) {
        long age = player.m_284548_().m_46467_() - runtime.act1PalmAnchorTick;
        Vec3 palm = rightArm ? runtime.act1RightPalm : runtime.act1LeftPalm;
        return age >= 0L && age <= 4L && isValidAct1Palm(player, palm);
    }

    private static void updateAct3HeadAnchors(
            ServerPlayer player,
            TuskRuntime.State runtime,
            Vec3 requestedRightHead,
            Vec3 requestedRightHeadNormal,
            Vec3 requestedLeftHead,
            Vec3 requestedLeftHeadNormal) {
        if (!isValidAct3HeadAnchor(player, requestedRightHead, requestedRightHeadNormal)
                || !isValidAct3HeadAnchor(player, requestedLeftHead, requestedLeftHeadNormal)) {
            return;
        }
        runtime.act3RightHead = requestedRightHead;
        runtime.act3RightHeadNormal = requestedRightHeadNormal.m_82541_();
        runtime.act3LeftHead = requestedLeftHead;
        runtime.act3LeftHeadNormal = requestedLeftHeadNormal.m_82541_();
        runtime.act3HeadAnchorTick = player.m_284548_().m_46467_();
    }

    private static boolean isValidAct3HeadAnchor(ServerPlayer player, Vec3 position, Vec3 normal) {
        // Position uses the same range as a palm; the normal's squared length must be 0.25 to
        // 2.25, i.e. a length of 0.5 to 1.5.
        return isValidAct1Palm(player, position) && isFinite(normal) && normal.m_82556_() >= 0.25
                && normal.m_82556_() <= 2.25;
    }

    private static boolean hasFreshAct3HeadAnchor(ServerPlayer player, TuskRuntime.State runtime, boolean rightSide) {
        long age = player.m_284548_().m_46467_() - runtime.act3HeadAnchorTick;
        Vec3 position = rightSide ? runtime.act3RightHead : runtime.act3LeftHead;
        Vec3 normal = rightSide ? runtime.act3RightHeadNormal : runtime.act3LeftHeadNormal;
        return age >= 0L && age <= 4L && isValidAct3HeadAnchor(player, position, normal);
    }

    private static Act3HeadAttachment act3HeadAttachment(ServerPlayer player, TuskRuntime.State runtime) {
        Vec3 capturedPosition = runtime.wormholeHeadShotRight ? runtime.act3RightHead : runtime.act3LeftHead;
        Vec3 capturedNormal = runtime.wormholeHeadShotRight ? runtime.act3RightHeadNormal : runtime.act3LeftHeadNormal;
        long anchorAge = player.m_284548_().m_46467_() - runtime.act3HeadAnchorTick;
        if (anchorAge >= 0L && anchorAge <= 4L && isValidAct3HeadAnchor(player, capturedPosition, capturedNormal)) {
            return new Act3HeadAttachment(capturedPosition, capturedNormal.m_82541_());
        }
        // Fallback: the normal points straight out to the shot side, and the point sits 0.13 above
        // the eyes and 0.255 out along that normal.
        Vec3 forward = horizontalLook(player);
        Vec3 right = forward.m_82537_(new Vec3(0.0, 1.0, 0.0));
        Vec3 normal = runtime.wormholeHeadShotRight ? right : right.m_82490_(-1.0);
        return new Act3HeadAttachment(
                player.m_146892_()
                        .m_82520_(0.0, 0.13, 0.0)
                        .m_82549_(normal.m_82490_(0.255)),
                normal);
    }

    private static void faceSharedNailAim(ServerPlayer player, TuskRuntime.State runtime, int act) {
        // Skipped while riding, so the body of a passenger is not turned.
        if (player.m_20159_() || !isSharedNailAimActive(player, runtime, act)) {
            return;
        }
        // Falls back to the look direction when no aim has been set; a purely vertical aim leaves
        // the body yaw unchanged.
        Vec3 aim = runtime.aimDirection.m_82556_() > 1.0E-6 ? runtime.aimDirection : player.m_20252_(1.0F);
        Vec3 horizontal = new Vec3(aim.f_82479_, 0.0, aim.f_82481_);
        if (horizontal.m_82556_() < 1.0E-6) {
            return;
        }
        // atan2(-x, z) gives the yaw in radians for this axis layout; the factor turns it into
        // degrees, and the previous body yaw is set too so the turn is not interpolated.
        float bodyYaw = (float) (Mth.m_14136_(-horizontal.f_82479_, horizontal.f_82481_) * 57.2957763671875);
        player.m_5618_(bodyYaw);
        player.f_20884_ = bodyYaw;
    }

    private static void limitSharedNailAimMovement(ServerPlayer player, TuskRuntime.State runtime, int act) {
        if (player.m_20159_() || !isSharedNailAimActive(player, runtime, act)) {
            return;
        }
        Vec3 movement = player.m_20184_();
        // Horizontal speed is scaled to 0.38 each tick while aiming; vertical speed is untouched
        // so falling and jumping still work.
        player.m_20334_(movement.f_82479_ * 0.3799999952316284, movement.f_82480_, movement.f_82481_ * 0.3799999952316284);
        player.f_19864_ = true;
    }

    private static boolean isSharedNailAimActive(ServerPlayer player, TuskRuntime.State runtime, int act) {
        // With no nails left, no aim state counts as active.
        if (TuskData.getTotalNails(player) <= 0) {
            return false;
        }
        return switch (act) {
            case 1 -> runtime.act1PrimaryAiming || runtime.act1VolleyActive;
            case 2 -> runtime.act2PrimaryAiming || runtime.act2VolleyActive;
            case 3 -> runtime.act3PrimaryAiming || runtime.held[3] || runtime.act3HandWormholeActive;
            case 4 -> runtime.held[1] || runtime.held[2];
            default -> false;
        };
    }

    private static void playAct1AimAnimation(ServerPlayer player) {
        ModNetwork.sendPlayerAnimationToTracking(player, TuskAnimationNames.act1Aim(TuskData.isActiveRightArm(player)));
    }

    private static boolean usesSharedZArmAnimation(int act, int slot) {
        return act == 3 && (slot == 1 || slot == 3) || act == 4 && (slot == 1 || slot == 2);
    }

    private static void playAct1FireAnimation(ServerPlayer player, TuskRuntime.State runtime, boolean rightArm) {
        ModNetwork.sendPlayerAnimationToTracking(player, TuskAnimationNames.act1Fire(rightArm));
        // Recoil lasts 3 ticks before tickArmAnimation restores or stops the arm.
        runtime.armAnimationRestoreTicks = 3;
    }

    private static void syncAct1VolleyAnimation(ServerPlayer player, TuskRuntime.State runtime) {
        // The Act 2 volley shares the Act 1 arm choice and the same animation names.
        boolean rightArm = nextAct1VolleyArmIsRight(player);
        // The animation is resent only when the firing arm changes, so it is not restarted every
        // tick.
        if (runtime.act1VolleyAnimationInitialized && runtime.act1VolleyAnimationRight == rightArm) {
            return;
        }
        ModNetwork.sendPlayerAnimationToTracking(player, TuskAnimationNames.act1X(rightArm));
        runtime.act1VolleyAnimationInitialized = true;
        runtime.act1VolleyAnimationRight = rightArm;
    }

    private static void syncAct2VolleyAnimation(ServerPlayer player, TuskRuntime.State runtime) {
        boolean rightArm = nextAct1VolleyArmIsRight(player);
        if (runtime.act2VolleyAnimationInitialized && runtime.act2VolleyAnimationRight == rightArm) {
            return;
        }
        ModNetwork.sendPlayerAnimationToTracking(player, TuskAnimationNames.act1X(rightArm));
        runtime.act2VolleyAnimationInitialized = true;
        runtime.act2VolleyAnimationRight = rightArm;
    }

    /**
     * Keeps the active arm unless it has no nails, then switches to the other arm; if both are
     * empty the other arm is still returned.
     */
    private static boolean nextAct1VolleyArmIsRight(ServerPlayer player) {
        boolean rightArm = TuskData.isActiveRightArm(player);
        if (rightArm && TuskData.getRightNails(player) <= 0) {
            return false;
        }
        if (!rightArm && TuskData.getLeftNails(player) <= 0) {
            return true;
        }
        return rightArm;
    }

    private static void tickArmAnimation(ServerPlayer player, TuskRuntime.State runtime, int act) {
        if (runtime.armAnimationRestoreTicks <= 0) {
            return;
        }
        runtime.armAnimationRestoreTicks--;
        // Acts when the countdown reaches zero; in Act 1 the aim or volley pose is brought back if
        // its key is still held, otherwise the arm is stopped.
        if (runtime.armAnimationRestoreTicks == 0) {
            if (act == 1) {
                restoreAct1ArmAnimation(player, runtime);
            } else {
                stopAct1ArmAnimation(player);
            }
        }
    }

    private static void restoreAct1ArmAnimation(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act1PrimaryAiming && runtime.held[1]) {
            playAct1AimAnimation(player);
        } else if (runtime.act1VolleyActive && runtime.held[2]) {
            syncAct1VolleyAnimation(player, runtime);
        } else {
            stopAct1ArmAnimation(player);
        }
    }

    private static void stopAct1ArmAnimation(ServerPlayer player) {
        ModNetwork.sendPlayerAnimationToTracking(player, "tusk_arm_stop");
    }

    private static void cancelAct1AttackStates(
            ServerPlayer player,
            TuskRuntime.State runtime,
            boolean applyCooldowns,
            boolean cancelSharedArmAnimation) {
        // The state is read before it is cleared, since ending the volley and clearing aiming
        // would hide it.
        boolean hadAct1ArmState = runtime.act1PrimaryAiming || runtime.act1VolleyActive;
        boolean hadSharedRecoil = runtime.armAnimationRestoreTicks > 0;
        runtime.act1PrimaryAiming = false;
        if (runtime.act1VolleyActive) {
            endAct1Volley(player, runtime, applyCooldowns);
        }
        // A recoil still running from another act is stopped only when the caller asks for it.
        if (hadAct1ArmState || cancelSharedArmAnimation && hadSharedRecoil) {
            runtime.armAnimationRestoreTicks = 0;
            stopAct1ArmAnimation(player);
        }
    }

    private static void cancelAct2States(
            ServerPlayer player,
            TuskRuntime.State runtime,
            boolean cancelSharedArmAnimation) {
        boolean hadAct2ArmState = runtime.act2PrimaryAiming || runtime.act2VolleyActive;
        boolean hadSharedRecoil = runtime.armAnimationRestoreTicks > 0;
        runtime.act2PrimaryAiming = false;
        if (runtime.act2VolleyActive) {
            endAct2Volley(player, runtime);
        }
        if (hadAct2ArmState || cancelSharedArmAnimation && hadSharedRecoil) {
            runtime.armAnimationRestoreTicks = 0;
            stopAct1ArmAnimation(player);
        }
    }

    private static void cancelAct3PrimaryAim(
            ServerPlayer player,
            TuskRuntime.State runtime,
            boolean cancelSharedArmAnimation) {
        if (!runtime.act3PrimaryAiming) {
            return;
        }
        runtime.act3PrimaryAiming = false;
        // A running recoil is left alone unless the caller asks for it to be stopped.
        if (cancelSharedArmAnimation || runtime.armAnimationRestoreTicks <= 0) {
            runtime.armAnimationRestoreTicks = 0;
            stopAct1ArmAnimation(player);
        }
    }

    private static void cancelNailGlide(ServerPlayer player, TuskRuntime.State runtime, boolean applyCooldown) {
        if (runtime.act1GlideActive) {
            endAct1Glide(player, runtime, applyCooldown);
        }
    }

    private record Act1ObstacleContact(boolean blocked, double heightAboveFeet) {
        private static final Act1ObstacleContact NONE = new Act1ObstacleContact(false, 0.0);
    }

    private static int remainingCooldownTicks(long endTick, long gameTime) {
        // Never negative, and capped at Integer.MAX_VALUE so a far-off end tick does not wrap when
        // cast to int.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, endTick - gameTime));
    }
}
