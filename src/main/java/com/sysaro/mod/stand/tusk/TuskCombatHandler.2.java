package com.sysaro.mod.stand.tusk;

import com.sysaro.mod.combat.CombatModeData;
import com.sysaro.mod.entity.projectile.TuskNailProjectile;
import com.sysaro.mod.network.ModNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class TuskCombatHandler {

    private static boolean fireNail(ServerPlayer player, int act, int shotMode, float damage, boolean guaranteedHit,
                                    int visualStyle, float originScale, Vec3 aimTarget, boolean act2ZEvolutionTrigger,
                                    TuskData.FiringArm firingArm, Vec3 launchOrigin,
                                    LivingEntity guidedTarget) {
        // A null firingArm means any arm may supply the nail; consumeNail picks one and reports
        // NONE when both are empty. An explicit arm is consumed separately below and the shot
        // aborts if that arm has none.
        com.sysaro.mod.stand.tusk.TuskData.FiringArm shotArm = firingArm == null
                ? TuskData.consumeNail(player)
                : firingArm;
        if (firingArm != null && !TuskData.consumeNailFromArm(player, firingArm)) return false;
        if (shotArm == TuskData.FiringArm.NONE) return false;
        TuskNailProjectile nail = new TuskNailProjectile(player.m_9236_(), player);
        nail.configure(act, shotMode, damage, guaranteedHit);
        nail.setVisualStyle(visualStyle);
        nail.setAct2ZEvolutionTrigger(act2ZEvolutionTrigger);
        nail.setGuidedTarget(guidedTarget);
        boolean shotFromRight = shotArm == TuskData.FiringArm.RIGHT;
        nail.setFiringRight(shotFromRight);
        boolean throwStyleLaunch = visualStyle == 1;
        // Launch position priority: an explicit finite origin, then the palm anchor for
        // throw-style shots, and otherwise 0.12 blocks below the eye.
        Vec3 eye = isFinite(launchOrigin) ? launchOrigin
                : throwStyleLaunch
                ? act1PalmPosition(player, TuskRuntime.state(player), shotFromRight)
                : player.m_146892_().m_82520_(0.0, -0.12, 0.0);
        nail.setVisualOrigin(eye);
        nail.m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);

        // Throw-style shots are much faster (9.0) than normal shots (2.35) or shot mode 2 (1.65);
        // spread is always zero, so shots are exact.
        float speed = throwStyleLaunch ? 9.0F : shotMode == 2 ? 1.65F : 2.35F;
        float spread = 0.0F;
        CrosshairLaunch launch;
        // Aim targets within 0.25 blocks of the launch point are ignored (squared-length test),
        // since normalizing a near-zero offset gives an unstable direction; the crosshair raycast
        // is used instead.
        if (isFinite(aimTarget) && aimTarget.m_82546_(eye).m_82556_() > 0.25 * 0.25) {
            Vec3 direction = aimTarget.m_82546_(eye).m_82541_();
            launch = new CrosshairLaunch(aimTarget, direction);
        } else {
            launch = resolveCrosshairLaunch(player, TuskRuntime.state(player), eye, 96.0);
        }
        nail.m_6686_(launch.direction.f_82479_, launch.direction.f_82480_, launch.direction.f_82481_, speed, spread);
        // If the level refuses to add the projectile, the nail already taken from the arm is given
        // back so a failed spawn costs nothing.
        if (!player.m_9236_().m_7967_(nail)) {
            restoreConsumedNail(player, shotArm);
            return false;
        }
        // Remote rush shot: remember the nail's id and hold the cooldown at 90 ticks or more. When
        // armed, the rush waits up to 101 ticks for this projectile to land, and any earlier hole
        // is cleared.
        if (act == 4 && shotMode == 3) {
            TuskRuntime.State shotRuntime = TuskRuntime.state(player);
            shotRuntime.act4RemoteRushShotEntity = nail.m_20148_();
            // Keep a longer remaining cooldown instead of shortening it.
            shotRuntime.act4RemoteRushCooldownTicks = Math.max(shotRuntime.act4RemoteRushCooldownTicks, 90);
            if (shotRuntime.act4RemoteRushArmed) {
                shotRuntime.act4RemoteRushProjectile = nail.m_20148_();
                shotRuntime.act4RemoteRushHole = null;
                shotRuntime.act4RemoteRushAwaitTicks = 101;
            }
        }
        if (act == 4 && shotMode == 5) {
            TuskRuntime.State shotRuntime = TuskRuntime.state(player);
            shotRuntime.act4VRemoteRushShotEntity = nail.m_20148_();
            if (shotRuntime.act4VRemoteRushArmed) {
                shotRuntime.act4VRemoteRushProjectile = nail.m_20148_();
                shotRuntime.act4VRemoteRushHole = null;
                shotRuntime.act4VRemoteRushAwaitTicks = 101;
            }
        }
        // Maps the firing side onto a hand: it is the main hand when the player's main arm is on
        // the same side as the shot, otherwise the off hand. For example, a left-handed player
        // firing from the right swings the off hand.
        InteractionHand launchingHand = (player.m_5737_() == HumanoidArm.RIGHT) == shotFromRight
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        TuskRuntime.State shotRuntime = TuskRuntime.state(player);
        // Volley and wormhole auto-fire shots skip the per-shot arm animation and swing, so rapid
        // repeated shots do not restart the animation every tick.
        boolean automaticVolleyShot = act == 1 && shotRuntime.act1VolleyActive
                || act == 2 && shotRuntime.act2VolleyActive
                || shotRuntime.wormholePhase == 3
                && shotRuntime.wormholeTimedOut
                && shotRuntime.wormholeShotsRemaining > 0
                || shotRuntime.act3HandWormholeReleasing;
        boolean stylizedAct1Shot = throwStyleLaunch
                && (act <= 3 || act == 4 && shotMode != 4 && shotMode != 5)
                && !automaticVolleyShot;
        if (stylizedAct1Shot) {
            playAct1FireAnimation(player, shotRuntime, shotFromRight);
        } else if (!automaticVolleyShot) {
            player.m_21011_(launchingHand, true);
        }
        if (throwStyleLaunch) {
            // With a guided target, the effect is aimed at that target's heart point rather than
            // the crosshair hit.
            Vec3 originTarget = guidedTarget == null ? launch.target : heartAimPoint(guidedTarget);
            ModNetwork.sendTuskAct1ShotVfxToTracking(
                    player, eye, originTarget, act == 1, originScale);
        }
        TuskSoundManager.playNailShot(player, shotMode);
        TuskManager.sendSync(player);
        return true;
    }

    /**
     * Undoes exactly one consumption. NONE or any other value restores nothing, matching the case
     * where no nail was taken.
     */
    private static void restoreConsumedNail(ServerPlayer player, TuskData.FiringArm arm) {
        if (arm == TuskData.FiringArm.RIGHT) {
            TuskData.setRightNails(player, TuskData.getRightNails(player) + 1);
        } else if (arm == TuskData.FiringArm.LEFT) {
            TuskData.setLeftNails(player, TuskData.getLeftNails(player) + 1);
        }
    }

    /**
     * Runs once per tick. A volley fires every other tick (interval 1) while key slot 2 is held.
     * It ends, with cooldown, on a change of act, on release, on death, on running out of nails,
     * or when a shot fails.
     */
    private static void tickAct1Volley(ServerPlayer player, TuskRuntime.State runtime, int activeAct) {
        if (!runtime.act1VolleyActive) return;
        if (activeAct != 1 || !runtime.held[2] || !player.m_6084_() || TuskData.getTotalNails(player) <= 0) {
            endAct1Volley(player, runtime, true);
            return;
        }
        if (runtime.act1VolleyIntervalTicks > 0) {
            runtime.act1VolleyIntervalTicks--;
            return;
        }
        // Firing waits up to the warmup ticks (3 from begin) until the palm anchors are fresh, so
        // the first nails leave from the animated hand and not a stale position.
        if (runtime.act1VolleyPalmWarmupTicks > 0 && !hasFreshAct1PalmAnchors(player, runtime)) {
            runtime.act1VolleyPalmWarmupTicks--;
            return;
        }
        runtime.act1VolleyPalmWarmupTicks = 0;
        syncAct1VolleyAnimation(player, runtime);
        if (fireNail(player, 1, 0, 5.0F, true, 1, 0.5F)) {
            runtime.act1VolleyUsed = true;
            runtime.act1VolleyIntervalTicks = 1;
        } else {
            endAct1Volley(player, runtime, true);
        }
    }

    private static void beginAct2PrimaryAim(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act2PrimaryCooldownTicks > 0
                || runtime.act2PrimaryAiming
                || runtime.act2VolleyActive
                || runtime.act1GlideActive
                || TuskData.getTotalNails(player) <= 0) {
            return;
        }
        runtime.act2PrimaryAiming = true;
        TuskSoundManager.playAct2NailCue(player);
        playAct1AimAnimation(player);
    }

    private static void releaseAct2Primary(ServerPlayer player, TuskRuntime.State runtime) {
        if (!runtime.act2PrimaryAiming) return;
        runtime.act2PrimaryAiming = false;
        // Short-circuit evaluation means no nail is spent while the cooldown is still running. The
        // release still clears aiming either way.
        boolean fired = runtime.act2PrimaryCooldownTicks <= 0 && fireNail(player, 2, 1, 15.0F, false, 1, 1.0F, null, true);
        if (fired) {
            // The end tick is authoritative; the tick counter is recomputed from it each tick in
            // tickNailSkillCooldowns and is set here only so it applies immediately.
            runtime.act2PrimaryCooldownEndTick = player.m_284548_().m_46467_() + 20L;
            runtime.act2PrimaryCooldownTicks = 20;
        } else {
            stopAct1ArmAnimation(player);
        }
        TuskManager.sendSync(player);
    }

    private static void beginAct3PrimaryAim(ServerPlayer player, TuskRuntime.State runtime) {
        // Act 3 shares the act 2 primary cooldown and is blocked while any wormhole phase is in
        // progress.
        if (runtime.act2PrimaryCooldownTicks > 0
                || runtime.act3PrimaryAiming
                || runtime.wormholePhase != 0
                || TuskData.getTotalNails(player) <= 0) {
            return;
        }
        runtime.act3PrimaryAiming = true;
        playAct1AimAnimation(player);
        TuskManager.sendSync(player);
    }

    private static void releaseAct3Primary(ServerPlayer player, TuskRuntime.State runtime) {
        if (!runtime.act3PrimaryAiming) {
            // Leave a pending arm animation restore running.
            if (runtime.armAnimationRestoreTicks <= 0) stopAct1ArmAnimation(player);
            return;
        }
        runtime.act3PrimaryAiming = false;
        boolean fired = runtime.act2PrimaryCooldownTicks <= 0 && firePrimaryNail(player, 3);
        if (fired) {
            runtime.act2PrimaryCooldownEndTick = player.m_284548_().m_46467_() + 20L;
            runtime.act2PrimaryCooldownTicks = 20;
        } else if (runtime.armAnimationRestoreTicks <= 0) {
            stopAct1ArmAnimation(player);
        }
        TuskManager.sendSync(player);
    }

    private static void beginAct2Volley(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act2VolleyCooldownTicks > 0
                || runtime.act2PrimaryAiming
                || runtime.act2VolleyActive
                || runtime.act1GlideActive
                || TuskData.getTotalNails(player) <= 0) {
            return;
        }
        runtime.act2VolleyActive = true;
        TuskSoundManager.playAct2NailCue(player);
        runtime.act2VolleyUsed = false;
        runtime.act2VolleyIntervalTicks = 0;
        runtime.act2VolleyPalmWarmupTicks = 3;
        runtime.act2VolleyAnimationInitialized = false;
        runtime.armAnimationRestoreTicks = 0;
        // Long.MIN_VALUE marks the anchors as stale so the warmup check cannot accept positions
        // left over from an earlier animation.
        runtime.act1PalmAnchorTick = Long.MIN_VALUE;
        runtime.act3ArmMidpointAnchorTick = Long.MIN_VALUE;
        syncAct2VolleyAnimation(player, runtime);
    }

    private static void tickAct2Volley(ServerPlayer player, TuskRuntime.State runtime, int activeAct) {
        if (!runtime.act2VolleyActive) return;
        if (activeAct != 2 || !CombatModeData.isCombatMode(player)
                || !runtime.held[2] || !player.m_6084_() || TuskData.getTotalNails(player) <= 0) {
            endAct2Volley(player, runtime);
            return;
        }
        if (runtime.act2VolleyIntervalTicks > 0) {
            runtime.act2VolleyIntervalTicks--;
            return;
        }
        if (runtime.act2VolleyPalmWarmupTicks > 0 && !hasFreshAct1PalmAnchors(player, runtime)) {
            runtime.act2VolleyPalmWarmupTicks--;
            return;
        }
        runtime.act2VolleyPalmWarmupTicks = 0;
        syncAct2VolleyAnimation(player, runtime);
        if (fireNail(player, 2, 1, 20.0F, true, 1, 0.5F)) {
            runtime.act2VolleyUsed = true;
            // The volley ends as soon as the last nail is fired, instead of waiting for the next
            // tick's check.
            if (TuskData.getTotalNails(player) <= 0) {
                endAct2Volley(player, runtime);
            } else {
                runtime.act2VolleyIntervalTicks = 1;
            }
        } else {
            endAct2Volley(player, runtime);
        }
    }

    private static void endAct2Volley(ServerPlayer player, TuskRuntime.State runtime) {
        if (!runtime.act2VolleyActive) return;
        // The 100-tick (5 second) cooldown applies only if at least one nail was actually fired,
        // so cancelling before the first shot is free.
        boolean applyCooldown = runtime.act2VolleyUsed;
        runtime.act2VolleyActive = false;
        runtime.act2VolleyUsed = false;
        runtime.act2VolleyIntervalTicks = 0;
        runtime.act2VolleyPalmWarmupTicks = 0;
        runtime.act2VolleyAnimationInitialized = false;
        stopAct1ArmAnimation(player);
        if (applyCooldown) {
            runtime.act2VolleyCooldownEndTick = player.m_284548_().m_46467_() + 20L * 5L;
            runtime.act2VolleyCooldownTicks = 20 * 5;
        }
        TuskManager.sendSync(player);
    }

    private static void tickNailGlide(ServerPlayer player, TuskRuntime.State runtime, int activeAct) {
        if (activeAct != 1 && activeAct != 2) return;
        tickAct1Rush(player, runtime);
    }

    /**
     * Derives the remaining ticks from absolute end ticks, so cooldowns keep counting correctly
     * even if this handler skips ticks.
     */
    private static void tickNailSkillCooldowns(ServerPlayer player, TuskRuntime.State runtime) {
        long now = player.m_284548_().m_46467_();
        runtime.act1PrimaryCooldownTicks = remainingCooldownTicks(runtime.act1PrimaryCooldownEndTick, now);
        runtime.act1VolleyCooldownTicks = remainingCooldownTicks(runtime.act1VolleyCooldownEndTick, now);
        runtime.act1GlideCooldownTicks = remainingCooldownTicks(runtime.act1GlideCooldownEndTick, now);
        runtime.act2PrimaryCooldownTicks = remainingCooldownTicks(runtime.act2PrimaryCooldownEndTick, now);
        runtime.act2VolleyCooldownTicks = remainingCooldownTicks(runtime.act2VolleyCooldownEndTick, now);
    }

    private static void beginAct1PrimaryAim(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act1PrimaryCooldownTicks > 0
                || runtime.act1VolleyActive
                || runtime.act1GlideActive
                || TuskData.getTotalNails(player) <= 0) {
            return;
        }
        runtime.act1PrimaryAiming = true;
        playAct1AimAnimation(player);
        TuskManager.sendSync(player);
    }

    private static void releaseAct1Primary(ServerPlayer player, TuskRuntime.State runtime) {
        if (!runtime.act1PrimaryAiming) {
            restoreAct1ArmAnimation(player, runtime);
            return;
        }
        runtime.act1PrimaryAiming = false;
        boolean fired = runtime.act1PrimaryCooldownTicks <= 0 && firePrimaryNail(player, 1);
        if (fired) {
            // Act 1 primary has a short 6-tick cooldown, compared with 20 ticks for the act 2 and
            // act 3 primaries.
            runtime.act1PrimaryCooldownEndTick = player.m_284548_().m_46467_() + 6L;
            runtime.act1PrimaryCooldownTicks = 6;
        } else {
            restoreAct1ArmAnimation(player, runtime);
        }
        TuskManager.sendSync(player);
    }

    private static void beginAct1Volley(ServerPlayer player, TuskRuntime.State runtime) {
        if (runtime.act1VolleyCooldownTicks > 0
                || runtime.act1VolleyActive
                || runtime.act1GlideActive
                || TuskData.getTotalNails(player) <= 0) {
            return;
        }
        runtime.act1PrimaryAiming = false;
        runtime.act1VolleyActive = true;
        runtime.act1VolleyUsed = false;
        runtime.act1VolleyIntervalTicks = 0;
        runtime.act1VolleyPalmWarmupTicks = 3;
        runtime.act1VolleyAnimationInitialized = false;
        runtime.armAnimationRestoreTicks = 0;
        runtime.act1PalmAnchorTick = Long.MIN_VALUE;
        runtime.act3ArmMidpointAnchorTick = Long.MIN_VALUE;
        syncAct1VolleyAnimation(player, runtime);
        TuskManager.sendSync(player);
    }

    private static void endAct1Volley(ServerPlayer player, TuskRuntime.State runtime, boolean applyCooldown) {
        if (!runtime.act1VolleyActive) return;
        boolean used = runtime.act1VolleyUsed;
        runtime.act1VolleyActive = false;
        runtime.act1VolleyUsed = false;
        runtime.act1VolleyIntervalTicks = 0;
        runtime.act1VolleyPalmWarmupTicks = 0;
        runtime.act1VolleyAnimationInitialized = false;
        if (applyCooldown && used) {
            runtime.act1VolleyCooldownEndTick = player.m_284548_().m_46467_() + 40L;
            runtime.act1VolleyCooldownTicks = 40;
        }
        // If the primary key is still held when the volley ends, aiming resumes straight away
        // without needing a fresh press.
        if (runtime.held[1] && runtime.act1PrimaryCooldownTicks <= 0 && TuskData.getTotalNails(player) > 0) {
            runtime.act1PrimaryAiming = true;
        }
        // A pending arm-animation restore is left to finish instead of being cut short.
        if (runtime.armAnimationRestoreTicks <= 0) {
            restoreAct1ArmAnimation(player, runtime);
        }
        TuskManager.sendSync(player);
    }

    private static void beginAct1Glide(ServerPlayer player, TuskRuntime.State runtime) {
        // The glide cannot start while mounted or while any aim or volley is active, and it cannot
        // restart while already running.
        if (runtime.act1GlideActive
                || runtime.act1GlideCooldownTicks > 0
                || runtime.act1PrimaryAiming
                || runtime.act1VolleyActive
                || runtime.act2PrimaryAiming
                || runtime.act2VolleyActive
                || player.m_20159_()) return;
        runtime.act1GlideTicks = 0;
        runtime.act1GlideClimbingWall = false;
        runtime.act1GlideUnsupportedTicks = 0;
        runtime.act1GlideWallExitCarryTicks = 0;
        runtime.act1GlideStepUpTicks = 0;
        runtime.act1GlideWallDirection = Vec3.f_82478_;
        runtime.act1GlideStepDirection = Vec3.f_82478_;
        runtime.act1GlideActive = true;
        Vec3 rushDirection = act1RushCameraDirection(player, runtime);
        ModNetwork.sendTuskGlideStateToTracking(player, true, new Vec3(0.0, 1.0, 0.0), rushDirection, Vec3.f_82478_);
        ModNetwork.sendPlayerAnimationToTracking(player, "tusk_act1_glide");
        TuskManager.sendSync(player);
    }

    private static void tickAct1Rush(ServerPlayer player, TuskRuntime.State runtime) {
        if (!runtime.act1GlideActive) return;
        // The glide is capped at 100 ticks and ends on release of key slot 3, on mounting, or on
        // death.
        if (!runtime.held[3] || player.m_20159_() || !player.m_6084_() || runtime.act1GlideTicks >= 100) {
            endAct1Glide(player, runtime, true);
            return;
        }
        boolean groundSupported = hasAct1GroundSupport(player);
        if (groundSupported) {
            runtime.act1GlideWallExitCarryTicks = 0;
            runtime.act1GlideStepUpTicks = 0;
        }
        Vec3 cameraRush = act1RushCameraDirection(player, runtime);
        Vec3 committedWallRush = horizontalUnit(runtime.act1GlideWallDirection);
        // While climbing, or for a few ticks after leaving a wall, the glide follows the committed
        // wall direction instead of the camera, so turning the view cannot peel the player off the
        // wall.
        boolean followCommittedWall = committedWallRush.m_82556_() > 1.0E-6
                && (runtime.act1GlideClimbingWall || runtime.act1GlideWallExitCarryTicks > 0);
        Vec3 committedStepRush = horizontalUnit(runtime.act1GlideStepDirection);
        boolean followCommittedStep = committedStepRush.m_82556_() > 1.0E-6
                && runtime.act1GlideStepUpTicks > 0;
        Vec3 rush = followCommittedWall
                ? committedWallRush
                : (followCommittedStep ? committedStepRush : cameraRush);
        Act1ObstacleContact contact = findAct1ForwardObstacle(player, rush);
        if (!contact.blocked() && player.f_19862_) {
            // Fall back to the horizontal collision flag when the probe finds no obstacle.
            contact = new Act1ObstacleContact(true, 1.25);
        }
        boolean wasClimbing = runtime.act1GlideClimbingWall;
        // Obstacles up to 1.25 blocks above the feet are treated as steps. Taller ones, or any
        // obstacle met while already climbing, count as walls.
        boolean contactIsLowStep = contact.blocked()
                && contact.heightAboveFeet() <= 1.25;
        boolean beginSteppingUp = contactIsLowStep
                && !wasClimbing
                && runtime.act1GlideStepUpTicks <= 0;
        if (beginSteppingUp) {
            // A step-up lasts 4 ticks in a fixed direction; while it runs, wall detection is
            // suppressed.
            runtime.act1GlideStepUpTicks = 4;
            runtime.act1GlideStepDirection = rush;
            committedStepRush = rush;
        }
        boolean steppingUp = runtime.act1GlideStepUpTicks > 0;
        boolean wallAhead = contact.blocked()
                && (wasClimbing || !contactIsLowStep)
                && !steppingUp;
        if (wallAhead && !wasClimbing) {
            runtime.act1GlideWallDirection = rush;
            committedWallRush = rush;
        }

        Vec3 visualNormal = new Vec3(0.0, 1.0, 0.0);
        Vec3 movementDirection;
        Vec3 velocity;
        if (wallAhead && wasClimbing && player.f_19863_ && !groundSupported) {
            // A vertical collision while already climbing ends the rush.
            endAct1Glide(player, runtime, true);
            return;
        } else if (wallAhead) {
            runtime.act1GlideClimbingWall = true;
            runtime.act1GlideWallExitCarryTicks = 0;
            runtime.act1GlideStepUpTicks = 0;
            runtime.act1GlideStepDirection = Vec3.f_82478_;
            runtime.act1GlideUnsupportedTicks = 0;
            movementDirection = new Vec3(0.0, 1.0, 0.0);
            // The visual normal points away from the wall. The small push into the wall (0.075)
            // keeps contact while the player rises at 0.46.
            visualNormal = committedWallRush.m_82490_(-1.0);
            velocity = movementDirection.m_82490_(0.46)
                    .m_82549_(committedWallRush.m_82490_(0.075));
        } else {
            runtime.act1GlideClimbingWall = false;
            if (wasClimbing && !groundSupported && !steppingUp) {
                // Carry the rush over the top edge for a few ticks after leaving the wall.
                runtime.act1GlideWallExitCarryTicks = 4;
            }
            if (groundSupported) {
                runtime.act1GlideWallExitCarryTicks = 0;
                runtime.act1GlideUnsupportedTicks = 0;
            } else {
                runtime.act1GlideUnsupportedTicks++;
                // After 5 consecutive ticks without ground support the glide ends, so it cannot
                // carry the player through the air indefinitely.
                if (runtime.act1GlideUnsupportedTicks >= 5) {
                    endAct1Glide(player, runtime, true);
                    return;
                }
            }
            if (steppingUp && committedStepRush.m_82556_() > 1.0E-6) {
                movementDirection = committedStepRush;
                velocity = movementDirection.m_82490_(0.46)
                        // Lift over the low step.
                        .m_82520_(0.0, 0.27, 0.0);
                runtime.act1GlideStepUpTicks--;
            } else if (runtime.act1GlideWallExitCarryTicks > 0
                    && committedWallRush.m_82556_() > 1.0E-6) {
                movementDirection = committedWallRush;
                double carriedJump = Math.max(0.0, player.m_20184_().f_82480_);
                // The exit lift scales with current upward speed but is clamped to 0.08–0.20. For
                // example, 0.3 upward speed gives 0.165, and speed of 0 gives 0.08.
                double exitLift = Mth.m_14008_(carriedJump * 0.55, 0.08, 0.20);
                velocity = movementDirection.m_82490_(0.46)
                        .m_82520_(0.0, exitLift, 0.0);
                runtime.act1GlideWallExitCarryTicks--;
            } else {
                movementDirection = cameraRush;
                velocity = movementDirection.m_82490_(0.46);
                if (groundSupported) {
                    // Keep the player pressed to the ground.
                    velocity = velocity.m_82520_(0.0, -0.075, 0.0);
                    runtime.act1GlideWallDirection = Vec3.f_82478_;
                }
            }
        }
        runtime.act1GlideTicks++;
        // Gravity is turned off and fall distance reset every tick so the glide controls vertical
        // motion fully and landing deals no damage.
        player.m_20242_(true);
        player.m_20256_(velocity);
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
        ModNetwork.sendTuskGlideStateToTracking(player, true, visualNormal, movementDirection, velocity);
        if (runtime.act1GlideTicks >= 100) {
            endAct1Glide(player, runtime, true);
        }
    }

    private record CrosshairLaunch(Vec3 target, Vec3 direction) {}

    private record Act1ObstacleContact(boolean blocked, double heightAboveFeet) {
        private static final Act1ObstacleContact NONE = new Act1ObstacleContact(false, 0.0);
    }
}
